/*
 * Stand-in for the original VM's natives of jrockit.vm.Locks: unmatched monitor enter and exit, the re-tagging of
 * the current thread's outermost lock token when its lock turns fat or thin again, the lazy unlocking checks, the
 * identity hash and park/unpark, computed from the lock words and tokens of VmObjectModel and this JVM's threads.
 */
package vmstub;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import jrockit.vm.Locks;
import jrockit.vm.Threads;

public final class LocksNatives {

	/** Per thread, the tokens of its unmatched enters of each object, innermost first. */
	private static final ThreadLocal<Map<Object, ArrayDeque<Object>>> UNMATCHED =
		ThreadLocal.withInitial(IdentityHashMap::new);

	private LocksNatives() {
	}

	public static void monitorEnterUnmatched(Object o) {
		try {
			Object token = Locks.monitorEnter(o);
			UNMATCHED.get().computeIfAbsent(o, k -> new ArrayDeque<Object>()).push(token);
		} catch (Throwable t) {
			VmObjectModel.U.throwException(t);
		}
	}

	public static void monitorExitUnmatched(Object o) {
		Map<Object, ArrayDeque<Object>> m = UNMATCHED.get();
		ArrayDeque<Object> tokens = m.get(o);
		if (tokens == null) {
			throw new IllegalMonitorStateException();
		}
		Object token = tokens.pop();
		if (tokens.isEmpty()) {
			m.remove(o);
		}
		try {
			Locks.monitorExit(token);
		} catch (Throwable t) {
			VmObjectModel.U.throwException(t);
		}
	}

	/** The current thread's outermost token for o, taken thin, is now a fat one. */
	public static void convertThinLockedToFatLocked(Object o) {
		VmObjectModel.Token t = VmObjectModel.outermost(o);
		if (t != null && (t.tag == 1 || t.tag == 3)) {
			t.tag = 6;
		}
	}

	/** The current thread's outermost token for o, made fat, is thin again. */
	public static void convertFatLockedToThinLocked(Object o) {
		VmObjectModel.Token t = VmObjectModel.outermost(o);
		if (t != null && t.tag == 6) {
			t.tag = 1;
		}
	}

	/**
	 * Takes back a lock that its owner released lazily (bit 2 of a thin lock word): 2 when it is free now, else 0.
	 */
	public static int checkLazyLocked(Object o) {
		VmObjectModel.State s = VmObjectModel.state(o);
		int word = s.lockWord.get();
		if ((word & 1) == 0 && (word & 0xfffc) != 0 && (word & 2) != 0
				&& s.lockWord.compareAndSet(word, (word & ~0xffff) | (1 << 16))) {
			return 2;
		}
		return 0;
	}

	/** How many locks of o the current thread holds through tokens the stand-in can see: its outermost one. */
	public static int getNumberOfLocks(Object o) {
		return checkIfThreadOwnsLock(o) && VmObjectModel.outermost(o) != null ? 1 : 0;
	}

	public static boolean checkIfThreadOwnsLock(Object lock) {
		int word = VmObjectModel.state(lock).lockWord.get();
		return (word & 1) == 0 && (word & 0xfffc) == Threads.getThreadIndex(Threads.getCurrentVMThread());
	}

	public static int getPrimitiveHashCode0(Object o) {
		return System.identityHashCode(o);
	}

	/** Parks the current thread for millis milliseconds, 0 without a limit. */
	public static void park0(long time) {
		if (time == 0) {
			LockSupport.park();
		} else {
			LockSupport.parkNanos(time * 1000000L);
		}
	}

	public static void unpark0(Thread thread) {
		LockSupport.unpark(thread);
	}
}
