/*
 * Fills a range of a byte, char or int array with one value. Each set method checks bounds first.
 * It then stores single elements until the byte offset from element 0 is a multiple of 4, passes
 * whole 4-byte words to the native memset with a repeated pattern, and stores the leftover tail
 * one element at a time.
 */
package jrockit.vm;

import jrockit.annotations.ForceInline;

public class Memset {

    @ForceInline
    private static boolean aligned_ok(int i) {
        return (i&3) == 0;
    }

    @ForceInline
    private static void set_checkbounds(int indexLength, int off, int len) {
        // off + len is compared against the length before anything is written, so a failed check
        // leaves the array untouched. The sum may overflow int, so off+len<0 is refused too.
        if (off < 0 || len < 0
            || off+len > indexLength || off+len < 0) {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    @ForceInline
    public static void set(byte value, byte[] a, int off, int len) {
        set_checkbounds(a.length, off, len);

        int n=off;
        int e=off+len;
        while (!aligned_ok(n) && n<e) {
            a[n++] = value;
        }
        // Counts whole 4-byte words left. For example, off=1 and len=10 give e=11: indexes 1 to 3
        // are stored singly, sets=(11-4)>>2=1 fills indexes 4 to 7, and the tail loop stores 8 to
        // 10.
        int sets = (e-n)>>2;
        int pattern = make_pattern(value);
        memset(pattern, a, Memory.arrayHeaderSize()+n, sets);
        for (n+=4*sets; n<e; n++) {
            a[n] = value;
        }
    }

    @ForceInline
    public static void set(char value, char[] a, int off, int len) {
        set_checkbounds(a.length, off, len);

        int n=off;
        int e=off+len;
        while (!aligned_ok(2*n) && n<e) {
            a[n++] = value;
        }
        // Each word holds two chars. For example, off=1 and len=4 give e=5: index 1 is stored
        // singly, sets=(2*3)>>2=1 fills indexes 2 and 3, and index 4 is the tail.
        int sets = (2*(e-n))>>2;
        int pattern = make_pattern(value);
        memset(pattern, a, Memory.arrayHeaderSize()+2*n, sets);
        for (n+=2*sets; n<e; n++) {
            a[n] = value;
        }
    }

    @ForceInline
    public static void set(int value, int[] a, int off, int len) {
        set_checkbounds(a.length, off, len);

        int n=off;
        int e=off+len;
        while (!aligned_ok(4*n) && n<e) {
            a[n++] = value;
        }
        int sets = (4*(e-n))>>2;
        int pattern = make_pattern(value);
        memset(pattern, a, Memory.arrayHeaderSize()+4*n, sets);
        for (n+=sets; n<e; n++) {
            a[n] = value;
        }
    }


    private static native void memset(int pattern, Object dst, int offset, int n_ints);


    @ForceInline
    private static int make_pattern(byte b) {
        int i = b;
        // Without this, a negative byte would sign-extend and set the upper bits, so (byte)0x80
        // gives 0x80808080 only after the shift to 128.
        if (i < 0) {
            i += 256;       /* treat the byte as unsigned */
        }
        return (i<<24) | (i<<16) | (i<<8) | i;
    }

    @ForceInline
    private static int make_pattern(char c) {
        int i = c;
        return (i<<16) | (i&0xFFFF);
    }

    @ForceInline
    private static int make_pattern(int i) {
        return i;
    }

}
