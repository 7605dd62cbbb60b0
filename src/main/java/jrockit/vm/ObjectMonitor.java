/*
 * Holds one object's monitor state as a phantom reference to that object, enqueued on a single
 * queue shared by every monitor. Threads queued to lock the object, or waiting on it, are kept as
 * head and last pairs.
 */
package jrockit.vm;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

/**
 * Represents a JRockit object monitor.
 */
public final class ObjectMonitor extends PhantomReference {
    static {
        try {
            myQueue = new ReferenceQueue();
        } catch (Exception e) {
            InternalError err = new InternalError();
            err.initCause(e);
            throw err;
        }
    }

    ObjectMonitor(Object object) {
        super(object, myQueue);
    }
    
    static final private ReferenceQueue myQueue;

    Thread lockQueue = null;
    Thread lockLast = null;
    Thread waitQueue = null;
    Thread waitLast = null;
    int currentTIdx;
    int lastHolderTIdx;

    int mIndex;
    int lockQueueLength;
    int fatLockDeflationCount;
    boolean doNotSpin; // If an object never should be spun for.
    
    @Override
    public void clear() {
        // Drops the referent before the monitor goes to Locks.releaseMonitor.
        super.clear();
        Locks.releaseMonitor(this);
    }
}
