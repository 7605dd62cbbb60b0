/*
 * Stand-in for the original VM's native of jrockit.vm.Reflect.IClass: running a class's initializer.
 */
package vmstub;

public final class Reflect_IClassNatives {

	private Reflect_IClassNatives() {
	}

	public static void runClinit(Class clazz) {
		VmObjectModel.U.ensureClassInitialized(clazz);
	}
}
