/*
 * Stand-in for the original VM's natives of bea.jmapi.ExceptionProfileImpl: the constructors of java.lang.Throwable
 * are instrumented (ProfilingSupport), and each Throwable this JVM creates to throw is counted under its exact class
 * while some entry has counting on for that class (its own type, or a supertype with subclasses included).
 */
package vmstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.bea.jvm.NotAvailableException;

public final class ExceptionProfileImplNatives {

	/** Per class, the Throwables of exactly that class counted. */
	private static final Map<Class, AtomicLong> counts = new ConcurrentHashMap<Class, AtomicLong>();

	/** Per entry with counting on: its type, and whether subclasses count. */
	private static final Map<Object, Object[]> enabled = new WeakHashMap<Object, Object[]>();

	/** The entries' settings, as an array read without locking by each count. */
	private static volatile Object[][] active = new Object[0][];

	/** True while this thread counts a Throwable: Throwables created meanwhile are the stand-in's own. */
	private static final ThreadLocal<Boolean> counting = new ThreadLocal<Boolean>();

	public static void checkAvailable(Object profile) {
	}

	public static boolean setSingleEnabled0(Object profile, Class type, boolean on) {
		return set(profile, type, 0, on);
	}

	public static boolean setCompositeEnabled0(Object profile, Class type, boolean on) {
		return set(profile, type, 1, on);
	}

	private static synchronized boolean set(Object profile, Class type, int which, boolean on) {
		Object[] s = enabled.get(profile);
		if (s == null) {
			s = new Object[] { type, Boolean.FALSE, Boolean.FALSE };
		}
		s[1 + which] = on;
		if (s[1] == Boolean.TRUE || s[2] == Boolean.TRUE) {
			try {
				ProfilingSupport.countThrowables();
			} catch (Exception e) {
				throw new NotAvailableException(e.toString());
			}
			enabled.put(profile, s);
		} else {
			enabled.remove(profile);
		}
		List<Object[]> now = new ArrayList<Object[]>();
		for (Object[] e : enabled.values()) {
			now.add(e.clone());
		}
		active = now.toArray(new Object[now.size()][]);
		return on;
	}

	public static long getSingleCount0(Object profile, Class type) {
		AtomicLong n = counts.get(type);
		return n != null ? n.get() : 0L;
	}

	public static long getCompositeCount0(Object profile, Class type) {
		long sum = 0L;
		for (Map.Entry<Class, AtomicLong> e : counts.entrySet()) {
			if (type.isAssignableFrom(e.getKey())) {
				sum += e.getValue().get();
			}
		}
		return sum;
	}

	public static Object[] getSingleCounts0(Object profile, Class type) {
		List<Class> classes = new ArrayList<Class>();
		List<Long> values = new ArrayList<Long>();
		for (Map.Entry<Class, AtomicLong> e : counts.entrySet()) {
			if (type.isAssignableFrom(e.getKey())) {
				classes.add(e.getKey());
				values.add(e.getValue().get());
			}
		}
		long[] n = new long[values.size()];
		for (int i = 0; i < n.length; i++) {
			n[i] = values.get(i);
		}
		return new Object[] { classes.toArray(new Class[classes.size()]), n };
	}

	/** Called as each Throwable is created. */
	static void thrown(Throwable t) {
		Object[][] a = active;
		if (a.length == 0 || counting.get() != null) {
			return;
		}
		counting.set(Boolean.TRUE);
		try {
			Class c = t.getClass();
			for (Object[] s : a) {
				if (s[0] == c && s[1] == Boolean.TRUE || s[2] == Boolean.TRUE && ((Class) s[0]).isAssignableFrom(c)) {
					AtomicLong n = counts.get(c);
					if (n == null) {
						counts.putIfAbsent(c, new AtomicLong());
						n = counts.get(c);
					}
					n.incrementAndGet();
					return;
				}
			}
		} finally {
			counting.remove();
		}
	}
}
