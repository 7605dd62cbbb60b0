/*
 * Stand-in for the original VM's native of jrockit.vm.GC: a full collection of this JVM.
 */
package vmstub;

public final class GCNatives {

	private GCNatives() {
	}

	public static void runFullGc() {
		System.gc();
	}
}
