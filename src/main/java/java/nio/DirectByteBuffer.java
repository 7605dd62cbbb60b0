/*
 * Implements a byte buffer over native memory: it either allocates and zero-fills its own block,
 * wraps memory a caller owns, wraps a mapping with an unmapper, or shares another buffer's memory
 * as a slice or duplicate. Element accesses turn a buffer index into an absolute address through
 * ix and then read or write through Memory. Relative calls move the position, while absolute ones
 * only check the index. Multi-byte values use one native load or store when unaligned access is
 * available, swapping bytes when the buffer order is not native, and otherwise go through Bits.
 * Freeing is tied to a Cleaner that runs the Deallocator or unmapper, either when the buffer is
 * collected or when run() is called, and views keep their parent reachable so its memory stays
 * allocated.
 */
package java.nio;

import jrockit.io.IOMemory;
import jrockit.vm.Memory;
import jrockit.vm.Threads;

import sun.misc.Cleaner;
import sun.nio.ch.DirectBuffer;

/**
 * Read-write direct buffer; DirectByteBufferR extends it and overrides the writing methods to
 * throw ReadOnlyBufferException.
 */
class DirectByteBuffer
    extends MappedByteBuffer
    implements DirectBuffer, IOMemory
{

    /**
     * Empty, because the buffer's own memory is native; the bulk array copies below pin only the
     * Java array they touch.
     */
    public void pin() {}
    public void unpin() {}

    // Cached unaligned-access capability
    protected static final boolean unaligned = Bits.unaligned();

    // Base address
    public long address() { return address; }

    // Buffer this one is a view of, if any.
    protected Object viewedBuffer = null;

    // Cleaner
    private final Cleaner cleaner;

    /**
     * Returns the parent of a slice or duplicate, or null for a buffer that allocates or wraps
     * memory itself. Holding the parent keeps it, and so its cleaner, from running while this view
     * still uses the parent's memory.
     */
    public Object viewedBuffer() {
    	return viewedBuffer;
    }
    
    // Frees the memory allocated by the primary constructor.
    private static class Deallocator
        implements Runnable
    {

        /**
         * Start of the whole allocated block, not the page-rounded buffer address. It is set to
         * zero once freed, which turns any later run into a no-op.
         */
        private int address;
        /**
         * Byte count that was reserved, handed back to the direct-memory reservation after the
         * block is freed.
         */
        private int capacity;

        /**
         * Takes the raw base from the primary constructor; zero is rejected by assertion because
         * zero marks an already-freed block.
         */
        private Deallocator(int address, int capacity) {
            assert (address != 0);
            this.address = address;
            this.capacity = capacity;
        }

        /**
         * Frees the block, clears address, then releases the reservation. Repeated calls therefore
         * free and unreserve at most once.
         */
        public void run() {
            if (address == 0) {
                // Already freed.
                return;
            }
        	Memory.freeMemory(address);
        	address   = 0;
            Memory.unreserveDirectMemory(capacity);
        }

    }
    
    /**
     * Null for views and wrapped memory; otherwise the Cleaner whose clean() runs the Deallocator
     * or unmapper.
     */
    public Cleaner cleaner() {
    	return cleaner;
    }


    // Primary constructor
    //
    DirectByteBuffer(int cap) {                   // package-private

        super(-1, 0, cap, cap, false);
        int ps = Bits.pageSize();
        int base;
        // Reserves cap bytes against the direct-memory limit before allocating, and allocates cap
        // plus one page. If allocation throws OutOfMemoryError, the reservation is released before
        // rethrowing, so reserve and unreserve stay balanced.
        Memory.reserveDirectMemory(cap);
        try {
        	base = Memory.allocateMemory(cap +ps);
        } catch (OutOfMemoryError x) {
        	Memory.unreserveDirectMemory(cap);
            throw x;
        }
        // Zeroes the whole block, padding included, so a new buffer reads as all zero bytes.
        Memory.setMemory(base, 0, cap +ps);
        // Round the address up to the next page boundary.
        if (base % ps != 0) {
            // Example with ps 4096 and base 5000: base & 4095 is 904, so address becomes 5000 +
            // 4096 - 904 = 8192. The shift is less than one page, so address + cap stays inside
            // the cap + ps block. The mask equals base % ps only for a power-of-two page size.
            address = base + ps - (base & (ps - 1));
        } else {
            address = base;
        }
        // The Deallocator gets base rather than the rounded address, since base is what was
        // allocated. It is a static class holding only base and cap, so it keeps no reference that
        // would hold this buffer reachable.
        cleaner = Cleaner.create(this, new Deallocator(base, cap));
    }

    // Invoked to construct a direct ByteBuffer referring to the block of
    // memory.
    //
    DirectByteBuffer(int addr, int cap) {    // package-private
        super(-1, 0, cap, cap, false);
        // Wraps memory the caller owns. With no cleaner, this buffer never frees it, and run()
        // only clears the address.
        address = addr;
        cleaner = null;
    }

    DirectByteBuffer(int cap, long addr,
                     Runnable unmapper) {       // package-private
        super(-1, 0, cap, cap, true);
        // The mapping's address is narrowed to the int address field. The unmapper runs through
        // the cleaner when this buffer is cleaned or collected.
        address = (int) addr;
        viewedBuffer = null;
        cleaner = Cleaner.create(this, unmapper);
    }

    // For duplicates and slices
    //
    DirectByteBuffer(DirectBuffer db,           // package-private
                            int mark, int pos, int lim, int cap,
                            int off)
    {
        super(mark, pos, lim, cap);
        // A view starts off bytes into the parent's memory and has no cleaner of its own. Freeing
        // stays with the parent, which viewedBuffer keeps reachable.
        address = (int) db.address() + off;
        viewedBuffer = db;
        cleaner = null;
     }


    public ByteBuffer slice() {
        int pos = this.position();
        int lim = this.limit();
        assert (pos <= lim);
        // A negative remaining count is clamped to zero when assertions are off. Example: position
        // 10 and limit 30 give a 20-byte slice whose index 0 is the parent's byte 10, with
        // position 0 and no mark.
        int rem = (pos <= lim ? lim - pos : 0);
        int off = (pos << 0);
        assert (off >= 0);
        return new DirectByteBuffer(this, -1, 0, rem, rem, off);
    }

    public ByteBuffer duplicate() {
        // Shares the same memory and copies mark, position, limit and capacity at offset 0;
        // afterwards each buffer keeps its own position and limit.
        return new DirectByteBuffer(this,
                                      this.markValue(),
                                      this.position(),
                                      this.limit(),
                                      this.capacity(),
                                      0);
    }

    public ByteBuffer asReadOnlyBuffer() {

        // Read-only view of the same memory with the same indices, so writes made through this
        // buffer remain visible in it.
        return new DirectByteBufferR(this,
                                           this.markValue(),
                                           this.position(),
                                           this.limit(),
                                           this.capacity(),
                                           0);
    }



    // Absolute address of byte index i.
    private int ix(int i) {
        // Byte elements need no scaling, so index i is simply added to the address. ix(0) is this
        // buffer's first byte, which for a slice is the parent's byte at its offset.
        return (address + (i << 0));
    }

    public byte get() {
        // Relative read at the current position through nextGetIndex; the indexed form below
        // checks i with checkIndex and leaves the position alone.
        return Memory.getByte(ix(nextGetIndex()));
    }

    public byte get(int i) {
        return Memory.getByte(ix(checkIndex(i)));
    }

    // Large copies pin the destination array and copy directly;
    // small ones are left to the superclass.
    public ByteBuffer get(byte[] dst, int offset, int length)
    { 
    	// Only copies longer than 128 bytes take the raw path. Example: length 100 goes to
    	// super.get, while length 200 is checked and copied here.
    	final int size = dst.length;
    	order();

        if (((length << 0) > 128) ) {
        	// Bounds and remaining space are checked before pinning, so a BufferUnderflowException
        	// leaves the position and the array untouched.
        	checkBounds(offset, length, dst.length);
            int pos = this.position();
            int lim = this.limit();
            assert (pos <= lim);
            int rem = (pos <= lim ? lim - pos : 0);

            if (length > rem)
                throw new BufferUnderflowException();

            // pin the byte array.
            final int mgr = Threads.getCurrentVMThread();
            // Pinning keeps the collector from moving dst while its raw data address is in use.
            // The finally block unpins it even if the copy throws.
            Threads.pinObject(mgr, dst);
        	try {
         		int arrPos = Memory.getArrayData(dst, offset);
         		// Copies length bytes from this buffer's position into dst at offset (copyMemory
         		// takes the destination first) and advances the position by length.
         		Memory.copyMemory(arrPos, ix(nextGetIndex(length)), length);
        	} finally {
        		// need to unpin the array.
             	Threads.unpinLastObject(mgr);
        	}
        } else {
        	// let super deal with it
            return super.get(dst, offset, length);
        }
           
        return this;
    }

    public ByteBuffer put(byte[] src, int offset, int length)
    {
    	// Mirror of the bulk get: above 128 bytes the array is pinned and copied straight into
    	// memory, otherwise the superclass handles it.
    	final int size = src.length;
    	order();

       if (((length << 0) > 128) ) {
            checkBounds(offset, length, src.length);	// makes sure buffer param is correct
            int pos = this.position();
            int lim = this.limit();
            assert (pos <= lim);
            int rem = (pos <= lim ? lim - pos : 0);

            // Checked before anything is written, so an overflow leaves both the memory and the
            // position unchanged.
            if (length > rem)
                throw new BufferOverflowException();

            // pin the byte array.
            final int mgr = Threads.getCurrentVMThread();
            Threads.pinObject(mgr, src);
        	try {
         		int arrPos = Memory.getArrayData(src, offset);
        		// The destination is this buffer at its position and the source is the pinned
        		// array; the position advances by length.
        		Memory.copyMemory(ix(nextGetIndex(length)), arrPos, length);
        	} finally {
        		// need to unpin the array.
             	Threads.unpinLastObject(mgr);
        	}
        } else {
        	// let super deal with it
            super.put(src, offset, length);
        }
        return this;
    }


    public ByteBuffer put(byte x) {

    	// Relative write at the position, advanced by nextPutIndex; the indexed form checks i and
    	// keeps the position.
    	Memory.setByte(ix(nextPutIndex()), ((x)));
        return this;
    }

    public ByteBuffer put(int i, byte x) {

    	Memory.setByte(ix(checkIndex(i)), ((x)));
        return this;
    }

    public ByteBuffer put(ByteBuffer src) {
        if (src instanceof DirectByteBuffer) {
            // A buffer cannot be copied into itself, as the ByteBuffer contract requires.
            if (src == this)
                throw new IllegalArgumentException();
            DirectByteBuffer sb = (DirectByteBuffer)src;

            int spos = sb.position();
            int slim = sb.limit();
            assert (spos <= slim);
            int srem = (spos <= slim ? slim - spos : 0);

            int pos = this.position();
            int lim = this.limit();
            assert (pos <= lim);
            int rem = (pos <= lim ? lim - pos : 0);

            // All or nothing: if the source holds more remaining bytes than fit here, nothing is
            // copied. Example: 50 bytes left in src but 40 here throws BufferOverflowException
            // with both positions unchanged.
            if (srem > rem)
                throw new BufferOverflowException();
            // One raw copy between the two native regions, after which both positions move by
            // srem.
            Memory.copyMemory(ix(pos), sb.ix(spos), (srem << 0));
            sb.position(spos + srem);
            this.position(pos + srem);
        } else if (!src.isDirect()) {

            int spos = src.position();
            int slim = src.limit();
            assert (spos <= slim);
            int srem = (spos <= slim ? slim - spos : 0);

            // A heap source goes through the bulk array put on its backing array, starting at its
            // array offset plus position, so large copies also take the pinned path.
            put(src.hb, src.offset + spos, srem);
            src.position(spos + srem);

        } else {
            // Direct buffers of other classes fall back to the generic ByteBuffer copy.
            super.put(src);
        }
        return this;
    }

    public ByteBuffer compact() {

        int pos = position();
        int lim = limit();
        assert (pos <= lim);
        int rem = (pos <= lim ? lim - pos : 0);

        // Moves the remaining bytes to index 0 and readies the buffer to be written after them.
        // Example: position 6 and limit 10 copy bytes 6 to 9 into 0 to 3, then set position 4 and
        // limit to capacity.
        Memory.copyMemory(ix(0), ix(pos), (rem << 0));
        position(rem);
        limit(capacity());
        return this;
    }

    public boolean isDirect() {
        return true;
    }

    public boolean isReadOnly() {
        return false;
    }

    byte _get(int i) {
    	// Raw read by index from the address with no bounds check, so callers must already have
    	// validated i.
    	return Memory.getByte(address + i);
    }

    void _put(int i, byte x) {
    	Memory.setByte(address + i, x);
    }


    // Frees the underlying memory if it is still allocated, through the cleaner that owns it;
    // a view or a wrap of memory owned by the caller has none and frees nothing.
    //
    public void run() {
        // A zero address means the memory was already released, so repeated calls do nothing.
        if (address == 0) {
            return;
        }
        // Only buffers that own memory have a cleaner; wrappers and views just drop their address.
        if (cleaner != null)
            cleaner.clean();
        // Cleared after cleaning so that later calls return at the check above.
        address = 0;
    }

    
    private long _getLong(int i) {
        // i is already an absolute address from ix. With unaligned access, one native load is used
        // and swapped when the buffer order is not native; otherwise Bits reads the bytes in the
        // buffer order.
        if (unaligned) {
            long x = Memory.getLong(i);
            return  (nativeByteOrder ? x : Memory.bswap(x));
        }
        return Bits.getLong(i, bigEndian);
    }

    public long getLong() {
        // Advances the position by 8; the indexed form requires bytes i through i + 7 to lie below
        // the limit.
        return _getLong(ix(nextGetIndex(((8) << 0))));
    }

    public long getLong(int i) {
        return _getLong(ix(checkIndex(i, (8))));
    }

    private ByteBuffer _putLong(int i, long x) {
    	// Mirror of _getLong: the value is swapped before the store when the order is not native,
    	// so memory holds it in the buffer order.
    	if (unaligned) {
        	long y = (x);
            Memory.setLong(i, (nativeByteOrder ? y : Memory.bswap(y)));
        } else {
            Bits.putLong(i, x, bigEndian);
        }
        return this;
    }

    public ByteBuffer putLong(long x) {
        _putLong(ix(nextPutIndex(((8) << 0))), x);
        return this;
    }

    public ByteBuffer putLong(int i, long x) {
        _putLong(ix(checkIndex(i, (8))), x);
        return this;
    }

    public LongBuffer asLongBuffer() {

        int pos = this.position();
        int lim = this.limit();
        assert (pos <= lim);
        // Counts whole longs only. Example: 20 remaining bytes give 2 longs, and the last 4 bytes
        // are not in the view.
        int rem = (pos <= lim ? lim - pos : 0) >> 3;

        int off = (pos << 0);
        // Misaligned data without unaligned access goes through a byte-wise view.
        if (!unaligned && (address + off) % (8) != 0) {
           // bigEndian picks the B or L byte-wise class. The view starts off bytes into this
           // buffer, with position 0, no mark and rem longs.
           return (bigEndian
                ? (LongBuffer)new ByteBufferAsLongBufferB(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off)
                : (LongBuffer)new ByteBufferAsLongBufferL(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off));
        } else {
            // When aligned, or when unaligned access is available, the U class is used for native
            // order and the S class otherwise.
            return (nativeByteOrder
                ? (LongBuffer)new DirectLongBufferU(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off)
                : (LongBuffer)new DirectLongBufferS(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off));
        }
    }

    /* -- getInt and friends -- */

    private int _getInt(int i) {

        // Same scheme as _getLong, with four-byte values.
        if (unaligned) {
            int x = Memory.getInt(i);
            return  (nativeByteOrder ? x : Memory.bswap(x));
        }
        return Bits.getInt(i, bigEndian);
    }

    public int getInt() {
        // Advances by 4; the indexed form needs bytes i through i + 3 below the limit.
        return _getInt(ix(nextGetIndex(((4) << 0))));
    }

    public int getInt(int i) {
        return _getInt(ix(checkIndex(i, (4))));
    }

    private ByteBuffer _putInt(int i, int x) {

    	if (unaligned) {
        	int y = (x);
            Memory.setInt(i, (nativeByteOrder ? y : Memory.bswap(y)));
        } else {
            Bits.putInt(i, x, bigEndian);
        }
        return this;
    }

    public ByteBuffer putInt(int x) {
        _putInt(ix(nextPutIndex(((4) << 0))), x);
        return this;
    }

    public ByteBuffer putInt(int i, int x) {
        _putInt(ix(checkIndex(i, (4))), x);
        return this;
    }

    public IntBuffer asIntBuffer() {

        int pos = this.position();
        int lim = this.limit();
        assert (pos <= lim);
        // Example: 10 remaining bytes give 2 ints, and 2 bytes are left out.
        int rem = (pos <= lim ? lim - pos : 0) >> 2;

        int off = (pos << 0);

        // Misaligned data without unaligned access goes through a byte-wise view.
        if (!unaligned && (address + off) % (4) != 0) {
           return (bigEndian
                ? (IntBuffer)new ByteBufferAsIntBufferB(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off)
                : (IntBuffer)new ByteBufferAsIntBufferL(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off));
        } else {
            // U for native order, S otherwise, over the same memory from address + off.
            return (nativeByteOrder
                ? (IntBuffer)new DirectIntBufferU(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off)
                : (IntBuffer)new DirectIntBufferS(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off));
        }
    }


    /* -- getShort and friends -- */

    private short _getShort(int i) {

        // Same scheme as _getLong, with two-byte values.
        if (unaligned) {
            short x = Memory.getShort(i);
            return  (nativeByteOrder ? x: Memory.bswap(x));
        }
        return Bits.getShort(i, bigEndian);
    }

    public short getShort() {
        // Advances by 2; the indexed form needs bytes i and i + 1 below the limit.
        return _getShort(ix(nextGetIndex(((2) << 0))));
    }

    public short getShort(int i) {
        return _getShort(ix(checkIndex(i, (2))));
    }

    private ByteBuffer _putShort(int i, short x) {

    	if (unaligned) {
        	short y = (x);
            Memory.setShort(i, (nativeByteOrder ? y : Memory.bswap(y)));
        } else {
            Bits.putShort(i, x, bigEndian);
        }
        return this;
    }

    public ByteBuffer putShort(short x) {
        _putShort(ix(nextPutIndex(((2) << 0))), x);
        return this;
    }

    public ByteBuffer putShort(int i, short x) {
        _putShort(ix(checkIndex(i, (2))), x);
        return this;
    }

    public ShortBuffer asShortBuffer() {

        int pos = this.position();
        int lim = this.limit();
        assert (pos <= lim);
        // Example: 7 remaining bytes give 3 shorts, and the odd byte is left out.
        int rem = (pos <= lim ? lim - pos : 0) >> 1;

        int off = (pos << 0);

        // Misaligned data without unaligned access goes through a byte-wise view.
        if (!unaligned && (address + off) % (2) != 0) {
           return (bigEndian
                ? (ShortBuffer)new ByteBufferAsShortBufferB(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off)
                : (ShortBuffer)new ByteBufferAsShortBufferL(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off));
        } else {
            return (nativeByteOrder
                ? (ShortBuffer)new DirectShortBufferU(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off)
                : (ShortBuffer)new DirectShortBufferS(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off));
        }
    }


    /* -- getChar and friends -- */

    private char _getChar(int i) {

        if (unaligned) {
            char x = Memory.getChar(i);
            // Chars are swapped like shorts when the buffer order is not native.
            return  (nativeByteOrder ? x : Memory.bswap(x));
        }
        return Bits.getChar(i, bigEndian);
    }

    public char getChar() {
        return _getChar(ix(nextGetIndex(((2) << 0))));
    }

    public char getChar(int i) {
        return _getChar(ix(checkIndex(i, (2))));
    }

    private ByteBuffer _putChar(int i, char x) {

    	if (unaligned) {
        	char y = (x);
            Memory.setChar(i, (nativeByteOrder ? y : Memory.bswap(y)));
        } else {
            Bits.putChar(i, x, bigEndian);
        }
        return this;
    }

    public ByteBuffer putChar(char x) {
        _putChar(ix(nextPutIndex(((2) << 0))), x);
        return this;
    }

    public ByteBuffer putChar(int i, char x) {
        _putChar(ix(checkIndex(i, (2))), x);
        return this;
    }

    public CharBuffer asCharBuffer() {

        int pos = this.position();
        int lim = this.limit();
        assert (pos <= lim);
        // Example: 5 remaining bytes give 2 chars.
        int rem = (pos <= lim ? lim - pos : 0) >> 1;

        int off = (pos << 0);

        // Misaligned data without unaligned access goes through a byte-wise view.
        if (!unaligned && (address + off) % (2) != 0) {
           return (bigEndian
                ? (CharBuffer)new ByteBufferAsCharBufferB(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off)
                : (CharBuffer)new ByteBufferAsCharBufferL(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off));
        } else {
            return (nativeByteOrder
                ? (CharBuffer)new DirectCharBufferU(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off)
                : (CharBuffer)new DirectCharBufferS(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off));
        }
    }


    /* -- getDouble and friends -- */

    private double _getDouble(int i) {

        if (unaligned) {
        	long x = Memory.getLong(i);
            // Loads the 8 bytes as a long and swaps them if needed before converting, so the swap
            // acts on the raw bits rather than on the double value.
            return Double.longBitsToDouble(nativeByteOrder? x : Memory.bswap(x));
        }
        return Bits.getDouble(i, bigEndian);
    }

    public double getDouble() {
        return _getDouble(ix(nextGetIndex(((8) << 0))));
    }

    public double getDouble(int i) {
        return _getDouble(ix(checkIndex(i, (8))));
    }

    private ByteBuffer _putDouble(int i, double x) {

        if (unaligned) {
        	// doubleToLongBits maps every NaN to one canonical bit pattern before the store.
        	long y = Double.doubleToLongBits(x);
            Memory.setLong(i, (nativeByteOrder ? y : Memory.bswap(y)));
        } else {
            Bits.putDouble(i, x, bigEndian);
        }
        return this;
    }

    public ByteBuffer putDouble(double x) {
        _putDouble(ix(nextPutIndex(((8) << 0))), x);
        return this;
    }

    public ByteBuffer putDouble(int i, double x) {
        _putDouble(ix(checkIndex(i, (8))), x);
        return this;
    }

    public DoubleBuffer asDoubleBuffer() {

        int pos = this.position();
        int lim = this.limit();
        assert (pos <= lim);
        // Example: 17 remaining bytes give 2 doubles.
        int rem = (pos <= lim ? lim - pos : 0) >> 3;

        int off = (pos << 0);

        // Misaligned data without unaligned access goes through a byte-wise view.
        if (!unaligned && (address + off) % (8) != 0) {
           return (bigEndian
                ? (DoubleBuffer)new ByteBufferAsDoubleBufferB(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off)
                : (DoubleBuffer)new ByteBufferAsDoubleBufferL(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off));
        } else {
            return (nativeByteOrder
                ? (DoubleBuffer)new DirectDoubleBufferU(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off)
                : (DoubleBuffer)new DirectDoubleBufferS(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off));
        }
    }


    /* -- getFloat and friends -- */

    private float _getFloat(int i) {

        if (unaligned) {
            int x = Memory.getInt(i);
            // The raw int bits are swapped if needed before intBitsToFloat converts them.
            return Float.intBitsToFloat(nativeByteOrder ? x : Memory.bswap(x));
        }
        return Bits.getFloat(i, bigEndian);
    }

    public float getFloat() {
        return _getFloat(ix(nextGetIndex(((4) << 0))));
    }

    public float getFloat(int i) {
        return _getFloat(ix(checkIndex(i, (4))));
    }

    private ByteBuffer _putFloat(int i, float x) {

    	if (unaligned) {
        	// floatToIntBits maps every NaN to one canonical bit pattern before the store.
        	int y = Float.floatToIntBits(x);
            Memory.setInt(i, (nativeByteOrder ? y : Memory.bswap(y)));
        } else {
            Bits.putFloat(i, x, bigEndian);
        }
        return this;
    }

    public ByteBuffer putFloat(float x) {
        _putFloat(ix(nextPutIndex(((4) << 0))), x);
        return this;
    }

    public ByteBuffer putFloat(int i, float x) {
        _putFloat(ix(checkIndex(i, (4))), x);
        return this;
    }

    public FloatBuffer asFloatBuffer() {

        int pos = this.position();
        int lim = this.limit();
        assert (pos <= lim);
        // Example: 9 remaining bytes give 2 floats.
        int rem = (pos <= lim ? lim - pos : 0) >> 2;

        int off = (pos << 0);

        // Misaligned data without unaligned access goes through a byte-wise view.
        if (!unaligned && (address + off) % (4) != 0) {
           return (bigEndian
                ? (FloatBuffer)new ByteBufferAsFloatBufferB(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off)
                : (FloatBuffer)new ByteBufferAsFloatBufferL(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off));
        } else {
            // U for native order, S otherwise, starting off bytes into this buffer.
            return (nativeByteOrder
                ? (FloatBuffer)new DirectFloatBufferU(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off)
                : (FloatBuffer)new DirectFloatBufferS(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off));
        }
    }
}
