/*
 * Stand-in for the original VM's natives of jrockit.vm.Reflect: the offsets of the VM's class blocks
 * (VmClassBlocks) and the VM offsets of fields in the layout that VmObjectModel computes per class; a shallow copy
 * by this JVM's Object.clone; a method invoked through this JVM's reflection, and a constructor run on an object
 * already made through JNI (CallNonvirtualVoidMethodA in the stand-in library, stubs/jmapi.c).
 */
package vmstub;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectNatives {

	/** Object.clone, called non-virtually. */
	private static final MethodHandle CLONE;

	/** Whether the stand-in library that holds construct is loaded; loaded at the first constructor run. */
	private static volatile boolean libraryLoaded;

	static {
		try {
			CLONE = MethodHandles.privateLookupIn(Object.class, MethodHandles.lookup())
				.findSpecial(Object.class, "clone", MethodType.methodType(Object.class), Object.class);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private ReflectNatives() {
	}

	public static int offset(int what) {
		return VmClassBlocks.offset(what);
	}

	public static long getFieldOffset(Field f) {
		return VmObjectModel.fieldOffset(f);
	}

	public static Object clone0(Object x) throws Throwable {
		return CLONE.invoke(x);
	}

	/** Without access checks, as the VM; an exception of the method or constructor comes wrapped. */
	public static Object invokeMethod(Object m, Object obj, Object[] arguments) throws Exception {
		if (m instanceof Method) {
			// a copy, so that the caller's Method keeps its own access check
			for (Method d : ((Method) m).getDeclaringClass().getDeclaredMethods()) {
				if (d.equals(m)) {
					d.setAccessible(true);
					return d.invoke(obj, arguments);
				}
			}
		}
		Constructor<?> c = (Constructor<?>) m;
		Class<?>[] types = c.getParameterTypes();
		char[] kinds = new char[types.length];
		long[] bits = new long[types.length];
		for (int i = 0; i < types.length; i++) {
			kinds[i] = types[i].descriptorString().charAt(0);
			if (types[i].isPrimitive()) {
				bits[i] = bits(types[i], arguments[i]);
			}
		}
		if (!libraryLoaded) {
			System.loadLibrary("jmapi");
			libraryLoaded = true;
		}
		try {
			construct(c.getDeclaringClass(), c, obj, new String(kinds), arguments, bits);
		} catch (Throwable t) {
			throw new InvocationTargetException(t);
		}
		return null;
	}

	/** The bits of a boxed argument as a primitive parameter of type t takes it, widened as reflection widens. */
	private static long bits(Class<?> t, Object a) {
		if (a instanceof Boolean) {
			return (Boolean) a ? 1 : 0;
		}
		Number n = a instanceof Character ? Integer.valueOf((Character) a) : (Number) a;
		if (t == float.class) {
			return Float.floatToRawIntBits(n.floatValue());
		} else if (t == double.class) {
			return Double.doubleToRawLongBits(n.doubleValue());
		}
		return n.longValue();
	}

	/** Runs constructor c of type on obj; kinds holds the first letter of each parameter's descriptor. */
	private static native void construct(Class<?> type, Constructor<?> c, Object obj, String kinds, Object[] arguments,
			long[] bits);
}
