/*
 * Runs finalizers in Java for objects that native methods hand out. A daemon thread takes batches
 * of pending objects, and runFinalization and runAllFinalizers each start a separate thread in the
 * root thread group and wait for it to drain its queue. doFinalize swallows every Throwable, so
 * one failing finalizer cannot end any of these loops.
 */
package jrockit.memory;

import java.security.AccessController;
import java.security.PrivilegedAction;

import jrockit.vm.GC;

public class Finalizer {
    public static native void register(Object ref);
    private static native void runFinalizer(Object obj);

    private static void doFinalize(Object obj) {
        try {
            runFinalizer(obj);
        } catch (Throwable t) { }
    }

    private static native Object getPendingFinalizee(boolean wait);
    private static native int getFinalizeeVectorSize();
    private static native int waitForFinalizees(Object[] finalizees);
    private static native Object getUnfinalizedFinalizee();

    /**
     * Follows parent links until getParent returns null, so the result is the root group rather
     * than the caller's group.
     */
    private static ThreadGroup getTopThreadGroup() {
        ThreadGroup top = Thread.currentThread().getThreadGroup();
        ThreadGroup parent = top;
        while (parent != null) {
            top = parent;
            parent = top.getParent();
        }
        return top;
    }

    /**
     * doPrivileged lets the thread be created in the root group regardless of the caller's
     * permissions. The caller blocks on join, and an interrupt ends only the wait, not the thread.
     */
    private static void forkSecondaryFinalizer(final Runnable proc, final String name) {
        AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    Thread thread = new Thread(getTopThreadGroup(), proc, name);
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException x) {
                    }
                    return null;
                }});
    }

    public static void runFinalization() {
        forkSecondaryFinalizer(new Runnable() {
                public void run() {
                    while (true) {
                        // Asks without waiting, so a null result once the queue drains ends the loop.
                        Object obj = getPendingFinalizee(false);
                        if (obj == null) {
                            break;
                        }
                        doFinalize(obj);
                    }
                }}, "Secondary Finalizer");
    }

    public static void runAllFinalizers() {
        forkSecondaryFinalizer(new Runnable() {
                public void run() {
                    while (true) {
                        Object obj = getUnfinalizedFinalizee();
                        // An empty result is retried once after a full collection, which may find
                        // more objects, before the loop stops.
                        if (obj == null) {
                            GC.runFullGc();
                            obj = getUnfinalizedFinalizee();
                        }
                        if (obj == null) {
                            break;
                        }
                        doFinalize(obj);
                    }
                }}, "Unsafe Secondary Finalizer");
    }

    public static void startFinalizerThread() {
        Thread thread = new Thread(
                getTopThreadGroup(), new Runnable() {
                        public void run() {
                            // The buffer is sized once; each wait fills its first n slots, and a
                            // count of zero or less ends the thread.
                            Object[] finalizees = new Object[getFinalizeeVectorSize()];
                            int n = waitForFinalizees(finalizees);
                            while (n > 0) {
                                for (int i = 0; i < n; i++) {
                                    doFinalize(finalizees[i]);
                                    // Clearing the slot keeps the buffer from holding the object
                                    // until the next batch.
                                    finalizees[i] = null;
                                }
                                n = waitForFinalizees(finalizees);
                            }
                        }}, "Finalizer");
        // NORM_PRIORITY + 3 is 8 with the standard constants; as a daemon thread it does not keep
        // the VM from exiting.
        thread.setPriority(Thread.NORM_PRIORITY + 3);
        thread.setDaemon(true);
        thread.start();
    }
}
