/*
 * Answers platform and JDK-level queries through native calls; isUnix combines only the Linux and
 * Solaris checks, so any other system reports false.
 */
package jrockit.vm;

public class Runtime
{
	public native static boolean isJDK15();

	public native static boolean isJDK15OrBetter();

	public native static boolean isJDK14();

	public native static boolean isJDK14OrBetter();

	public native static boolean isJDK13();

	public native static boolean isJDK13OrBetter();

	public native static boolean isWindows();

	public native static boolean isLinux();

	public native static boolean isSolaris();

	public static boolean isUnix()
	{
		return isLinux() || isSolaris();
	}

	public native static int getLoadAverage(double[] loadavg, int n);
}
