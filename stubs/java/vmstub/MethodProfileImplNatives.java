/*
 * Stand-in for the original VM's natives of bea.jmapi.MethodProfileImpl: each entry gets two counters in a direct
 * buffer (invocations, then nanoseconds spent; timingScale 1, so timings read in nanoseconds). Once counting or timing
 * is turned on, the member's class is instrumented (ProfilingSupport) so that each real invocation adds to the
 * counters of its entries that have it on.
 */
package vmstub;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.bea.jvm.NotAvailableException;

public final class MethodProfileImplNatives {

	private static final VarHandle COUNTER = MethodHandles.byteBufferViewVarHandle(long[].class, ByteOrder.nativeOrder());

	private static final AtomicLong ids = new AtomicLong();

	private static final Map<Long, Entry> entries = new ConcurrentHashMap<Long, Entry>();

	/** Per profiled member's id, its entries with counting or timing turned on at some time. */
	private static final Map<Integer, Entry[]> members = new ConcurrentHashMap<Integer, Entry[]>();

	/** Per thread, the profiled members entered and not yet left, with their start times. */
	private static final ThreadLocal<Frames> frames = new ThreadLocal<Frames>() {
		protected Frames initialValue() {
			return new Frames();
		}
	};

	private static final class Entry {
		final AccessibleObject member;
		final ByteBuffer counters;
		int memberId;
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
		long id = ids.incrementAndGet();
		set(profile, "entry", id);
		entries.put(id, new Entry((AccessibleObject) get(profile, "member"), counters));
	}

	public static synchronized void setEnabled0(Object profile, boolean invocations, boolean timing) {
		Entry e = entries.get(get(profile, "entry"));
		if ((invocations || timing) && e.memberId == 0) {
			try {
				e.memberId = ProfilingSupport.profile(e.member);
			} catch (Exception x) {
				throw new NotAvailableException(x.toString());
			}
			Entry[] old = members.get(e.memberId);
			Entry[] now = old == null ? new Entry[1] : Arrays.copyOf(old, old.length + 1);
			now[now.length - 1] = e;
			members.put(e.memberId, now);
		}
		e.invocations = invocations;
		e.timing = timing;
	}

	/** Frees the entry; the member's class is instrumented again without it once no entry profiles it. */
	public static synchronized void finalize(Object profile) throws Exception {
		Entry e = entries.remove(get(profile, "entry"));
		if (e == null || e.memberId == 0) {
			return;
		}
		List<Entry> left = new ArrayList<Entry>(Arrays.asList(members.get(e.memberId)));
		left.remove(e);
		if (left.isEmpty()) {
			members.remove(e.memberId);
			ProfilingSupport.unprofile(e.member);
		} else {
			members.put(e.memberId, left.toArray(new Entry[left.size()]));
		}
	}

	/** Called by an instrumented member as it starts. */
	static void enter(int id) {
		Frames f = frames.get();
		if (f.n == f.ids.length) {
			f.ids = Arrays.copyOf(f.ids, f.n * 2);
			f.starts = Arrays.copyOf(f.starts, f.n * 2);
		}
		f.ids[f.n] = id;
		f.starts[f.n++] = System.nanoTime();
		Entry[] es = members.get(id);
		for (int i = 0; es != null && i < es.length; i++) {
			if (es[i].invocations) {
				COUNTER.getAndAdd(es[i].counters, 0, 1L);
			}
		}
	}

	/** Called by an instrumented member as it returns or throws: drops its frame (and any left by a throw) and adds its time. */
	static void exit(int id) {
		long now = System.nanoTime();
		Frames f = frames.get();
		for (int i = f.n - 1; i >= 0; i--) {
			if (f.ids[i] == id) {
				f.n = i;
				Entry[] es = members.get(id);
				for (int j = 0; es != null && j < es.length; j++) {
					if (es[j].timing) {
						COUNTER.getAndAdd(es[j].counters, 8, now - f.starts[i]);
					}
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
