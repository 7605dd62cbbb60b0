/*
 * Converts primitive values to and from big-endian byte sequences inside caller-supplied arrays,
 * and converts arrays of small digits to and from digit strings. The write methods fill bytes from
 * the last position backward, shifting the value right eight bits per step. The read methods walk
 * forward, shifting the result left and OR-ing in each byte masked to its unsigned value. Doubles
 * reuse the long methods through the raw IEEE 754 bit pattern, so a written double reads back bit
 * for bit. The caller must ensure the array holds 2, 4 or 8 bytes from the start index, or an
 * ArrayIndexOutOfBoundsException is thrown.
 */
package com.lansatra.common.util;

/**
 * Class collecting useful functions regarding native code.
 * <p>Functions that take a byte array for input assume that the most
 * significant byte is the first byte.
 */
public final class NativeToolkit {

  /** Private constructor to avoid instantiation.
   *
   */
  private NativeToolkit() {
  }

  /** Writes a short to the array. **/
  public static void writeShortToByteArray(
           final short theShort,
           final byte[] theArray,
           final int theStartIndex) {

    short value = theShort;
    int index = theStartIndex;

    for (int i = 0; i < 2; i++) {
      byte b = (byte) (value & 0xFF);
      // The low byte goes to the higher index, so the most significant byte comes first; for
      // example, 0x1234 written at index 0 gives {0x12, 0x34}.
      theArray[index + 1 - i] = b;
      value >>= 8;
    }
  }

  /** Writes an int to the array. **/
  public static void writeIntToByteArray(
           final int theInt,
           final byte[] theArray,
           final int theStartIndex) {

    int value = theInt;
    int index = theStartIndex;

    for (int i = 0; i < 4; i++) {
      byte b = (byte) (value & 0xFF);
      theArray[index + 3 - i] = b;
      value >>= 8;
    }
  }


  /** Writes one long to the given position in the given array. **/
  public static void writeLongToByteArray(final long theLong,
                                          final byte[] theArray,
                                          final int theStartIndex) {
    long value = theLong;
    int index = theStartIndex;

    for (int i = 0; i < 8; i++) {
      byte b = (byte) (value & 0xFF);
      theArray[index + 7 - i] = b;
      value >>= 8;
    }
  }

  public static void writeDoubleToByteArray(final double theDouble,
                                            final byte[] theArray,
                                            final int theStartIndex) {
    writeLongToByteArray(Double.doubleToLongBits(theDouble), theArray,
                        theStartIndex);
  }

  public static double getDoubleFromByteArray(final byte[] theArray,
                                              final int theStartIndex) {
    return Double.longBitsToDouble(getLongFromByteArray(theArray,
                                                        theStartIndex));
  }

  /** Reads a long from an array. **/
  public static long getLongFromByteArray(final byte[] theArray,
                                          final int theStartIndex) {
    long result = 0;
    int index = theStartIndex;

    for (int i = 0; i < 8; i++) {
      result <<= 8;
      byte b = theArray[index + i];
      // Masking with 0xFFL stops a negative byte from sign-extending and setting every upper bit;
      // for example, byte 0x80 adds 0x80 rather than 0xFFFFFFFFFFFFFF80.
      result |= (0xFFL & (long) b);
    }

    return result;
  }

  /** Reads a short from an array. **/
  public static short getShortFromByteArray(final byte[] theArray,
                                            final int theStartIndex) {
    short result = 0;
    int index = theStartIndex;

    for (int i = 0; i < 2; i++) {
      result <<= 8;
      byte b = theArray[index + i];
      // The compound assignment narrows the result back to short, so the bytes {0xFF, 0xFF} read
      // as -1.
      result |= ((int) b & 0xFF);
    }

    return result;
  }

  /** Reads an int from an array. **/
  public static int getIntFromByteArray(final byte[] theArray,
                                        final int theStartIndex) {
    int result = 0;
    int index = theStartIndex;

    for (int i = 0; i < 4; i++) {
      result <<= 8;
      byte b = theArray[index + i];
      result |= ((int) b & 0xFF);
    }

    return result;
  }

  public static String encodeBitMaskToString(final int[] theBitMask) {
    String encodedString = new String();

    for (int i = 0; i < theBitMask.length; i++) {
      int bit = theBitMask[i];

      // Despite the name, the values 0, 1 and 2 are all accepted, and each entry becomes exactly
      // one decimal digit; for example, {1,0,2} encodes to "102".
      if (bit != 0 && bit != 1 && bit != 2) {
        throw new RuntimeException("Not a bit mask! Value at position " +
                                   i + " is " + theBitMask[i]);
      }

      encodedString += bit;
    }

    return encodedString;
  }

  public static int[] decodeStringToBitMask(final String theBitMaskString) {
    // The array has one entry per character, so an empty string yields an empty array, and any
    // character outside '0' to '2' throws.
    int[] bitMask = new int[theBitMaskString.length()];

    for (int i = 0; i < theBitMaskString.length(); i++) {
      char bit = theBitMaskString.charAt(i);

      if (bit == '0') {
        bitMask[i] = 0;
      }
      else if (bit == '1') {
        bitMask[i] = 1;
      }
      else if (bit == '2') {
        bitMask[i] = 2;
      }
      else {
        throw new RuntimeException(
          "String does not represent bit mask. Character was " +
          bit);
      }

    }

    return bitMask;
  }

}
