package jrockit.vm;

import java.security.AccessControlContext;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.LockSupport;

/**
 * The VM's per-thread state. Each Java thread gets a VM thread handle, an int from 1 to
 * MAX_THREADS - 1, the first time it is asked for; its thread index is the handle times 4, so it
 * is never 0 and fits the owner bits 0xfffc of a thin lock word. Handles of threads that have
 * terminated are handed out again once all others are taken.
 * <p>
 * Blocking uses java.util.concurrent.locks.LockSupport: a blocked thread parks until its lock
 * state reads active, and the thread that makes it active unparks it.
 */
public class Threads {

    private static final int STATE_ACTIVE       =  0;
    private static final int STATE_WAITING      = -1;
    private static final int STATE_BLOCKED      = -2;

    /**
     * Number of handles; the largest thread index is (MAX_THREADS - 1) * 4 = 0xfffc.
     */
    private static final int MAX_THREADS = 0x4000;

    /**
     * The state of one thread.
     */
    private static final class VMThread {
        final Thread thread;
        final int handle;
        /**
         * A thread starts active, so it does not block in awaitActive before anything has queued
         * it.
         */
        final AtomicInteger lockState = new AtomicInteger(STATE_ACTIVE);
        volatile Thread lockNext;
        volatile Thread waitNext;
        volatile long notifiedBy;
        volatile Object blockThreadStop;
        volatile Object blockingOnObject;
        volatile int blockingOnThreadIdx;
        volatile Object currentWaitingObject;
        volatile int threadStatus;
        volatile long monitorBlockedCount;
        volatile long monitorBlockedTime;
        volatile long monitorWaitedCount;
        volatile long monitorWaitedTime;
        volatile Object cooperativeUnlockObject;
        AccessControlContext accessControlContext;
        int privilegedCallerClass;
        final ArrayList pinned = new ArrayList();

        VMThread(Thread thread, int handle) {
            this.thread = thread;
            this.handle = handle;
        }
    }

    private static final Map byThread = new ConcurrentHashMap();
    private static final AtomicReferenceArray byHandle = new AtomicReferenceArray(MAX_THREADS);
    /**
     * Guarded by the byHandle lock. Every handle below it has been handed out at least once.
     */
    private static int nextHandle = 1;
    private static final ThreadLocal current = new ThreadLocal();

    /**
     * Returns the state of a thread, giving it a handle if it has none yet.
     */
    private static VMThread state(Thread t) {
        // Lock-free path for threads that already have a handle.
        VMThread vt = (VMThread) byThread.get(t);
        if (vt != null) {
            return vt;
        }
        synchronized (byHandle) {
            // Checked again under the lock, so two callers asking for the same new thread do not
            // give it two handles.
            vt = (VMThread) byThread.get(t);
            if (vt == null) {
                vt = new VMThread(t, newHandle());
                // Stored in byHandle before byThread, so a handle taken from a state found through
                // byThread already resolves.
                byHandle.set(vt.handle, vt);
                byThread.put(t, vt);
            }
        }
        return vt;
    }

    /**
     * Returns a free handle; called with the byHandle lock held.
     */
    private static int newHandle() {
        // Fresh handles come first; free slots are searched only after all 0x3fff have been handed
        // out.
        if (nextHandle < MAX_THREADS) {
            return nextHandle++;
        }
        // Starts at 1 because handle 0 would give thread index 0.
        for (int i = 1; i < MAX_THREADS; i++) {
            VMThread vt = (VMThread) byHandle.get(i);
            if (vt == null) {
                return i;
            }
            // The terminated thread's state leaves byThread here, and the caller overwrites its
            // byHandle slot.
            if (vt.thread.getState() == Thread.State.TERMINATED) {
                byThread.remove(vt.thread);
                return i;
            }
        }
        throw new InternalError("More than " + (MAX_THREADS - 1) + " live threads");
    }

    private static VMThread currentState() {
        // Cached per thread, so the current thread skips the map lookup after its first call.
        VMThread vt = (VMThread) current.get();
        if (vt == null) {
            vt = state(Thread.currentThread());
            current.set(vt);
        }
        return vt;
    }

    /**
     * A handle not handed out yet gives null. One outside 0 to MAX_THREADS - 1 throws
     * IndexOutOfBoundsException.
     */
    private static VMThread state(int vmThread) {
        return (VMThread) byHandle.get(vmThread);
    }

    /*
     * Thread identity
     */

    public static int getCurrentVMThread() {
        return currentState().handle;
    }

    public static int getVMThread(Thread t) {
        return state(t).handle;
    }

    public static Thread getThread(int vmThread) {
        return state(vmThread).thread;
    }

    /**
     * Returns the thread index of a VM thread: a non-zero multiple of 4 below 0x10000.
     */
    public static int getThreadIndex(int vmThread) {
        // Example: handle 3 gives index 12 (0xc), and handle 0x3fff gives 0xfffc.
        return vmThread << 2;
    }

    /**
     * Returns the id by which a thread is named as the notifier of another; never 0.
     */
    public static long getId(Thread t) {
        // Thread ids are positive, so 0 stays free to mean not notified.
        return t.getId();
    }

    /*
     * Scheduling
     */

    public static void yield() {
        Thread.yield();
    }

    /**
     * Sleeps for the given time. An interrupt neither ends the sleep nor is lost: it is set again
     * afterwards.
     */
    public static void sleep(int millis) {
        // The interrupt is cleared first, since parkNanos returns at once while it is set and the
        // sleep would become a busy loop.
        boolean interrupted = Thread.interrupted();
        // Computed in long, so a large millis does not overflow: 1000 ms puts the deadline
        // 1,000,000,000 ns ahead.
        long deadline = System.nanoTime() + millis * 1000000L;
        long left;
        while ((left = deadline - System.nanoTime()) > 0) {
            // parkNanos may return early; the loop parks again for the time that is left.
            LockSupport.parkNanos(left);
            interrupted |= Thread.interrupted();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /*
     * Lock state: 0 active, -1 waiting to be notified, -2 blocked, -3 spinning before blocking
     */

    public static int getLockState(int vmThread) {
        return state(vmThread).lockState.get();
    }

    public static void setLockState(int vmThread, int lockState) {
        state(vmThread).lockState.set(lockState);
    }

    /**
     * Atomically changes the lock state from one value to another; returns false, changing
     * nothing, if the state was not the expected one.
     */
    public static boolean changeLockState(int vmThread, int from, int to) {
        return state(vmThread).lockState.compareAndSet(from, to);
    }

    /*
     * Signals
     */

    /**
     * Blocks the current thread until another thread has set its lock state to active. Interrupts
     * do not end the wait; they are kept for later.
     */
    public static void waitForUnblockSignal() {
        awaitActive(currentState());
    }

    private static void awaitActive(VMThread vt) {
        boolean interrupted = false;
        // The state is read again after every wake, since park may return spuriously and an unpark
        // may come before the park.
        while (vt.lockState.get() != STATE_ACTIVE) {
            LockSupport.park(vt);
            // Clearing the interrupt keeps later parks from returning at once.
            interrupted |= Thread.interrupted();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Blocks the current thread, which is in the wait queue of o, until it is notified and then
     * handed the lock (its lock state set to active), or until millis (0: no limit) have passed or
     * it is interrupted. A thread that times out or is interrupted sets its own state back to
     * active; if a notification has already moved it to the lock queue, it waits on for the lock
     * as a notified thread.
     *
     * @return true when notified, false on a timeout or an interrupt
     */
    public static boolean waitForNotifySignal(long millis, Object o) {
        VMThread vt = currentState();
        // The cap keeps the nanosecond product at most Long.MAX_VALUE / 2, so the deadline
        // arithmetic does not overflow.
        long deadline = System.nanoTime() + Math.min(millis, Long.MAX_VALUE / 2000000L) * 1000000L;
        for (;;) {
            // Checked first, so a notification that comes together with an interrupt or a timeout
            // still counts as one.
            if (vt.lockState.get() == STATE_ACTIVE) {
                return true;
            }
            long left = deadline - System.nanoTime();
            // isInterrupted leaves the flag set for the caller to see.
            if (Thread.currentThread().isInterrupted() || (millis != 0 && left <= 0)) {
                // Only a thread still waiting may leave on its own. If the CAS fails, a notifier
                // has already changed the state, and the thread must wait until it is made active.
                if (vt.lockState.compareAndSet(STATE_WAITING, STATE_ACTIVE)) {
                    return false;
                }
                awaitActive(vt);
                return true;
            }
            if (millis == 0) {
                // o is the blocker, so thread dumps show the object waited on.
                LockSupport.park(o);
            } else {
                LockSupport.parkNanos(o, left);
            }
        }
    }

    /**
     * Wakes a VM thread blocked in waitForUnblockSignal or waitForNotifySignal.
     */
    public static void signalWaiter(int vmThread) {
        // An unpark that comes before the park is kept as a permit, so a signal sent just before
        // the waiter parks is not lost.
        LockSupport.unpark(state(vmThread).thread);
    }

    /*
     * Lock queue and wait queue links
     */

    public static Thread getLockNext(Thread t) {
        return state(t).lockNext;
    }

    public static void setLockNext(Thread t, Thread next) {
        state(t).lockNext = next;
    }

    public static Thread getWaitNext(Thread t) {
        return state(t).waitNext;
    }

    public static void setWaitNext(Thread t, Thread next) {
        state(t).waitNext = next;
    }

    /*
     * Notification and interrupts
     */

    /**
     * Records the id of the thread that notified t; 0 means not notified.
     */
    public static void setNotifiedBy(Thread t, long notifierId) {
        state(t).notifiedBy = notifierId;
    }

    public static boolean isNotified(Thread t) {
        return state(t).notifiedBy != 0;
    }

    /**
     * Returns whether t is interrupted, and clears the interrupt if asked to and t is the current
     * thread.
     */
    public static boolean isInterrupted(Thread t, boolean clear) {
        if (clear && t == Thread.currentThread()) {
            // Thread.interrupted only clears the current thread's flag; another thread's interrupt
            // is only read.
            return Thread.interrupted();
        }
        return t.isInterrupted();
    }

    /**
     * Returns the stop marker of t: null when none is set, t itself when no stop has arrived.
     */
    public static Object getBlockThreadStop(Thread t) {
        return state(t).blockThreadStop;
    }

    public static void setBlockThreadStop(Thread t, Object marker) {
        state(t).blockThreadStop = marker;
    }

    /*
     * Blocking information, status and counts
     */

    public static Object getBlockingOnObject(Thread t) {
        return state(t).blockingOnObject;
    }

    public static void setBlockingOnObject(Thread t, Object o) {
        state(t).blockingOnObject = o;
    }

    public static int getBlockingOnThreadIdx(Thread t) {
        return state(t).blockingOnThreadIdx;
    }

    public static void setBlockingOnThreadIdx(Thread t, int threadIdx) {
        state(t).blockingOnThreadIdx = threadIdx;
    }

    public static void setCurrentWaitingObject(Thread t, Object o) {
        state(t).currentWaitingObject = o;
    }

    /**
     * Sets the thread status, in the bits of JVMTI thread states (5 running, 1025 blocked on a
     * monitor, 401/417 waiting in Object.wait, 657/673 parked).
     */
    public static void setThreadStatus(Thread t, int status) {
        state(t).threadStatus = status;
    }

    public static void incrementMonitorBlockedCount(int vmThread) {
        state(vmThread).monitorBlockedCount++;
    }

    public static void incrementMonitorBlockedTime(int vmThread, long millis) {
        state(vmThread).monitorBlockedTime += millis;
    }

    public static void incrementMonitorWaitedCount(int vmThread) {
        state(vmThread).monitorWaitedCount++;
    }

    public static void incrementMonitorWaitedTime(int vmThread, long millis) {
        state(vmThread).monitorWaitedTime += millis;
    }

    /**
     * Returns the object whose lazy unlock the thread has been asked to do, or null.
     */
    public static Object getCooperativeUnlockObject(int vmThread) {
        return state(vmThread).cooperativeUnlockObject;
    }

    /*
     * Access control
     */

    public static AccessControlContext getAccessControlContext(Thread t) {
        return state(t).accessControlContext;
    }

    public static void setAccessControlContext(Thread t, AccessControlContext acc) {
        state(t).accessControlContext = acc;
    }

    public static int getPrivilegedCallerClass(int vmThread) {
        return state(vmThread).privilegedCallerClass;
    }

    public static void setPrivilegedCallerClass(int vmThread, int classId) {
        state(vmThread).privilegedCallerClass = classId;
    }

    /*
     * Pinning, last in first out per thread
     */

    public static void pinObject(Object o) {
        currentState().pinned.add(o);
    }

    public static void unpinLastObject() {
        ArrayList pinned = currentState().pinned;
        // remove(int) drops the last pinned object by index. Unpinning with nothing pinned throws
        // IndexOutOfBoundsException.
        pinned.remove(pinned.size() - 1);
    }

    public static void pinObject(int vmThread, Object o) {
        state(vmThread).pinned.add(o);
    }

    public static void unpinLastObject(int vmThread) {
        ArrayList pinned = state(vmThread).pinned;
        pinned.remove(pinned.size() - 1);
    }
}
