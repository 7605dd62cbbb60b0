/*
 * Stand-in for the original VM's natives of bea.jmapi.MemorySystemImpl: the heap sizes of this JVM from the memory
 * bean. The suggested heap size, the heap lock and exit on out-of-memory are controls this JVM lacks at run time:
 * they are kept here as the VM's state, the last starting from this JVM's ExitOnOutOfMemoryError flag.
 */
package vmstub;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import com.sun.management.HotSpotDiagnosticMXBean;

public final class MemorySystemImplNatives {

	/** 0 while no size was suggested. */
	private static long suggestedHeapSize;

	private static boolean heapSizeLocked;

	private static boolean exitOnOutOfMemory = Boolean.parseBoolean(ManagementFactory
		.getPlatformMXBean(HotSpotDiagnosticMXBean.class).getVMOption("ExitOnOutOfMemoryError").getValue());

	private static MemoryUsage heap() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
	}

	public static long getMaxHeapSize(Object memory) {
		return heap().getMax();
	}

	public static long getTotalHeapSize(Object memory) {
		return heap().getCommitted();
	}

	public static long getInitialHeapSize(Object memory) {
		return heap().getInit();
	}

	public static long getUsedHeapSize(Object memory) {
		return heap().getUsed();
	}

	public static synchronized void suggestHeapSize(Object memory, long size) {
		suggestedHeapSize = size;
	}

	public static synchronized long getSuggestedHeapSize(Object memory) {
		return suggestedHeapSize;
	}

	public static synchronized void setHeapSizeLocked(Object memory, boolean locked) {
		heapSizeLocked = locked;
	}

	public static synchronized boolean isHeapSizeLocked(Object memory) {
		return heapSizeLocked;
	}

	public static synchronized void setExitOnOutOfMemory(Object memory, boolean exit) {
		exitOnOutOfMemory = exit;
	}

	public static synchronized boolean isExitOnOutOfMemory(Object memory) {
		return exitOnOutOfMemory;
	}
}
