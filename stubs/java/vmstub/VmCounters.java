/*
 * Stand-in for the original VM's own performance counters, which HotSpot does not have. They are published under
 * the VM's names in this JVM's performance-counter memory at start, with values from this JVM: the tick frequency,
 * compilation times (tiers 1-3 as the quick compiler, tier 4 as the optimizing one, from JFR), heap and nursery
 * sizes around each collection (updated before the collection's notification is handed on to other listeners),
 * page faults (/proc/self/stat) and the memory leak server's port (never started here: licensed).
 */
package vmstub;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

import com.sun.management.GarbageCollectionNotificationInfo;

import jdk.internal.perf.Perf;
import jdk.jfr.consumer.RecordingStream;

public final class VmCounters {

	private static final int V_CONSTANT = 1, V_MONOTONIC = 2, V_VARIABLE = 3;

	private static final int U_NONE = 1, U_BYTES = 2, U_TICKS = 3, U_EVENTS = 4, U_HERTZ = 6;

	/** This JVM's compilations as JFR streams them; a stand-in that relays them adds its action to it. */
	static final CompletableFuture<RecordingStream> compilationStream = new CompletableFuture<RecordingStream>();

	private static LongBuffer jit, opt;

	private static LongBuffer heapBefore, heapAfter, heapMax, nurseryBefore, nurseryAfter, nurseryMax;

	private static LongBuffer ocStartFaults, ocEndFaults, ycStartFaults, ycEndFaults;

	private VmCounters() {
	}

	private static LongBuffer create(String name, int variability, int units, long value) {
		return Perf.getPerf().createLong("jrockit." + name, variability, units, value)
			.order(ByteOrder.nativeOrder()).asLongBuffer();
	}

	/** Publishes the counters; called by the agent before the program starts. */
	static void start() {
		create("rt.counterFrequency", V_CONSTANT, U_HERTZ, 1000000000L);
		jit = create("ci.jit.totalTime", V_MONOTONIC, U_TICKS, 0);
		opt = create("ci.opt.totalTime", V_MONOTONIC, U_TICKS, 0);
		long max = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
		heapBefore = create("gc.heap.beforeGC.used", V_VARIABLE, U_BYTES, 0);
		heapAfter = create("gc.heap.afterGC.used", V_VARIABLE, U_BYTES, 0);
		heapMax = create("gc.heap.max", V_VARIABLE, U_BYTES, max);
		nurseryBefore = create("gc.nursery.beforeGC.used", V_VARIABLE, U_BYTES, 0);
		nurseryAfter = create("gc.nursery.afterGC.used", V_VARIABLE, U_BYTES, 0);
		nurseryMax = create("gc.nursery.max", V_VARIABLE, U_BYTES, 0);
		ocStartFaults = create("gc.oc.start.pageFaults", V_VARIABLE, U_EVENTS, 0);
		ocEndFaults = create("gc.oc.end.pageFaults", V_VARIABLE, U_EVENTS, 0);
		ycStartFaults = create("gc.yc.start.pageFaults", V_VARIABLE, U_EVENTS, 0);
		ycEndFaults = create("gc.yc.end.pageFaults", V_VARIABLE, U_EVENTS, 0);
		create("memleak.port", V_VARIABLE, U_NONE, 0);
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			((NotificationEmitter) gc).addNotificationListener(VmCounters::collected, null, null);
		}
		Thread t = new Thread(VmCounters::compilations, "VM counters");
		t.setDaemon(true);
		t.start();
	}

	private static void compilations() {
		try (RecordingStream rs = new RecordingStream()) {
			rs.enable("jdk.Compilation").withThreshold(Duration.ZERO);
			rs.onEvent("jdk.Compilation", e -> {
				LongBuffer b = e.getInt("compileLevel") < 4 ? jit : opt;
				b.put(0, b.get(0) + e.getDuration().toNanos());
			});
			compilationStream.complete(rs);
			rs.start();
		} catch (Throwable t) {
			// No JFR in this JVM: the compilation times stay 0.
			compilationStream.completeExceptionally(t);
		}
	}

	private static synchronized void collected(Notification n, Object handback) {
		if (!GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.equals(n.getType())) {
			return;
		}
		GarbageCollectionNotificationInfo info =
			GarbageCollectionNotificationInfo.from((CompositeData) n.getUserData());
		long[] before = sizes(info.getGcInfo().getMemoryUsageBeforeGc());
		long[] after = sizes(info.getGcInfo().getMemoryUsageAfterGc());
		heapBefore.put(0, before[0]);
		heapAfter.put(0, after[0]);
		heapMax.put(0, ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax());
		nurseryBefore.put(0, before[1]);
		nurseryAfter.put(0, after[1]);
		nurseryMax.put(0, after[2]);
		long faults = pageFaults();
		// Both the start and the end counter get one count, read after the collection has ended,
		// so within one collection their difference is always 0.
		boolean young = info.getGcAction().contains("minor");
		(young ? ycStartFaults : ocStartFaults).put(0, faults);
		(young ? ycEndFaults : ocEndFaults).put(0, faults);
	}

	/** Used heap, used nursery (eden and survivor spaces) and the nursery's committed size. */
	private static long[] sizes(Map<String, MemoryUsage> pools) {
		long[] s = new long[3];
		for (Map.Entry<String, MemoryUsage> e : pools.entrySet()) {
			if (e.getKey().contains("Eden") || e.getKey().contains("Survivor")) {
				s[1] += e.getValue().getUsed();
				s[2] += e.getValue().getCommitted();
			}
			if (!e.getKey().contains("Code") && !e.getKey().contains("Metaspace")
				&& !e.getKey().contains("Class Space")) {
				s[0] += e.getValue().getUsed();
			}
		}
		return s;
	}

	/** Minor and major page faults of this process so far. */
	private static long pageFaults() {
		try {
			String stat = new String(Files.readAllBytes(Paths.get("/proc/self/stat")));
			String[] f = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
			return Long.parseLong(f[7]) + Long.parseLong(f[9]);
		} catch (Exception e) {
			return 0;
		}
	}
}
