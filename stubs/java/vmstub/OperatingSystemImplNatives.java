/*
 * Stand-in for the original VM's natives of bea.jmapi.OperatingSystemImpl: the virtual memory of the operating
 * system, physical memory and swap together, from the operating system bean.
 */
package vmstub;

import java.lang.management.ManagementFactory;

public final class OperatingSystemImplNatives {

	private static com.sun.management.OperatingSystemMXBean os() {
		return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	}

	public static long getTotalVirtualMemory(Object os) {
		com.sun.management.OperatingSystemMXBean b = os();
		return b.getTotalMemorySize() + b.getTotalSwapSpaceSize();
	}

	public static long getUsedVirtualMemory(Object os) {
		com.sun.management.OperatingSystemMXBean b = os();
		return b.getTotalMemorySize() - b.getFreeMemorySize() + b.getTotalSwapSpaceSize() - b.getFreeSwapSpaceSize();
	}
}
