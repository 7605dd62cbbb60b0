/*
 * Maps a sun.misc.Unsafe-style API onto the jrockit.vm Memory, Reflect, Classes, Allocator, Locks
 * and ExceptionHandler services. Field accessors take an object and an offset: staticFieldBase
 * hands out a StaticFieldBase marker, and when that marker is passed as the object, the offset is
 * added to the class's static-variable base and the access goes to Memory with a null object,
 * while any other object reaches Memory with the offset narrowed to int. Raw-address methods
 * narrow every long address, size and count to int before delegating. Offsets come from
 * staticFieldOffset or objectFieldOffset, and the static path also needs the base from
 * staticFieldBase.
 */
package jrockit.proxy.sun.misc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

import jrockit.annotations.ForceInline;
import jrockit.annotations.Internal;
import jrockit.vm.Allocator;
import jrockit.vm.Classes;
import jrockit.vm.ExceptionHandler;
import jrockit.vm.Locks;
import jrockit.vm.Memory;
import jrockit.vm.Reflect;


/**
 * Holds no state: every method forwards to VM services, so calls on any instance behave the same.
 */
@Internal
public final class Unsafe {
	/**
	 * An invalid offset.
	 */
	public static final int INVALID_FIELD_OFFSET = -1;

	private Unsafe() {
	}
	
	private static void registerNatives() {
	}

	/**
	 * Special base object that is used to determine the class static address base. 
	 * It is returned by <code>staticFieldBase</code>. 
	 */
	@Internal
	private static final class StaticFieldBase {
		/**
		 * Read only by putObject and putObjectVolatile, which pass the declaring class to Memory
		 * in place of null.
		 */
		public final Class target;
		/**
		 * Static-variable base of target, read once at construction from
		 * Reflect.IClass.getStatVars and used as the origin for static field offsets.
		 */
		public final int base;
		
		public StaticFieldBase(Class target) {  
			this.target = target;
			base = Reflect.IClass.getStatVars(target);
		}
	}

	/**
	 * Adds a static field offset to the class's static base. For example, base 4096 and offset 16
	 * give address 4112; the offset is narrowed to int first, so only its low 32 bits count.
	 */
	@ForceInline
	private int staticAddress(StaticFieldBase base, long offset) {
		return base.base + (int) offset;
	}

	/**
	 * Each typed accessor dispatches the same way: a StaticFieldBase marker means a static field,
	 * so Memory receives a null object and an absolute address. Any other object, including null,
	 * receives the offset relative to that object. Because the marker is tested only by type, two
	 * markers for the same class give the same result.
	 */
	public int getInt(Object o, long offset) {		
		if (o instanceof StaticFieldBase) {
			return Memory.getInt(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getInt(o, (int) offset);
		}
	}

	/**
	 * Same dispatch as getInt, but uses Memory's volatile read for both static and instance
	 * fields.
	 */
	public int getIntVolatile(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getIntVolatile(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getIntVolatile(o, (int) offset);
		}
	}

	public void putInt(Object o, long offset, int x) {
		if (o instanceof StaticFieldBase) {
			Memory.setInt(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setInt(o, (int) offset, x);
		}
	}

	public void putIntVolatile(Object o, long offset, int x) {
		if (o instanceof StaticFieldBase) {
			Memory.setIntVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setIntVolatile(o, (int) offset, x);
		}
	}

	/**
	 * Reference reads follow the same two paths. For static fields the object argument is null,
	 * just as in the primitive getters.
	 */
	public Object getObject(Object o, long offset) {		
		if (o instanceof StaticFieldBase) {
			return Memory.getObject(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getObject(o, (int) offset);
		}
	}

	public Object getObjectVolatile(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getObjectVolatile(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getObjectVolatile(o, (int) offset);
		}
	}

	/**
	 * Unlike the primitive setters, the static path passes the declaring class (target) rather
	 * than null as the object. The address is still absolute, taken from staticAddress.
	 */
	public void putObject(Object o, long offset, Object x) {
		if (o instanceof StaticFieldBase) {
			Memory.setObject(((StaticFieldBase)o).target, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setObject(o, (int) offset, x);
		}
	}

	/**
	 * Volatile counterpart of putObject that also hands the declaring class to Memory on the
	 * static path.
	 */
	public void putObjectVolatile(Object o, long offset, Object x) {
		if (o instanceof StaticFieldBase) {
			Memory.setObjectVolatile(((StaticFieldBase)o).target, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setObjectVolatile(o, (int) offset, x);
		}
	}

	public boolean getBoolean(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getBoolean(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getBoolean(o, (int) offset);
		}
	}

	public boolean getBooleanVolatile(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getBooleanVolatile(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getBooleanVolatile(o, (int) offset);
		}
	}

	public void putBoolean(Object o, long offset, boolean x) {
		if (o instanceof StaticFieldBase) {
			Memory.setBoolean(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setBoolean(o, (int) offset, x);
		}
	}

	public void putBooleanVolatile(Object o, long offset, boolean x) {
		if (o instanceof StaticFieldBase) {
			Memory.setBooleanVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setBooleanVolatile(o, (int) offset, x);
		}
	}

	public byte getByte(Object o, long offset) {		
		if (o instanceof StaticFieldBase) {
			return Memory.getByte(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getByte(o, (int) offset);
		}
	}

	public byte getByteVolatile(Object o, long offset) {		
		if (o instanceof StaticFieldBase) {
			return Memory.getByteVolatile(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getByteVolatile(o, (int) offset);
		}
	}

	public void putByte(Object o, long offset, byte x) {
		if (o instanceof StaticFieldBase) {
			Memory.setByte(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setByte(o, (int) offset, x);
		}
	}

	public void putByteVolatile(Object o, long offset, byte x) {
		if (o instanceof StaticFieldBase) {
			Memory.setByteVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setByteVolatile(o, (int) offset, x);
		}
	}

	public short getShort(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getShort(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getShort(o, (int) offset);
		}
	}

	public short getShortVolatile(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getShortVolatile(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getShortVolatile(o, (int) offset);
		}
	}

	public void putShort(Object o, long offset, short x) {
		if (o instanceof StaticFieldBase) {
			Memory.setShort(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setShort(o, (int) offset, x);
		}
	}

	public void putShortVolatile(Object o, long offset, short x) {
		if (o instanceof StaticFieldBase) {
			Memory.setShortVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setShortVolatile(o, (int) offset, x);
		}
	}

	public char getChar(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getChar(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getChar(o, (int) offset);
		}
	}

	public char getCharVolatile(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getCharVolatile(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getCharVolatile(o, (int) offset);
		}
	}

	public void putChar(Object o, long offset, char x) {
		if (o instanceof StaticFieldBase) {
			Memory.setChar(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setChar(o, (int) offset, x);
		}
	}

	public void putCharVolatile(Object o, long offset, char x) {
		if (o instanceof StaticFieldBase) {
			Memory.setCharVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setCharVolatile(o, (int) offset, x);
		}
	}

	public long getLong(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getLong(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getLong(o, (int) offset);
		}
	}

	public long getLongVolatile(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getLongVolatile(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getLongVolatile(o, (int) offset);
		}
	}

	public void putLong(Object o, long offset, long x) {
		if (o instanceof StaticFieldBase) {
			Memory.setLong(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setLong(o, (int) offset, x);
		}
	}

	public void putLongVolatile(Object o, long offset, long x) {
		if (o instanceof StaticFieldBase) {
			Memory.setLongVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setLongVolatile(o, (int) offset, x);
		}
	}

	public float getFloat(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getFloat(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getFloat(o, (int) offset);
		}
	}

	public float getFloatVolatile(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getFloatVolatile(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getFloatVolatile(o, (int) offset);
		}
	}

	public void putFloat(Object o, long offset, float x) {
		if (o instanceof StaticFieldBase) {
			Memory.setFloat(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setFloat(o, (int) offset, x);
		}
	}

	public void putFloatVolatile(Object o, long offset, float x) {
		if (o instanceof StaticFieldBase) {
			Memory.setFloatVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setFloatVolatile(o, (int) offset, x);
		}
	}

	public double getDouble(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getDouble(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getDouble(o, (int) offset);
		}
	}

	public double getDoubleVolatile(Object o, long offset) {
		if (o instanceof StaticFieldBase) {
			return Memory.getDoubleVolatile(null, staticAddress((StaticFieldBase)o, offset));
		} else {
			return Memory.getDoubleVolatile(o, (int) offset);
		}
	}

	public void putDouble(Object o, long offset, double x) {
		if (o instanceof StaticFieldBase) {
			Memory.setDouble(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setDouble(o, (int) offset, x);
		}
	}

	public void putDoubleVolatile(Object o, long offset, double x) {
		if (o instanceof StaticFieldBase) {
			Memory.setDoubleVolatile(null, staticAddress((StaticFieldBase)o, offset), x);
		} else {
			Memory.setDoubleVolatile(o, (int) offset, x);
		}
	}

	/**
	 * Absolute-address access with no object. The long address is cast to int, so only its low 32
	 * bits reach Memory. The same holds for every raw-address method down to freeMemory.
	 */
	public byte getByte(long address) {
		return Memory.getByte((int) address);
	}

	public void putByte(long address, byte x) {
		Memory.setByte((int) address, x);		
	}

	public boolean getBoolean(long address) {
		return Memory.getBoolean((int) address);
	}

	public void putBoolean(long address, boolean x) {
		Memory.setBoolean((int) address, x);
	}

	public short getShort(long address) {
		return Memory.getShort((int) address);
	}

	public void putShort(long address, short x) {
		Memory.setShort((int) address, x);
	}

	public char getChar(long address) {
		return Memory.getChar((int) address);
	}

	public void putChar(long address, char x) {
		Memory.setChar((int) address, x);
	}

	public int getInt(long address) {
		return Memory.getInt((int) address);
	}

	public void putInt(long address, int x) {
		Memory.setInt((int) address, x);
	}

	public float getFloat(long address) {
		return Memory.getFloat((int) address);
	}

	public void putFloat(long address, float x) {
		Memory.setFloat((int) address, x);
	}

	public double getDouble(long address) {
		return Memory.getDouble((int) address);
	}

	public void putDouble(long address, double x) {
		Memory.setDouble((int) address, x);
	}

	public long getLong(long address) {
		return Memory.getLong((int) address);
	}

	public void putLong(long address, long x) {
		Memory.setLong((int) address, x);
	}

	/**
	 * The stored address is returned widened from whatever Memory.getAddress yields.
	 */
	public long getAddress(long address) {
		return Memory.getAddress((int) address);
	}

	/**
	 * Both the target address and the stored value x are narrowed to int.
	 */
	public void putAddress(long address, long x) {
		Memory.setAddress((int) address, (int) x);
	}

	/**
	 * The size is narrowed to int. For example, 5_000_000_000L becomes 705032704.
	 */
	public long allocateMemory(long bytes) {
		return Memory.allocateMemory((int) bytes);
	}

	public long reallocateMemory(long address, long bytes) {
		return Memory.reallocateMemory((int) address, (int) bytes);
	}

	/**
	 * Memory.setMemory gets the fill byte before the length, unlike this method's parameter order.
	 */
	public void setMemory(long address, long bytes, byte x) {
		Memory.setMemory((int) address, x, (int) bytes);		
	}

	/**
	 * Memory.copyMemory is given the destination first and the source second, the reverse of this
	 * method's parameters.
	 */
	public void copyMemory(long srcAddress, long destAddress, long bytes) {
		Memory.copyMemory((int) destAddress, (int) srcAddress, (int) bytes);
	}

	public void freeMemory(long address) {
		Memory.freeMemory((int) address);
	}

	/**
	 * Always throws InternalError, whatever field is passed.
	 */
	@Deprecated
	public int fieldOffset(Field _reflectionField) {
		throw new InternalError();
	}

	/**
	 * Each call builds a new marker, which reads the class's static base at that moment. Accessors
	 * only test the marker's type, so separate markers for the same class work the same way.
	 */
	@Deprecated
	public Object staticFieldBase(Class c) {
		return new StaticFieldBase(c);
	}

	/**
	 * Uses the same Reflect lookup as objectFieldOffset. For a static field this offset means
	 * something only when added to a StaticFieldBase's base, which the accessors do through
	 * staticAddress.
	 */
	public long staticFieldOffset(Field f) {
		return Reflect.getFieldOffset(f);
	}

	public long objectFieldOffset(Field _reflectionField) {
		return Reflect.getFieldOffset(_reflectionField);
	}

	/**
	 * Resolves the field to its declaring class, so every static field of a class shares one kind
	 * of base.
	 */
	public Object staticFieldBase(Field f) {
		return staticFieldBase(f.getDeclaringClass());
	}

	public void ensureClassInitialized(Class c) {
		Reflect.IClass.ensureInitialized(c);
	}

	/**
	 * Ignores c and returns the same header size for every array class, so element data starts at
	 * the same offset in all arrays.
	 */
	public int arrayBaseOffset(Class c) {
		return Memory.arrayHeaderSize();
	}

	/**
	 * Checks null and non-array input before asking Reflect for the class's instance size. That
	 * size is returned as the per-element stride.
	 */
	public int arrayIndexScale(Class c) {
		if (c == null) throw new NullPointerException();
		if ( ! c.isArray()) throw new IllegalArgumentException();
		return Reflect.IClass.getInstanceSize(c);
	}

	public int addressSize() {
		return Memory.addressSize();
	}

	public int pageSize() {
		return Memory.pageSize();
	}

	/**
	 * The trailing null is passed for Classes.defineClass's last parameter, which this overload
	 * never sets.
	 */
	public Class defineClass(String name, byte[] b, int off, int len, ClassLoader loader, ProtectionDomain domain) {	
		return Classes.defineClass(loader, name, b, off, len, domain, null);
	}

	public Class defineClass(String name, byte[] b, int off, int len) {
		// Skipping this method (depth 2) gives the class that called it. The new class gets that caller's loader
		// and protection domain.
		final Class cls = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(s -> s.skip(1).findFirst()).get().getDeclaringClass();
		// Uses the caller's loader and protection domain, so a class defined here is placed as if
		// its caller had defined it.
		return defineClass(name, b, off, len, cls.getClassLoader(), cls.getProtectionDomain());
	}

	/**
	 * Abstract classes and primitive types are rejected with the class name as the message.
	 * Interfaces carry the abstract modifier, so they are rejected too. The object comes straight
	 * from Allocator.allocObject, so no constructor is called.
	 */
	public Object allocateInstance(Class c) throws InstantiationException {
		if (Modifier.isAbstract(c.getModifiers()) || c.isPrimitive()) {
			throw new InstantiationException(c.getName());
		}
		return Allocator.allocObject(c);
	}

	/**
	 * The caller must pair each monitorEnter with a monitorExit on the same object, since no
	 * synchronized block does it for them.
	 */
	public void monitorEnter(Object o) {
		Locks.monitorEnterUnmatched(o);		
	}

	public void monitorExit(Object o) {
		Locks.monitorExitUnmatched(o);		
	}

	/**
	 * Always throws InternalError, so callers cannot use it to try a lock.
	 */
	public boolean tryMonitorEnter(Object o) {
		throw new InternalError();
	}

	public void throwException(Throwable ee) {
		ExceptionHandler.throwException(ee);
	}

	/**
	 * All three compare-and-swap methods use the same two paths as the accessors. Each succeeds
	 * exactly when the value returned by Memory.cas equals expect. For example, a field holding 5
	 * with expect 5 and update 7 returns true, while a field holding 6 returns false. For
	 * references the comparison is identity (==), not equals.
	 */
	public final boolean compareAndSwapObject(Object obj,
			long offset,
			Object expect,
			Object update) {
		if (obj instanceof StaticFieldBase) {
			return Memory.cas(null, staticAddress((StaticFieldBase)obj, offset), expect, update) == expect;
		}
		return Memory.cas(obj, (int) offset, expect, update) == expect;
	}

	public final boolean compareAndSwapInt(Object obj, long offset,
			int expect, int update) {
		if (obj instanceof StaticFieldBase) {
			return Memory.cas(null, staticAddress((StaticFieldBase)obj, offset), expect, update) == expect;
		}
		return Memory.cas(obj, (int) offset, expect, update) == expect;
	}

	public final boolean compareAndSwapLong(Object obj, long offset, long expect,
						long update) {
		if (obj instanceof StaticFieldBase) {
			return Memory.cas(null, staticAddress((StaticFieldBase)obj, offset), expect, update) == expect;
		}
		return Memory.cas(obj, (int) offset, expect, update) == expect;		
	}

	/**
	 * Ordered stores reuse the volatile store, so they get at least the ordering of a full
	 * volatile write.
	 */
	public void putOrderedObject(Object o, long offset, Object x) {
		putObjectVolatile(o, offset, x);
	}

	public void putOrderedInt(Object o, long offset, int x) {
		putIntVolatile(o, offset, x);
	}

	public void putOrderedLong(Object o, long offset, long x) {
		putLongVolatile(o, offset, x);
	}

	public void unpark(Object nativeThread) {
		Locks.unpark(nativeThread);    	
	}

	/**
	 * isAbsolute and time go to Locks.park unchanged, so their meaning is defined there.
	 */
	public void park(boolean isAbsolute, long time) {
		Locks.park(isAbsolute, time);
	}

	/**
	 * Forwards the caller's array and element count unchanged and returns the VM runtime's result
	 * as is.
	 */
	public int getLoadAverage(double[] darray, int nelems) {
		return jrockit.vm.Runtime.getLoadAverage(darray, nelems);
	}
}
