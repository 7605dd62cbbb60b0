package bea.jmapi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.bea.jvm.ClassLibrary;
import com.bea.jvm.ClassRedefinitionException;
import com.bea.jvm.CodeGenerationStrategy;
import com.bea.jvm.CompilationSystem;
import com.bea.jvm.ExceptionProfileEntry;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.bea.jvm.ProfilingSystem;
import com.bea.jvm.RunnableMemberProfileEntry;
import com.bea.jvm.event.ClassLoadListener;
import com.bea.jvm.event.CompilationEvent;
import com.bea.jvm.event.CompilationListener;

class ClassJobsTest {

	private final JVM jvm = JVMFactory.getJVM();

	public static class Probe {
		public static String word() {
			return "before";
		}
	}

	static class Boom extends RuntimeException {
	}

	static class SubBoom extends Boom {
	}

	static class Stale extends IllegalStateException {
	}

	/** A new loader that defines Probe itself. */
	private static ClassLoader freshLoader() {
		URL here = ClassJobsTest.class.getProtectionDomain().getCodeSource().getLocation();
		// The parent is null, so the loader does not delegate to the application loader. It
		// defines Probe itself, a second class of the same name.
		return new URLClassLoader(new URL[] { here }, null);
	}

	private static Object word(Class c) throws Exception {
		return c.getMethod("word").invoke(null);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 20 seconds and returns without failing; the assertions that follow
		// report a timeout.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
	}

	@Test
	void listsClassesAndLoaders() throws Exception {
		ClassLibrary lib = jvm.getClassLibrary();
		ClassLoader app = ClassJobsTest.class.getClassLoader();
		assertTrue(lib.getAllClasses().contains(ClassJobsTest.class));
		// Only the bootstrap loader defines java.lang.String, so exactly one class of that name is
		// listed.
		assertEquals(Collections.singletonList(String.class), new ArrayList(lib.getAllClasses("java.lang.String")));
		assertThrows(ClassNotFoundException.class, () -> lib.getAllClasses("no.such.Type"));
		assertTrue(lib.getAllClasses(app).contains(ClassJobsTest.class));
		assertFalse(lib.getAllClasses(app).contains(String.class));
		// The bootstrap loader is listed as null.
		assertTrue(lib.getAllClassLoaders().contains(app) && lib.getAllClassLoaders().contains(null));
		assertSame(ClassJobsTest.class, lib.getClass(ClassJobsTest.class.getName(), app));
		ClassLoader fresh = freshLoader();
		// fresh has not loaded Probe yet, so the two-argument form fails; the form taking true
		// loads it.
		assertThrows(ClassNotFoundException.class, () -> lib.getClass(Probe.class.getName(), fresh));
		Class probe = lib.getClass(Probe.class.getName(), fresh, true);
		assertSame(fresh, probe.getClassLoader());
		assertTrue(lib.getAllClasses(Probe.class.getName()).containsAll(List.of(probe, Probe.class)));
	}

	@Test
	void notifiesClassLoadsUntilRemoved() throws Exception {
		ClassLibrary lib = jvm.getClassLibrary();
		List all = Collections.synchronizedList(new ArrayList());
		List fromOne = Collections.synchronizedList(new ArrayList());
		ClassLoadListener toAll = e -> all.add(e.getClassObject());
		ClassLoadListener toOne = e -> fromOne.add(e.getClassObject());
		ClassLoader one = freshLoader();
		lib.addClassLoadListener(toAll);
		lib.addClassLoadListener(one, toOne);
		Class a = one.loadClass(Probe.class.getName());
		// b comes from another loader, so only the listener added for all loaders sees it.
		Class b = freshLoader().loadClass(Probe.class.getName());
		await(() -> all.contains(a) && all.contains(b) && fromOne.contains(a));
		assertTrue(all.contains(a) && all.contains(b));
		assertEquals(Collections.singletonList(a), fromOne);
		lib.removeClassLoadListener(toOne);
		// Once removed, toOne hears nothing more even from its own loader, while toAll still does.
		Class c = one.loadClass(Boom.class.getName());
		await(() -> all.contains(c));
		assertTrue(all.contains(c));
		assertFalse(fromOne.contains(c));
		lib.removeClassLoadListener(toAll);
		Class d = freshLoader().loadClass(Probe.class.getName());
		// A fixed wait, since the point is that no event arrives.
		Thread.sleep(500);
		assertFalse(all.contains(d));
	}

	@Test
	void redefinesAndPreprocessesClasses() throws Exception {
		ClassLibrary lib = jvm.getClassLibrary();
		byte[] bytes;
		// Probe's class file lies next to the test's class as ClassJobsTest$Probe.class.
		try (InputStream in = Probe.class.getResourceAsStream("ClassJobsTest$Probe.class")) {
			bytes = in.readAllBytes();
		}
		Class probe = freshLoader().loadClass(Probe.class.getName());
		// The replacement is as long as "before", so the length-prefixed string entry in the class
		// file stays valid.
		byte[] redone = replace(bytes, "before", "redone");
		lib.redefineClass(probe, redone, 0, redone.length);
		assertEquals("redone", word(probe));
		// Ten bytes starting at offset 1 are not a class file, so the redefinition is refused.
		assertThrows(ClassRedefinitionException.class, () -> lib.redefineClass(probe, bytes, 1, 10));
		List names = Collections.synchronizedList(new ArrayList());
		lib.setClassPreProcessor((loader, name, b) -> {
			names.add(name);
			return name.equals(Probe.class.getName()) ? replace(b, "before", "rewrit") : b;
		});
		assertEquals("rewrit", word(freshLoader().loadClass(Probe.class.getName())));
		assertTrue(names.contains(Probe.class.getName()));
		// null removes the preprocessor, so names stays empty afterwards.
		lib.setClassPreProcessor(null);
		names.clear();
		assertEquals("before", word(freshLoader().loadClass(Probe.class.getName())));
		assertEquals(List.of(), names);
	}

	private static byte[] replace(byte[] b, String from, String to) {
		// ISO-8859-1 maps every byte to one char and back, so all bytes outside the replaced text
		// come through unchanged.
		String s = new String(b, StandardCharsets.ISO_8859_1);
		return s.replace(from, to).getBytes(StandardCharsets.ISO_8859_1);
	}

	static int hot(int i) {
		return i * 31 + 7;
	}

	static int cold(int i) {
		return i - 1;
	}

	@Test
	void tellsStrategiesAndCompiledLevels() throws Exception {
		CompilationSystem cs = jvm.getCompilationSystem();
		List strategies = cs.getCodeGenerationStrategies();
		assertEquals("interpreter", ((CodeGenerationStrategy) strategies.get(0)).getDescription());
		CodeGenerationStrategy top = (CodeGenerationStrategy) strategies.get(strategies.size() - 1);
		// Levels are numbered by position, with the interpreter at 0.
		assertEquals(strategies.size() - 1, top.getLevel());
		Method hot = ClassJobsTest.class.getDeclaredMethod("hot", int.class);
		Method cold = ClassJobsTest.class.getDeclaredMethod("cold", int.class);
		await(() -> {
			// hot is called until the compiler picks it up. cold is never called, so it stays
			// uncompiled until forced.
			for (int i = 0; i < 100000; i++) {
				hot(i);
			}
			return cs.isCompiled(hot);
		});
		assertTrue(cs.getCodeGenerationStrategy(hot).getLevel() > 0);
		assertFalse(cs.isCompiled(cold));
		assertTrue(cs.forceCompilation(cold, top));
		assertEquals(top.isOptimizing(), cs.isOptimized(cold));
		assertEquals(top.isOptimizing(), cs.isOptimizing());
		cs.setOptimizing(!top.isOptimizing());
		assertEquals(!top.isOptimizing(), cs.isOptimizing());
		// Restores the optimizing setting it had before.
		cs.setOptimizing(top.isOptimizing());
	}

	static int warm(int i) {
		return i * 17 ^ 5;
	}

	@Test
	void notifiesCompilations() throws Exception {
		CompilationSystem cs = jvm.getCompilationSystem();
		Method warm = ClassJobsTest.class.getDeclaredMethod("warm", int.class);
		List<CompilationEvent> events = new CopyOnWriteArrayList<CompilationEvent>();
		CompilationListener l = events::add;
		cs.addCompilationListener(l);
		await(() -> {
			for (int i = 0; i < 100000; i++) {
				warm(i);
			}
			return events.stream().anyMatch(e -> warm.equals(e.getMethod()));
		});
		cs.removeCompilationListener(l);
		CompilationEvent e = events.stream().filter(x -> warm.equals(x.getMethod())).findFirst().get();
		assertTrue(e.getCodeGenerationStrategy().getLevel() > 0 && e.getCompilationTime() > 0);
	}

	static void work(boolean fail) throws InterruptedException {
		Thread.sleep(2);
		if (fail) {
			throw new IllegalStateException();
		}
	}

	@Test
	void countsAndTimesInvocations() throws Exception {
		ProfilingSystem ps = jvm.getProfilingSystem();
		Method work = ClassJobsTest.class.getDeclaredMethod("work", boolean.class);
		Constructor boom = Boom.class.getDeclaredConstructor();
		ps.setInvocationCountEnabled(work, true);
		ps.setTimingEnabled(work, true);
		ps.setInvocationCountEnabled(boom, true);
		work(false);
		assertThrows(IllegalStateException.class, () -> work(true));
		new Boom();
		assertEquals(2, ps.getInvocationCount(work));
		assertEquals(1, ps.getInvocationCount(boom));
		// Two calls each sleeping 2 ms take at least 4,000,000 ns.
		assertTrue(ps.getTiming(work) >= 4000000L, "" + ps.getTiming(work));
		ps.setInvocationCountEnabled(work, false);
		// This call is not counted, since counting is off. Re-enabling keeps the earlier 2, so the
		// total becomes 3.
		work(false);
		ps.setInvocationCountEnabled(work, true);
		work(false);
		assertEquals(3, ps.getInvocationCount(work));
		ps.setTimingEnabled(work, false);
		ps.setInvocationCountEnabled(work, false);
		ps.setInvocationCountEnabled(boom, false);

		RunnableMemberProfileEntry view = ps.newMethodProfileEntry(work).getResetableInstance();
		assertEquals(view, view);
		view.setInvocationCountEnabled(true);
		work(false);
		view.setInvocationCountEnabled(false);
		// Enabling resets the view's count, so only the next call is counted; enabling once more
		// gives 0.
		view.setInvocationCountEnabled(true);
		work(false);
		assertEquals(1, view.getInvocations());
		view.setInvocationCountEnabled(true);
		assertEquals(0, view.getInvocations());
	}

	@Test
	void countsThrownExceptions() throws Exception {
		ProfilingSystem ps = jvm.getProfilingSystem();
		// String is not a Throwable, so it is refused.
		assertThrows(ClassCastException.class, () -> ps.setExceptionCountEnabled(String.class, true, false));
		ps.setExceptionCountEnabled(SubBoom.class, true, false);
		// The third argument counts subclasses too. Boom counts its own throw and both SubBoom
		// throws, 3; SubBoom counts only its own, 2.
		ps.setExceptionCountEnabled(Boom.class, true, true);
		for (int i = 0; i < 3; i++) {
			try {
				throw i == 0 ? new Boom() : new SubBoom();
			} catch (Boom e) {
			}
		}
		assertEquals(2, ps.getExceptionCount(SubBoom.class));
		assertEquals(3, ps.getExceptionCount(Boom.class));
		ExceptionProfileEntry entry = ps.newExceptionProfileEntry(Boom.class);
		entry.setSingleEnabled(true);
		Map counts = entry.getSingleCounts();
		assertEquals(2L, counts.get(SubBoom.class));
		assertEquals(1L, counts.get(Boom.class));
		// Disabling resets the count to 0.
		ps.setExceptionCountEnabled(SubBoom.class, false, false);
		assertEquals(0, ps.getExceptionCount(SubBoom.class));
		ps.setExceptionCountEnabled(SubBoom.class, true, false);
		try {
			throw new SubBoom();
		} catch (SubBoom e) {
		}
		assertEquals(1, ps.getExceptionCount(SubBoom.class));
		// Enabling again restarts the count even while counting is already on.
		ps.setExceptionCountEnabled(SubBoom.class, true, false);
		assertEquals(0, ps.getExceptionCount(SubBoom.class));
		ps.setExceptionCountEnabled(Boom.class, false, false);
		// The composite count starts again at 0, so the single SubBoom gives 1.
		ps.setExceptionCountEnabled(Boom.class, true, true);
		try {
			throw new SubBoom();
		} catch (SubBoom e) {
		}
		assertEquals(1, ps.getExceptionCount(Boom.class));
		ps.setExceptionCountEnabled(Boom.class, false, false);
		ps.setExceptionCountEnabled(SubBoom.class, false, false);
		entry.setSingleEnabled(false);
	}

	@Test
	void everyEnableRestartsTheCompositeCount() throws Exception {
		ProfilingSystem ps = jvm.getProfilingSystem();
		ps.setExceptionCountEnabled(IllegalStateException.class, true, true);
		for (int i = 0; i < 5; i++) {
			try {
				// Three plain throws and two of the subclass Stale. All are counted, but the
				// enable below restarts the count.
				throw i < 3 ? new IllegalStateException() : new Stale();
			} catch (IllegalStateException e) {
			}
		}
		ps.setExceptionCountEnabled(IllegalStateException.class, true, true);
		assertEquals(0, ps.getExceptionCount(IllegalStateException.class));
		ps.setExceptionCountEnabled(IllegalStateException.class, true, true);
		assertEquals(0, ps.getExceptionCount(IllegalStateException.class));
		ps.setExceptionCountEnabled(IllegalStateException.class, false, false);
	}
}
