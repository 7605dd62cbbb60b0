/*
 * Compares the JVM management API's views of the VM, machine, OS, heap and threads with what the
 * JDK and its platform beans report for the same process. The tests share only the JVM handle. The
 * affinity test narrows the process to one CPU and then widens it again, and the thread test holds
 * a monitor so that another thread is caught blocked on it.
 */
package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import com.bea.jvm.CPU;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.Machine;
import com.bea.jvm.MemorySystem;
import com.bea.jvm.NIC;
import com.bea.jvm.NoSuchThreadException;
import com.bea.jvm.ThreadSnapshot;
import com.bea.jvm.ThreadSystem;

class SystemJobsTest {

	private final JVM jvm = JVMFactory.getJVM();

	@Test
	void identifiesThisVM() {
		assertEquals(System.getProperty("java.vm.name"), jvm.getName());
		assertTrue(jvm.getDescription().contains(System.getProperty("java.vm.version")));
		assertEquals(ManagementFactory.getRuntimeMXBean().getStartTime(), jvm.getStartTime());
		// The test VM runs with a `-javaagent:` option, so both the init arguments and the command
		// line must show it.
		assertTrue(jvm.getJVMInitArgs().contains("-javaagent:"));
		assertTrue(jvm.getJavaCommandLine().contains("-javaagent:"));
		double load = jvm.getJVMLoad();
		assertTrue(load >= 0 && load <= 1, "load " + load);
	}

	@Test
	void readsMachineAndOS() throws Exception {
		Machine machine = jvm.getMachine();
		List cpus = machine.getCPUs();
		// The machine may list more CPUs than the JVM may use, never fewer.
		assertTrue(cpus.size() >= Runtime.getRuntime().availableProcessors());
		for (Object o : cpus) {
			double load = ((CPU) o).getLoad();
			assertTrue(load >= 0 && load <= 1, "load " + load);
		}
		assertTrue(machine.getCPULoad() >= 0 && machine.getCPULoad() <= 1);
		// this machine tells no clock frequency, so one is given
		CPU twoGHz = new CPUImpl((JVMImpl) jvm, "cpu", 0) {
			// `toString` shows the frequency in MHz: 2000000000 Hz / 1000000 = 2000, giving
			// "cpu@2000Mhz".
			public long getClockFrequency() {
				return 2000000000L;
			}
		};
		assertEquals("cpu@2000Mhz", twoGHz.toString());
		List nics = new ArrayList(machine.getNICs());
		List<NetworkInterface> nifs = Collections.list(NetworkInterface.getNetworkInterfaces());
		assertEquals(nifs.size(), nics.size());
		// NICs are compared by position, so they must come in the same order as the JDK's
		// interface enumeration.
		for (int i = 0; i < nics.size(); i++) {
			NIC nic = (NIC) nics.get(i);
			assertEquals(nifs.get(i).getMTU(), nic.getMTU(), nic.toString());
			byte[] mac = nifs.get(i).getHardwareAddress();
			// The expected MAC is lowercase two-digit hex per byte joined by colons, for example
			// bytes 0x0a and 0xff give "0a:ff"; `& 0xff` turns a negative byte into 0–255 first,
			// and an interface without a hardware address must give null.
			assertEquals(mac == null ? null : IntStream.range(0, mac.length).mapToObj(j -> String.format("%02x",
				mac[j] & 0xff)).collect(Collectors.joining(":")), nic.getMAC());
		}
		long total = machine.getPhysicalMemory().getTotalMemory();
		assertTrue(total > machine.getPhysicalMemory().getUsedMemory() && machine.getPhysicalMemory().getUsedMemory() > 0);
		assertEquals(System.getProperty("os.name"), jvm.getOperatingSystem().getName());
		// Virtual memory must cover at least all physical memory.
		assertTrue(jvm.getOperatingSystem().getVirtualMemory().getTotalMemory() >= total);
	}

	@Test
	void keepsSuggestedAffinity() {
		List cpus = jvm.getMachine().getCPUs();
		assertTrue(jvm.getProcessAffinity().size() >= 1);
		// A set holding a string instead of a CPU object is refused with
		// `IllegalArgumentException`.
		assertThrows(IllegalArgumentException.class, () -> jvm.suggestProcessAffinity(Collections.singleton("cpu")));
		jvm.suggestProcessAffinity(cpus.subList(0, 1));
		assertEquals(cpus.subList(0, 1), new ArrayList(jvm.getProcessAffinity()));
		// Widens the affinity again to every CPU the machine lists.
		jvm.suggestProcessAffinity(cpus);
	}

	@Test
	void readsHeap() {
		MemorySystem memory = jvm.getMemorySystem();
		long used = memory.getUsedHeapSize();
		// Checks the order used ≤ total ≤ max, with used above zero.
		assertTrue(used > 0 && used <= memory.getTotalHeapSize() && memory.getTotalHeapSize() <= memory.getMaxHeapSize());
		assertEquals(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getInit(), memory.getInitialHeapSize());
	}

	@Test
	void snapshotsThreads() throws Exception {
		ThreadSystem threads = jvm.getThreadSystem();
		Object lock = new Object();
		// The thread only tries to enter `lock`, so it blocks for as long as the test thread holds
		// it.
		Thread blocked = new Thread(() -> {
			synchronized (lock) {
			}
		}, "snapshot-blocked");
		synchronized (lock) {
			blocked.start();
			// Polls until the JDK reports the thread BLOCKED, so the snapshot below sees it
			// waiting on the monitor.
			while (blocked.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
			ThreadSnapshot s = (ThreadSnapshot) threads.getThreadSnapshots("snapshot-blocked").iterator().next();
			assertEquals(blocked.getId(), s.getID());
			// The bitmap must be exactly alive plus blocked on monitor entry, with no other bits
			// set.
			assertEquals(ThreadSnapshot.STATE_ALIVE | ThreadSnapshot.STATE_BLOCKED_ON_MONITOR_ENTER, s.getStateBitmap());
			assertEquals(ThreadSnapshot.THREAD_STATE_LOCKED, s.getState());
			assertEquals(Thread.State.BLOCKED, s.getThreadState());
			assertEquals(Thread.currentThread().getId(), s.getBlockedOnMonitor().getOwnerThreadID());
			ThreadSnapshot self = threads.getThreadSnapshot(Thread.currentThread().getId());
			boolean held = false;
			// Some frame of the test thread's own stack must list the monitor the other thread
			// waits on, that is, the one held by the `synchronized` block.
			for (Object e : self.getStackTrace()) {
				held |= java.util.Arrays.asList(((com.bea.jvm.CallTraceElement) e).getMonitors())
					.contains(s.getBlockedOnMonitor());
			}
			assertTrue(held, self.toString());
			assertEquals(Thread.State.RUNNABLE, self.getThreadState());
		}
		// Leaving the block frees the monitor; after `join` the thread is dead, so asking for its
		// snapshot below throws `NoSuchThreadException`.
		blocked.join();
		assertSame(Thread.currentThread(), threads.getThread(Thread.currentThread().getId()));
		assertTrue(threads.getAllThreads().contains(Thread.currentThread()));
		assertTrue(threads.getDaemonThreadCount() < threads.getTotalThreadCount());
		assertThrows(NoSuchThreadException.class, () -> threads.getThreadSnapshot(blocked.getId()));
		// The stack dump must include this test method's own frame.
		assertTrue(threads.getThreadStackDump().contains("snapshotsThreads"));
	}
}
