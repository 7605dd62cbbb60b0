/*
 * Stand-in for the original VM's natives of jrockit.vm.ArrayCopy: byte copies between arrays at VM byte offsets
 * (data at +16), forward or, for one array, backward from the top; references are copied element by element.
 */
package vmstub;

import static vmstub.VmObjectModel.at;

public final class ArrayCopyNatives {

	private ArrayCopyNatives() {
	}

	/** Copies len bytes; overlapping ranges of one array as by memmove. */
	private static void copy(Object src, int srcoff, Object dest, int destoff, int len) {
		if (len > 0) {
			VmObjectModel.copy(at(src, srcoff), at(dest, destoff), len);
		}
	}

	public static void memcpy_block1(Object src, int srcoff, Object dest, int destoff, int len) {
		copy(src, srcoff, dest, destoff, len);
	}

	public static void memcpy_block2(Object src, int srcoff, Object dest, int destoff, int len) {
		copy(src, srcoff, dest, destoff, len);
	}

	public static void memcpy_block4(Object src, int srcoff, Object dest, int destoff, int len) {
		copy(src, srcoff, dest, destoff, len);
	}

	public static void memcpy_block8(Object src, int srcoff, Object dest, int destoff, int len) {
		copy(src, srcoff, dest, destoff, len);
	}

	public static void memcpy_alignup(Object src, int srcoff, Object dest, int destoff, int len, int ess) {
		copy(src, srcoff, dest, destoff, len);
	}

	public static void memcpy_unaligned1(Object src, int srcoff, Object dest, int destoff, int len) {
		copy(src, srcoff, dest, destoff, len);
	}

	public static void memcpy_unaligned2(Object src, int srcoff, Object dest, int destoff, int len) {
		copy(src, srcoff, dest, destoff, len);
	}

	public static void memcpy_unaligned_small1(Object src, int srcoff, Object dest, int destoff, int len) {
		copy(src, srcoff, dest, destoff, len);
	}

	public static void memcpy_unaligned_small2(Object src, int srcoff, Object dest, int destoff, int len) {
		copy(src, srcoff, dest, destoff, len);
	}

	/** Backward within one array; the offsets name the last 4-byte block of each range. */
	public static void rmemcpy_block(Object src, int srcTop, int destTop, int len) {
		copy(src, srcTop + 4 - len, src, destTop + 4 - len, len);
	}

	/** Backward within one array; the offsets are the ends of the ranges. */
	public static void rmemcpy_unaligned(Object src, int srcTop, int destTop, int len, int ess) {
		copy(src, srcTop - len, src, destTop - len, len);
	}

	public static void memcpy_block_o(Object src, int srcoff, Object dest, int destoff, int len) {
		System.arraycopy(src, VmObjectModel.index(srcoff), dest, VmObjectModel.index(destoff), len / VmObjectModel.REF);
	}

	/** Backward within one array; the offsets name the last reference of each range. */
	public static void rmemcpy_block_o(Object src, int srcoff, int destoff, int len) {
		int n = len / VmObjectModel.REF;
		System.arraycopy(src, VmObjectModel.index(srcoff) + 1 - n, src, VmObjectModel.index(destoff) + 1 - n, n);
	}
}
