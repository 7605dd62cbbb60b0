/*
 * Stand-in for the original VM's native jrockit.memory.Finalizer.register. This JVM registers an object whose class
 * has a finalizer itself, when the object's constructor chain returns from Object's constructor, so the stand-in has
 * nothing to add: a second registration would run the finalizer twice. An object made without a constructor
 * (Unsafe.allocateInstance) is not registered, as in this JVM.
 */
package vmstub;

public final class FinalizerNatives {

	private FinalizerNatives() {
	}

	public static void register(Object ref) {
	}
}
