/*
 * Starts the management server once for the whole class, then drives each of its beans through
 * typed proxies over a single remote JMX connection. `start` reserves a free port, starts the
 * server on it with authentication and SSL off, and connects. The static connector and connection
 * are shared by every test and closed in `stop` before the server is stopped. Tests that change VM
 * state save it first and restore it afterwards; listeners are removed in `finally`.
 */
package bea.jrockit.management;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import bea.jrockit.management.server.Main;
import jrockit.vm.ProcessHandler;

/**
 * Each management bean read and driven by a JMX client over a connection to the management server, started on
 * loopback in this JVM.
 */
class BeansTest {

	/**
	 * Set once in `start` and closed in `stop`; every proxy made by `bean` goes through `mbs`.
	 */
	static JMXConnector connector;

	static MBeanServerConnection mbs;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("com.sun.management.jmxremote.host", "127.0.0.1");
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		int port;
		// Port 0 lets the OS choose a free port; the socket is closed at once so the server can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Agent options are comma-separated key=value pairs: this port, no authentication, no SSL.
		Main.premain("port=" + port + ",authenticate=false,ssl=false");
		// The RMI registry on the chosen port holds the connector under the name "jmxrmi".
		connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"));
		mbs = connector.getMBeanServerConnection();
	}

	@AfterAll
	static void stop() throws Exception {
		connector.close();
		Main.premain("stop");
	}

	static <T> T bean(String name, Class<T> type) throws Exception {
		// The final `true` makes the proxy also a `NotificationEmitter`.
		return JMX.newMBeanProxy(mbs, new ObjectName(name), type, true);
	}

	@Test
	void console() throws Exception {
		JRockitConsoleMBean c = bean(JRockitConsoleMBean.MBEAN_NAME, JRockitConsoleMBean.class);
		// 0x10000 is 65536.
		assertEquals(0x10000, c.getAPIVersion());
		long before = System.currentTimeMillis();
		assertTrue(c.getSystemTimeMillis() >= before);
		// The first class name is the supertype: Number is assignable from Integer, not the other
		// way round.
		assertTrue(c.isAssignableFrom("java.lang.Number", "java.lang.Integer"));
		assertFalse(c.isAssignableFrom("java.lang.Integer", "java.lang.Number"));
		// Exactly 11 beans must be registered under the console bean's domain.
		assertEquals(11, mbs.queryNames(new ObjectName(JRockitConsoleMBean.MBEAN_NAME_NS + ":*"), null).size());
	}

	@Test
	void compilationTimes() throws Exception {
		CompilationMBean c = bean(CompilationMBean.MBEAN_NAME, CompilationMBean.class);
		long start = System.currentTimeMillis();
		// JIT time may still be zero early in the run, so this polls every 50 ms for up to 5
		// seconds.
		while (c.getJITCompilationTime() == 0 && System.currentTimeMillis() - start < 5000) {
			Thread.sleep(50);
		}
		assertTrue(c.getJITCompilationTime() > 0);
		assertTrue(c.getOptimizingTime() >= 0);
	}

	@Test
	void diagnosticCommands() throws Exception {
		DiagnosticCommandMBean d = bean(DiagnosticCommandMBean.MBEAN_NAME, DiagnosticCommandMBean.class);
		assertTrue(d.getAllCommands().containsAll(Arrays.asList("print_threads", "runsystemgc", "GC.class_histogram")));
		assertTrue(d.getHelp("print_threads").contains("Thread.print"), d.getHelp("print_threads"));
		assertTrue(d.execute("print_threads").contains("\"" + Thread.currentThread().getName() + "\""));
	}

	@Test
	void garbageCollector() throws Exception {
		GarbageCollectorMBean g = bean(GarbageCollectorMBean.MBEAN_NAME, GarbageCollectorMBean.class);
		// The allocated heap may differ from the committed heap by up to 64 << 20 = 67108864
		// bytes.
		assertEquals(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted(), g.getAllocatedHeapSize(), 64 << 20);
		assertFalse(g.getStrategy().isEmpty());
		assertFalse(g.getHeuristic().isEmpty());
		BlockingQueue<Notification> got = new ArrayBlockingQueue<Notification>(100);
		ObjectName name = new ObjectName(GarbageCollectorMBean.MBEAN_NAME);
		// `offer` drops a notification once the 100 slots are full rather than blocking the
		// delivering thread.
		NotificationListener listener = (n, h) -> got.offer(n);
		mbs.addNotificationListener(name, listener, null, null);
		try {
			g.gc();
			CompositeData d;
			// Minor collections may be reported first, so notifications are read until one is
			// flagged major; if none comes within 10 seconds `poll` returns null and the next line
			// fails on it.
			do {
				Notification n = got.poll(10, TimeUnit.SECONDS);
				assertEquals(GarbageCollectorMBean.NOTIFICATION_EVENT, n.getType());
				d = (CompositeData) n.getUserData();
			} while (!(Boolean) d.get("isMajorGC"));
			// For a major collection the heap size reported in the event must be above zero and no
			// larger than the maximum heap.
			assertTrue((Long) d.get("maxHeap") >= (Long) d.get("oldHeap") && (Long) d.get("oldHeap") > 0);
			assertTrue((Long) d.get("startTime") <= (Long) d.get("endTime"));
		} finally {
			// Runs even when an assertion fails, so later tests get no notifications from this
			// listener.
			mbs.removeNotificationListener(name, listener);
		}
	}

	@Test
	void jraRefusedByTheLicence() throws Exception {
		JRAMBean j = bean(JRAMBean.MBEAN_NAME, JRAMBean.class);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(JRAMBean.FILENAME, "target/refused.jra");
		SecurityException e = assertThrows(SecurityException.class, () -> j.start(params));
		// The refusal's message must equal what the licence check itself returns for the JRA
		// component.
		assertEquals(ProcessHandler.checkLicenseForComponent(ProcessHandler.COMPONENT_JRA), e.getMessage());
	}

	@Test
	void logLevels() throws Exception {
		LogMBean l = bean(LogMBean.MBEAN_NAME, LogMBean.class);
		assertTrue(l.getLogModuleNames().contains("gc"));
		assertTrue(l.getLevels().contains("DEBUG"), l.getLevels().toString());
		String was = l.getLevel("gc");
		// The level is set in lowercase and read back uppercase; the old level is restored in
		// `finally`.
		l.setLevel("gc", "debug");
		try {
			assertEquals("DEBUG", l.getLevel("gc"));
		} finally {
			l.setLevel("gc", was);
		}
		assertEquals(was, l.getLevel("gc"));
	}

	@Test
	void memLeakRefusedByTheLicence() throws Exception {
		MemLeakMBean m = bean(MemLeakMBean.MBEAN_NAME, MemLeakMBean.class);
		SecurityException e = assertThrows(SecurityException.class, () -> m.startServer(1, 0));
		assertEquals(ProcessHandler.checkLicenseForComponent(ProcessHandler.COMPONENT_MEMLEAK), e.getMessage());
		// The port stays 0 because the refused server never started.
		assertEquals(0, m.getServerPort());
	}

	@Test
	void physicalMemory() throws Exception {
		MemoryMBean m = bean(MemoryMBean.MBEAN_NAME, MemoryMBean.class);
		com.sun.management.OperatingSystemMXBean os =
			(com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		assertEquals(os.getTotalMemorySize(), m.getTotalPhysicalMemory());
		assertTrue(m.getUsedPhysicalMemory() > 0 && m.getUsedPhysicalMemory() < m.getTotalPhysicalMemory());
	}

	/**
	 * Target for invocation counting; it is found below by name and its single `int` parameter.
	 */
	static int counted(int i) {
		return i + 1;
	}

	@Test
	void profilerCountsInvocationsAndThrows() throws Exception {
		ProfilerMBean p = bean(ProfilerMBean.MBEAN_NAME, ProfilerMBean.class);
		MethodID m = new MethodID(BeansTest.class.getDeclaredMethod("counted", int.class));
		p.setInvocationCountEnabled(m, true);
		p.setExceptionCountEnabled(CountedException.class.getName(), true, false);
		// Each of the 7 rounds calls `counted` once and throws and catches one `CountedException`,
		// so both counters must read 7.
		for (int i = 0; i < 7; i++) {
			counted(i);
			try {
				throw new CountedException();
			} catch (CountedException e) {
			}
		}
		assertEquals(7, p.getInvocationCount(m));
		assertEquals(7, p.getExceptionCount(CountedException.class.getName()));
		p.setInvocationCountEnabled(m, false);
		p.setExceptionCountEnabled(CountedException.class.getName(), false, false);
		// Turning counting off drops the method's count back to 0.
		assertEquals(0, p.getInvocationCount(m));
		// Object's `toString` takes no parameters, so the first method ID with that name must list
		// zero parameter types.
		MethodID noParams = Arrays.stream(p.getMethods("java.lang.Object")).filter(id -> id.getMethodName().equals("toString"))
			.findFirst().get();
		assertEquals(0, noParams.getParamTypeNames().length);
	}

	/**
	 * A type of its own, so only the exceptions thrown in this test are counted.
	 */
	static class CountedException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	@Test
	void runtime() throws Exception {
		RuntimeMBean r = bean(RuntimeMBean.MBEAN_NAME, RuntimeMBean.class);
		int cpus = java.lang.Runtime.getRuntime().availableProcessors();
		// One load figure per processor the JVM may use, each between 0 and 1.
		assertEquals(cpus, r.getCPULoads().length);
		for (double load : r.getCPULoads()) {
			assertTrue(load >= 0 && load <= 1, String.valueOf(load));
		}
		assertTrue(r.getCPULoad() >= 0 && r.getCPULoad() <= 1);
		assertTrue(r.getVMGeneratedCPULoad() >= 0 && r.getVMGeneratedCPULoad() <= 1);
		assertEquals(cpus, r.getCPUDescriptions().length);
		assertFalse(r.getCPUDescriptions()[0].isEmpty());
		int[] all = r.getProcessAffinity();
		// Narrows the affinity to the single CPU id 1, then sets the saved array back and checks
		// it was kept.
		r.setProcessAffinity(new int[] { 1 });
		assertArrayEquals(new int[] { 1 }, r.getProcessAffinity());
		r.setProcessAffinity(all);
		assertArrayEquals(all, r.getProcessAffinity());
	}

	@Test
	void perfCounters() throws Exception {
		Map<String, Object> c = bean(PerfCountersMBean.MBEAN_NAME, PerfCountersMBean.class).getCounters();
		// The counter frequency must be exactly 1000000000.
		assertEquals(1000000000L, c.get("jrockit.rt.counterFrequency"));
		assertEquals(ManagementFactory.getRuntimeMXBean().getVmName(), c.get("java.property.java.vm.name"));
	}
}
