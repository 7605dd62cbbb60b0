/*
 * Provides the read-only form of the direct byte buffer. It shares DirectByteBuffer's memory
 * handling, constructors and read paths, and overrides the single-value writes, the typed puts,
 * put(ByteBuffer), compact and the raw _put to throw ReadOnlyBufferException. Its slices,
 * duplicates and typed views are read-only classes over the same memory, chosen by the same
 * alignment and byte-order rules as in the parent class. Bulk array puts above 128 bytes are
 * refused here, because the inherited path copies into native memory without calling any of the
 * overridden methods.
 */
package java.nio;

import jrockit.io.IOMemory;
import jrockit.vm.Memory;

import sun.nio.ch.DirectBuffer;

/**
 * Creating a read-only view copies no memory: it reaches the parent's bytes through the view
 * constructor and keeps the parent reachable through viewedBuffer.
 */
class DirectByteBufferR
    extends DirectByteBuffer
    implements DirectBuffer, IOMemory
{

	/**
	 * Empty, as in the parent class.
	 */
	public void pin() {}
		
	public void unpin() {}

    DirectByteBufferR(int cap) {                   // package-private
        // Allocates and zero-fills a fresh page-aligned block through the parent's primary
        // constructor.
        super(cap);
    }

    DirectByteBufferR(int cap, long addr,
                     Runnable unmapper) {       // package-private
        // The mapped memory is released by the unmapper through the parent's cleaner.
        super(cap, (int) addr, unmapper);
    }

    // For duplicates and slices
    //
    DirectByteBufferR(DirectBuffer db,           // package-private
                            int mark, int pos, int lim, int cap,
                            int off)
    {
        // Shares db's memory starting off bytes in, with no cleaner of its own.
        super(db, mark, pos, lim, cap, off);
    }


    public ByteBuffer slice() {
        int pos = this.position();
        int lim = this.limit();
        assert (pos <= lim);
        // Example: position 4 and limit 12 give an 8-byte read-only slice starting at this
        // buffer's byte 4.
        int rem = (pos <= lim ? lim - pos : 0);
        int off = (pos << 0);
        assert (off >= 0);
        return new DirectByteBufferR(this, -1, 0, rem, rem, off);
    }

    public ByteBuffer duplicate() {
        // Same memory and indices, and still read-only.
        return new DirectByteBufferR(this,
                                      this.markValue(),
                                      this.position(),
                                      this.limit(),
                                      this.capacity(),
                                      0);
    }

    public ByteBuffer asReadOnlyBuffer() {
        // The buffer is already read-only, so a duplicate is enough.
        return duplicate();
    }


    // ------------------------------
    // Read only specific methods. Throw ReadOnlyBufferException
    // on modification attempts.
    // ------------------------------

    public ByteBuffer put(byte[] src, int offset, int length) {
        // The inherited bulk path would write memory directly.
        if (length > 128)
            throw(new ReadOnlyBufferException());
        // Lengths up to 128 reach DirectByteBuffer's small-copy branch, which passes them to the
        // superclass path instead of copying raw. The read-only check runs before any bounds
        // check, so a long copy with bad offsets still reports ReadOnlyBufferException.
        return super.put(src, offset, length);
    }

    public ByteBuffer put(byte x) {
        // Throws before the position is touched, so it stays unchanged.
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer put(int i, byte x) {
        throw(new ReadOnlyBufferException());
    }


    public ByteBuffer put(ByteBuffer src) {
        // Refused even for an empty source or for this buffer itself, where the parent would throw
        // IllegalArgumentException instead.
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer compact() {
        // Compacting moves bytes, so it counts as a write and is refused.
        throw(new ReadOnlyBufferException());
    }

    public boolean isDirect() {
        return true;
    }

    public boolean isReadOnly() {
        // Differs from the parent; the rest of the read-side behaviour is inherited unchanged.
        return true;
    }

    byte _get(int i) {
    	// Reads stay allowed, with the same unchecked raw access as the parent.
    	return Memory.getByte(address + i);
    }

    void _put(int i, byte x) {
        // Element-wise paths that store through _put are refused here as well.
        throw(new ReadOnlyBufferException());
    }
    

    // Frees the underlying memory if it is still allocated, through the cleaner that owns it;
    // a view or a wrap of memory owned by the caller has none and frees nothing.
    //
    public void run() {
        // Same release logic as the parent, but through cleaner(), because the cleaner field is
        // private to DirectByteBuffer.
        if (address == 0) {
            return;
        }
        if (cleaner() != null)
            cleaner().clean();
        address = 0;
    }


    private ByteBuffer _putLong(int i, long x) {
        // Private, so it does not override the parent's private _putLong; writing is blocked by
        // the public putLong overrides below.
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer putLong(long x) {
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer putLong(int i, long x) {
        throw(new ReadOnlyBufferException());
    }

    public LongBuffer asLongBuffer() {

        int pos = this.position();
        int lim = this.limit();
        assert (pos <= lim);
        // Example: 17 remaining bytes give a read-only view of 2 longs.
        int rem = (pos <= lim ? lim - pos : 0) >> 3;

        int off = (pos << 0);
        // Misaligned data without unaligned access goes through a byte-wise view.
        if (!unaligned && (address + off) % (8) != 0) {
           // bigEndian picks the RB or RL byte-wise read-only class.
           return (bigEndian
                ? (LongBuffer)new ByteBufferAsLongBufferRB(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off)
                : (LongBuffer)new ByteBufferAsLongBufferRL(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off));
        } else {
            // RU for native order, RS otherwise, each starting off bytes into this buffer.
            return (nativeByteOrder
                ? (LongBuffer)new DirectLongBufferRU(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off)
                : (LongBuffer)new DirectLongBufferRS(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off));
        }
    }

    /* -- getInt and friends -- */

    private ByteBuffer _putInt(int i, int x) {
        // Private stub like _putLong; the putInt overrides below do the refusing.
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer putInt(int x) {
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer putInt(int i, int x) {
        throw(new ReadOnlyBufferException());
    }

    public IntBuffer asIntBuffer() {

        int pos = this.position();
        int lim = this.limit();
        assert (pos <= lim);
        // Example: 9 remaining bytes give 2 ints.
        int rem = (pos <= lim ? lim - pos : 0) >> 2;

        int off = (pos << 0);

        // Misaligned data without unaligned access goes through a byte-wise view.
        if (!unaligned && (address + off) % (4) != 0) {
           // bigEndian picks RB or RL when misaligned data must be read byte by byte.
           return (bigEndian
                ? (IntBuffer)new ByteBufferAsIntBufferRB(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off)
                : (IntBuffer)new ByteBufferAsIntBufferRL(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off));
        } else {
            // RU for native order, RS otherwise.
            return (nativeByteOrder
                ? (IntBuffer)new DirectIntBufferRU(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off)
                : (IntBuffer)new DirectIntBufferRS(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off));
        }
    }


    /* -- getShort and friends -- */

    private ByteBuffer _putShort(int i, short x) {
        // Private stub; the putShort overrides do the refusing.
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer putShort(short x) {
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer putShort(int i, short x) {
        throw(new ReadOnlyBufferException());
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
           // bigEndian picks RB or RL for the byte-wise read-only view.
           return (bigEndian
                ? (ShortBuffer)new ByteBufferAsShortBufferRB(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off)
                : (ShortBuffer)new ByteBufferAsShortBufferRL(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off));
        } else {
            // RU for native order, RS otherwise.
            return (nativeByteOrder
                ? (ShortBuffer)new DirectShortBufferRU(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off)
                : (ShortBuffer)new DirectShortBufferRS(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off));
        }
    }


    /* -- getChar and friends -- */

    private ByteBuffer _putChar(int i, char x) {
        // Private stub; the putChar overrides do the refusing.
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer putChar(char x) {
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer putChar(int i, char x) {
        throw(new ReadOnlyBufferException());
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
           // bigEndian picks RB or RL for the byte-wise read-only view.
           return (bigEndian
                ? (CharBuffer)new ByteBufferAsCharBufferRB(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off)
                : (CharBuffer)new ByteBufferAsCharBufferRL(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off));
        } else {
            // RU for native order, RS otherwise.
            return (nativeByteOrder
                ? (CharBuffer)new DirectCharBufferRU(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off)
                : (CharBuffer)new DirectCharBufferRS(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off));
        }
    }


    /* -- getDouble and friends -- */

    private ByteBuffer _putDouble(int i, double x) {
        // Private stub; the putDouble overrides do the refusing.
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer putDouble(double x) {
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer putDouble(int i, double x) {
        throw(new ReadOnlyBufferException());
    }

    public DoubleBuffer asDoubleBuffer() {

        int pos = this.position();
        int lim = this.limit();
        assert (pos <= lim);
        // Example: 20 remaining bytes give 2 doubles.
        int rem = (pos <= lim ? lim - pos : 0) >> 3;

        int off = (pos << 0);

        // Misaligned data without unaligned access goes through a byte-wise view.
        if (!unaligned && (address + off) % (8) != 0) {
           // bigEndian picks RB or RL when misaligned data must be read byte by byte.
           return (bigEndian
                ? (DoubleBuffer)new ByteBufferAsDoubleBufferRB(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off)
                : (DoubleBuffer)new ByteBufferAsDoubleBufferRL(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off));
        } else {
            // RU for native order, RS otherwise.
            return (nativeByteOrder
                ? (DoubleBuffer)new DirectDoubleBufferRU(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off)
                : (DoubleBuffer)new DirectDoubleBufferRS(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off));
        }
    }


    /* -- getFloat and friends -- */

    private ByteBuffer _putFloat(int i, float x) {
        // Private stub; the putFloat overrides do the refusing.
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer putFloat(float x) {
        throw(new ReadOnlyBufferException());
    }

    public ByteBuffer putFloat(int i, float x) {
        throw(new ReadOnlyBufferException());
    }

    public FloatBuffer asFloatBuffer() {

        int pos = this.position();
        int lim = this.limit();
        assert (pos <= lim);
        // Example: 10 remaining bytes give 2 floats.
        int rem = (pos <= lim ? lim - pos : 0) >> 2;

        int off = (pos << 0);

        // Misaligned data without unaligned access goes through a byte-wise view.
        if (!unaligned && (address + off) % (4) != 0) {
           // bigEndian picks RB or RL for the byte-wise read-only view.
           return (bigEndian
                ? (FloatBuffer)new ByteBufferAsFloatBufferRB(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off)
                : (FloatBuffer)new ByteBufferAsFloatBufferRL(this,
                                                              -1,
                                                              0,
                                                              rem,
                                                              rem,
                                                              off));
        } else {
            // RU for native order, RS otherwise, starting off bytes into this buffer.
            return (nativeByteOrder
                ? (FloatBuffer)new DirectFloatBufferRU(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off)
                : (FloatBuffer)new DirectFloatBufferRS(this,
                                                          -1,
                                                          0,
                                                          rem,
                                                          rem,
                                                          off));
        }
    }
}
