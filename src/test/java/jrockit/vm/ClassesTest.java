/*
 * Tests Classes.forName with and without initialization, observed through the static flag that
 * Lazy's static block sets. It also tests findLoadedClass for the application and boot loaders.
 * Last, it defines a class from a slice of a byte array in a fresh loader.
 */
package jrockit.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

class ClassesTest {

	static boolean initialized;

	static class Lazy {
		static {
			initialized = true;
		}
	}

	static class Defined {
	}

	@Test
	void forNameWithAndWithoutInitialization() throws Exception {
		ClassLoader loader = ClassesTest.class.getClassLoader();
		// With initialize false, Lazy is loaded but its static block does not run, so initialized
		// stays false.
		Class c = Classes.forName("jrockit.vm.ClassesTest$Lazy", false, loader);
		assertSame(Lazy.class.getName(), c.getName());
		assertFalse(initialized);
		// The second call returns the same Class and now runs the static block.
		assertSame(c, Classes.forName("jrockit.vm.ClassesTest$Lazy", true, loader));
		assertTrue(initialized);
		assertSame(String.class, Classes.forName("java.lang.String", false, null));
		assertThrows(ClassNotFoundException.class, () -> Classes.forName("jrockit.vm.NoSuchClass", false, loader));
		// Names are in dotted form; the slash form is not found.
		assertThrows(ClassNotFoundException.class, () -> Classes.forName("java/lang/String", false, null));
	}

	@Test
	void findsLoadedAndDefinesClasses() throws Exception {
		ClassLoader loader = ClassesTest.class.getClassLoader();
		assertSame(ClassesTest.class, Classes.findLoadedClass(loader, "jrockit.vm.ClassesTest"));
		assertSame(Object.class, Classes.findLoadedClass(null, "java.lang.Object"));
		// A name with no loaded class gives null.
		assertNull(Classes.findLoadedClass(loader, "jrockit.vm.ClassesTest$NeverLoaded"));

		byte[] bytes;
		try (InputStream in = loader.getResourceAsStream("jrockit/vm/ClassesTest$Defined.class")) {
			bytes = in.readAllBytes();
		}
		// The class bytes sit at offset 2 of a buffer 4 bytes longer, so defineClass must honour
		// offset and length.
		byte[] padded = new byte[bytes.length + 4];
		System.arraycopy(bytes, 0, padded, 2, bytes.length);
		ClassLoader fresh = new ClassLoader(loader) {
		};
		String name = "jrockit.vm.ClassesTest$Defined";
		Class c = Classes.defineClass(fresh, name, padded, 2, bytes.length, null, null);
		assertEquals(name, c.getName());
		assertSame(fresh, c.getClassLoader());
		// The same bytes defined in another loader make a Class distinct from Defined.class.
		assertNotSame(Defined.class, c);
		assertSame(c, Classes.findLoadedClass(fresh, name));
		// A zero-length slice is not a class file.
		assertThrows(ClassFormatError.class, () -> Classes.defineClass(fresh, "x.Y", bytes, 0, 0, null, null));
		// Offset 1 plus the full length runs one byte past the array.
		assertThrows(ArrayIndexOutOfBoundsException.class,
			() -> Classes.defineClass(fresh, name, bytes, 1, bytes.length, null, null));
	}
}
