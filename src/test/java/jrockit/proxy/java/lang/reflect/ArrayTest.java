/*
 * Tests the replacement Array class. newInstance is checked for primitive, reference,
 * multi-dimensional and large arrays. Length and typed reads are checked with their widening and
 * refusals. set is checked against component types and primitive widening.
 */
package jrockit.proxy.java.lang.reflect;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import jrockit.vm.Memory;

/** The replacement of java.lang.reflect.Array. */
class ArrayTest {

	@Test
	void newArraysFromTheAllocator() {
		int[] ints = (int[]) Array.newInstance(int.class, 3);
		assertArrayEquals(new int[3], ints);
		// The length is an int at offset 8 from the array's address, read here with raw Memory
		// access.
		assertEquals(3, Memory.getInt(Memory.objectAsAddress(ints), 8));
		assertArrayEquals(new String[2], (String[]) Array.newInstance(String.class, 2));
		// The dimensions {2, 3} give two rows of three longs each.
		long[][] grid = (long[][]) Array.newInstance(long.class, new int[] { 2, 3 });
		assertEquals(2, grid.length);
		assertArrayEquals(new long[3], grid[1]);
		// above the large-object limit
		assertEquals(5000, ((byte[]) Array.newInstance(byte.class, 5000)).length);
	}

	@Test
	void lengthAndReads() {
		assertEquals(3, Array.getLength(new int[3]));
		assertEquals(0, Array.getLength(new String[0]));
		assertThrows(IllegalArgumentException.class, () -> Array.getLength("no array"));
		assertEquals(7, Array.get(new int[] { 7 }, 0));
		assertEquals("s", Array.get(new String[] { "s" }, 0));
		// Typed getters widen: getInt of a char gives its code, getLong of byte -1 stays -1 by
		// sign extension, getDouble of float 2 gives 2.0.
		assertEquals('c', Array.getInt(new char[] { 'c' }, 0));
		assertEquals(-1L, Array.getLong(new byte[] { -1 }, 0));
		assertEquals(2.0, Array.getDouble(new float[] { 2f }, 0));
		// Narrowing, here char to short, is refused.
		assertThrows(IllegalArgumentException.class, () -> Array.getShort(new char[1], 0));
		// Index 1 of a length-1 array is out of bounds, not an illegal argument.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> Array.getBoolean(new boolean[1], 1));
	}

	@Test
	void writesWithWideningChecks() {
		Object[] objects = new CharSequence[2];
		Array.set(objects, 0, "cs");
		// The store is checked against the runtime component type CharSequence: a String fits, an
		// Integer does not.
		assertThrows(IllegalArgumentException.class, () -> Array.set(objects, 1, 5));
		// arrays are Cloneable and Serializable
		Array.set(new Cloneable[1][], 0, new String[1][]);
		Array.set(new java.io.Serializable[1][], 0, new int[1][]);
		long[] longs = new long[2];
		// short and char widen to long; below, long does not narrow to int and null cannot go into
		// a primitive slot.
		Array.set(longs, 0, (short) 3);
		Array.set(longs, 1, 'a');
		assertArrayEquals(new long[] { 3, 'a' }, longs);
		int[] ints = new int[1];
		assertThrows(IllegalArgumentException.class, () -> Array.set(ints, 0, 1L));
		assertThrows(IllegalArgumentException.class, () -> Array.set(ints, 0, null));
		Array.setInt(ints, 0, 4);
		assertEquals(4, ints[0]);
		double[] doubles = new double[1];
		// setChar into a double[] widens 'b' to 98.0.
		Array.setChar(doubles, 0, 'b');
		assertEquals('b', doubles[0]);
		boolean[] booleans = new boolean[1];
		Array.set(booleans, 0, true);
		assertTrue(booleans[0]);
		// A boolean slot takes only booleans; no numeric value converts.
		assertThrows(IllegalArgumentException.class, () -> Array.setByte(booleans, 0, (byte) 1));
	}
}
