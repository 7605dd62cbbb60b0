/*
 * Tests ArrayCopy.copy over every primitive element type and over object arrays. Overlapping
 * copies are checked in both directions, and byte moves with unaligned starts are compared against
 * System.arraycopy on a clone. Bounds and element type errors are checked too. Memset.set is
 * tested on byte, char and int ranges, including refusals that leave the array untouched.
 */
package jrockit.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ArrayCopyTest {

	@Test
	void copiesEveryElementType() {
		long[] l = { 1, 2, 3, 4 };
		// Destination after source in the same array: the copy acts as if through a temporary, so
		// {1,2,3,4} shifted right by one gives {1,1,2,3}, not repeated 1s.
		ArrayCopy.copy(l, 0, l, 1, 3);
		assertArrayEquals(new long[] { 1, 1, 2, 3 }, l);
		double[] d = new double[3];
		ArrayCopy.copy(new double[] { .5, 1.5, 2.5 }, 1, d, 0, 2);
		assertArrayEquals(new double[] { 1.5, 2.5, 0 }, d);
		int[] i = new int[5];
		ArrayCopy.copy(new int[] { 7, 8, 9 }, 0, i, 1, 3);
		assertArrayEquals(new int[] { 0, 7, 8, 9, 0 }, i);
		float[] f = { 1, 2, 3 };
		// Destination before source: shifting left by one gives {2,3,3}.
		ArrayCopy.copy(f, 1, f, 0, 2);
		assertArrayEquals(new float[] { 2, 3, 3 }, f);
		short[] s = { 1, 2, 3, 4, 5, 6, 7 };
		ArrayCopy.copy(s, 0, s, 1, 6);
		assertArrayEquals(new short[] { 1, 1, 2, 3, 4, 5, 6 }, s);
		boolean[] z = new boolean[3];
		ArrayCopy.copy(new boolean[] { true, false, true }, 0, z, 0, 3);
		assertArrayEquals(new boolean[] { true, false, true }, z);

		// unaligned starts, short and long runs, forward and backward over one array
		char[] c = "abcdefghijklmnopqrstuvwxyz".toCharArray();
		ArrayCopy.copy(c, 1, c, 4, 20);
		// The 20 chars from index 1, b to u, land at 4 to 23 over d to x; y and z at 24 and 25
		// stay.
		assertEquals("abcdbcdefghijklmnopqrstuyz", new String(c));
		byte[] b = new byte[64];
		for (int k = 0; k < b.length; k++) {
			b[k] = (byte) k;
		}
		byte[] expect = b.clone();
		// System.arraycopy on the clone gives the expected bytes for a move left by 2 over 50
		// bytes, then right by 5 over 41.
		System.arraycopy(expect, 3, expect, 1, 50);
		ArrayCopy.copy(b, 3, b, 1, 50);
		assertArrayEquals(expect, b);
		System.arraycopy(expect, 1, expect, 6, 41);
		ArrayCopy.copy(b, 1, b, 6, 41);
		assertArrayEquals(expect, b);
		byte[] small = new byte[9];
		// After those moves b starts 0,3,4,5,6, and these five bytes go to small[3..7].
		ArrayCopy.copy(b, 0, small, 3, 5);
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 3, 4, 5, 6, 0 }, small);

		// Source range 1 to 2 runs past the end of a length-2 array.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> ArrayCopy.copy(new int[2], 1, new int[2], 0, 2));
		// int[] into long[] is refused although int widens to long: element types must match.
		assertThrows(ArrayStoreException.class, () -> ArrayCopy.copy(new int[2], 0, new long[2], 0, 1));
	}

	@Test
	void copiesObjectArraysElementSafe() {
		String[] strings = { "a", "b", "c" };
		Object[] objects = new Object[4];
		ArrayCopy.copy(strings, 0, objects, 1, 3);
		assertArrayEquals(new Object[] { null, "a", "b", "c" }, objects);
		ArrayCopy.copy(objects, 0, objects, 1, 3);
		// An overlapping object copy right by one also acts as if through a temporary.
		assertArrayEquals(new Object[] { null, null, "a", "b" }, objects);
		ArrayCopy.copy(objects, 2, objects, 0, 2);
		assertArrayEquals(new Object[] { "a", "b", "a", "b" }, objects);

		// an Object[] into a String[]: each element is checked, and the copy stops at the first misfit
		Object[] mixed = { "x", "y", 3, "z" };
		String[] target = new String[4];
		assertThrows(ArrayStoreException.class, () -> ArrayCopy.copy(mixed, 0, target, 0, 4));
		assertArrayEquals(new String[] { "x", "y", null, null }, target);
		Comparable[] comparables = new Comparable[2];
		// Each Integer is checked against Comparable, which it implements, so all elements are
		// stored.
		ArrayCopy.copy(new Integer[] { 1, 2 }, 0, comparables, 0, 2);
		assertArrayEquals(new Comparable[] { 1, 2 }, comparables);
	}

	@Test
	void fillsArrays() {
		byte[] b = new byte[13];
		// The third argument is a start and the fourth a count: 11 bytes from index 1 leave
		// indices 0 and 12 zero.
		Memset.set((byte) 0x80, b, 1, 11);
		byte[] expect = new byte[13];
		Arrays.fill(expect, 1, 12, (byte) 0x80);
		assertArrayEquals(expect, b);
		char[] c = new char[7];
		Memset.set('q', c, 1, 5);
		assertEquals("\0qqqqq\0", new String(c));
		int[] i = new int[6];
		Memset.set(-2, i, 0, 5);
		assertArrayEquals(new int[] { -2, -2, -2, -2, -2, 0 }, i);
		// Start 3 plus 4 ints reaches 7, past the length 6.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> Memset.set(1, i, 3, 4));
		// a negative length, and an end past Integer.MAX_VALUE, are refused before anything is written
		byte[] untouched = new byte[12];
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> Memset.set((byte) 7, untouched, 8, -1));
		// 1 + Integer.MAX_VALUE overflows int and must be refused, not wrap to a negative end.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> Memset.set((byte) 7, untouched, 1, Integer.MAX_VALUE));
		assertArrayEquals(new byte[12], untouched);
	}
}
