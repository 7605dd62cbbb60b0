/*
 * Stand-in for the original VM's natives of jrockit.vm.Classes: class lookup by name, lookup of the classes a
 * loader has loaded (Instrumentation.getInitiatedClasses) and definition from bytes, on this JVM.
 */
package vmstub;

import java.security.ProtectionDomain;

public final class ClassesNatives {

	private ClassesNatives() {
	}

	/** The class, or null if it cannot be found. */
	public static Class forName0(String name, boolean initialize, ClassLoader loader) {
		try {
			return Class.forName(name, initialize, loader);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The class of that name for which the loader (null: the boot loader) has been recorded as loader, or null. */
	public static Class findLoadedClass0(ClassLoader loader, String name) {
		for (Class c : NativeLinker.instrumentation.getInitiatedClasses(loader)) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	public static Class defineClass0(ClassLoader loader, String name, byte[] data, int base, int length,
			ProtectionDomain protectionDomain, String hm) {
		return jdk.internal.misc.Unsafe.getUnsafe().defineClass(name, data, base, length, loader, protectionDomain);
	}
}
