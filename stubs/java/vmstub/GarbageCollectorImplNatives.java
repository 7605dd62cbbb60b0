/*
 * Stand-in for the original VM's natives of bea.jmapi.GarbageCollectorImpl: this JVM's collectors described as
 * strategies and heuristics, counts, times and nursery size from its garbage collector and memory pool beans, and
 * GC notifications of these beans relayed to JVMImpl.onGCEnd. The strategy and heuristic choice, a set nursery size
 * and the pause target are controls this JVM lacks at run time: they are kept here as the VM's state.
 */
package vmstub;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GarbageCollectorMXBean;
import com.sun.management.GcInfo;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.VMOption;

import bea.jmapi.JVMComponentImpl;
import bea.jmapi.JVMImpl;
import com.bea.jvm.GarbageCollectionHeuristic;
import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.event.GarbageCollectionEvent;

public final class GarbageCollectorImplNatives {

	/**
	 * The collectors of HotSpot, each by the flag that selects it, and the traits of its algorithm: generational,
	 * parallel mark, parallel sweep, concurrent mark, concurrent sweep, incremental, compacting, pause time goal.
	 */
	private static final Object[][] COLLECTORS = {
		{ "UseSerialGC", new boolean[] { true, false, false, false, false, false, true, false } },
		{ "UseParallelGC", new boolean[] { true, true, true, false, false, false, true, false } },
		{ "UseG1GC", new boolean[] { true, true, true, true, false, true, true, true } },
		{ "UseZGC", new boolean[] { false, true, true, true, true, false, true, true } },
		{ "UseShenandoahGC", new boolean[] { false, true, true, true, true, false, true, true } },
	};

	private static final HotSpotDiagnosticMXBean FLAGS = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);

	/** Traits of the collectors this JVM has, in the order of the strategies. */
	private static final List<boolean[]> traits = new ArrayList<boolean[]>();

	private static volatile int strategy;

	private static volatile int heuristic;

	private static volatile long nurserySize = -1;

	private static volatile long pauseTarget = flag("MaxGCPauseMillis");

	private static NotificationListener relay;

	private GarbageCollectorImplNatives() {
	}

	private static long flag(String name) {
		return Long.parseLong(FLAGS.getVMOption(name).getValue());
	}

	/** One strategy for each collector this JVM has; the one in use is the current strategy. */
	public static synchronized GarbageCollectionStrategy[] getStrategies0(Object gc) throws Exception {
		Constructor<?> c = Class.forName("bea.jmapi.GCStrategyImpl").getDeclaredConstructor(String.class,
			boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
		c.setAccessible(true);
		traits.clear();
		List<GarbageCollectionStrategy> res = new ArrayList<GarbageCollectionStrategy>();
		for (Object[] collector : COLLECTORS) {
			VMOption option;
			try {
				option = FLAGS.getVMOption((String) collector[0]);
			} catch (IllegalArgumentException e) {
				continue;
			}
			boolean[] t = (boolean[]) collector[1];
			if (Boolean.parseBoolean(option.getValue())) {
				strategy = res.size();
				heuristic = t[7] ? 1 : 0;
			}
			traits.add(t);
			res.add((GarbageCollectionStrategy) c.newInstance(option.getName().substring(3), t[0], t[1], t[2], t[3],
				t[4], t[5]));
		}
		return res.toArray(new GarbageCollectionStrategy[res.size()]);
	}

	/** The goals this JVM's collectors tune themselves to: throughput (GCTimeRatio) and pause time (MaxGCPauseMillis). */
	public static GarbageCollectionHeuristic[] getHeuristics0(Object gc) throws Exception {
		Constructor<?> c = Class.forName("bea.jmapi.GCHeuristicImpl").getDeclaredConstructor(String.class, String.class);
		c.setAccessible(true);
		return new GarbageCollectionHeuristic[] {
			(GarbageCollectionHeuristic) c.newInstance("throughput", "at most 1/(1+" + flag("GCTimeRatio")
				+ ") of the time in collections"),
			(GarbageCollectionHeuristic) c.newInstance("pausetime", "pauses of at most " + flag("MaxGCPauseMillis")
				+ " ms") };
	}

	public static int getStrategy0(Object gc) {
		return strategy;
	}

	public static int getHeuristic0(Object gc) {
		return heuristic;
	}

	public static void suggestGCStrategy(Object gc, int strategyIndex) {
		strategy = strategyIndex;
	}

	public static void suggestGCHeuristics(Object gc, int heuristicIndex) {
		heuristic = heuristicIndex;
	}

	public static boolean hasCompaction(Object gc) {
		return traits.get(strategy)[6];
	}

	public static boolean isSelfOptimizing(Object gc) {
		return Boolean.parseBoolean(FLAGS.getVMOption("UseAdaptiveSizePolicy").getValue());
	}

	public static long getTotalGarbageCollectionCount(Object gc) {
		long n = 0;
		for (GarbageCollectorMXBean b : ManagementFactory.getPlatformMXBeans(GarbageCollectorMXBean.class)) {
			n += Math.max(0, b.getCollectionCount());
		}
		return n;
	}

	public static long getTotalGarbageCollectionTime(Object gc) {
		long t = 0;
		for (GarbageCollectorMXBean b : ManagementFactory.getPlatformMXBeans(GarbageCollectorMXBean.class)) {
			t += Math.max(0, b.getCollectionTime());
		}
		return t;
	}

	/** The most recent collection of this JVM, or null before the first. */
	private static GcInfo last() {
		GcInfo last = null;
		for (GarbageCollectorMXBean b : ManagementFactory.getPlatformMXBeans(GarbageCollectorMXBean.class)) {
			GcInfo i = b.getLastGcInfo();
			if (i != null && (last == null || i.getEndTime() > last.getEndTime())) {
				last = i;
			}
		}
		return last;
	}

	public static long getLastGCStart(Object gc) {
		GcInfo i = last();
		return i == null ? 0 : ManagementFactory.getRuntimeMXBean().getStartTime() + i.getStartTime();
	}

	public static long getLastGCEnd(Object gc) {
		GcInfo i = last();
		return i == null ? 0 : ManagementFactory.getRuntimeMXBean().getStartTime() + i.getEndTime();
	}

	/** The size set last, or else the committed size of the young generation's pools. */
	public static long getNurserySize0(Object gc) {
		if (nurserySize >= 0) {
			return nurserySize;
		}
		long size = 0;
		for (MemoryPoolMXBean p : ManagementFactory.getMemoryPoolMXBeans()) {
			if (p.getType() == MemoryType.HEAP && (p.getName().contains("Eden") || p.getName().contains("Survivor"))) {
				size += p.getUsage().getCommitted();
			}
		}
		return size;
	}

	public static void setNurserySize0(Object gc, long size) {
		nurserySize = size;
	}

	public static long getPauseTimeTarget(Object gc) {
		return pauseTarget;
	}

	public static void setPauseTimeTarget0(Object gc, long millis) {
		pauseTarget = millis;
	}

	public static long getMinPauseTimeTarget(Object gc) {
		return 1;
	}

	/** MaxGCPauseMillis must stay below GCPauseIntervalMillis. */
	public static long getMaxPauseTimeTarget(Object gc) {
		return flag("GCPauseIntervalMillis") - 1;
	}

	/** Relays each collection of this JVM to JVMImpl.onGCEnd until the last listener leaves. */
	public static synchronized void addedFirstListener(Object gc) throws Exception {
		final JVMImpl jvm = (JVMImpl) ((JVMComponentImpl) gc).getJVM();
		final Method onGCEnd = ClassApiSupport.callback("onGCEnd", int.class, int.class, long.class, long.class,
			long.class);
		final long vmStart = ManagementFactory.getRuntimeMXBean().getStartTime();
		relay = new NotificationListener() {
			public void handleNotification(Notification n, Object handback) {
				if (!n.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
					return;
				}
				GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData) n
					.getUserData());
				GcInfo i = info.getGcInfo();
				int type = info.getGcAction().contains("major") ? GarbageCollectionEvent.GC_COLLECTION_MAJOR
					: GarbageCollectionEvent.GC_COLLECTION_MINOR;
				try {
					onGCEnd.invoke(jvm, strategy, type, vmStart + i.getStartTime(), vmStart + i.getEndTime(),
						i.getDuration());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		for (GarbageCollectorMXBean b : ManagementFactory.getPlatformMXBeans(GarbageCollectorMXBean.class)) {
			((NotificationEmitter) b).addNotificationListener(relay, null, null);
		}
	}

	public static synchronized void removedLastListener(Object gc) throws Exception {
		for (GarbageCollectorMXBean b : ManagementFactory.getPlatformMXBeans(GarbageCollectorMXBean.class)) {
			((NotificationEmitter) b).removeNotificationListener(relay);
		}
		relay = null;
	}
}
