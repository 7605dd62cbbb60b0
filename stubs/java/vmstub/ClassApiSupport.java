/*
 * Stand-in support shared by the stand-ins for the original VM's natives of the management API: the JVMImpl a
 * component belongs to, the VM's calls back into it, and the classes and members of this JVM named by the class and
 * method names its events carry.
 */
package vmstub;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.objectweb.asm.Type;

import bea.jmapi.JVMComponentImpl;

final class ClassApiSupport {

	private ClassApiSupport() {
	}

	/** The JVMImpl of a component. */
	static Object jvmOf(Object component) {
		return ((JVMComponentImpl) component).getJVM();
	}

	/** A private callback method of JVMImpl, as the VM called it. */
	static Method callback(String name, Class<?>... types) {
		try {
			Method m = Class.forName("bea.jmapi.JVMImpl").getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A loaded class of the given binary name, or null: through the application loader, else among all loaded classes. */
	static Class<?> loadedClass(String name) {
		try {
			return Class.forName(name, false, ClassLoader.getSystemClassLoader());
		} catch (Throwable e) {
			// defined by another loader
		}
		for (Class<?> c : NativeLinker.instrumentation.getAllLoadedClasses()) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	/** The method or constructor of a class with the given name and descriptor, or null. */
	static AccessibleObject member(Class<?> c, String name, String desc) {
		try {
			if (name.equals("<init>")) {
				for (Constructor<?> k : c.getDeclaredConstructors()) {
					if (Type.getConstructorDescriptor(k).equals(desc)) {
						return k;
					}
				}
			} else {
				for (Method m : c.getDeclaredMethods()) {
					if (m.getName().equals(name) && Type.getMethodDescriptor(m).equals(desc)) {
						return m;
					}
				}
			}
		} catch (Throwable e) {
			// members that do not resolve
		}
		return null;
	}

	/** The internal name, member name and descriptor of a method or constructor. */
	static String[] signature(AccessibleObject member) {
		if (member instanceof Constructor) {
			Constructor<?> k = (Constructor<?>) member;
			return new String[] { Type.getInternalName(k.getDeclaringClass()), "<init>", Type.getConstructorDescriptor(k) };
		}
		Method m = (Method) member;
		return new String[] { Type.getInternalName(m.getDeclaringClass()), m.getName(), Type.getMethodDescriptor(m) };
	}
}
