/*
 * Stand-in for the original VM's native of jrockit.vm.ProcessHandler: the VM's build string, a release build
 * R<feature>.<interim>.<update> of this JVM's version, followed by this JVM's own version string.
 */
package vmstub;

public final class ProcessHandlerNatives {

	private ProcessHandlerNatives() {
	}

	public static String getJRockitBuildString() {
		Runtime.Version v = Runtime.version();
		return "R" + v.feature() + "." + v.interim() + "." + v.update() + "-" + System.getProperty("java.vm.version");
	}
}
