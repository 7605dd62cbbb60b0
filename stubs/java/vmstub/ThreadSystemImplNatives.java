/*
 * Stand-in for the original VM's natives of bea.jmapi.ThreadSystemImpl: the threads of this JVM, their counts from
 * the thread bean, and snapshots built from each thread's own state word (java.lang.Thread.threadStatus, which
 * holds the JVMTI thread-state bits) and its ThreadInfo: stack trace, locked monitors, the monitor it is blocked on
 * or waits on. A held monitor's lock type is recursive when the thread holds it more than once, fat when another
 * thread is blocked on it or waits on it, else thin.
 */
package vmstub;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bea.jvm.NoSuchThreadException;
import com.bea.jvm.ThreadSnapshot;

public final class ThreadSystemImplNatives {

	private static final int NATIVE_METHOD = -2;

	private static Field threadStatus;

	private static Constructor<?> snapshot;

	private static Constructor<?> traceElement;

	private static Constructor<?> monitor;

	private static Field monitorClassName;

	private static Field monitorId;

	public static void initIDs() {
		try {
			ClassLoader l = ThreadSystemImplNatives.class.getClassLoader();
			threadStatus = Thread.class.getDeclaredField("threadStatus");
			threadStatus.setAccessible(true);
			snapshot = Class.forName("bea.jmapi.ThreadSnapshotImpl", false, l).getDeclaredConstructor(String.class,
				int.class, int.class, long.class, boolean.class, int.class, com.bea.jvm.CallTraceElement[].class,
				ThreadSnapshot.Monitor.class, ThreadSnapshot.Monitor.class);
			snapshot.setAccessible(true);
			traceElement = Class.forName("bea.jmapi.CallTraceElementImpl", false, l).getDeclaredConstructor(
				String.class, String.class, int.class, ThreadSnapshot.Monitor[].class, String.class);
			traceElement.setAccessible(true);
			Class<?> m = Class.forName("bea.jmapi.MonitorImpl", false, l);
			monitor = m.getDeclaredConstructor(Object.class, long.class, int.class);
			monitor.setAccessible(true);
			monitorClassName = m.getDeclaredField("className");
			monitorClassName.setAccessible(true);
			monitorId = m.getDeclaredField("id");
			monitorId.setAccessible(true);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static ThreadMXBean bean() {
		return ManagementFactory.getThreadMXBean();
	}

	public static int getTotalThreadCount(Object threads) {
		return bean().getThreadCount();
	}

	public static int getDaemonThreadCount(Object threads) {
		return bean().getDaemonThreadCount();
	}

	/** The live threads of all thread groups. */
	public static Thread[] getAllThreads0(Object threads) {
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null) {
			root = root.getParent();
		}
		Thread[] all = new Thread[root.activeCount() + 8];
		int n;
		while ((n = root.enumerate(all, true)) == all.length) {
			all = new Thread[all.length * 2];
		}
		Thread[] result = new Thread[n];
		System.arraycopy(all, 0, result, 0, n);
		return result;
	}

	public static Thread getThread(Object threads, long id) throws NoSuchThreadException {
		for (Thread t : getAllThreads0(threads)) {
			if (t.getId() == id) {
				return t;
			}
		}
		throw new NoSuchThreadException("No thread with id " + id);
	}

	public static Object getThreadSnapshots(Object threads, Thread[] list) {
		try {
			ThreadMXBean bean = bean();
			long[] ids = new long[list.length];
			for (int i = 0; i < list.length; i++) {
				ids[i] = list[i].getId();
			}
			ThreadInfo[] infos = bean.getThreadInfo(ids, bean.isObjectMonitorUsageSupported(), false);
			// Monitors some thread is blocked on or waits on: those are inflated.
			Map<Integer, Boolean> contended = new HashMap<Integer, Boolean>();
			for (ThreadInfo info : bean.getThreadInfo(bean.getAllThreadIds())) {
				if (info != null && info.getLockInfo() != null) {
					contended.put(info.getLockInfo().getIdentityHashCode(), Boolean.TRUE);
				}
			}
			Object result = Array.newInstance(snapshot.getDeclaringClass(), list.length);
			for (int i = 0; i < list.length; i++) {
				Array.set(result, i, snapshot(list[i], infos[i], contended));
			}
			return result;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object snapshot(Thread t, ThreadInfo info, Map<Integer, Boolean> contended) throws Exception {
		int bits = threadStatus.getInt(t);
		StackTraceElement[] stack = new StackTraceElement[0];
		MonitorInfo[] locked = new MonitorInfo[0];
		Object blockedOn = null;
		Object waitingOn = null;
		if (info != null && (bits & ThreadSnapshot.STATE_ALIVE) != 0) {
			if (t.isInterrupted()) {
				bits |= ThreadSnapshot.STATE_INTERRUPTED;
			}
			if (info.isInNative()) {
				bits |= ThreadSnapshot.STATE_IN_NATIVE;
			}
			if (info.isSuspended()) {
				bits |= ThreadSnapshot.STATE_SUSPENDED;
			}
			stack = info.getStackTrace();
			locked = info.getLockedMonitors();
			LockInfo lock = info.getLockInfo();
			if (lock != null && (bits & ThreadSnapshot.STATE_BLOCKED_ON_MONITOR_ENTER) != 0) {
				blockedOn = monitor(lock, info.getLockOwnerId(), 2);
			} else if (lock != null && (bits & ThreadSnapshot.STATE_IN_OBJECT_WAIT) != 0) {
				waitingOn = monitor(lock, info.getLockOwnerId(), 2);
			}
		}
		Object trace = Array.newInstance(traceElement.getDeclaringClass(), stack.length);
		for (int i = 0; i < stack.length; i++) {
			List<Object> held = new ArrayList<Object>();
			for (MonitorInfo m : locked) {
				if (m.getLockedStackDepth() == i) {
					int times = 0;
					for (MonitorInfo o : locked) {
						times += o.getIdentityHashCode() == m.getIdentityHashCode() ? 1 : 0;
					}
					held.add(monitor(m, t.getId(), times > 1 ? 3 : contended.containsKey(m.getIdentityHashCode()) ? 2 : 1));
				}
			}
			Object monitors = Array.newInstance(monitor.getDeclaringClass(), held.size());
			for (int j = 0; j < held.size(); j++) {
				Array.set(monitors, j, held.get(j));
			}
			StackTraceElement e = stack[i];
			Array.set(trace, i, traceElement.newInstance(e.getClassName(), e.getMethodName(),
				e.isNativeMethod() ? NATIVE_METHOD : e.getLineNumber(), monitors, e.getFileName()));
		}
		return snapshot.newInstance(t.getName(), state(bits), bits, t.getId(), t.isDaemon(), t.getPriority(), trace,
			blockedOn, waitingOn);
	}

	/** The synthetic state of a state bitmap. */
	private static int state(int bits) {
		if ((bits & ThreadSnapshot.STATE_SUSPENDED) != 0) {
			return ThreadSnapshot.THREAD_STATE_SUSPENDED;
		}
		if ((bits & ThreadSnapshot.STATE_BLOCKED_ON_MONITOR_ENTER) != 0) {
			return ThreadSnapshot.THREAD_STATE_LOCKED;
		}
		if ((bits & ThreadSnapshot.STATE_WAITING) != 0) {
			return ThreadSnapshot.THREAD_STATE_WAITING;
		}
		if ((bits & ThreadSnapshot.STATE_IN_NATIVE) != 0) {
			return ThreadSnapshot.THREAD_STATE_IO;
		}
		return ThreadSnapshot.THREAD_STATE_ACTIVE;
	}

	/** A MonitorImpl for the object a LockInfo names: its class name and identity hash are set from the LockInfo. */
	private static Object monitor(LockInfo lock, long owner, int type) throws Exception {
		Object m = monitor.newInstance(lock, owner, type);
		monitorClassName.set(m, lock.getClassName());
		monitorId.setInt(m, lock.getIdentityHashCode());
		return m;
	}
}
