/*
 * Stand-in for the original VM's natives of jrockit.vm.Runtime: the release and platform of this JVM, and the
 * load average from /proc/loadavg.
 */
package vmstub;

import java.nio.file.Files;
import java.nio.file.Paths;

public final class RuntimeNatives {

	private static final int FEATURE = java.lang.Runtime.version().feature();

	private static final String OS = System.getProperty("os.name");

	public static boolean isJDK15OrBetter() {
		return FEATURE >= 5;
	}

	public static boolean isLinux() {
		return OS.equals("Linux");
	}

	public static boolean isSolaris() {
		return OS.equals("SunOS");
	}

	/** Fills up to n of the 1, 5 and 15 minute load averages; the number filled, or -1. */
	public static int getLoadAverage(double[] loadavg, int n) {
		try {
			String[] f = new String(Files.readAllBytes(Paths.get("/proc/loadavg"))).trim().split("\\s+");
			int count = Math.min(Math.min(n, 3), loadavg.length);
			for (int i = 0; i < count; i++) {
				loadavg[i] = Double.parseDouble(f[i]);
			}
			return count;
		} catch (Exception e) {
			return -1;
		}
	}
}
