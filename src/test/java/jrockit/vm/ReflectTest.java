/*
 * Tests the runtime's private entry points for constructing and cloning objects, invoked
 * reflectively as the VM would call them. newInstance0 must run the constructor and field
 * initializers, and clone must give a shallow copy of arrays and objects. Also checked are the
 * finalizer, static initializer and class loader flags of Reflect.IClass, and
 * MemberAccess.isSameClassPackage.
 */
package jrockit.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

import jrockit.reflect.MemberAccess;

/** The entry points the VM calls for Constructor.newInstance and Object.clone, class flags and packages. */
class ReflectTest {

	static class Point implements Cloneable {
		final long x;
		final String name;
		int[] cells = { 1 };

		Point(long x, String name) {
			this.x = x;
			this.name = name;
		}

		/**
		 * An empty finalize override still counts as a finalizer for hasFinalizer.
		 */
		protected void finalize() {
		}
	}

	/** A private static method of the runtime code, as the VM calls it. */
	private static Object call(Class<?> c, String name, Class<?>[] types, Object... args) throws Exception {
		// The method is private, so it is opened first; invoke wraps anything it throws.
		Method m = c.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	@Test
	void newInstanceRunsTheConstructorOnTheAllocatedObject() throws Exception {
		Constructor<Point> c = Point.class.getDeclaredConstructor(long.class, String.class);
		// an int argument widened to the long parameter
		Point p = (Point) call(Reflect.class, "newInstance0", new Class<?>[] { Constructor.class, Object[].class }, c,
			new Object[] { 3, "p" });
		assertEquals(3, p.x);
		assertEquals("p", p.name);
		// Field initializers run as well, so cells is {1}.
		assertArrayEquals(new int[] { 1 }, p.cells);
	}

	@Test
	void cloneCopiesArraysAndObjects() throws Exception {
		Class<?>[] types = { Object.class };
		int[] ints = { 1, 2, 3 };
		int[] copy = (int[]) call(Reflect.class, "clone", types, (Object) ints);
		assertNotSame(ints, copy);
		assertArrayEquals(ints, copy);
		Point p = new Point(4, "q");
		Point q = (Point) call(Reflect.class, "clone", types, p);
		assertNotSame(p, q);
		assertEquals(4, q.x);
		// clone is shallow: the cells array is shared, not copied.
		assertSame(p.cells, q.cells);
	}

	@Test
	void classFlags() {
		assertTrue(Reflect.IClass.hasFinalizer(Point.class));
		assertFalse(Reflect.IClass.hasFinalizer(Object.class));
		// Integer has a static initializer; Point has only instance initializers.
		assertTrue(Reflect.IClass.hasClinit(Integer.class));
		assertFalse(Reflect.IClass.hasClinit(Point.class));
		assertTrue(Reflect.IClass.isClassLoader(ClassLoader.getSystemClassLoader().getClass()));
	}

	@Test
	void samePackageMeansSameLoaderAndPackageName() throws Exception {
		Class<?>[] types = { Class.class, Class.class };
		// String and Object share java.lang and the boot loader; java.util.List is in another
		// package.
		assertEquals(true, call(MemberAccess.class, "isSameClassPackage", types, String.class, Object.class));
		assertEquals(false, call(MemberAccess.class, "isSameClassPackage", types, String.class, List.class));
		// ReflectTest and Reflect are both in jrockit.vm and loaded by the same loader.
		assertEquals(true, call(MemberAccess.class, "isSameClassPackage", types, ReflectTest.class, Reflect.class));
	}
}
