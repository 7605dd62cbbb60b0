/*
 * Drives the Unsafe replacement through an instance built from its non-public constructor.
 * Instance fields, static fields and array elements are each reached as an object plus an offset,
 * and then read, written and compared-and-swapped. Further tests cover raw memory blocks,
 * allocateInstance without a constructor, monitors, park and unpark, and throwing a checked
 * exception.
 */
package jrockit.proxy.sun.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import jrockit.vm.Locks;
import jrockit.vm.Memory;
import jrockit.vm.Reflect;

/** The replacement of sun.misc.Unsafe over the VM's Memory, Reflect and Locks. */
class UnsafeTest {

	static class Holder {
		byte b;
		long l;
		int i;
		Object o;
		static int counter;
		static String name;
	}

	static class Constructed {
		int set = 1;
	}

	/**
	 * The constructor is not public, so it is opened with setAccessible before the instance is
	 * made.
	 */
	private static Unsafe unsafe() throws Exception {
		Constructor<Unsafe> c = Unsafe.class.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	@Test
	void fieldsAndArrayElements() throws Exception {
		Unsafe u = unsafe();
		Field b = Holder.class.getDeclaredField("b");
		Field l = Holder.class.getDeclaredField("l");
		Field i = Holder.class.getDeclaredField("i");
		Field o = Holder.class.getDeclaredField("o");
		// the VM layout: fields from +8, in order, each aligned to its size
		assertEquals(8, u.objectFieldOffset(b));
		// b takes 1 byte at 8, l is padded up to 16, i follows at 24, and the reference o sits
		// right after at 28, so references are 4 bytes in this layout.
		assertEquals(16, u.objectFieldOffset(l));
		assertEquals(24, u.objectFieldOffset(i));
		assertEquals(28, Reflect.getFieldOffset(o));

		Holder h = new Holder();
		u.putByte(h, 8, (byte) -3);
		u.putLongVolatile(h, 16, 1L << 50);
		u.putOrderedInt(h, 24, 42);
		assertEquals(-3, h.b);
		assertEquals(1L << 50, u.getLong(h, 16));
		assertEquals(42, u.getIntVolatile(h, 24));
		assertTrue(u.compareAndSwapInt(h, 24, 42, 43));
		// The first CAS moved i from 42 to 43, so a second one expecting 42 fails and leaves 43.
		assertFalse(u.compareAndSwapInt(h, 24, 42, 44));
		assertTrue(u.compareAndSwapLong(h, 16, 1L << 50, 7));
		assertTrue(u.compareAndSwapObject(h, 28, null, "set"));
		assertEquals(43, h.i);
		assertEquals(7, h.l);
		assertEquals("set", u.getObject(h, 28));

		// Static fields are reached as a base object plus an offset, and take the same put, get
		// and CAS calls as instance fields.
		Object base = u.staticFieldBase(Holder.class.getDeclaredField("counter"));
		long counter = u.staticFieldOffset(Holder.class.getDeclaredField("counter"));
		long name = u.staticFieldOffset(Holder.class.getDeclaredField("name"));
		u.putInt(base, counter, 5);
		u.putObjectVolatile(base, name, "static");
		assertEquals(5, Holder.counter);
		assertEquals("static", u.getObject(base, name));
		assertTrue(u.compareAndSwapInt(base, counter, 5, 6));
		assertTrue(u.compareAndSwapObject(base, name, "static", "swapped"));
		assertEquals(6, Holder.counter);
		assertEquals("swapped", Holder.name);

		int[] ints = { 1, 2, 3 };
		String[] strings = new String[2];
		int intBase = u.arrayBaseOffset(int[].class);
		assertEquals(4, u.arrayIndexScale(int[].class));
		assertEquals(8, u.arrayIndexScale(double[].class));
		assertEquals(4, u.arrayIndexScale(String[].class));
		// Element k of an int[] lies at arrayBaseOffset + k * 4; index 2 holds 3.
		assertEquals(3, u.getInt(ints, intBase + 2 * 4));
		u.putInt(ints, intBase, 9);
		// Index 1 of the String[] is one 4-byte scale past its base.
		u.putObject(strings, u.arrayBaseOffset(String[].class) + u.arrayIndexScale(String[].class), "e");
		assertArrayEquals(new int[] { 9, 2, 3 }, ints);
		assertArrayEquals(new String[] { null, "e" }, strings);
		// A class that is not an array has no index scale.
		assertThrows(IllegalArgumentException.class, () -> u.arrayIndexScale(String.class));
	}

	@Test
	void allocateInstanceRunsNoConstructor() throws Exception {
		Constructed c = (Constructed) unsafe().allocateInstance(Constructed.class);
		// allocateInstance skips the field initializer, so set stays 0; the raw write at offset 8
		// shows set is the first field.
		assertEquals(0, c.set);
		Memory.setInt(Memory.objectAsAddress(c), 8, 5);
		assertEquals(5, c.set);
	}

	@Test
	void memoryAddresses() throws Exception {
		Unsafe u = unsafe();
		long a = u.allocateMemory(32);
		u.putLong(a, 0x1122334455667788L);
		// Copies the first 8 bytes to a + 8, so that word reads back the same value.
		u.copyMemory(a, a + 8, 8);
		assertEquals(0x1122334455667788L, u.getLong(a + 8));
		u.setMemory(a + 16, 16, (byte) 1);
		// Bytes 16 to 31 set to 1 make every long in that range 0x0101010101010101.
		assertEquals(0x0101010101010101L, u.getLong(a + 24));
		u.putAddress(a, a + 16);
		assertEquals(a + 16, u.getAddress(a));
		a = u.reallocateMemory(a, 64);
		// Reads through the address returned by reallocateMemory, which still holds the earlier
		// contents.
		assertEquals(0x1122334455667788L, u.getLong(a + 8));
		u.freeMemory(a);
		assertEquals(4, u.addressSize());
	}

	@Test
	void monitorsParkingAndThrowing() throws Exception {
		Unsafe u = unsafe();
		Object o = new Object();
		u.monitorEnter(o);
		u.monitorEnter(o);
		u.monitorExit(o);
		// After two enters and one exit the lock is still held as a thin lock; the second exit
		// releases it, and a third has nothing to release.
		assertTrue(Locks.isThinLocked(o));
		u.monitorExit(o);
		assertFalse(Locks.isThinLocked(o));
		assertThrows(IllegalMonitorStateException.class, () -> u.monitorExit(o));

		// a permit given before parking lets the park return at once
		u.unpark(Thread.currentThread());
		u.park(false, 0);
		long start = System.nanoTime();
		// With true, the time is an absolute deadline in milliseconds, 20 ms ahead; the check
		// accepts 10 ms or more.
		u.park(true, System.currentTimeMillis() + 20);
		assertTrue(System.nanoTime() - start >= 10000000L);

		Exception checked = new Exception("checked");
		// throwException raises a checked exception without declaring it, and the very same
		// instance comes out.
		assertSame(checked, assertThrows(Exception.class, () -> u.throwException(checked)));
	}
}
