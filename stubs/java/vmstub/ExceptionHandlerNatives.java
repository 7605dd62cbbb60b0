/*
 * Stand-in for the original VM's native of jrockit.vm.ExceptionHandler that the Unsafe replacement reaches:
 * throwing a throwable as it is.
 */
package vmstub;

public final class ExceptionHandlerNatives {

	private ExceptionHandlerNatives() {
	}

	public static void throwException(Throwable t) {
		VmObjectModel.U.throwException(t);
	}
}
