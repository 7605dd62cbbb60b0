/*
 * Prints a snapshot of the JVM it runs in, all read from the single object JVMFactory.getJVM()
 * returns. It reports the start time, machine and per-CPU load, operating system, heap sizes,
 * collector totals and thread counts, ending with the current thread's snapshot.
 */
import java.util.Iterator;

import com.bea.jvm.CPU;
import com.bea.jvm.GarbageCollector;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.Machine;
import com.bea.jvm.MemorySystem;
import com.bea.jvm.ThreadSystem;

/**
 * Reads the machine, heap, collector and thread figures of the JVM it runs in through the management API.
 */
public class ManagementApiExample {

	public static void main(String[] args) throws Exception {
		JVM jvm = JVMFactory.getJVM();
		// getStartTime() goes straight into a Date, so it must be milliseconds since the epoch.
		System.out.println(jvm.getDescription() + ", started " + new java.util.Date(jvm.getStartTime()));

		Machine machine = jvm.getMachine();
		System.out.println("Machine: " + machine);
		// The iteration uses a raw Iterator, so each element needs the cast to CPU.
		for (Iterator i = machine.getCPUs().iterator(); i.hasNext();) {
			CPU cpu = (CPU) i.next();
			System.out.println("  " + cpu + " load " + cpu.getLoad());
		}
		System.out.println("  machine load " + machine.getCPULoad() + ", JVM load " + jvm.getJVMLoad()
			+ ", affinity " + jvm.getProcessAffinity());
		System.out.println("OS: " + jvm.getOperatingSystem());

		MemorySystem memory = jvm.getMemorySystem();
		System.out.println("Heap: max " + memory.getMaxHeapSize() + ", total " + memory.getTotalHeapSize()
			+ ", initial " + memory.getInitialHeapSize() + ", used " + memory.getUsedHeapSize());

		GarbageCollector gc = memory.getGarbageCollector();
		// Forcing a collection first means the count and time below are read after one has run.
		gc.gc();
		System.out.println("Collector: " + gc.getDescription() + ", " + gc.getTotalGarbageCollectionCount()
			+ " collections, " + gc.getTotalGarbageCollectionTime() + " ms, strategy "
			+ gc.getGarbageCollectionStrategy());

		ThreadSystem threads = jvm.getThreadSystem();
		System.out.println("Threads: " + threads.getTotalThreadCount() + ", daemons "
			+ threads.getDaemonThreadCount());
		System.out.println(threads.getThreadSnapshot(Thread.currentThread()));
	}
}
