/*
 * Reads VM-internal class metadata with raw Memory reads at native slot offsets, and builds type
 * checks, reflective invocation, cloning and stack-trace filling on top of it. A class id (cid)
 * and a class block (cb) are two linked structures: getCB(int) goes from one to the other and
 * getClassID goes back. IClass mostly works on cids, and its assignability queries forward to
 * IClassBlock, which dispatches on the jlc type: 1 normal, 2 interface, 3 array, negative for
 * primitives. Reflective calls first run checkParameterTypes, which relies on
 * isInvocationAssignable, and only then enter the native invokeMethod.
 */
package jrockit.vm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import jrockit.annotations.ImmutableLoad;
import jrockit.annotations.Internal;
import jrockit.annotations.NoSafePoint;
import jrockit.annotations.ThrowCycle;

public class Reflect
{
	private Reflect()
	{
	}

	/**
	 * Native lookup of a slot offset by numeric key; every Memory read in this class pairs a base
	 * address with offset(key), so each key must name a slot of the structure that base points to.
	 */
	public static native int offset(int what);

	/**
	 * Lets obj be stored into array only if it fits the element type, and returns the array so a
	 * caller can keep using it. Null passes at once. An exact match between obj's class block and
	 * the element class block skips the type switch. An element jlc type outside 1 to 3 leaves
	 * assignable true.
	 */
	public static Object checkArrayStore(Object array, Object obj)
	{
		if (obj != null) {
			int ocb = IClassBlock.getCB(obj);
			// The array's own class block is unwrapped once to get its element class block, which
			// every later test compares against.
			int acb = IClassBlock.getInnerCB(IClassBlock.getCB(array));
			if (ocb != acb) {
				boolean assignable = true;
				switch (IClassBlock.getJlcType(acb)) {
				case 1:
					assignable = IClassBlock.isAssignableNormal(acb, ocb);
					break;
				case 2:
					assignable = IClassBlock.isAssignableInterface(acb, ocb);
					break;
				case 3:
					assignable = IClassBlock.isAssignableArray(acb, ocb);
					break;	
				}
				if (!assignable) {
					throw new ArrayStoreException("Cannot store "
												  + obj.getClass().getName()
												  + " in "
												  + array.getClass().getName());
				}
			}
		}
		return array;
	}

	public native static long getFieldOffset(Field f);

	public native static void markFieldInitialized(int clinit);

	@ThrowCycle
	private static native void fillInStackTrace0(Throwable t);

	/**
	 * Accessors over class blocks, the structures the assignability tests walk; one is reached
	 * from an object header with getCB(Object) or from a class id with getCB(int).
	 */
	public static class IClassBlock
	{
		@ImmutableLoad
		public native static int getCB(Object o);

		@ImmutableLoad
	    public native static void setCB(int o, int cb);

		@ImmutableLoad
		public static int getCB(Class c)
		{
			// Goes from Class to class id to class block, so it costs two lookups.
			return getCB(IClass.getID(c));
		}

		@ImmutableLoad
		public static int getCB(int clazz)
		{
			return Memory.getAddress(clazz, offset(517));
		}

		@ImmutableLoad
		public static int getClassID(int cb)
		{
			return Memory.getAddress(cb, offset(256));
		}

		@ImmutableLoad
		public static Class getClass(int cb)
		{
			return IClass.get(getClassID(cb));
		}

		@ImmutableLoad
		public static int getJlcType(int cb)
		{
			return Memory.getInt(cb, offset(266));
		}

		@ImmutableLoad
		public static int getJlcType(Object o)
		{
			return getJlcType(getCB(o));
		}

		/**
		 * For arrays this is the element class block; isInvocationAssignable also reads it on
		 * non-array objects and treats zero as having no primitive type behind it.
		 */
		@ImmutableLoad
		public static int getInnerCB(int cb)
		{
			return Memory.getAddress(cb, offset(257));
		}

		@ImmutableLoad
		public static int getInnerCB(Object o)
		{
			return getInnerCB(getCB(o));
		}

		@ImmutableLoad
		public static int getInnerCB(Class c)
		{
			return getInnerCB(getCB(c));
		}

		@ImmutableLoad
		public static int getInnerJlcType(int cb)
		{
			return getJlcType(getInnerCB(cb));
		}

		@ImmutableLoad
		public static int getInnerJlcType(Object o)
		{
			return getJlcType(getInnerCB(o));
		}

		@ImmutableLoad
		public static boolean isArray(int cb)
		{
			return getJlcType(cb) == 3;
		}

		@ImmutableLoad
		public static boolean isArray(Object o)
		{
			return getJlcType(getCB(o)) == 3;
		}

		/**
		 * Depth of a normal class in its superclass chain; depth 0 is the root class that
		 * isAssignableNormal accepts for everything.
		 */
		@ImmutableLoad
		public static int getTGClassHeight(int cb)
		{
			return Memory.getInt(cb, offset(264));
		}

		/**
		 * Tests whether cb2 is cb1 or one of its subclasses by reading cb2's supertype display,
		 * where entry h holds cb2's ancestor at depth h. When cb1 has depth h1, cb2 passes if its
		 * entry h1 equals cb1. Example: cb1 at depth 3 checks the inline word at offset(261) + 12
		 * of cb2; cb1 at depth 10 checks entry 2, byte 8, of the list at offset(262).
		 */
		public static boolean isAssignableNormal(int cb1, int cb2)
		{
			boolean ret = false;
			if (cb1 == cb2) {
				ret = true;
			} else {
				// A cb2 with jlc type below 1 is a primitive and fails without a display lookup.
				if (getJlcType(cb2) >= 1) {
					int tgHeight1, tgHeight2;

					tgHeight1 = getTGClassHeight(cb1);
					tgHeight2 = getTGClassHeight(cb2);
					ret = true;
					if (tgHeight1 != 0) {
						if (tgHeight1 > tgHeight2) {
							// cb1 too big. cb2 cannot be instance of cb1
							ret = false;
						} else {
							if (tgHeight1 < 8) {
								// the first supertypes are stored inline in the class block
								ret = Memory.getAddress(cb2,
														offset(261) + tgHeight1 * 4) == cb1;
							} else {
								// Depths of 8 and more sit in a separate list whose index 0 stands
								// for depth 8.
								int list =	Memory.getAddress(cb2, offset(262));
								ret = Memory.getAddress(list,
														(tgHeight1 - 8) * 4) == cb1;
							}
						}
					} // else ret = true - everything is an instanceof Object
				}
			}
			return ret;
		}

		/**
		 * Strips array dimensions from both sides in step, then compares what is left. Example:
		 * cb1 is a two-dimensional array of the height-0 root class and cb2 a three-dimensional
		 * array of another class; two unwinds leave the root against a one-dimensional array, so
		 * only one side is still an array and the result is true.
		 */
		public static boolean isAssignableArray(int cb1, int cb2)
		{
			boolean ret = false;
			if (cb1 == cb2) {
				ret = true;
			} else {
				int jt1 = getJlcType(cb1);
				int jt2 = getJlcType(cb2);

				// Unwind as much as we can
				while(jt1 == 3 &&
					  jt2 == 3) {
					// Each pass peels one dimension off both sides; the loop stops as soon as
					// either side is no longer an array.
					cb1 = getInnerCB(cb1);
					cb2 = getInnerCB(cb2);
					jt1 = getJlcType(cb1);
					jt2 = getJlcType(cb2);
				}

				// Only one side is still an array. That is assignable when the target is the
				// height-0 normal class, the root every array extends, or an interface the
				// array implements.
				if (jt1 == 3 || jt2 == 3) {
					ret = jt1 == 1 && getTGClassHeight(cb1) == 0
						|| jt1 == 2 && isAssignableInterface(cb1, cb2);
				} else {
					// We have one or two base types here.
					if (jt1 < 1) {
						ret = jt1 == jt2;
					} else {
						// Normal and interface can be done using the old
						// implementations
						if (jt1 == 2) {
							ret = isAssignableInterface(cb1, cb2);
						} else {
							ret = isAssignableNormal(cb1, cb2);
						}
					}
				}
			}
			return ret;
		}

		
		public static boolean isAssignable(int cbSuper, Object obj)
		{
			return isAssignable(cbSuper, getCB(obj));
		}

		/**
		 * Interface check in constant time: the interface holds a selector index at offset(265),
		 * and the class block cb2 points at a table at offset(259). cb2 implements cb1 when the
		 * table entry at that selector is cb1. Example: selector 5 reads the word at byte 20 of
		 * the table.
		 */
		@NoSafePoint
		public static boolean isAssignableInterface(int cb1, int cb2)
		{
			boolean ret = false;
			if (cb1 == cb2) {
				ret = true;
			} else {
				if (getJlcType(cb2) >= 1) {
					int selector = Memory.getInt(cb1, offset(265));
					int slot1 = Memory.getAddress(cb2, offset(259));
					int slot2 = Memory.getAddress(slot1, selector * 4);
					ret = (cb1 == slot2);
				}
			}
			return ret;
		}

		/**
		 * General dispatcher keyed on cb1's jlc type. A source type below 1 never fits a normal,
		 * interface or array target, and a target type below 1 fits only the identical type;
		 * primitive widening is left to isInvocationAssignable.
		 */
		public static boolean isAssignable(int cb1, int cb2)
		{
			boolean ret = false;
			if (cb1 == cb2) {
				ret = true;
			} else {
				int jt1 = getJlcType(cb1);
				int jt2 = getJlcType(cb2);
				switch (jt1) {
				case 1:
					if (jt2 < 1) break;
					ret = isAssignableNormal(cb1, cb2);
					break;
				case 2:
					if (jt2 < 1) break;
					ret = isAssignableInterface(cb1, cb2);
					break;
				case 3:
					if (jt2 < 1) break;
					ret = isAssignableArray(cb1, cb2);
					break;
				default:
					ret = jt1 == jt2;
				}
			}
			return ret;
		}

		/**
		 * Adds one to the int found at idx inside the area the class block points to at
		 * offset(271); idx is used as the offset directly, without the * 4 scaling used in the
		 * display reads.
		 */
		static void incrLockCounter(int cb, int idx)
		{
			int lockCtr = Memory.getAddress(cb,
											offset(271));
			Memory.setInt(lockCtr, idx,
								Memory.getInt(lockCtr, idx) + 1);
			
		}
	}
	
	/**
	 * Accessors keyed by class id; overloads taking a Class map it to its cid through getID and
	 * then read the same slot.
	 */
	public static class IClass
	{
		@ImmutableLoad
		public static Class get(int cid)
		{
			// Class id 0 means no class and gives null; getNoCheck omits that test.
			return cid == 0 ? null : getNoCheck(cid);
		}

		@ImmutableLoad
		public static Class get(Object obj)
		{
			return IClassBlock.getClass(IClassBlock.getCB(obj));
		}

		@ImmutableLoad
		public static Class getNoCheck(int cid)	
		{
			return (Class)Memory.getObject(cid, offset(518));
		}

		/**
		 * Reads the cid through the object's class block, from the same slot that getClassID
		 * reads.
		 */
		@ImmutableLoad
		public static int getID(Object obj)
		{
			return Memory.getAddress(IClassBlock.getCB(obj),
											   offset(256));
		}

		@ImmutableLoad
		public static int getID(Class clazz)
		{
			return Memory.getAddress(clazz, offset(4097));
		}

		@ImmutableLoad
		public static String getName(Class clazz)
		{
			return Strings.getString(getIName(clazz), true);
		}
		
		@ImmutableLoad
		public static String getName(int cid)
		{
			return Strings.getString(getIName(cid), true);
		}

		@ImmutableLoad
		public static int getIName(Class clazz)
		{
			return getIName(getID(clazz));
		}

		@ImmutableLoad
		public static int getIName(int cid)
		{
			return Memory.getAddress(cid, offset(516));
		}
		
		@ImmutableLoad
		public static int getInstanceSize(Class clazz)
		{
			return getInstanceSize(getID(clazz));
		}

		@ImmutableLoad
		public static int getInstanceSize(int cid)
		{
			return Memory.getInt(cid, offset(523));
		}

		@ImmutableLoad
		public static ClassLoader getClassLoader(Class clazz)
		{
			return getClassLoader(getID(clazz));
		}

		@ImmutableLoad
		public static ClassLoader getClassLoader(int cid)
		{
			return (ClassLoader)Memory.getObject(cid,
													offset(513));
		}

		/**
		 * Interfaces give null without a memory read; for other classes a zero superclass id also
		 * becomes null through get.
		 */
		@ImmutableLoad
		public static Class getSuperclass(Class clazz)
		{
			if (clazz.isInterface()) {
				return null;
			} else {
				return get(Memory.getAddress(getID(clazz),
												   offset(512)));
			}
		}

		@ImmutableLoad
		public static Class getInnerType(Class clazz)
		{
			return IClassBlock.getClass(IClassBlock.getInnerCB(IClassBlock
															 .getCB(clazz)));
		}

		@ImmutableLoad
		public static Class getComponentType(Class clazz)
		{
			if (!isArray(clazz)) {
				return null;
			} else {
				return getInnerType(clazz);
			}
		}

		@ImmutableLoad
		public static int getStatVars(int cid)
		{
			return Memory.getAddress(cid, offset(556));
		}

		@ImmutableLoad
		public static int getStatVars(Class clazz)
		{
			return getStatVars(getID(clazz));
		}

		public static String getSourceFile(Class clazz)
		{
			return getSourceFile(getID(clazz));
		}

		private native static String getSourceFile(int cid);

		/**
		 * Read as a short; the bits tested in this class are 1 for hasClinit, 2 for hasFinalizer,
		 * 8 for isClassLoader and 0x800 for isLarge.
		 */
		@ImmutableLoad
		static int getFlags(int cid)
		{
			return Memory.getShort(cid, offset(521));
		}

		/**
		 * Reads the jlc type from the class-id structure, not the class-block slot that
		 * IClassBlock.getJlcType reads.
		 */
		@ImmutableLoad
		public static int getJlcType(int cid)
		{
			return Memory.getInt(cid, offset(522));
		}

		@ImmutableLoad
		public static int getInnerJlcType(int cid)
		{
			return IClassBlock.getInnerJlcType(IClassBlock.getCB(cid));
		}

		@ImmutableLoad
		public static int getAccessFlags(int cid)
		{
			// Keeps the low 16 bits; isAnnotation and isEnum test 0x2000 and 0x4000, the
			// class-file access flags for annotation and enum.
			return (Memory.getInt(cid, offset(519)) & 0xFFFF);
		}

		@ImmutableLoad
		public static int getAccessFlags(Class clazz)
		{
			return getAccessFlags(getID(clazz));
		}

		@ImmutableLoad
		public static boolean hasClinit(int cid)
		{
			return (getFlags(cid) & 1) == 1;
		}

		@ImmutableLoad
		public static boolean hasClinit(Class clazz)
		{
			return hasClinit(getID(clazz));
		}

		@ImmutableLoad
		public static boolean hasFinalizer(int cid)
		{
			return (getFlags(cid) & 2) == 2;
		}

		@ImmutableLoad
		public static boolean hasFinalizer(Class clazz)
		{
			return hasFinalizer(getID(clazz));
		}

		@ImmutableLoad
		public static boolean isAnnotation(Class clazz)
		{
			return (getAccessFlags(getID(clazz))
					& 0x2000) != 0;
		}

		@ImmutableLoad
		public static boolean isEnum(Class clazz)
		{
			return (getAccessFlags(getID(clazz)) & 0x4000) != 0;
		}

		@ImmutableLoad
		public static boolean isNormal(int cid)
		{
			return getJlcType(cid) == 1;
		}

		@ImmutableLoad
		public static boolean isNormal(Class clazz)
		{
			return isNormal(getID(clazz));
		}

		@ImmutableLoad
		public static boolean isArray(Class clazz)
		{
			return getJlcType(getID(clazz)) == 3;
		}

		@ImmutableLoad
		public static boolean isInterface(Class clazz)
		{
			return getJlcType(getID(clazz)) == 2;
		}

		@ImmutableLoad
		public static boolean isClassLoader(Class clazz)
		{
			return (getFlags(getID(clazz)) & 8)
					== 8;
		}

		@ImmutableLoad
		public static boolean isLarge(Class clazz)
		{
			return (getFlags(getID(clazz)) & 0x800)
					== 2048;
		}

		@ImmutableLoad
		public static boolean isPrimitive(Class clazz)
		{
			return getJlcType(getID(clazz)) < 0;
		}

		@ImmutableLoad
		public static void ensureInitialized(Class clazz)
		{
			// The state check comes first, so an initialized class costs one byte read and no
			// native call.
			if (!isInitialized(clazz)) {
				runClinit(clazz);
			}
		}

		@ImmutableLoad
		public static boolean isInitialized(Class clazz)
		{
			int cid = getID(clazz);
			
			// The state is a single byte, and only the value 2 counts as initialized.
			if (Memory.getByte(cid, offset(520))
					!= 2) {
				return false;
			} else {
				return true;
			}
		}

		private native static void runClinit(Class clazz);

		@ImmutableLoad
		public native static int getEmptyConstructorID(int cid);

		@ImmutableLoad
		public static boolean hasGenericSignature(Class clazz)
		{
			return hasGenericSignature(getID(clazz));
		}

		@ImmutableLoad
		public static boolean hasGenericSignature(int cid)
		{
			// Index 0 means no generic signature; any other value is passed to getConstantString
			// by getGenericSignature.
			return getGenericSignatureIndex(cid) != 0;
		}

		@ImmutableLoad
		public static int getGenericSignatureIndex(int cid)
		{
			return Memory.getShort(cid, offset(557));
		}

		@ImmutableLoad
		public static int getGenericSignatureIndex(Class clazz)
		{
			return getGenericSignatureIndex(getID(clazz));
		}

		@ImmutableLoad
		public static String getGenericSignature(Class clazz)
		{
			return getConstantString(clazz, 
						 getGenericSignatureIndex(clazz));
		}

		public static boolean isAssignable(Class c1, Class c2)
		{
			return IClassBlock.isAssignable(IClassBlock.getCB(c1),
											IClassBlock.getCB(c2));
		}

		public static boolean isAssignableNormal(Class c1, Class c2)
		{
			return IClassBlock.isAssignableNormal(IClassBlock.getCB(c1),
												  IClassBlock.getCB(c2));
		}

		public static boolean isAssignable(Object o1, Object o2)
		{
			return IClassBlock.isAssignable(IClassBlock.getCB(o1),
											IClassBlock.getCB(o2));
		}

		public static boolean isAssignable(Class c1, Object o2)
		{
			return IClassBlock.isAssignable(IClassBlock.getCB(c1),
											IClassBlock.getCB(o2));
		}

		public static boolean isAssignable(int superCb, Object obj)
		{
			return IClassBlock.isAssignable(superCb,
											IClassBlock.getCB(obj));
		}

		public static boolean isInstance(Class clazz, Object obj)
		{
			// Null is never an instance.
			return obj != null && isAssignable(clazz, obj);
		}

		/**
		 * Decides whether obj can be passed for a parameter of type destClass. For a primitive
		 * parameter, obj must be a non-null, non-array object whose class block has a non-zero
		 * inner class block. Its jlc type must equal destClass's type or appear in that type's
		 * case of the switch. For a reference parameter, null always fits and anything else goes
		 * through isAssignable.
		 */
		public static boolean isInvocationAssignable(Class destClass,
													 Object obj)
		{
			if (destClass.isPrimitive()) {
				// Invocation conversion. Check primitive widening on object
				if (obj == null) {
					return false;
				}

				int ocb = IClassBlock.getCB(obj);
				if (IClassBlock.getJlcType(ocb) == 3) {
					return false;
				}
				
				// The destination type is read from destClass's class block and compared with the
				// jlc type behind obj's inner class block.
				int dType = IClassBlock.getJlcType(IClassBlock.getCB(destClass));
				int obType = IClassBlock.getInnerCB(ocb);

				if (obType == 0) {
					// Object has no primitive type behind it
					return false;
				}

				int oType = IClassBlock.getJlcType(obType);
				
				if (dType == oType) {
					return true;
				}
				
				// Allowed widenings, keyed by the primitive jlc types
				switch(dType) {
				case -10:
					return (oType == -4 ||
							oType == -6 ||
							oType == -8 ||
							oType == -5);
				case -9:
					return (oType == -4 ||
							oType == -6 ||
							oType == -8 ||
							oType == -7 ||
							oType == -10 ||
							oType == -5);
				case -8:
					return (oType == -4 ||
							oType == -6 ||
							oType == -5);
				case -7:
					return (oType == -4 ||
							oType == -6 ||
							oType == -8 ||
							oType == -10 ||
							oType == -5);
				case -6:
					return (oType == -4);
				// Each case above lists the source types its destination accepts, for example -6
				// takes only -4 and -9 takes six; destinations with no case accept only the exact
				// match found earlier.
				default:
					return false;
				}
			} 
			
			return (obj == null) ? true : isAssignable(destClass, obj);
		}

		@ImmutableLoad
		public static int getPackage(int cid)
		{
			return Memory.getAddress(cid, offset(560));
		}

		@ImmutableLoad
		public static int getPackage(Class c)
		{
			return getPackage(IClass.getID(c));
		}

		@ImmutableLoad
		public static boolean isSamePackage(int cid1, int cid2)
		{
			// Compares package pointers by identity, so two classes share a package only when both
			// point at the same structure.
			return getPackage(cid1) == getPackage(cid2);
		}

		@ImmutableLoad
		public static boolean isSamePackage(Class c1, Class c2)
		{
			return getPackage(IClass.getID(c1)) == getPackage(IClass.getID(c2));
		}
	}

	/**
	 * Return codes carrying zlib's values, plus readers for the input and output byte counts of a
	 * native stream handle.
	 */
	public static final class IZStream
	{
		public static final int Z_OK            = 0;
		public static final int Z_STREAM_END    = 1;
		public static final int Z_NEED_DICT     = 2;
		public static final int Z_ERRNO        = -1;
		public static final int Z_STREAM_ERROR = -2;
		public static final int Z_DATA_ERROR   = -3;
		public static final int Z_MEM_ERROR    = -4;
		public static final int Z_BUF_ERROR    = -5;
		public static final int Z_VERSION_ERROR= -6;
		
		public static int getAvailIn(int zstream)
		{
			return Memory.getInt(zstream, Reflect.offset(3328));
		}

		public static int getAvailOut(int zstream)
		{
			return Memory.getInt(zstream, Reflect.offset(3329));
		}
		
	}

	/**
	 * Reads the size fields of a native zip entry handle; each field is stored as an int and
	 * widened to long on return.
	 */
	public static final class IZipEntry
	{
		public static long getCSize(int entry)
		{
			// A compressed size of 0 is read as a stored entry, so the uncompressed size is
			// returned instead; getMethod uses the same test.
			long csize = Memory.getInt(entry, Reflect.offset(3840));
			if (csize == 0) {
				csize = getSize(entry);
			}
			return csize;
		}

		public static int getMethod(int entry)
		{
			int csize = Memory.getInt(entry, Reflect.offset(3840));
			// stored : deflated
			return (csize == 0) ? 0 : 8;
		}

		public static long getSize(int entry)
		{
			return Memory.getInt(entry, Reflect.offset(3841));
		}

		public static long getPos(int entry)
		{
			return Memory.getInt(entry, Reflect.offset(3842));
		}
	}

	/**
	 * Skips the native stack walk when the throwable's no-backtrace marker equals the current VM
	 * thread, then resets the marker to 0, so the skip covers one call only. Returns t so the
	 * caller can rethrow it.
	 */
	@ThrowCycle
	private static Throwable fillInStackTrace(Throwable t) 
	{
		if (Access.throwableGetNoBacktrace(t) != Threads.getCurrentVMThread()) {
			fillInStackTrace0(t);
		}
		Access.throwableSetNoBacktrace(t, 0);
		return t;
	}

	/**
	 * Arrays always implement Cloneable, so they pass the first test. They are copied here into a
	 * new array of the same class and length with System.arraycopy, which copies element
	 * references only. Other objects go to the native clone0.
	 */
	private static Object clone(Object x) throws CloneNotSupportedException
	{
		if (!(x instanceof Cloneable)) {
			throw new CloneNotSupportedException(x.getClass().getName());
		}
		if (IClassBlock.isArray(x)) {
			int length = Memory.getArrayLength(x);
			Object copy = Allocator.allocArray(x.getClass(), length);
			System.arraycopy(x, 0, copy, 0, length);
			return copy;
		}
		return clone0(x);
	}

	private native static Object clone0(Object x);

	private native static String getConstantString(Class c, int idx);

	/**
	 * Throws IllegalArgumentException when the count or a type does not fit. With no parameters,
	 * args may be null or empty; with parameters, a null args is a count error. Arguments are
	 * checked in order, and the first mismatch throws.
	 */
	@Internal
	private static void checkParameterTypes(Class[] paramTypes,
											Object[] args)
	{
		if (paramTypes.length > 0) {
			if (args == null || args.length != paramTypes.length) {
				throw new IllegalArgumentException("wrong number of arguments");
			}
			for (int i = 0; i < paramTypes.length; i++) {
				if (!IClass.isInvocationAssignable(paramTypes[i], args[i])) {
					throw new IllegalArgumentException("argument type mismatch");
				}
			}
		} else {
			if (args != null && args.length != 0) {
				throw new IllegalArgumentException("wrong number of arguments");
			}
		}
	}

	/**
	 * An instance method needs a non-null receiver of its declaring class: null throws
	 * NullPointerException, and a wrong type throws IllegalArgumentException holding the
	 * receiver's string form. For a static method, obj is not checked. Arguments are checked
	 * before the native call.
	 */
	private static Object invoke0(Method  m, Object obj, Object[] args)
	{
		if (!Modifier.isStatic(m.getModifiers())) {
			if (obj == null) {
				throw new NullPointerException();
			} else {
				if (!m.getDeclaringClass().isInstance(obj)) {
					throw new IllegalArgumentException(obj + "");
				}
			}
		}
		checkParameterTypes(m.getParameterTypes(), args);
		return invokeMethod(m, obj, args);
	}

	/**
	 * Arguments are checked before allocation, so a bad list allocates nothing. A blank instance
	 * of the declaring class is then allocated, and the constructor runs on it; the new object is
	 * returned and invokeMethod's result is dropped.
	 */
	private static Object newInstance0(Constructor c,
									   Object[] args)
	{
		checkParameterTypes(c.getParameterTypes(), args);
		Object ret = Allocator.allocObject(c.getDeclaringClass());
		invokeMethod(c, ret, args);
		return ret;
	}

	@Internal
	private native static Object invokeMethod(Object m,
												   Object obj,
												   Object[] arguments);
}
