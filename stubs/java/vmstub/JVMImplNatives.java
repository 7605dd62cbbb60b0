/*
 * Stand-in for the original VM's natives of bea.jmapi.JVMImpl: start time, init arguments and command line of this
 * JVM, its CPU load from the process CPU time, and the process affinity from this process's allowed CPUs. A
 * suggested affinity is kept as the VM's state and reported back.
 */
package vmstub;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.bea.jvm.NotAvailableException;

public final class JVMImplNatives {

	/** The affinity last suggested, or null while none was. */
	private static int[] suggestedAffinity;

	private static long lastCpuTime;

	private static long lastTime;

	private static double lastLoad;

	/** Nothing to set up: each stand-in reads this JVM when asked. */
	public static void init(Object jvm) {
	}

	public static void destroy(Object jvm) {
	}

	public static long getStartTime(Object jvm) {
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}

	public static String getJVMInitArgs(Object jvm) {
		return String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments());
	}

	/** The command line from /proc/self/cmdline, its arguments separated by spaces. */
	public static String getJavaCommandLine(Object jvm) {
		try {
			String s = new String(Files.readAllBytes(Paths.get("/proc/self/cmdline")));
			return s.replace('\0', ' ').trim();
		} catch (Exception e) {
			throw new NotAvailableException(e.getMessage());
		}
	}

	/**
	 * The share of all CPUs this process used since the previous sample; samples are at least
	 * MachineImplNatives.INTERVAL nanoseconds apart, and a later call within that time gets the same value.
	 */
	public static synchronized double getJVMLoad(Object jvm) {
		com.sun.management.OperatingSystemMXBean os =
			(com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long now = System.nanoTime();
		if (lastTime != 0 && now - lastTime < MachineImplNatives.INTERVAL) {
			return lastLoad;
		}
		if (lastTime == 0) {
			lastCpuTime = os.getProcessCpuTime();
			lastTime = now;
			MachineImplNatives.pause();
			now = System.nanoTime();
		}
		long cpuTime = os.getProcessCpuTime();
		lastLoad = Math.min(1.0, (double) (cpuTime - lastCpuTime)
			/ ((now - lastTime) * (double) Runtime.getRuntime().availableProcessors()));
		lastCpuTime = cpuTime;
		lastTime = now;
		return lastLoad;
	}

	public static synchronized void suggestProcessAffinity0(Object jvm, int[] affinity) {
		suggestedAffinity = affinity.clone();
	}

	/** The suggested affinity if one was made, else the CPUs of Cpus_allowed_list in /proc/self/status. */
	public static synchronized int[] getProcessAffinity0(Object jvm) {
		if (suggestedAffinity != null) {
			return suggestedAffinity.clone();
		}
		int n = MachineImplNatives.cpuCount();
		List<Integer> cpus = new ArrayList<Integer>();
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
				if (line.startsWith("Cpus_allowed_list:")) {
					for (String range : line.substring(line.indexOf(':') + 1).trim().split(",")) {
						String[] ends = range.split("-");
						int last = Integer.parseInt(ends[ends.length - 1]);
						for (int i = Integer.parseInt(ends[0]); i <= last && i < n; i++) {
							cpus.add(i);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new NotAvailableException(e.getMessage());
		}
		int[] result = new int[cpus.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = cpus.get(i);
		}
		return result;
	}
}
