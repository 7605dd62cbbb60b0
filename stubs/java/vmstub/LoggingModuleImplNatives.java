/*
 * Stand-in for the original VM's natives of bea.jmapi.LoggingModuleImpl: a module's verbosity is the level of its
 * unified logging tag ("tag*") on this JVM's standard output log, read and set with the diagnostic command VM.log.
 */
package vmstub;

public final class LoggingModuleImplNatives {

	private LoggingModuleImplNatives() {
	}

	public static int getVerbosity(int moduleIndex) throws Exception {
		return LoggingSystemImplNatives.levelOf(LoggingSystemImplNatives.tag(moduleIndex));
	}

	public static void setVerbosity(int moduleIndex, int levelIndex) throws Exception {
		String out = DiagnosticCommandImplNatives.run("VM.log", "output=#0 what="
			+ LoggingSystemImplNatives.tag(moduleIndex) + "*=" + LoggingSystemImplNatives.level(levelIndex)).trim();
		if (out.length() > 0) {
			throw new IllegalArgumentException(out);
		}
	}
}
