/*
 * Stand-in for the original VM's natives of bea.jmapi.CompilationSystemImpl: the strategies are the compilation
 * tiers of this JVM (interpreter, C1 tiers, C2, as its flags allow), a member's strategy is read from the
 * Compiler.codelist diagnostic command, and compilations reach JVMImpl.onCompiled from the JFR stream of
 * jdk.Compilation events that VmCounters keeps.
 * Forcing a compilation and switching the optimizing compiler are controls this JVM lacks: they are kept here as
 * the VM's state and reported back.
 */
package vmstub;

import java.lang.management.ManagementFactory;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.sun.management.HotSpotDiagnosticMXBean;

import jdk.jfr.consumer.RecordedEvent;
import jdk.jfr.consumer.RecordedMethod;

public final class CompilationSystemImplNatives {

	private static final String[] TIER_NAMES = { "interpreter", "C1", "C1 with limited profiling",
		"C1 with full profiling", "C2" };

	/** Index in the strategy array of each compilation tier of this JVM, or -1. */
	private static final int[] tierIndex = { -1, -1, -1, -1, -1 };

	/** Levels of the members whose compilation was forced: a control this JVM lacks, kept as the VM's state. */
	private static final Map<AccessibleObject, Integer> forced = new ConcurrentHashMap<AccessibleObject, Integer>();

	private static volatile boolean optimizing;

	/** The action relaying compilations to JVMImpl.onCompiled while there are listeners. */
	private static Consumer<RecordedEvent> relay;

	public static synchronized Object initStrategies(Object compilationSystem) throws Exception {
		List<Integer> tiers = new ArrayList<Integer>();
		tiers.add(0);
		if (ManagementFactory.getCompilationMXBean() != null) {
			HotSpotDiagnosticMXBean hotspot = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
			if (Boolean.parseBoolean(hotspot.getVMOption("TieredCompilation").getValue())) {
				int stop = Integer.parseInt(hotspot.getVMOption("TieredStopAtLevel").getValue());
				for (int tier = 1; tier <= Math.min(stop, 4); tier++) {
					tiers.add(tier);
				}
			} else {
				tiers.add(4);
			}
		}
		Class<?> impl = Class.forName("bea.jmapi.CGStrategyImpl");
		Constructor<?> make = impl.getDeclaredConstructor(String.class, int.class, boolean.class);
		make.setAccessible(true);
		Object strategies = Array.newInstance(impl, tiers.size());
		for (int i = 0; i < tiers.size(); i++) {
			int tier = tiers.get(i);
			tierIndex[tier] = i;
			Array.set(strategies, i, make.newInstance(TIER_NAMES[tier], i, tier == 4));
		}
		optimizing = tierIndex[4] >= 0;
		return strategies;
	}

	/** The strategy of the member's code in use: its highest tier in Compiler.codelist, or the forced one; -1 if none. */
	public static int getStrategy(Object compilationSystem, AccessibleObject member) throws Exception {
		String[] sig = ClassApiSupport.signature(member);
		String wanted = sig[0].replace('/', '.') + "." + sig[1] + sig[2] + " ";
		String list = DiagnosticCommandImplNatives.run("Compiler.codelist", "");
		int best = -1;
		for (String line : list.split("\n")) {
			String[] f = line.split(" ", 4);
			if (f.length == 4 && f[2].equals("0") && f[3].startsWith(wanted)) {
				best = Math.max(best, tierIndex[Integer.parseInt(f[1])]);
			}
		}
		Integer level = forced.get(member);
		return level != null ? Math.max(best, level) : best;
	}

	public static boolean forceCompilation(Object compilationSystem, AccessibleObject member, int level) {
		forced.put(member, level);
		return true;
	}

	public static boolean isOptimizing(Object compilationSystem) {
		return optimizing;
	}

	public static void setOptimizing(Object compilationSystem, boolean on) {
		optimizing = on;
	}

	public static synchronized void addedFirstListener(Object compilationSystem) {
		final Object jvm = ClassApiSupport.jvmOf(compilationSystem);
		final Method onCompiled = ClassApiSupport.callback("onCompiled", AccessibleObject.class, int.class, long.class);
		relay = (RecordedEvent e) -> {
			RecordedMethod m = e.getValue("method");
			int tier = ((Number) e.getValue("compileLevel")).intValue();
			if (!e.getBoolean("succeded") || m == null || tier < 0 || tier > 4) {
				return;
			}
			Class<?> c = ClassApiSupport.loadedClass(m.getType().getName());
			AccessibleObject member = c != null ? ClassApiSupport.member(c, m.getName(), m.getDescriptor()) : null;
			if (member != null) {
				try {
					onCompiled.invoke(jvm, member, tierIndex[tier], e.getDuration().toNanos());
				} catch (ReflectiveOperationException x) {
					x.printStackTrace();
				}
			}
		};
		VmCounters.compilationStream.join().onEvent("jdk.Compilation", relay);
	}

	public static synchronized void removedLastListener(Object compilationSystem) {
		VmCounters.compilationStream.join().remove(relay);
		relay = null;
	}
}
