/*
 * Stand-in for the original VM's natives of bea.jmapi.MethodProfileImpl: each entry gets two counters in a direct
 * buffer (invocations, then nanoseconds spent; timingScale 1, so timings read in nanoseconds), and while counting or
 * timing is on, the member's class is instrumented (ProfilingSupport) so that each real invocation adds to them.
 */
package vmstub;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.bea.jvm.NotAvailableException;

public final class MethodProfileImplNatives {

	private static final VarHandle COUNTER = MethodHandles.byteBufferViewVarHandle(long[].class, ByteOrder.nativeOrder());

	private static final AtomicInteger ids = new AtomicInteger();

	private static final Map<Integer, Entry> entries = new ConcurrentHashMap<Integer, Entry>();

	/** Per thread, the profiled members entered and not yet left, with their start times. */
	private static final ThreadLocal<Frames> frames = new ThreadLocal<Frames>() {
		protected Frames initialValue() {
			return new Frames();
		}
	};

	private static final class Entry {
		final AccessibleObject member;
		final ByteBuffer counters;
		volatile boolean invocations;
		volatile boolean timing;

		Entry(AccessibleObject member, ByteBuffer counters) {
			this.member = member;
			this.counters = counters;
		}
	}

	private static final class Frames {
		int[] ids = new int[16];
		long[] starts = new long[16];
		int n;
	}

	public static void initIDs() {
	}

	public static void init(Object profile) throws Exception {
		ByteBuffer counters = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder());
		Method create = profile.getClass().getDeclaredMethod("createLongBuffer", ByteBuffer.class);
		create.setAccessible(true);
		set(profile, "invocationCount", create.invoke(profile, counters.slice(0, 8)));
		set(profile, "timingCount", create.invoke(profile, counters.slice(8, 8)));
		set(profile, "timingScale", 1L);
		int id = ids.incrementAndGet();
		set(profile, "entry", (long) id);
		entries.put(id, new Entry((AccessibleObject) get(profile, "member"), counters));
	}

	public static void setEnabled0(Object profile, boolean invocations, boolean timing) {
		int id = (int) (long) (Long) get(profile, "entry");
		Entry e = entries.get(id);
		e.invocations = invocations;
		e.timing = timing;
		if (invocations || timing) {
			try {
				ProfilingSupport.profile(e.member, id);
			} catch (Exception x) {
				throw new NotAvailableException(x.toString());
			}
		}
	}

	public static void finalize(Object profile) throws Exception {
		Entry e = entries.remove((int) (long) (Long) get(profile, "entry"));
		if (e != null) {
			ProfilingSupport.unprofile(e.member);
		}
	}

	/** Called by an instrumented member as it starts. */
	static void enter(int id) {
		Frames f = frames.get();
		if (f.n == f.ids.length) {
			f.ids = java.util.Arrays.copyOf(f.ids, f.n * 2);
			f.starts = java.util.Arrays.copyOf(f.starts, f.n * 2);
		}
		f.ids[f.n] = id;
		f.starts[f.n++] = System.nanoTime();
		Entry e = entries.get(id);
		if (e != null && e.invocations) {
			COUNTER.getAndAdd(e.counters, 0, 1L);
		}
	}

	/** Called by an instrumented member as it returns or throws: drops its frame (and any left by a throw) and adds its time. */
	static void exit(int id) {
		long now = System.nanoTime();
		Frames f = frames.get();
		for (int i = f.n - 1; i >= 0; i--) {
			if (f.ids[i] == id) {
				f.n = i;
				Entry e = entries.get(id);
				if (e != null && e.timing) {
					COUNTER.getAndAdd(e.counters, 8, now - f.starts[i]);
				}
				return;
			}
		}
	}

	private static Object get(Object profile, String name) {
		try {
			Field f = profile.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(profile);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Object profile, String name, Object value) throws ReflectiveOperationException {
		Field f = profile.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(profile, value);
	}
}
