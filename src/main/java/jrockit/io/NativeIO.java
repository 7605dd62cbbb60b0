package jrockit.io;

import jrockit.annotations.ForceInline;

/**
 * Abstract class for buffer-oriented native I/O.
 */
public abstract class NativeIO {
    /**
     * This methods checks that the input parameters are valid. It throws an
     * IndexOutOfBoundsException if they are not valid.
     * 
     * @param bytes a byte array buffer.
     * @param offset data offset.
     * @param length data size.
     */
    @ForceInline
    public static void checkBounds(byte[] bytes, int offset, int length) {
        // The final sum test catches int overflow: offset 2147483647 and length 1 sum to a
        // negative value that would pass the first test.
        if( offset + length > bytes.length || offset < 0 || length < 0 || offset+length < 0)
            throw new IndexOutOfBoundsException();
    }
}
