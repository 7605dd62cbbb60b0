/*
 * Stand-in for the original VM's natives of jrockit.vm.Memory: reads, writes and compare-and-swap at VM offsets of
 * objects and at int addresses, lock tokens and object addresses, raw memory and byte swaps, on the VM object
 * model of VmObjectModel (lock word at +4 in a side table, fields at the offsets of a layout computed per class,
 * array data at +16, int addresses from an address space the stand-in manages).
 */
package vmstub;

import static vmstub.VmObjectModel.at;
import static vmstub.VmObjectModel.read;
import static vmstub.VmObjectModel.readRef;
import static vmstub.VmObjectModel.write;
import static vmstub.VmObjectModel.writeRef;

public final class MemoryNatives {

	private MemoryNatives() {
	}

	/*
	 * Objects and offsets; a null object makes the offset an address
	 */

	public static Object getObject(Object o, int offset) {
		return readRef(at(o, offset));
	}

	public static int getAddress(Object o, int offset) {
		return (int) read(at(o, offset), 4);
	}

	public static long getLong(Object o, int offset) {
		long bits = read(at(o, offset), 8);
		return bits;
	}

	public static int getInt(Object o, int offset) {
		long bits = read(at(o, offset), 4);
		return (int) bits;
	}

	public static short getShort(Object o, int offset) {
		long bits = read(at(o, offset), 2);
		return (short) bits;
	}

	public static char getChar(Object o, int offset) {
		long bits = read(at(o, offset), 2);
		return (char) bits;
	}

	public static byte getByte(Object o, int offset) {
		long bits = read(at(o, offset), 1);
		return (byte) bits;
	}

	public static boolean getBoolean(Object o, int offset) {
		long bits = read(at(o, offset), 1);
		return bits != 0;
	}

	public static double getDouble(Object o, int offset) {
		long bits = read(at(o, offset), 8);
		return Double.longBitsToDouble(bits);
	}

	public static float getFloat(Object o, int offset) {
		long bits = read(at(o, offset), 4);
		return Float.intBitsToFloat((int) bits);
	}

	/*
	 * Addresses
	 */

	public static Object getObject(int address, int offset) {
		return readRef(at(address + offset));
	}

	public static int getAddress(int address, int offset) {
		return (int) read(at(address + offset), 4);
	}

	public static long getLong(int address, int offset) {
		long bits = read(at(address + offset), 8);
		return bits;
	}

	public static int getInt(int address, int offset) {
		long bits = read(at(address + offset), 4);
		return (int) bits;
	}

	public static short getShort(int address, int offset) {
		long bits = read(at(address + offset), 2);
		return (short) bits;
	}

	public static char getChar(int address, int offset) {
		long bits = read(at(address + offset), 2);
		return (char) bits;
	}

	public static byte getByte(int address, int offset) {
		long bits = read(at(address + offset), 1);
		return (byte) bits;
	}

	public static boolean getBoolean(int address, int offset) {
		long bits = read(at(address + offset), 1);
		return bits != 0;
	}

	public static double getDouble(int address, int offset) {
		long bits = read(at(address + offset), 8);
		return Double.longBitsToDouble(bits);
	}

	public static float getFloat(int address, int offset) {
		long bits = read(at(address + offset), 4);
		return Float.intBitsToFloat((int) bits);
	}

	public static int getUByte(int address, int offset) {
		return (int) read(at(address + offset), 1);
	}

	/** The holder of a static variable, with the variable's address. */
	public static void setObject(Class c, int address, Object value) {
		writeRef(at(address), value);
	}

	public static void setObject(Object o, int offset, Object value) {
		writeRef(at(o, offset), value);
	}

	public static void setAddress(Object o, int offset, int value) {
		write(at(o, offset), 4, value);
	}

	public static void setLong(Object o, int offset, long v) {
		write(at(o, offset), 8, v);
	}

	public static void setInt(Object o, int offset, int v) {
		write(at(o, offset), 4, v);
	}

	public static void setShort(Object o, int offset, short v) {
		write(at(o, offset), 2, v);
		if (o instanceof VmObjectModel.Token) {
			// the thin unlock of Locks.monitorExit
			VmObjectModel.released((VmObjectModel.Token) o);
		}
	}

	public static void setChar(Object o, int offset, char v) {
		write(at(o, offset), 2, v);
	}

	public static void setByte(Object o, int offset, byte v) {
		write(at(o, offset), 1, v);
	}

	public static void setBoolean(Object o, int offset, boolean v) {
		write(at(o, offset), 1, v ? 1 : 0);
	}

	public static void setDouble(Object o, int offset, double v) {
		write(at(o, offset), 8, Double.doubleToRawLongBits(v));
	}

	public static void setFloat(Object o, int offset, float v) {
		write(at(o, offset), 4, Float.floatToRawIntBits(v));
	}

	public static void setObject(int address, int offset, Object value) {
		writeRef(at(address + offset), value);
	}

	public static void setAddress(int address, int offset, int value) {
		write(at(address + offset), 4, value);
	}

	public static void setAddress(int address, int offset, Object value) {
		writeRef(at(address + offset), value);
	}

	public static void setLong(int address, int offset, long v) {
		write(at(address + offset), 8, v);
	}

	public static void setInt(int address, int offset, int v) {
		write(at(address + offset), 4, v);
	}

	public static void setShort(int address, int offset, short v) {
		write(at(address + offset), 2, v);
	}

	public static void setChar(int address, int offset, char v) {
		write(at(address + offset), 2, v);
	}

	public static void setByte(int address, int offset, byte v) {
		write(at(address + offset), 1, v);
	}

	public static void setBoolean(int address, int offset, boolean v) {
		write(at(address + offset), 1, v ? 1 : 0);
	}

	public static void setDouble(int address, int offset, double v) {
		write(at(address + offset), 8, Double.doubleToRawLongBits(v));
	}

	public static void setFloat(int address, int offset, float v) {
		write(at(address + offset), 4, Float.floatToRawIntBits(v));
	}

	public static void setLongVolatile(Object o, int offset, long value) {
		VmObjectModel.writeVolatile(at(o, offset), value);
	}

	public static long getLongVolatile(Object o, int offset) {
		return VmObjectModel.readVolatile(at(o, offset));
	}

	/*
	 * Compare and swap: the value found is returned
	 */

	public static long cas(Object o, int offset, long oldValue, long newValue) {
		long v = VmObjectModel.cas(at(o, offset), 8, oldValue, newValue);
		return v;
	}

	public static int cas(Object o, int offset, int oldValue, int newValue) {
		long v = VmObjectModel.cas(at(o, offset), 4, oldValue, newValue);
		return (int) v;
	}

	public static short cas(Object o, int offset, short oldValue, short newValue) {
		long v = VmObjectModel.cas(at(o, offset), 2, oldValue, newValue);
		return (short) v;
	}

	public static byte cas(Object o, int offset, byte oldValue, byte newValue) {
		long v = VmObjectModel.cas(at(o, offset), 1, oldValue, newValue);
		return (byte) v;
	}

	public static Object cas(Object o, int offset, Object oldValue, Object newValue) {
		return VmObjectModel.casRef(at(o, offset), oldValue, newValue);
	}

	public static long cas(int address, int offset, long oldValue, long newValue) {
		long v = VmObjectModel.cas(at(address + offset), 8, oldValue, newValue);
		return v;
	}

	public static int cas(int address, int offset, int oldValue, int newValue) {
		long v = VmObjectModel.cas(at(address + offset), 4, oldValue, newValue);
		return (int) v;
	}

	public static short cas(int address, int offset, short oldValue, short newValue) {
		long v = VmObjectModel.cas(at(address + offset), 2, oldValue, newValue);
		return (short) v;
	}

	public static byte cas(int address, int offset, byte oldValue, byte newValue) {
		long v = VmObjectModel.cas(at(address + offset), 1, oldValue, newValue);
		return (byte) v;
	}

	public static Object cas(int address, int offset, Object oldValue, Object newValue) {
		return VmObjectModel.casRef(at(address + offset), oldValue, newValue);
	}

	/*
	 * Byte swaps
	 */

	public static int bswap(int value) {
		return Integer.reverseBytes(value);
	}

	public static short bswap(short value) {
		return Short.reverseBytes(value);
	}

	public static char bswap(char value) {
		return Character.reverseBytes(value);
	}

	public static long bswap(long value) {
		return Long.reverseBytes(value);
	}

	/*
	 * Raw memory
	 */

	public static int allocateMemory(int size) {
		return VmObjectModel.allocate(size);
	}

	public static int reallocateMemory(int ptr, int size) {
		return VmObjectModel.reallocate(ptr, size);
	}

	public static void freeMemory(int ptr) {
		VmObjectModel.freeMemory(ptr);
	}

	/** In the order of its callers (DirectByteBuffer, the Unsafe replacement): destination first. */
	public static void copyMemory(int dest, int src, int bytes) {
		if (bytes > 0) {
			VmObjectModel.copy(at(src), at(dest), bytes);
		}
	}

	/** In the order of its callers (DirectByteBuffer, the Unsafe replacement): the byte before the count. */
	public static void setMemory(int dest, int value, int num) {
		if (num > 0) {
			VmObjectModel.Place p = at(dest);
			if (p.kind != VmObjectModel.MEM) {
				throw new InternalError("Not a memory range");
			}
			VmObjectModel.U.setMemory(p.base, p.real, num, (byte) value);
		}
	}

	public static int pageSize() {
		return VmObjectModel.U.pageSize();
	}

	/*
	 * Lock tokens and addresses
	 */

	public static Object getLockToken(Object object, int monitor) {
		return VmObjectModel.lockToken(object, monitor);
	}

	public static Object getObjectFromToken(Object token) {
		if (token instanceof VmObjectModel.Token) {
			VmObjectModel.Token t = (VmObjectModel.Token) token;
			// the release of a fat or unmatched lock token (Locks.monitorExitSecondStage)
			VmObjectModel.released(t);
			return t.object;
		}
		return token;
	}

	public static int objectAsAddress(Object o) {
		return VmObjectModel.address(o);
	}
}
