/*
 * Implements array copying: copy finds the element size from the runtime type of dest, reads both
 * array lengths through casts to that same type, bounds-checks them, and only then copies.
 * Positions become byte offsets from the array header (base + pos * elementSize). A forward copy
 * first brings the destination offset up to a 4-byte boundary and then hands the rest to a native
 * block copy for that element size. When source and destination are the same array and srcPos <
 * destPos, a backward copy from the top of the range is used instead, so source data is not
 * overwritten before it is read.
 */
package jrockit.vm;

import jrockit.annotations.ForceInline;

public class ArrayCopy
{
	/**
	 * Byte offset of element 0 from the array reference; every offset below is base + pos *
	 * elementSize.
	 */
	private static final int base           = Memory.arrayHeaderSize();
	private static final int OBJPTRSIZE     = Memory.objectRefSize();
	/**
	 * Masking with ALIGN-1 (3) gives the misalignment of an offset, e.g. 22 & 3 = 2.
	 */
	private static final int ALIGN          = 4; //alignment
	private static final int BLOCKLENGTH    = 4; //block alignment
	private static final boolean DESTALIGNED_OK = true;
	private static final int BIGCOPY_SIZE = 2048;

	// Define if we support native functions for unaligned copies.
	private static final boolean USES_UNALIGNED_LARGE = false;

	private static final int UNALIGNED_LARGE1 = 2147418112;

	private static final int UNALIGNED_LARGE2 = 2147418112;

	private static final int UNALIGNED_LARGE4 = 2147418112;

	/**
	 * Byte counts, not element counts: an unaligned destination copy of at most 15 bytes is done
	 * in one native call and skips the align-up step.
	 */
	private static final int UNALIGNED_SMALL1 = 15;
	private static final int UNALIGNED_SMALL2 = 15;
	private static final int UNALIGNED_SMALL4 = 15;

	/**
	 * This is a "normal" arraycopy intrinsic. It will do type and bound
	 * checks before copying.
	 */
	@ForceInline
	public static void copy(Object src, int srcPos, Object dest, int destPos, int length)
	{
		Object copydest = dest;
		Object copysrc  = src;
		int elementSize = 0;
		int srcLen;
		int destLen;
		boolean refcopy=false;

		// The source is cast to the same array type as dest, so a source of a different array type
		// makes the cast throw ClassCastException, reported as ArrayStoreException; a null source
		// passes the cast and fails on .length with NullPointerException.
		try {
			if (dest==null) throw new NullPointerException("null array passed into arraycopy");
			if (dest instanceof long[]) { 
				elementSize = 8;
				srcLen=((long[])copysrc).length;
				destLen=((long[])copydest).length; 
			}		       		       
			else if (dest instanceof double[]) {
				elementSize=8;
				srcLen=((double[])copysrc).length;
				destLen=((double[])copydest).length;
			}
			else if (dest instanceof int[]) { 
				elementSize=4; 
				srcLen=((int[])copysrc).length;
				destLen=((int[])copydest).length;
			} 		       		       
			else if (dest instanceof float[]) {
				elementSize=4;
				srcLen=((float[])copysrc).length;
				destLen=((float[])copydest).length;
			}
			else if (dest instanceof short[]) {
				elementSize = 2;
				srcLen=((short[])copysrc).length;
				destLen=((short[])copydest).length;
			}
			else if (dest instanceof char[]) {
				elementSize=2;
				srcLen=((char[])copysrc).length;
				destLen=((char[])copydest).length;
			}
			else if (dest instanceof byte[]) {
				elementSize = 1;
				srcLen=((byte[])copysrc).length;
				destLen=((byte[])copydest).length;
			}
			else if (dest instanceof boolean[]) {
				elementSize = 1;
				srcLen=((boolean[])copysrc).length;
				destLen=((boolean[])copydest).length;
			}
			else {
				// Any dest that is not a primitive array is taken as a reference array; a
				// non-array dest, or a primitive source, fails the Object[] cast and becomes
				// ArrayStoreException.
				elementSize=OBJPTRSIZE;
				srcLen=((Object[])copysrc).length;
				destLen=((Object[])copydest).length;
				refcopy=true;
			}
		}
		catch(java.lang.ClassCastException e) {
			throw new ArrayStoreException();
		}

		// Bounds are checked before any element moves, so a rejected copy leaves dest unchanged.
		arraycopy_check(srcLen, srcPos, destLen, destPos, length);
		copy_checks_done(copysrc, srcPos, copydest, destPos, length, elementSize, refcopy);
	}

	/**
	 * Performs the copy once all type and bound checks have been done.
	 * Overlapping copies within the same array are done backwards.
	 * @param isObjectArray set to true to indicate OBJECT arrays.
	 */
	@ForceInline
	private static void copy_checks_done(final Object src, int srcPos, final Object dest, int destPos, int length, int elementSize, boolean isObjectArray)
	{
		// Within one array, copying positions 0..9 to 2..11 forward would overwrite element 2 with
		// element 0 before element 2 is read, so that case is copied from the top down; srcPos >=
		// destPos is safe forward.
		if (isObjectArray) {
			if ((src == dest)&&(srcPos<destPos)) {
				rcopyObject(src, srcPos, destPos, length, elementSize);
			}
			else
				fcopyObject(src, srcPos, dest, destPos, length, elementSize);
		}
		else {			
			if ((src == dest)&&(srcPos<destPos)) {
				rcopy(src, srcPos, destPos, length, elementSize);
			}
			else
				fcopy(src, srcPos, dest, destPos, length, elementSize);
		}		  	
	}

	/**
	 * Fixed-element-size entry points; callers must already have done the type and bound checks
	 * that copy does.
	 */
	private static void copy_checks_done1(Object src, int srcPos, Object dest, int destPos, int length){
		copy_checks_done(src, srcPos, dest, destPos, length, 1, false);
	}

	private static void copy_checks_done2(Object src, int srcPos, Object dest, int destPos, int length){
		copy_checks_done(src, srcPos, dest, destPos, length, 2, false);
	}
	private static void copy_checks_done4(Object src, int srcPos, Object dest, int destPos, int length){
		copy_checks_done(src, srcPos, dest, destPos, length, 4, false);	
	}

	private static void copy_checks_done8(Object src, int srcPos, Object dest, int destPos, int length){
		copy_checks_done(src, srcPos, dest, destPos, length, 8, false);
	}

	private static void copy_checks_doneObj(Object src, int srcPos, Object dest, int destPos, int length){
		copy_checks_done(src, srcPos, dest, destPos, length, OBJPTRSIZE, true);
	}

	// throws ArrayIndexOutOfBoundsException if any range is bad
	@ForceInline
	private static void arraycopy_check(int srcLen, int srcPos, int destLen, int destPos, int len) {
		// The end < 0 tests catch int overflow: srcPos = Integer.MAX_VALUE - 1 with len = 5 wraps
		// end1 negative and is rejected.
		int end1=srcPos+len;
		int end2=destPos+len;

		if(srcPos<0 || destPos<0 || len<0 || end1>srcLen || end1<0 || end2>destLen || end2<0) throw new ArrayIndexOutOfBoundsException();

	}

	/**
	 * True when the low two bits are zero, e.g. 20 is aligned and 22 is not.
	 */
	@ForceInline
	private static boolean isOffsetAligned(final int offset){
		if (((offset)&(ALIGN-1))==0)
			return true;
		else
			return false;
	}

	/**
	 * True when both offsets have the same remainder modulo 4, e.g. 21 and 25.
	 */
	@ForceInline
	private static boolean hasSameAlignment(final int offset1, final int offset2) {
		if ((offset1&(ALIGN-1))==(offset2&(ALIGN-1)))
			return true;
		else
			return false;
	}
		
	/**
	 * Only the destination offset is aligned; the source keeps whatever alignment it has. Example
	 * with ess = 2, len = 10 and destoff = 22: mlen = 20 is over 15, so al = 4 - 2 = 2 bytes go
	 * through memcpy_alignup, then 18 bytes are block-copied from destoff 24.
	 */
	@ForceInline
	private static void fcopy(final Object src, final int srcPos, final Object dest, final int destPos, final int len, final int ess) {
		
		int off = base;
		int srcoff=off+srcPos*ess;
		int destoff=off+destPos*ess;
		int mlen=len*ess;
		int al;
	
		if(!isOffsetAligned(destoff)) {
			// Short unaligned copies are done natively in one go.
			if (ess==1 && mlen<=UNALIGNED_SMALL1) {
				memcpy_unaligned_small1(src, srcoff, dest, destoff, mlen);
				return;
			} else if (ess==2 && mlen<=UNALIGNED_SMALL2) {
				memcpy_unaligned_small2(src, srcoff, dest, destoff, mlen);
				return;
			} else if (ess==4 && mlen<=UNALIGNED_SMALL4) {
				memcpy_unaligned_small1(src, srcoff, dest, destoff, mlen);
				return;
			}
			
			// Copy the leading bytes up to the next aligned destination offset.
			al=(ALIGN-(destoff&(ALIGN-1)));
			// al is 1 to 3, and any unaligned copy reaching here is over 15 bytes, so mlen stays
			// positive.
			mlen-=al;
			memcpy_alignup(src, srcoff, dest, destoff, al, ess);
			srcoff+=al;
			destoff+=al;
		}		
		// Reached with destoff on a 4-byte boundary, either as given or after the align-up step.
		memcpyBlock(src, srcoff, dest, destoff, mlen, ess);		
	}
	
	/**
	 * Element sizes 2, 4 and 8 get their own native routine; any other size, including 1, uses the
	 * byte routine.
	 */
	@ForceInline
	private static void memcpyBlock(final Object src, final int srcoff, final Object dest, final int destoff, final int mlen, int ess) {
		if (ess==2) {
			memcpy_block2(src, srcoff, dest, destoff, mlen);
			return;
		}
		else if (ess==4) {
			memcpy_block4(src, srcoff, dest, destoff, mlen);
			return;
		}
		else if (ess==8) {
			memcpy_block8(src, srcoff, dest, destoff, mlen);
			return;
		}			
		else {
			memcpy_block1(src, srcoff, dest, destoff, mlen);
			return;
		}
	}
	
	/**
	 * Size 2 uses the 2-byte routine; every other size uses the byte routine.
	 */
	@ForceInline
	private static void memcpyUnaligned(final Object src, final int srcoff, final Object dest, final int destoff, final int mlen, int ess) {
		if (ess==2) {
			memcpy_unaligned2(src, srcoff, dest, destoff, mlen);
			return;
		} 
		else {
			memcpy_unaligned1(src, srcoff, dest, destoff, mlen);
			return;
		}
	}
	
	

	// Backward copy within one array, used when the ranges may overlap.
	private static void rcopy(Object src, int srcPos, int destPos, int len, int ess){
		// srcTop and destTop are byte offsets just past the last byte of each range. Example:
		// srcPos 0, destPos 2, len 5, ess 2 gives mlen 10, srcTop = base + 10, destTop = base +
		// 14.
		int off = base;
		int mlen=len*ess;
		int srcTop=off+srcPos*ess+mlen;
		int destTop=off+destPos*ess+mlen;

		// Should check for memory areas overlapping,
		// assume this has been done before!!!

		if (mlen<ALIGN||!isOffsetAligned(destTop)||!isOffsetAligned(srcTop)) {
			// Ranges shorter than one 4-byte block, or with an unaligned top, are copied entirely
			// by the unaligned backward routine.
			rmemcpy_unaligned(src, srcTop, destTop, mlen, ess);
			return;
		}else{
			// Copy the aligned blocks first, then the remaining bytes below them.
			rmemcpy_block(src, srcTop-ALIGN, destTop-ALIGN, mlen&(~(ALIGN-1)));
			// The aligned blocks cover mlen & ~3 bytes down from the top (8 of 10 in the example),
			// and rmemcpy_block is given the offset of the highest block (top - 4). The remaining
			// mlen & 3 bytes (2 here) lie just below those blocks.
			int srcoff = srcTop - (mlen&(~(ALIGN-1)));
			int destoff = destTop- (mlen&(~(ALIGN-1)));
			int remains = mlen&(ALIGN-1);
			if(remains>0)
				rmemcpy_unaligned(src, srcoff, destoff, remains, ess);				
			return;
		}
	}

	//This is Object
	@ForceInline
	private static void fcopyObject(Object src, int srcPos, Object dest, int destPos, int len, int ess) {
		// When IClass.isAssignable(dest, src) is false, elements are stored one by one, so each
		// store gets the language's array store check; an incompatible element throws
		// ArrayStoreException after the earlier elements have been copied.
		int off = base;
		int srcoff = off+srcPos*ess;
		int destoff = off+destPos*ess;
		int mlen = len*ess; 
		// If Array is Object[] dest may contain any type of object
		// use this check so we dont store garbage into the array (type safty)
		if (!(Reflect.IClass.isAssignable(dest, src))) {
			Object[] srcar;
			Object[] destar;

			srcar=(Object[])src;
			destar=(Object[])dest;
			int end=srcPos+len;
			while(srcPos<end) {
				destar[destPos++]=srcar[srcPos++];
			}
			return;
		}		
		// Otherwise the references are moved as raw memory in one native block copy.
		memcpy_block_o(src, srcoff, dest, destoff, mlen);
	}
	
	/**
	 * Like rcopy, but it passes the offset of the last reference slot (top - OBJPTRSIZE) and
	 * copies whole references only.
	 */
	private static void rcopyObject(Object src, int srcPos, int destPos, int len, int ess){
		int off = base;
		int length=len*ess;		
		int srcTop=off+srcPos*ess+length;
		int destTop=off+destPos*ess+length;
		
		rmemcpy_block_o(src, srcTop-OBJPTRSIZE, destTop-OBJPTRSIZE, length);		
	}	

	/**
	 * Offsets and lengths passed to these natives are in bytes, measured from the array reference.
	 */
	private static native void memcpy_block1(Object src, int srcoff, Object dest, int destoff, int len);
	private static native void memcpy_block2(Object src, int srcoff, Object dest, int destoff, int len);
	private static native void memcpy_block4(Object src, int srcoff, Object dest, int destoff, int len);
	private static native void memcpy_block8(Object src, int srcoff, Object dest, int destoff, int len);
	
	private static native void memcpy_alignup(Object src, int srcoff, Object dest, int destoff, int len, int ess);
	
	private static native void memcpy_unaligned1(Object src, int srcoff, Object dest, int destoff, int len);
	private static native void memcpy_unaligned2(Object src, int srcoff, Object dest, int destoff, int len);
	private static native void memcpy_unaligned4(Object src, int srcoff, Object dest, int destoff, int len);
	private static native void memcpy_unaligned_large(Object src, int srcoff, Object dest, int destoff, int len, int ess);
	private static native void memcpy_unaligned_small1(Object src, int srcoff, Object dest, int destoff, int len);
	private static native void memcpy_unaligned_small2(Object src, int srcoff, Object dest, int destoff, int len);
	private static native void memcpy_unaligned_small4(Object src, int srcoff, Object dest, int destoff, int len);

	/**
	 * Backward variants take one array and the top offsets of the source and destination ranges.
	 */
	private static native void rmemcpy_block(Object src, int srcTop, int destTop, int len);
	private static native void rmemcpy_unaligned(Object src, int srcTop, int destTop, int len, int ess);
	
	//reference array copy 
	private static native void memcpy_block_o(Object src, int srcoff, Object dest, int destoff, int len);
	private static native void rmemcpy_block_o(Object src, int srcoff, int destoff, int len);

	private static native void memcpy_blockInner1(Object srcar, Object destar, Object dest, Object src, int mlen);
	private static native void memcpy_blockInner2(Object srcar, Object destar, Object dest, Object src, int mlen);
	private static native void memcpy_blockInner4(Object srcar, Object destar, Object dest, Object src, int mlen);
	private static native void memcpy_blockInner8(Object srcar, Object destar, Object dest, Object src, int mlen);
	
}
