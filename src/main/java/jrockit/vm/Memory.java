package jrockit.vm;

/**
 * Unprotected access to memory.
 */
public final class Memory {
	private static volatile long maxDirectMemory = -1;
	private static volatile long reservedDirectMemory = 0;

	/** Size of an int element in bytes. */
	public final static int BYTES_INT = 4;

	/** Size of an float element in bytes. */
	public final static int BYTES_FLOAT = 4;

	/** Size of a double element in bytes. */
	public final static int BYTES_DOUBLE = 8;

	/** Size of a long element in bytes. */
	public final static int BYTES_LONG = 8;

	/** Size of a short element in bytes. */
	public final static int BYTES_SHORT = 2;

	/** Size of a char element in bytes. */
	public final static int BYTES_CHAR = 2;

	/** Size of a byte element in bytes. */
	public final static int BYTES_BYTE = 1;

	/** Size of a boolean element in bytes. */
	public final static int BYTES_BOOLEAN = 1;

	/** Size of an address element in bytes, on a 32-bit VM. */
	public final static int BYTES_ADDRESS = 4;

	/** Size of an object reference element in bytes, that of an address. */
	public static int BYTES_OBJECTREF = BYTES_ADDRESS;

	private Memory() {
	}

	/**
	 * Returns the value of the object field at offset.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @return the value of the object field at offset
	 */
	public static native Object getObject(Object o, int offset);

	/**
	 * Returns the value of the object field at offset.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @return the value of the object field at offset
	 */
	public static native int getAddress(Object o, int offset);

	/**
	 * Returns the value of the object field at offset.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @return the value of the object field at offset
	 */
	public static native long getLong(Object o, int offset);

	/**
	 * Returns the value of the object field at offset.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @return the value of the object field at offset
	 */
	public static native int getInt(Object o, int offset);

	/**
	 * Returns the value of the object field at offset.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @return the value of the object field at offset
	 */
	public static native short getShort(Object o, int offset);

	/**
	 * Returns the value of the object field at offset.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @return the value of the object field at offset
	 */
	public static native char getChar(Object o, int offset);

	/**
	 * Returns the value of the object field at offset.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @return the value of the object field at offset
	 */
	public static native byte getByte(Object o, int offset);

	/**
	 * Returns the value of the object field at offset.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @return the value of the object field at offset
	 */
	public static native int getUnsignedByte(Object o, int offset);

	/**
	 * Returns the value of the object field at offset.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @return the value of the object field at offset
	 */
	public static native boolean getBoolean(Object o, int offset);

	/**
	 * Returns the value of the object field at offset.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @return the value of the object field at offset
	 */
	public static native double getDouble(Object o, int offset);

	/**
	 * Returns the value of the object field at offset.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @return the value of the object field at offset
	 */
	public static native float getFloat(Object o, int offset);

	/**
	 * Returns the value of the pointer <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @param offset
	 *            the offset from the address
	 * @return the value
	 */
	public static native Object getObject(int address, int offset);

	/**
	 * Returns the value of the pointer <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @param offset
	 *            the offset from the address
	 * @return the value
	 */
	public static native int getAddress(int address, int offset);

	/**
	 * Returns the value of the pointer <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @param offset
	 *            the offset from the address
	 * @return the value
	 */
	public static native long getLong(int address, int offset);

	/**
	 * Returns the value of the pointer <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @param offset
	 *            the offset from the address
	 * @return the value
	 */
	public static native int getInt(int address, int offset);

	/**
	 * Returns the value of the pointer <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @param offset
	 *            the offset from the address
	 * @return the value
	 */
	public static native short getShort(int address, int offset);

	/**
	 * Returns the value of the pointer <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @param offset
	 *            the offset from the address
	 * @return the value
	 */
	public static native char getChar(int address, int offset);

	/**
	 * Returns the value of the pointer <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @param offset
	 *            the offset from the address
	 * @return the value
	 */
	public static native byte getByte(int address, int offset);

	/**
	 * Returns the value of the pointer <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @param offset
	 *            the offset from the address
	 * @return the value
	 */
	public static native int getUByte(int address, int offset);

	/**
	 * Returns the value of the pointer <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @param offset
	 *            the offset from the address
	 * @return the value
	 */
	public static native boolean getBoolean(int address, int offset);

	/**
	 * Returns the value of the pointer <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @param offset
	 *            the offset from the address
	 * @return the value
	 */
	public static native double getDouble(int address, int offset);

	/**
	 * Returns the value of the pointer <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @param offset
	 *            the offset from the address
	 * @return the value
	 */
	public static native float getFloat(int address, int offset);

	/**
	 * @param address
	 * @see #getObject(int, int)
	 */
	public static Object getObject(int address) {
		return getObject(address, 0);
	}

	/**
	 * @param address
	 * @see #getAddress(int, int)
	 */
	public static int getAddress(int address) {
		return getAddress(address, 0);
	}

	/**
	 * @param address
	 * @see #getLong(int, int)
	 */
	public static long getLong(int address) {
		return getLong(address, 0);
	}

	/**
	 * @param address
	 * @see #getInt(int, int)
	 */
	public static int getInt(int address) {
		return getInt(address, 0);
	}

	/**
	 * @param address
	 * @see #getShort(int, int)
	 */
	public static short getShort(int address) {
		return getShort(address, 0);
	}

	/**
	 * @param address
	 * @see #getChar(int, int)
	 */
	public static char getChar(int address) {
		return getChar(address, 0);
	}

	/**
	 * @param address
	 * @see #getByte(int, int)
	 */
	public static byte getByte(int address) {
		return getByte(address, 0);
	}

	/**
	 * @param address
	 * @see #getBoolean(int, int)
	 */
	public static boolean getBoolean(int address) {
		return getBoolean(address, 0);
	}

	/**
	 * @param address
	 * @see #getDouble(int, int)
	 */
	public static double getDouble(int address) {
		return getDouble(address, 0);
	}

	/**
	 * @param address
	 * @see #getFloat(int, int)
	 */
	public static float getFloat(int address) {
		return getFloat(address, 0);
	}

	/**
	 * Sets the object field in an Object at the specified offset to
	 * <code>value</code>.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @param value
	 *            the new value to write
	 */
	public static native void setObject(Object o, int offset, Object value);

	/**
	 * Sets the object field in a Class at the specified offset to
	 * <code>value</code>.
	 * 
	 * @param c
	 *            the class holding the (static) field
	 * @param offset
	 *            the offset of the field in bytes
	 * @param value
	 *            the new value to write
	 */
	public static native void setObject(Class c, int offset, Object value);

	/**
	 * Sets the address field in an Object at the specified offset to
	 * <code>value</code>.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @param value
	 *            the new value to write
	 */
	public static native void setAddress(Object o, int offset, int value);

	/**
	 * Sets the long field in an Object at the specified offset to
	 * <code>value</code>.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @param value
	 *            the new value to write
	 */
	public static native void setLong(Object o, int offset, long value);

	/**
	 * Sets the int field in an Object at the specified offset to
	 * <code>value</code>.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @param value
	 *            the new value to write
	 */
	public static native void setInt(Object o, int offset, int value);

	/**
	 * Sets the short field in an Object at the specified offset to
	 * <code>value</code>.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @param value
	 *            the new value to write
	 */
	public static native void setShort(Object o, int offset, short value);

	/**
	 * Sets the char field in an Object at the specified offset to
	 * <code>value</code>.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @param value
	 *            the new value to write
	 */
	public static native void setChar(Object o, int offset, char value);

	/**
	 * Sets the byte field in an Object at the specified offset to
	 * <code>value</code>.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @param value
	 *            the new value to write
	 */
	public static native void setByte(Object o, int offset, byte value);

	/**
	 * Sets the boolean field in an Object at the specified offset to
	 * <code>value</code>.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @param value
	 *            the new value to write
	 */
	public static native void setBoolean(Object o, int offset, boolean value);

	/**
	 * Sets the double field in an Object at the specified offset to
	 * <code>value</code>.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @param value
	 *            the new value to write
	 */
	public static native void setDouble(Object o, int offset, double value);

	/**
	 * Sets the float field in an Object at the specified offset to
	 * <code>value</code>.
	 * 
	 * @param o
	 *            the object holding the field
	 * @param offset
	 *            the offset of the field in bytes
	 * @param value
	 *            the new value to write
	 */
	public static native void setFloat(Object o, int offset, float value);

	/**
	 * Sets the object field at specified pointer.
	 * 
	 * @param address
	 *            the address to write
	 * @param offset
	 *            the offset from the address
	 * @param value
	 *            the new value to write
	 */
	public static native void setObject(int address, int offset, Object value);

	/**
	 * Sets the address field at specified pointer.
	 * 
	 * @param address
	 *            the address to write
	 * @param offset
	 *            the offset from the address
	 * @param value
	 *            the new value to write
	 */
	public static native void setAddress(int address, int offset, int value);

	/**
	 * Sets the address field at specified pointer.
	 * 
	 * @param address
	 *            the address to write
	 * @param offset
	 *            the offset from the address
	 * @param value
	 *            the new value to write
	 */
	public static native void setAddress(int address, int offset, Object value);

	/**
	 * Sets the long field at specified pointer.
	 * 
	 * @param address
	 *            the address to write
	 * @param offset
	 *            the offset from the address
	 * @param value
	 *            the new value to write
	 */
	public static native void setLong(int address, int offset, long value);

	/**
	 * Sets the int field at specified pointer.
	 * 
	 * @param address
	 *            the address to write
	 * @param offset
	 *            the offset from the address
	 * @param value
	 *            the new value to write
	 */
	public static native void setInt(int address, int offset, int value);

	/**
	 * Sets the short field at specified pointer.
	 * 
	 * @param address
	 *            the address to write
	 * @param offset
	 *            the offset from the address
	 * @param value
	 *            the new value to write
	 */
	public static native void setShort(int address, int offset, short value);

	/**
	 * Sets the char field at specified pointer.
	 * 
	 * @param address
	 *            the address to write
	 * @param offset
	 *            the offset from the address
	 * @param value
	 *            the new value to write
	 */
	public static native void setChar(int address, int offset, char value);

	/**
	 * Sets the byte field at specified pointer.
	 * 
	 * @param address
	 *            the address to write
	 * @param offset
	 *            the offset from the address
	 * @param value
	 *            the new value to write
	 */
	public static native void setByte(int address, int offset, byte value);

	/**
	 * Sets the boolean field at specified pointer.
	 * 
	 * @param address
	 *            the address to write
	 * @param offset
	 *            the offset from the address
	 * @param value
	 *            the new value to write
	 */
	public static native void setBoolean(int address, int offset, boolean value);

	/**
	 * Sets the double field at specified pointer.
	 * 
	 * @param address
	 *            the address to write
	 * @param offset
	 *            the offset from the address
	 * @param value
	 *            the new value to write
	 */
	public static native void setDouble(int address, int offset, double value);

	/**
	 * Sets the float field at specified pointer.
	 * 
	 * @param address
	 *            the address to write
	 * @param offset
	 *            the offset from the address
	 * @param value
	 *            the new value to write
	 */
	public static native void setFloat(int address, int offset, float value);

	/**
	 * @param address
	 * @param value
	 * @see #setObject(int, int, Object)
	 */
	public static void setObject(int address, Object value) {
		setObject(address, 0, value);
	}

	/**
	 * @param address
	 * @param value
	 * @see #setAddress(int, int, int)
	 */
	public static void setAddress(int address, int value) {
		setAddress(address, 0, value);
	}

	/**
	 * @param address
	 * @param value
	 * @see #setLong(int, int, long)
	 */
	public static void setLong(int address, long value) {
		setLong(address, 0, value);
	}

	/**
	 * @param address
	 * @param value
	 * @see #setInt(int, int, int)
	 */
	public static void setInt(int address, int value) {
		setInt(address, 0, value);
	}

	/**
	 * @param address
	 * @param value
	 * @see #setShort(int, int, short)
	 */
	public static void setShort(int address, short value) {
		setShort(address, 0, value);
	}

	/**
	 * @param address
	 * @param value
	 * @see #setChar(int, int, char)
	 */
	public static void setChar(int address, char value) {
		setChar(address, 0, value);
	}

	/**
	 * @param address
	 * @param value
	 * @see #setByte(int, int, byte)
	 */
	public static void setByte(int address, byte value) {
		setByte(address, 0, value);
	}

	/**
	 * @param address
	 * @param value
	 * @see #setBoolean(int, int, boolean)
	 */
	public static void setBoolean(int address, boolean value) {
		setBoolean(address, 0, value);
	}

	/**
	 * @param address
	 * @param value
	 * @see #setDouble(int, int, double)
	 */
	public static void setDouble(int address, double value) {
		setDouble(address, 0, value);
	}

	/**
	 * @param address
	 * @param value
	 * @see #setFloat(int, int, float)
	 */
	public static void setFloat(int address, float value) {
		setFloat(address, 0, value);
	}

	/**
	 * Sets the boolean field in an object at offset to value. This operation is
	 * volatile.
	 * 
	 * @param o
	 *            the object to operate on
	 * @param offset
	 *            the offset to the boolean
	 * @param value
	 *            the new value
	 */
	public static void setBooleanVolatile(Object o, int offset, boolean value) {
		// The store comes first and the barrier follows it, so later memory operations cannot be
		// reordered before the write. Swapping the two lines would lose that ordering.
		setBoolean(o, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Sets the boolean field in a class at offset to value. This operation is
	 * volatile.
	 * 
	 * @param c
	 *            the class to operate on
	 * @param offset
	 *            the offset to the boolean
	 * @param value
	 *            the new value
	 */
	public static void setBooleanVolatile(Class c, int offset, boolean value) {
		// Same store-then-barrier order, applied to a static field held by the class.
		setBoolean(c, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Sets the boolean at <code>address</code> to value.
	 * 
	 * @param address
	 *            the boolean address
	 * @param value
	 *            the new value
	 */
	public static void setBooleanVolatile(int address, boolean value) {
		// Address-form writes pass address 0 with the real address as the offset, so the native
		// computes 0 + address.
		setBoolean(0, address, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Gets the boolean field in object at <code>offset</code>.
	 * 
	 * @param o
	 *            the object to read from
	 * @param offset
	 *            the offset to read at
	 * @return the value
	 */
	public static boolean getBooleanVolatile(Object o, int offset) {
		// For reads the barrier comes before the load. All volatile getters here keep this order,
		// the mirror of the setters.
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getBoolean(o, offset);
	}

	/**
	 * Gets the boolean field at <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @return the value
	 * @see #getBooleanVolatile(Object, int)
	 */
	public static boolean getBooleanVolatile(int address) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		// Reads at address 0 plus the given address, as the address-form setters do.
		return getBoolean(0, address);
	}

	/**
	 * Sets the byte field in an object at offset to value. This operation is
	 * volatile.
	 * 
	 * @param o
	 *            the object to operate on
	 * @param offset
	 *            the offset to byte
	 * @param value
	 *            the new value
	 */
	public static void setByteVolatile(Object o, int offset, byte value) {
		setByte(o, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Sets the byte field in a class at offset to value. This operation is
	 * volatile.
	 * 
	 * @param c
	 *            the class to operate on
	 * @param offset
	 *            the offset to byte
	 * @param value
	 *            the new value
	 */
	public static void setByteVolatile(Class c, int offset, byte value) {
		setByte(c, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Sets the byte at <code>address</code> to value.
	 * 
	 * @param address
	 *            the byte address
	 * @param value
	 *            the new value
	 */
	public static void setByteVolatile(int address, byte value) {
		// Address 0 with the address as offset, as in the other address-form volatile setters.
		setByte(0, address, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Gets the byte field in object at <code>offset</code>.
	 * 
	 * @param o
	 *            the object to read from
	 * @param offset
	 *            the offset to read at
	 * @return the value
	 */
	public static byte getByteVolatile(Object o, int offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getByte(o, offset);
	}

	/**
	 * Gets the byte field at <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @return the value
	 * @see #getByteVolatile(Object, int)
	 */
	public static byte getByteVolatile(int address) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getByte(0, address);
	}

	/**
	 * Sets the char field in an object at offset to value. This operation is
	 * volatile.
	 * 
	 * @param o
	 *            the object to operate on
	 * @param offset
	 *            the offset to char
	 * @param value
	 *            the new value
	 */
	public static void setCharVolatile(Object o, int offset, char value) {
		setChar(o, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Sets the char field in a class at offset to value. This operation is
	 * volatile.
	 * 
	 * @param c
	 *            the class to operate on
	 * @param offset
	 *            the offset to char
	 * @param value
	 *            the new value
	 */
	public static void setCharVolatile(Class c, int offset, char value) {
		setChar(c, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Sets the char at <code>address</code> to value.
	 * 
	 * @param address
	 *            the char address
	 * @param value
	 *            the new value
	 */
	public static void setCharVolatile(int address, char value) {
		setChar(0, address, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Gets the char field in object at <code>offset</code>.
	 * 
	 * @param o
	 *            the object to read from
	 * @param offset
	 *            the offset to read at
	 * @return the value
	 */
	public static char getCharVolatile(Object o, int offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getChar(o, offset);
	}

	/**
	 * Gets the char field at <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @return the value
	 * @see #getCharVolatile(Object, int)
	 */
	public static char getCharVolatile(int address) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getChar(0, address);
	}

	/**
	 * Sets the short field in an object at offset to value. This operation is
	 * volatile.
	 * 
	 * @param o
	 *            the object to operate on
	 * @param offset
	 *            the offset to short
	 * @param value
	 *            the new value
	 */
	public static void setShortVolatile(Object o, int offset, short value) {
		setShort(o, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Sets the short field in a class at offset to value. This operation is
	 * volatile.
	 * 
	 * @param c
	 *            the class to operate on
	 * @param offset
	 *            the offset to short
	 * @param value
	 *            the new value
	 */
	public static void setShortVolatile(Class c, int offset, short value) {
		setShort(c, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Sets the short at <code>address</code> to value.
	 * 
	 * @param address
	 *            the short address
	 * @param value
	 *            the new value
	 */
	public static void setShortVolatile(int address, short value) {
		setShort(0, address, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Gets the short field in object at <code>offset</code>.
	 * 
	 * @param o
	 *            the object to read from
	 * @param offset
	 *            the offset to read at
	 * @return the value
	 */
	public static short getShortVolatile(Object o, int offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getShort(o, offset);
	}

	/**
	 * Gets the short field at <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @return the value
	 * @see #getShortVolatile(Object, int)
	 */
	public static short getShortVolatile(int address) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getShort(0, address);
	}

	/**
	 * Sets the int field in an object at offset to value. This operation is
	 * volatile.
	 * 
	 * @param o
	 *            the object to operate on
	 * @param offset
	 *            the offset to int
	 * @param value
	 *            the new value
	 */
	public static void setIntVolatile(Object o, int offset, int value) {
		setInt(o, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Sets the int field in a class at offset to value. This operation is
	 * volatile.
	 * 
	 * @param c
	 *            the class to operate on
	 * @param offset
	 *            the offset to int
	 * @param value
	 *            the new value
	 */
	public static void setIntVolatile(Class c, int offset, int value) {
		setInt(c, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Sets the int at <code>address</code> to value.
	 * 
	 * @param address
	 *            the int address
	 * @param value
	 *            the new value
	 */
	public static void setIntVolatile(int address, int value) {
		setInt(0, address, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Gets the int field in object at <code>offset</code>.
	 * 
	 * @param o
	 *            the object to read from
	 * @param offset
	 *            the offset to read at
	 * @return the value
	 */
	public static int getIntVolatile(Object o, int offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getInt(o, offset);
	}

	/**
	 * Gets the int field at <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @return the value
	 * @see #getIntVolatile(Object, int)
	 */
	public static int getIntVolatile(int address) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getInt(0, address);
	}

	/**
	 * Same as {@link #setFloat(Object, int, float)}, but volatile.
	 * 
	 * @param o
	 *            the object
	 * @param offset
	 *            the offset
	 * @param value
	 *            the value
	 */
	public static void setFloatVolatile(Object o, int offset, float value) {
		setFloat(o, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * @param c
	 * @param offset
	 * @param value
	 * @see #setFloatVolatile(Object, int, float)
	 */
	public static void setFloatVolatile(Class c, int offset, float value) {
		setFloat(c, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Sets the float at <code>address</code> to value.
	 * 
	 * @param address
	 *            the float address
	 * @param value
	 *            the new value
	 */
	public static void setFloatVolatile(int address, float value) {
		setFloat(0, address, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Gets the float field in object at <code>offset</code>.
	 * 
	 * @param o
	 *            the object to read from
	 * @param offset
	 *            the offset to read at
	 * @return the value
	 */
	public static float getFloatVolatile(Object o, int offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getFloat(o, offset);
	}

	/**
	 * Gets the float field at <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @return the value
	 * @see #getFloatVolatile(Object, int)
	 */
	public static float getFloatVolatile(int address) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getFloat(0, address);
	}

	/**
	 * Same as {@link #setDouble(Object, int, double)}, but volatile.
	 * 
	 * @param o
	 *            the object
	 * @param offset
	 *            the offset
	 * @param value
	 *            the value
	 */
	public static void setDoubleVolatile(Object o, int offset, double value) {
		setDouble(o, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * @param c
	 * @param offset
	 * @param value
	 * @see #setDoubleVolatile(Object, int, double)
	 */
	public static void setDoubleVolatile(Class c, int offset, double value) {
		setDouble(c, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Sets the double at <code>address</code> to value.
	 * 
	 * @param address
	 *            the double address
	 * @param value
	 *            the new value
	 */
	public static void setDoubleVolatile(int address, double value) {
		setDouble(0, address, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Gets the double field in object at <code>offset</code>.
	 * 
	 * @param o
	 *            the object to read from
	 * @param offset
	 *            the offset to read at
	 * @return the value
	 */
	public static double getDoubleVolatile(Object o, int offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getDouble(o, offset);
	}

	/**
	 * Gets the double field at <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @return the value
	 * @see #getDoubleVolatile(Object, int)
	 */
	public static double getDoubleVolatile(int address) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getDouble(0, address);
	}

	/**
	 * Same as {@link #setObject(Object, int, Object)}, but volatile.
	 * 
	 * @param o
	 *            the object
	 * @param offset
	 *            the offset
	 * @param value
	 *            the value
	 */
	public static void setObjectVolatile(Object o, int offset, Object value) {
		setObject(o, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * @param c
	 * @param offset
	 * @param value
	 * @see #setObjectVolatile(Object, int, Object)
	 */
	public static void setObjectVolatile(Class c, int offset, Object value) {
		setObject(c, offset, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Sets the object at <code>address</code> to value.
	 * 
	 * @param address
	 *            the object address
	 * @param value
	 *            the new value
	 */
	public static void setObjectVolatile(int address, Object value) {
		setObject(0, address, value);
		Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
	}

	/**
	 * Gets the object field in object at <code>offset</code>.
	 * 
	 * @param o
	 *            the object to read from
	 * @param offset
	 *            the offset to read at
	 * @return the value
	 */
	public static Object getObjectVolatile(Object o, int offset) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getObject(o, offset);
	}

	/**
	 * Gets the object field at <code>address</code>.
	 * 
	 * @param address
	 *            the address
	 * @return the value
	 * @see #getObjectVolatile(Object, int)
	 */
	public static Object getObjectVolatile(int address) {
		Intrinsics.membar(Intrinsics.MEMBAR_ACQUIRE);
		return getObject(0, address);
	}

	/**
	 * Sets the long value <code>value</code> as the value of the
	 * <code>long</code> in the object <code>o</code> at offset
	 * <code>offset</code>. This operation is volatile.
	 * 
	 * @param o
	 *            the object
	 * @param offset
	 *            the offset to the long
	 * @param value
	 *            the new value
	 */
	public static native void setLongVolatile(Object o, int offset, long value);

	/**
	 * Sets the long value <code>value</code> as the value of the
	 * <code>long</code> given by the address <code>address</code>. This
	 * operation is volatile.
	 * 
	 * @param address
	 *            the address
	 * @param value
	 *            the new value
	 */
	public static void setLongVolatile(int address, long value) {
		// The long forms have no Java barrier; they pass null as the object, with the address as
		// offset, to the native volatile accessor.
		setLongVolatile(null, address, value);
	}

	/**
	 * Gets the long value from object <code>o</code> at offset
	 * <code>offset</code>. See {@link #setLongVolatile(Object, int, long)} for
	 * a description of volatile.
	 * 
	 * @param o
	 *            the object
	 * @param offset
	 *            the offset to the long
	 * @return the value of the location, as a long
	 * @see #setLongVolatile(Object, int, long)
	 */
	public static native long getLongVolatile(Object o, int offset);

	/**
	 * Gets the long value from address <code>address</code>. See
	 * {@link #setLongVolatile(Object, int, long)} for a description of volatile.
	 * 
	 * @param address
	 *            the address to the long
	 * @return the value of the location, as a long
	 * @see #setLongVolatile(Object, int, long)
	 */
	public static long getLongVolatile(int address) {
		// null object with the address as offset, as in setLongVolatile(int, long).
		return getLongVolatile(null, address);
	}

	/**
	 * Do an atomic compare and swap operation on a long.
	 * 
	 * @param o
	 *            the object to modify
	 * @param offset
	 *            the offset to the long
	 * @param oldValue
	 *            the expected old value
	 * @param newValue
	 *            the new value
	 * @return the old value
	 */
	public static native long cas(Object o, int offset, long oldValue,
			long newValue);

	/**
	 * Do an atomic compare and swap operation on an int.
	 * 
	 * @param o
	 *            the object to modify
	 * @param offset
	 *            the offset to the int
	 * @param oldValue
	 *            the expected old value
	 * @param newValue
	 *            the new value
	 * @return the old value
	 */
	public static native int cas(Object o, int offset, int oldValue,
			int newValue);

	/**
	 * Do an atomic compare and swap operation on a short.
	 * 
	 * @param o
	 *            the object to modify
	 * @param offset
	 *            the offset to the short
	 * @param oldValue
	 *            the expected old value
	 * @param newValue
	 *            the new value
	 * @return the old value
	 */
	public static native short cas(Object o, int offset, short oldValue,
			short newValue);

	/**
	 * Do an atomic compare and swap operation on a byte.
	 * 
	 * @param o
	 *            the object to modify
	 * @param offset
	 *            the offset to the byte
	 * @param oldValue
	 *            the expected old value
	 * @param newValue
	 *            the new value
	 * @return the old value
	 */
	public static native byte cas(Object o, int offset, byte oldValue,
			byte newValue);

	/**
	 * Do an atomic compare and swap operation on an object.
	 * 
	 * @param o
	 *            the object to modify
	 * @param offset
	 *            the offset to the object
	 * @param oldValue
	 *            the expected old value
	 * @param newValue
	 *            the new value
	 * @return the old value
	 */
	public static native Object cas(Object o, int offset, Object oldValue,
			Object newValue);

	/**
	 * Do an atomic compare and swap operation on a long at a known address.
	 * 
	 * @param address
	 *            the address
	 * @param oldValue
	 *            the expected old value
	 * @param newValue
	 *            the new value
	 * @return the old value
	 */
	public static native long cas(int address, int offset, long oldValue,
			long newValue);

	/**
	 * Do an atomic compare and swap operation on a int at a known address.
	 * 
	 * @param address
	 *            the address
	 * @param oldValue
	 *            the expected old value
	 * @param newValue
	 *            the new value
	 * @return the old value
	 */
	public static native int cas(int address, int offset, int oldValue,
			int newValue);

	/**
	 * Do an atomic compare and swap operation on a short at a known address.
	 * 
	 * @param address
	 *            the address
	 * @param oldValue
	 *            the expected old value
	 * @param newValue
	 *            the new value
	 * @return the old value
	 */
	public static native short cas(int address, int offset, short oldValue,
			short newValue);

	/**
	 * Do an atomic compare and swap operation on a byte at a known address.
	 * 
	 * @param address
	 *            the address
	 * @param oldValue
	 *            the expected old value
	 * @param newValue
	 *            the new value
	 * @return the old value
	 */
	public static native byte cas(int address, int offset, byte oldValue,
			byte newValue);

	/**
	 * Do an atomic compare and swap operation on an object at a known address.
	 * 
	 * @param address
	 *            the address
	 * @param oldValue
	 *            the expected old value
	 * @param newValue
	 *            the new value
	 * @return the old value
	 */
	public static native Object cas(int address, int offset, Object oldValue,
			Object newValue);

	/**
	 * Retries until the compare-and-swap sees the same value just read, so the returned old value
	 * is exactly the one replaced. Under contention the loop can run more than once.
	 */
	public static long swap(Object o, int offset, long newValue) {
		long old;
		do {
			old = getLong(o, offset);
		} while (cas(o, offset, old, newValue) != old);
		return old;
	}

	/**
	 * Int form of the same retry loop. It returns the value that was atomically replaced by
	 * newValue.
	 */
	public static int swap(Object o, int offset, int newValue) {
		int old;
		do {
			old = getInt(o, offset);
		} while (cas(o, offset, old, newValue) != old);
		return old;
	}

	/**
	 * Get the physical address of element at <code>index</code> in the long
	 * array <code>obj</code>.
	 * 
	 * @param obj
	 *            the array
	 * @param index
	 *            the index
	 * @return the address of the element index in obj
	 */
	public static int getArrayData(long obj[], int index) {
		// Element address equals object address plus array header plus element size times index.
		// For example, a long array at 1000 with index 3 gives 1000 + 16 + 24 = 1040. The index is
		// not bounds-checked, and the int arithmetic wraps on overflow.
		return objectAsAddress(obj) + arrayHeaderSize()
				+ Memory.BYTES_LONG * index;
	}

	/**
	 * Get the physical address of element at <code>index</code> in the int
	 * array <code>obj</code>.
	 * 
	 * @param obj
	 *            the array
	 * @param index
	 *            the index
	 * @return the address of the element index in obj
	 */
	public static int getArrayData(int obj[], int index) {
		// Same layout with 4-byte elements. Index 3 is 12 bytes past the header.
		return objectAsAddress(obj) + arrayHeaderSize()
				+ Memory.BYTES_INT * index;
	}

	/**
	 * Get the physical address of element at <code>index</code> in the short
	 * array <code>obj</code>.
	 * 
	 * @param obj
	 *            the array
	 * @param index
	 *            the index
	 * @return the address of the element index in obj
	 */
	public static int getArrayData(short obj[], int index) {
		// Same layout with 2-byte elements.
		return objectAsAddress(obj) + arrayHeaderSize()
				+ Memory.BYTES_SHORT * index;
	}

	/**
	 * Get the physical address of element at <code>index</code> in the char
	 * array <code>obj</code>.
	 * 
	 * @param obj
	 *            the array
	 * @param index
	 *            the index
	 * @return the address of the element index in obj
	 */
	public static int getArrayData(char obj[], int index) {
		// Same layout with 2-byte elements.
		return objectAsAddress(obj) + arrayHeaderSize()
				+ Memory.BYTES_CHAR * index;
	}

	/**
	 * Get the physical address of element at <code>index</code> in the byte
	 * array <code>obj</code>.
	 * 
	 * @param obj
	 *            the array
	 * @param index
	 *            the index
	 * @return the address of the element index in obj
	 */
	public static int getArrayData(byte obj[], int index) {
		// Same layout with 1-byte elements. Index 3 is address + 19.
		return objectAsAddress(obj) + arrayHeaderSize()
				+ Memory.BYTES_BYTE * index;
	}

	/**
	 * Get the physical address of element at <code>index</code> in the boolean
	 * array <code>obj</code>.
	 * 
	 * @param obj
	 *            the array
	 * @param index
	 *            the index
	 * @return the address of the element index in obj
	 */
	public static int getArrayData(boolean obj[], int index) {
		// Booleans take one byte each here, matching BYTES_BOOLEAN.
		return objectAsAddress(obj) + arrayHeaderSize()
				+ Memory.BYTES_BOOLEAN * index;
	}

	/**
	 * Get the physical address of element at <code>index</code> in the double
	 * array <code>obj</code>.
	 * 
	 * @param obj
	 *            the array
	 * @param index
	 *            the index
	 * @return the address of the element index in obj
	 */
	public static int getArrayData(double obj[], int index) {
		// Same layout with 8-byte elements.
		return objectAsAddress(obj) + arrayHeaderSize()
				+ Memory.BYTES_DOUBLE * index;
	}

	/**
	 * Get the physical address of element at <code>index</code> in the float
	 * array <code>obj</code>.
	 * 
	 * @param obj
	 *            the array
	 * @param index
	 *            the index
	 * @return the address of the element index in obj
	 */
	public static int getArrayData(float obj[], int index) {
		// Same layout with 4-byte elements.
		return objectAsAddress(obj) + arrayHeaderSize()
				+ Memory.BYTES_FLOAT * index;
	}

	// ------------------------------------------------------------------------
	// Byte swap methods
	// ------------------------------------------------------------------------

	/**
	 * Byteswap an integer.
	 * 
	 * @param value
	 *            the input value
	 * @return the swapped value
	 */
	public static native int bswap(int value);

	/**
	 * Byteswap a short.
	 * 
	 * @param value
	 *            the input value
	 * @return the swapped value
	 */
	public static native short bswap(short value);

	/**
	 * Byteswap a char.
	 * 
	 * @param value
	 *            the input value
	 * @return the swapped value
	 */
	public static native char bswap(char value);

	/**
	 * Byteswap a long.
	 * 
	 * @param value
	 *            the input value
	 * @return the swapped value
	 */
	public static native long bswap(long value);

	/**
	 * Byteswap a float.
	 * 
	 * @param value
	 *            the input value
	 * @return the swapped value
	 */
	public static float bswap(float value) {
		// Swaps the raw bits rather than the numeric value, so NaN payloads pass through
		// unchanged. The result is usually not a meaningful float until it is swapped back.
		return Float.intBitsToFloat(bswap(Float.floatToRawIntBits(value)));
	}

	/**
	 * Byteswap a double
	 * 
	 * @param value
	 *            the input value
	 * @return the swapped value
	 */
	public static double bswap(double value) {
		// Raw 64-bit pattern swapped, as in the float form.
		return Double.longBitsToDouble(bswap(Double
				.doubleToRawLongBits(value)));
	}

	// ------------------------------------------------------------------------
	// Endian-conversion methods
	//
	// These method names are the same as those in
	// the standard Unix C <arpa/inet.h>
	// ------------------------------------------------------------------------

	/**
	 * Convert an int from network byte order by swapping its bytes.
	 * 
	 * @param value
	 *            the input value
	 * @return a converted value
	 */
	public static int ntoh(int value) {
		// Always swaps, with no check of native byte order. This matches network order only on a
		// little-endian host.
		return bswap(value);
	}

	/**
	 * Convert a short from network byte order by swapping its bytes.
	 * 
	 * @param value
	 *            the input value
	 * @return a converted value
	 */
	public static short ntoh(short value) {
		return bswap(value);
	}

	/**
	 * Convert a char from network byte order by swapping its bytes.
	 * 
	 * @param value
	 *            the input value
	 * @return a converted value
	 */
	public static char ntoh(char value) {
		return bswap(value);
	}

	/**
	 * Convert a long from network byte order by swapping its bytes.
	 * 
	 * @param value
	 *            the input value
	 * @return a converted value
	 */
	public static long ntoh(long value) {
		return bswap(value);
	}

	/**
	 * Convert an int to network byte order by swapping its bytes.
	 * 
	 * @param value
	 *            the input value
	 * @return a converted value
	 */
	public static int hton(int value) {
		// The conversion is its own inverse, so hton and ntoh are the same operation.
		return bswap(value);
	}

	/**
	 * Convert a short to network byte order by swapping its bytes.
	 * 
	 * @param value
	 *            the input value
	 * @return a converted value
	 */
	public static short hton(short value) {
		return bswap(value);
	}

	/**
	 * Convert a char to network byte order by swapping its bytes.
	 * 
	 * @param value
	 *            the input value
	 * @return a converted value
	 */
	public static char hton(char value) {
		return bswap(value);
	}

	/**
	 * Convert a long to network byte order by swapping its bytes.
	 * 
	 * @param value
	 *            the input value
	 * @return a converted value
	 */
	public static long hton(long value) {
		return bswap(value);
	}

	/**
	 * Get the length of the array <code>o</code> (must be array object).
	 * 
	 * @param o
	 * @return the length
	 */
	public static int getArrayLength(Object o) {
		// The length is read as an int stored right after the base object part, at offset 8. This
		// only holds for array objects; calling it on any other object returns whatever int lies
		// at that offset.
		return getInt(o, baseObjectSize());
	}

	/**
	 * Reserve an amount of memory for off-heap allocations.
	 * 
	 * @param size
	 *            the amount to reserve
	 * @throws OutOfMemoryError
	 *             if there is not enough memory
	 */
	public static void reserveDirectMemory(long size) {
		// Reservation and the lazy read of the limit happen under the class lock, so concurrent
		// callers see one limit and never both take the last free bytes.
		synchronized (Memory.class) {
			// A negative limit means the property has not been read yet. The field starts at -1,
			// so the first reservation reads it and later calls reuse the cached value.
			if (maxDirectMemory < 0) {
				String prop = VM
						.getProperty("jrockit.directmemory.max");
				// An absent property leaves direct memory unlimited in practice. A malformed value
				// makes Long.parseLong throw NumberFormatException, and the limit stays negative
				// so the next call reads it again.
				if (prop == null) {
					// No limit configured
					maxDirectMemory = Long.MAX_VALUE;
				} else {
					maxDirectMemory = Long.parseLong(prop);
				}
			}
			// Comparing against the remaining headroom, rather than adding size to the reserved
			// total, keeps the sum from overflowing when the limit is Long.MAX_VALUE. For example,
			// with a limit of 100 and 90 reserved, a request for 10 fits and one for 11 goes on to
			// the GC path.
			if (size <= maxDirectMemory - reservedDirectMemory) {
				reservedDirectMemory += size;
				return;
			}
		}
		// Not enough memory, attempt to GC
		GC.runFullGc();
		try {
			// The pause gives collected buffers time to call unreserveDirectMemory before the
			// second check. The wait is fixed, with no retry loop.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// The interrupt flag is restored rather than dropped, so callers still see the
			// interruption even though the sleep was cut short.
			Thread.currentThread().interrupt();
		}
		synchronized (Memory.class) {
			// This is the only second chance. If the headroom is still too small after one GC, the
			// request fails with OutOfMemoryError and nothing is reserved.
			if (size <= maxDirectMemory - reservedDirectMemory) {
				reservedDirectMemory += size;
				return;
			}
			throw new OutOfMemoryError("Direct buffer memory");
		}
	}

	/**
	 * Unreserve an amount of direct memory.
	 * 
	 * @param size
	 *            the size to unreserve
	 */
	public static void unreserveDirectMemory(long size) {
		synchronized (Memory.class) {
			// The caller must pass exactly the size it reserved earlier. This method does not
			// check the amount, and the total can go negative.
			reservedDirectMemory -= size;
		}
	}

	/**
	 * Get the reserved amount of direct memory.
	 * 
	 * @return the reserved amount
	 */
	public static long getReservedDirectMemory() {
		// This read takes no lock. The field is volatile, so the value is current, but it may
		// change as soon as it is returned.
		return reservedDirectMemory;
	}

	// ------------------------------------------------------------------------
	// Off-heap allocation of data
	// ------------------------------------------------------------------------

	/**
	 * Allocate <code>size</code> bytes of off-heap memory.
	 * 
	 * @param size
	 *            the amount to allocate
	 * @return the address of the allocated memory
	 */
	public static native int allocateMemory(int size);

	/**
	 * Reallocate <code>ptr</code> to a newly allocated space of
	 * <code>size</code> bytes.
	 * 
	 * @param ptr
	 *            the pointer to reallocate from
	 * @param size
	 *            the size of the new allocation
	 * @return the new pointer
	 */
	public static native int reallocateMemory(int ptr, int size);

	/**
	 * Free the memory pointed to by <code>ptr</code>.
	 * 
	 * @param ptr
	 *            the pointer to free.
	 */
	public static native void freeMemory(int ptr);

	/**
	 * Releases a global reference, effectively deleting it.
	 * 
	 * @param ref
	 *            the reference to release
	 */
	public static native void releaseGlobalRef(int ref);

	/**
	 * Copy <code>bytes</code> bytes from address <code>src</code> to address
	 * <code>dest</code>.
	 * 
	 * @param dest
	 * @param src
	 * @param bytes
	 */
	public static native void copyMemory(int dest, int src, int bytes);

	/**
	 * Set <code>num</code> bytes starting at position <code>dest</code> to
	 * <code>value</code>.
	 * 
	 * @param dest
	 * @param value
	 * @param num
	 */
	public static native void setMemory(int dest, int value, int num);

	/**
	 * @return the page size of the VM.
	 */
	public static native int pageSize();

	// ------------------------------------------------------------------------
	// System dependent constants.
	// ------------------------------------------------------------------------

	/**
	 * Returns the size of a native pointer in bytes.
	 */
	public final static int addressSize() {
		// Fixed at 4, which matches the int-typed addresses used throughout this class.
		return 4;
	}

	/**
	 * @return the actual, aligned size of an object's header in bytes.
	 */
	public final static int objectHeaderSize() {
		return 8;
	}

	/**
	 * @return the base object size
	 */
	public final static int baseObjectSize() {
		return 8;
	}

	/**
	 * @return the actual, aligned size of an array's header in bytes.
	 */
	public final static int arrayHeaderSize() {
		// 16 is a multiple of 4, so array data starts 4-byte aligned, which Memset relies on when
		// it aligns by element index.
		return 16;
	}

	/**
	 * Returns the size of an object-reference in bytes.
	 */
	public final static int objectRefSize() {
		return BYTES_OBJECTREF;
	}

	// ------------------------------------------------------------------------
	// Synchronization-related methods
	// ------------------------------------------------------------------------

	/**
	 * Returns the current lock token for an object.
	 * 
	 * The returned token can be used as input to the
	 * {@link #getObjectFromToken} method.
	 * 
	 * @param object
	 *            the object
	 * @param monitor
	 *            the monitor
	 * @return a lock token for the specified object.
	 */
	public static native Object getLockToken(Object object, int monitor);

	/**
	 * Return the actual object associated with a lock token.
	 * 
	 * The lock token can be gathered using the {@link #getLockToken} method.
	 * 
	 * @param token
	 *            the lock token
	 * @return the object associated with the token
	 */
	public static native Object getObjectFromToken(Object token);

	// ------------------------------------------------------------------------
	// Wrapper methods
	// ------------------------------------------------------------------------

	/**
	 * Wrapper if you need the address of an object.
	 * 
	 * @param o
	 *            the object for which to retrieve the address.
	 * 
	 * @return the address of the object.
	 */
	public static native int objectAsAddress(Object o);

	/**
	 * Returns the identity hash code of an object, or 0 for null.
	 * 
	 * @param o
	 *            the object to hash
	 * @return a hash code based on the object reference
	 */
	public static int identityHashCode(Object o) {
		// null maps to 0 without calling into Locks.
		return o != null ? Locks.getPrimitiveHashCode(o) : 0;
	}

}
