/*
 * Checks the JVM management API's garbage collector, diagnostic command and logging views against
 * what the running VM reports through its own platform beans. Each test takes the collector,
 * command or module from the shared JVM handle, changes something, checks the effect, then puts
 * the VM back in `finally` so later tests see the original strategy, listeners and log levels. The
 * strategy test needs at least two strategies, because it switches to one that is not current and
 * back.
 */
package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.jupiter.api.Test;

import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.GarbageCollector;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.LoggingModule;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.event.GarbageCollectionEvent;
import com.bea.jvm.event.GarbageCollectionListener;
import com.bea.jvm.event.GarbageCollectionStrategyChangeEvent;
import com.bea.jvm.event.GarbageCollectionStrategyChangeListener;
import com.sun.management.HotSpotDiagnosticMXBean;

class CollectorCommandLogTest {

	/**
	 * JUnit makes a new test instance for each test method, so these fields are looked up again
	 * for every test; `gc` is always taken from this handle's memory system.
	 */
	private final JVM jvm = JVMFactory.getJVM();

	private final GarbageCollector gc = jvm.getMemorySystem().getGarbageCollector();

	/**
	 * Calls the VM's diagnostic command bean operation "vmLog" with the single argument array
	 * {"list"}; the signature array names `String[]` so the server can pick the one-parameter
	 * operation. The returned listing of log outputs is searched for the "jni*=debug" selection.
	 */
	private static String vmLog() throws Exception {
		return (String) ManagementFactory.getPlatformMBeanServer().invoke(
			new ObjectName("com.sun.management:type=DiagnosticCommand"), "vmLog",
			new Object[] { new String[] { "list" } }, new String[] { String[].class.getName() });
	}

	@Test
	void describesAndRunsThisCollector() {
		HotSpotDiagnosticMXBean flags = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
		GarbageCollectionStrategy current = gc.getGarbageCollectionStrategy();
		assertTrue(gc.getGarbageCollectionStrategies().size() > 1);
		// The strategy's name with "Use" put in front must be a VM flag that is set, so a name X
		// is checked against the flag UseX.
		assertEquals("true", flags.getVMOption("Use" + ((GCStrategyImpl) current).getName()).getValue());
		assertEquals(Long.parseLong(flags.getVMOption("MaxGCPauseMillis").getValue()), gc.getPauseTimeTarget());
		// The check is an implication: a non-generational strategy passes without a nursery, and a
		// generational one must report a nursery larger than zero.
		assertTrue(!current.isGenerational() || gc.getNurserySize() > 0);
		long count = gc.getTotalGarbageCollectionCount();
		long before = System.currentTimeMillis();
		gc.gc();
		assertTrue(gc.getTotalGarbageCollectionCount() > count);
		// The 1 ms slack here and on the next line allows for rounding between the collector's end
		// time and the wall clock read around the call.
		assertTrue(gc.getLastGCStart() <= gc.getLastGCEnd() && gc.getLastGCEnd() >= before - 1, gc.getLastGCEnd() + " " + before);
		assertTrue(gc.getLastGCEnd() <= System.currentTimeMillis() + 1);
		assertTrue(gc.getTotalGarbageCollectionTime() >= 0);
	}

	@Test
	void relaysCollectionsAndStrategyChangesToListeners() throws Exception {
		// Copy-on-write lists let listener callbacks add from another thread while the test thread
		// reads them.
		final List<GarbageCollectionEvent> events = new CopyOnWriteArrayList<GarbageCollectionEvent>();
		final List<GarbageCollectionStrategyChangeEvent> changes = new CopyOnWriteArrayList<GarbageCollectionStrategyChangeEvent>();
		GarbageCollectionListener l = new GarbageCollectionListener() {
			public void onGarbageCollection(GarbageCollectionEvent event) {
				events.add(event);
			}
		};
		GarbageCollectionStrategyChangeListener cl = new GarbageCollectionStrategyChangeListener() {
			public void onGarbageCollectionStrategyChange(GarbageCollectionStrategyChangeEvent event) {
				changes.add(event);
			}
		};
		GarbageCollectionStrategy current = gc.getGarbageCollectionStrategy();
		List strategies = new ArrayList(gc.getGarbageCollectionStrategies());
		// Picks whichever of the first two strategies is not the current one, compared by
		// identity; with fewer than two strategies `get(1)` throws.
		GarbageCollectionStrategy other = (GarbageCollectionStrategy) strategies.get(strategies.get(0) == current ? 1 : 0);
		gc.addGarbageCollectionListener(l);
		gc.addGarbageCollectionStrategyChangeListener(cl);
		try {
			gc.suggestGarbageCollectionStrategy(other);
			gc.gc();
			// The strategy change event may come after the calls return, so this polls every 20 ms
			// for at most 10 seconds, stopping as soon as one change is recorded.
			long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
			while (changes.isEmpty() && System.nanoTime() < until) {
				Thread.sleep(20);
			}
		} finally {
			// Runs even when the waiting or the switch fails, so the VM goes back to its starting
			// strategy and both listeners are removed before the assertions.
			gc.suggestGarbageCollectionStrategy(current);
			gc.removeGarbageCollectionStrategyChangeListener(cl);
			gc.removeGarbageCollectionListener(l);
		}
		GarbageCollectionEvent e = events.get(0);
		assertEquals(GarbageCollectionEvent.GC_COLLECTION_MAJOR, e.getEventType());
		assertTrue(e.getStartTime() > 0 && e.getStartTime() <= e.getEndTime());
		assertEquals(other, changes.get(0).getNext());
		// The pause lets late events from earlier collections arrive before counting; after
		// removal the extra collection must add nothing within 500 ms.
		Thread.sleep(200);
		int seen = events.size();
		gc.gc();
		Thread.sleep(500);
		assertEquals(seen, events.size());
	}

	@Test
	void listsDescribesAndRunsDiagnosticCommands() throws Exception {
		DiagnosticCommand dc = jvm.getDiagnosticCommand();
		List names = java.util.Arrays.asList(dc.getAvailableCommandNames());
		assertTrue(names.containsAll(java.util.Arrays.asList("help", "print_threads", "runsystemgc", "VM.log")));
		DiagnosticCommand.Command pt = dc.getCommand("print_threads");
		assertEquals("Print all threads with stacktraces.", pt.getDescription());
		DiagnosticCommand.Parameter locks = null;
		// Keeps the last parameter named "-l"; if none has that name `locks` stays null and the
		// next assertion throws.
		for (Object o : pt.getParameters()) {
			if (((DiagnosticCommand.Parameter) o).getName().equals("-l")) {
				locks = (DiagnosticCommand.Parameter) o;
			}
		}
		assertEquals(boolean.class, locks.getTypeClass());
		assertEquals(Boolean.FALSE, locks.getDefaultValue());
		// The help text lists "Thread.print", and the next line shows that `print_threads` answers
		// with that command's syntax.
		assertTrue(dc.execute("help").contains("Thread.print"));
		assertTrue(pt.help().contains("Syntax : Thread.print"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Arguments go as "name=value" text; the dump is written to the given stream rather than
		// returned.
		pt.execute("-l=true", out);
		// A thread dump quotes each thread name, so the current thread's quoted name must appear.
		assertTrue(out.toString().contains("\"" + Thread.currentThread().getName() + "\""), out.toString());
		assertThrows(NotAvailableException.class, () -> dc.getCommand("no_such_command"));
	}

	@Test
	void getsAndSetsLogModuleLevels() throws Exception {
		// Levels come back in this fixed order, from OFF to TRACE.
		assertEquals(java.util.Arrays.asList("OFF", "ERROR", "WARNING", "INFO", "DEBUG", "TRACE"),
			jvm.getLoggingSystem().getLevels());
		LoggingModule jni = null;
		for (Object o : jvm.getLoggingSystem().getModules()) {
			// Selects the module by alias; if several carry "jni", the last one found is used.
			if (((LoggingModule) o).getAliases().contains("jni")) {
				jni = (LoggingModule) o;
			}
		}
		assertEquals(jni.getDefaultLevel(), jni.getLevel());
		try {
			jni.setLevel("debug");
			assertEquals("DEBUG", jni.getLevel());
			assertTrue(jni.isVerbose());
			// The second `vmLog()` call only supplies the failure message.
			assertTrue(vmLog().contains("jni*=debug"), vmLog());
		} finally {
			jni.setLevel(jni.getDefaultLevel());
		}
		assertEquals(jni.getDefaultLevel(), jni.getLevel());
	}
}
