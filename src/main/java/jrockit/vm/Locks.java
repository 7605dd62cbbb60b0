/*
 * Implements Java object monitors on a lock word at header offset 4. A thin lock stores the
 * owner's thread index in bits 2 to 15; a fat lock sets bit 0 and stores an index into the shared
 * monitors table in bits 3 to 23. monitorEnter tries lockThin first and otherwise falls back to
 * monitorEnterSecondStage, which spins, yields or sleeps on thin locks, inflates them after long
 * contention, and takes fat locks through lockFat's queue. The low three bits of the returned
 * token then tell monitorExit how to release. On a fat word, bit 2 is a reservation guarding the
 * monitor's queues and owner fields; it is taken by getMonitorAndReserve and dropped by
 * releaseMonitorReservation or by deflation.
 */
package jrockit.vm;

import com.bea.jrockit.latency.Event;
import com.bea.jrockit.latency.RecordingManager;

import jrockit.annotations.NoInline;
import jrockit.annotations.NoSafePoint;
import jrockit.jra.Latency;

final public class Locks extends VM {

    /**
     * Per-thread lock states, read and swapped through Threads.getLockState and changeLockState. A
     * queued thread is SPINBLOCKED while it may spin, BLOCKED once it sleeps for a signal, ACTIVE
     * when the lock has been handed to it, and WAITING while inside wait.
     */
    private static final int STATE_ACTIVE       =  0;
    private static final int STATE_WAITING      = -1;
    private static final int STATE_BLOCKED      = -2;
    private static final int STATE_SPINBLOCKED  = -3;

    /**
     * Starting capacity of 16 for both the monitor table and the free-index stack; each doubles
     * when full.
     */
    static private final int INITIAL_MON_SIZE = 1 << 4;

    /**
     * Monitors indexed by the number stored in bits 3 to 23 of a fat lock word; slots are filled
     * by createMonitor and nulled by releaseMonitor, both under the spin lock on monitorLock.
     */
    public static ObjectMonitor[] monitors = new ObjectMonitor[INITIAL_MON_SIZE];
    /**
     * Stack of freed table indices, with nFreeMonitors entries in use; createMonitor pops from it
     * before taking a fresh index at maxUsedMonitor.
     */
    static private int[] freeMonitors = new int[INITIAL_MON_SIZE];
    static private int maxUsedMonitor = 0;
    static private int nFreeMonitors = 0;
    /**
     * Bit 0 of this object's own lock word serves as the spin lock for the table fields above, via
     * spinLockEnter and spinLockExit.
     */
    static private Object monitorLock = new Object();

    public static boolean threadContentionMonitoringIsEnabled = false;

    public static native void monitorEnterUnmatched (Object o);

    public static native void monitorExitUnmatched  (Object o);

    native private static void convertThinLockedToFatLocked(Object o);

    native private static void convertFatLockedToThinLocked(Object o);

    native private static void profMonitorWait(Object o, long timeout);

    native private static void profMonitorWaited(Object o, boolean interrupted);

    native private static void profMonitorContendedEnter(Object o);

    native private static void profMonitorContendedEntered(Object o);

    native private static void jvmpiMonitorContendedExit(Object o);

    /**
     * Returns false when monitorEnter produced a tag 5 token, whose exit does nothing. lockThin
     * and lockFat hand out that tag for recursive entry, and under store-free lazy unlocking also
     * for a word already naming this thread.
     */
    public static boolean monitorEnterForced(Object o) throws Throwable {
        int preToken = Memory.objectAsAddress(monitorEnter(o));
        int lockState = preToken & 7;
        return (lockState != 5);
    }

    /**
     * Releases without a token. A fat word (bit 0 set) goes through unlockFat with the reserved
     * monitor; otherwise a tag 1 token is built so that monitorExit zeroes the thin owner
     * half-word.
     */
    public static void monitorExitForced(Object o) throws Throwable {
        int i = Memory.getInt(o, 4);
        if ((i & 1) == 1) {
            unlockFat(o, Threads.getCurrentVMThread(), getMonitorAndReserve(o));
        } else {
            monitorExit(Memory.getLockToken(o, 1));
        }
    }

    /**
     * Returns the thin owner's index from bits 2 to 15, 0 if unowned, or -1 for a fat word, whose
     * bits there belong to the monitor index. For example, a half-word of 0x0048 yields 0x48.
     */
    private static int getThinLockOwner(Object o) {
        short s = Memory.getShort(o, 4);
        if ((s & 1) == 0) {   // thinlocked?
            return (s & 0xfffc);
        } else {
            return -1;
        }
    }

    /**
     * Polls bit 0 until it is clear. On multiprocessors it checks monitorContendedPollCount times,
     * with monitorContendedSpinCount pauses between checks, before yielding; on one CPU it checks
     * once per yield.
     */
    private static void waitForSpinLockRelease(Object o) {
        for (;;) {
            if (VM.isSMP) {
                for (int i = VM.monitorContendedPollCount;  i > 0; i--) {
                    for (int j = VM.monitorContendedSpinCount;  j > 0; j--) {
                        Intrinsics.microPause();
                    }
                    int i1 = Memory.getInt(o, 4);
                    if ((i1 & 1) == 0) {
                        return;
                    }
                }
            } else {
                int i1 = Memory.getInt(o, 4);
                if ((i1 & 1) == 0) {
                    return;
                }
            }
            Threads.yield();
        }
    }

    /**
     * Sets bit 0 by CAS, expecting the current word with that bit cleared, so the CAS fails while
     * another thread holds it; on failure it waits for the bit to clear and retries.
     */
    private static void spinLockEnter(Object o) {
        for (;;) {
            int i = Memory.getInt(o, 4) & ~1;
            if (i == Memory.cas(o, 4, i, i | 1)) {
                break;
            }
            waitForSpinLockRelease(o);
        }
    }

    /**
     * Clears bit 0 with a plain half-word store after a release barrier, so writes made under the
     * spin lock are visible before another thread can see it free. Only the holder may call this.
     */
    private static void spinLockExit(Object o) {
        short s = Memory.getShort(o, 4);
        s &= ~1;
        Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
        Memory.setShort(o, 4, s);
    }

    /**
     * Clears the reservation bit 2 (value 4) the same way. The caller must hold the reservation,
     * either taken by getMonitorAndReserve or installed by createMonitor with reserve set.
     */
    private static void releaseMonitorReservation(Object o) {
        short s = Memory.getShort(o, 4);
        s &= ~4;
        Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
        Memory.setShort(o, 4, s);
    }

    // Throws the pending stop exception, if any, and clears the block marker
    private static void checkThreadStopException(Thread t) throws Throwable {
        // The slot holds the thread itself as a marker meaning that stops are deferred and none
        // has arrived; anything else found there is the pending stop exception. The slot is
        // cleared before throwing, so the marker never outlives the region.
        Object stopException = Threads.getBlockThreadStop(t);
        Threads.setBlockThreadStop(t, null);
        if (stopException != t) {
            throw (Throwable) stopException;
        }
    }

    /**
     * Counts lazy-lock reverts in waitForThinRelease; reset to 0 each time lazyRevertNotify is
     * called after lazyUnlockingRevertNotifyInterval reverts.
     */
    private static int numLazyReverts = 0;

    /**
     * Results of the native checkLazyLocked, which waitForThinRelease tells apart only for lock
     * profiling counters.
     */
    private static final int CHECKLAZY_NOT_UNLOCKED      = 0;
    private static final int CHECKLAZY_UNLOCKED_BY_SUSPEND = 1;
    private static final int CHECKLAZY_UNLOCKED_CHEAP    = 2;

    /* Spins and yields until the monitor reservation bit is cleared. */
    public static void waitForMonitorRelease(Object o) {
        for (;;) {
            if (VM.isSMP) {
                for (int i = monitorContendedPollCount; i > 0; --i) {
                    for (int j = monitorContendedSpinCount; j > 0; --j) {
                        Intrinsics.microPause();
                    }
                    // isMonitorReserved also turns false once the word stops being fat, which lets
                    // getMonitorAndReserve notice deflation on its next read.
                    if (isMonitorReserved(o) == false) {
                        return;
                    }
                }
            } else {
                if (isMonitorReserved(o) == false) {
                    return;
                }
            }
            Threads.yield();
        }
    }

    /**
     * Reserved means both the fat bit 0 and the reservation bit 2 are set, hence the mask 5. A
     * thin word whose owner index happens to have bit 2 set does not count.
     */
    public static boolean isMonitorReserved(Object o) {
        int i = Memory.getInt(o, 4);
        if ((i & 5) == 5) {
            return true;
        } else {
            return false;
        }
    }

    // Reserves the fat lock monitor of the object; returns null if the object is not fat locked
    private static ObjectMonitor getMonitorAndReserve(Object o) {
        boolean retried = false;
        for (;;) {
            int mem = Memory.getInt(o, 4);
            // Bits 3 to 23 hold the table index; a word of 0x2D gives (0x2D & 0xfffff8) >>> 3 = 5.
            int index = (mem & 0xfffff8) >>> 3;
            if ((mem & 1) != 1) {   // not fatlocked
                return null;
            }
            // Expecting the word with bit 2 clear makes the CAS fail while any thread holds the
            // reservation or the word has changed. The header is reread after waiting, so a lock
            // deflated meanwhile returns null.
            int unreserved = mem & ~4;
            if (unreserved == Memory.cas(o, 4, unreserved, unreserved | 4)) {
                if (VM.lockProfilingEnabled) {
                    int cb = Reflect.IClassBlock.getCB(o);
                    if (retried) {
                        Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2570));
                    } else {
                        Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2569));
                    }
                }
                ObjectMonitor mon = monitors[index];
                Intrinsics.prefetch(mon);
                return mon;
            }
            waitForMonitorRelease(o);
            if (VM.lockProfilingEnabled) {
                retried = true;
            }
        }
    }

    private static native int checkLazyLocked(Object o);

    private static native int getNumberOfLocks(Object o);

    private static native void javaLockDoCooperativeUnlock();

    // Waits until the object is no longer thin locked; returns the remaining spin budget,
    // which goes negative once the waiter has started sleeping.
    public static int waitForThinRelease( Object o, int timeout )
    {
        for (;;) {
            // Under lazy unlocking a word can still name a thread that has released the lock.
            // checkLazyLocked is asked to revert such a lock, and lazyRevertNotify is called after
            // every lazyUnlockingRevertNotifyInterval reverts.
            if ((VM.useLazyUnlocking) &&  isLockPotentiallyReserved(o)) {
                int lazyResult = checkLazyLocked(o);

                if (VM.lazyUnlockingRevertNotifyInterval != 0) {

                    ++numLazyReverts;

                    if ( numLazyReverts >= VM.lazyUnlockingRevertNotifyInterval ) {
                        lazyRevertNotify();
                        numLazyReverts = 0;
                    }
                }

                if (VM.lockProfilingEnabled) {
                    int cb = Reflect.IClassBlock.getCB(o);
                    if (lazyResult == CHECKLAZY_UNLOCKED_BY_SUSPEND) {
                        Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2571));
                    } else if (lazyResult == CHECKLAZY_UNLOCKED_CHEAP) {
                        Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2572));
                    }
                }
            }

            if (isThinLocked(o) == false) {
              break;
            }

            // Positive budgets spin on multiprocessors and return as soon as the owner lets go;
            // each outer round then costs one unit of budget.
            if (VM.isSMP && 0 < timeout) {
                for (int i = thinLockContendedPollCount; i > 0; --i) {
                    for (int j = thinLockContendedSpinCount; j > 0; --j) {
                        Intrinsics.microPause();
                    }
                    if (isThinLocked(o) == false) {
                        return timeout;
                    }
                }
            }

            if (0 < timeout) {
                Threads.yield();
            } else {
                // Once the budget is spent, the sleep grows with how far it has gone negative,
                // capped at 20 ms. Timeout 0 sleeps 1 ms and -10 sleeps 6 ms; -50 would sleep 26
                // ms and is cut to 20.
                int millis = -timeout / 2 + 1;
                Threads.sleep(20 < millis ? 20 : millis);
            }
            --timeout;
        }

        return timeout;
    }

    /* Slow path of monitor enter: contends for the thin or fat lock and inflates
       the lock when thin lock contention has lasted too long. */
    public static Object monitorEnterSecondStage(Object o, int i) throws Throwable {
        int vmThread = Threads.getCurrentVMThread();
        Thread t = Threads.getThread(vmThread);
        Object lockToken = null;
        // counter is the spin budget passed to and returned from waitForThinRelease across rounds;
        // once it reaches 0 or below, the lock is inflated after it is taken.
        int counter = thinLockConvertToFatThreshold;
        boolean blockedCounted = false;
        long contendedStartTime = 0;
        boolean shouldInflate = false;
        Event event = null;
        int lastH = 0;

        // Set for the duration of the contention and reset to null, 0 and status 5 before
        // returning.
        Threads.setBlockingOnObject(t, o);
        Threads.setThreadStatus(t, 1025); // blocked

        if (VM.profMonitors) {
            profMonitorContendedEnter(o);
        }

        if (RecordingManager.isRecordingEnabled()) {
            event = Latency.getJRockitProducer().createEvent(1, (short) 0);
            event.start();
        }
        for (;;) {

            // i is the caller's snapshot of the lock word. A fat word is reserved and handed to
            // lockFat; a null from either call means the lock was deflated, so control falls
            // through to the thin path.
            if ((i & 1) == 1) {    // fatlocked?

                ObjectMonitor mon = getMonitorAndReserve(o);
                if (mon != null) {
                    lastH = mon.lastHolderTIdx;
                    Threads.setBlockingOnThreadIdx(t, mon.currentTIdx);
                    lockToken = lockFat(o, vmThread, mon, blockedCounted);
                    if (lockToken != null) {
                        break;
                    }
                }
            }

            // A thin word naming this thread is a recursive enter and skips the waiting; lockThin
            // then returns tag 5.
            int threadIdx = i & 0x0000fffc;
            if (threadIdx != Threads.getThreadIndex(vmThread)) {
                Threads.setBlockingOnThreadIdx(t, threadIdx);

                // Do monitor contended enter
                if (blockedCounted == false) {
                    // blockedCounted limits the contended count to one per enter however many
                    // rounds run, and is passed to lockFat for the same reason.
                    Threads.incrementMonitorBlockedCount(vmThread);
                    blockedCounted = true;
                }

                if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled) {
                    contendedStartTime = System.currentTimeMillis();
                }
                counter = waitForThinRelease(o, counter);

                // Reread after waiting because the owner may have inflated the lock meanwhile; a
                // fat word must be taken through the fat path.
                i = Memory.getInt(o, 4);
                if ((i & 1) == 1) {    // fatlocked?
                    continue;
                }

                // With monitor profiling on, every contended thin enter inflates.
                if (VM.profMonitors || counter <= 0) {
                    shouldInflate = true;
                }

                if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled) {
                    if (contendedStartTime > 0) {
                        Threads.incrementMonitorBlockedTime(vmThread,
                                                            System.currentTimeMillis() - contendedStartTime
                                                            );
                        contendedStartTime = 0;
                    }
                }

                // Do monitor contended exit
            }

            // lockThin can still lose to another thread that grabbed the freed lock; the word is
            // then reread and the loop starts over.
            lockToken = lockThin(o, true);
            if (lockToken == null) {
                i = Memory.getInt(o, 4);
                continue;
            }

            // Inflates after the thin lock is held: createMonitor records this thread as owner and
            // rewrites the word to fat. The token becomes tag 6 so that the later exit goes
            // through unlockFat.
            if (shouldInflate) {
                createMonitor(o, false);

                if(lockToken != o) {
                    lockToken = Memory.getLockToken(o, 6);
                }
            }
            break;
        }
        // The event records the class of the object blocked on, the thread index blocked on, and
        // the last holder seen in the fat path (0 if none).
        if (event != null) {
            Object blockingOnObject = Threads.getBlockingOnObject(t);
            Class blockingClass = null;
            if (blockingOnObject != null) {
                blockingClass = blockingOnObject.getClass();
            }
            event.storeValue( blockingClass);
            event.storeValue(Threads.getBlockingOnThreadIdx(t));
            event.storeValue(lastH);
            event.end();
        }
        // Restore objects and status
        Threads.setThreadStatus(t, 5);  // currently running
        Threads.setBlockingOnObject(t, null);
        Threads.setBlockingOnThreadIdx(t, 0);

        if (VM.profMonitors) {
            profMonitorContendedEntered(o);
        }

        return lockToken;
    }

    /* Slow path of monitor exit: unlocks a fat lock token, otherwise does an unmatched exit. */
    public static void monitorExitSecondStage(Object lockToken) throws Throwable {
        Object o = Memory.getObjectFromToken(lockToken);
        // Tag 6 comes from lockFat or inflation and means a fat lock held by this thread; other
        // tags reaching here go to the native unmatched exit.
        if ((Memory.objectAsAddress(lockToken) & 7) == 6) {
            unlockFat( o, Threads.getCurrentVMThread(), getMonitorAndReserve(o) );
        } else {
            monitorExitUnmatched( o );
        }
    }

    public static boolean hasFatLock(Object o) {
        return (Memory.getInt(o, 4) & 1) == 1;
    }

    public static boolean isThinLocked(Object o) {
        short s = Memory.getShort(o, 4);
        // A lazily released word still names its thread in bits 2 to 15, so it counts as thin
        // locked here.
        return (s & 1) != 1 && (s & 0xfffc) != 0;   // still thinlocked?
    }


    /* We use lifo instead of fifo logic */

    public static ObjectMonitor createMonitor(Object o, boolean reserve) {
        int i = -1;
        ObjectMonitor newMonitor = new ObjectMonitor(o);

        spinLockEnter(monitorLock);

        while (true) {
            if (nFreeMonitors == 0) {
                if( maxUsedMonitor == monitors.length ) {
                    // grow
                    int oldSize =
                        monitors.length;

                    // The spin lock is dropped around the array allocation. If another thread has
                    // grown the table meanwhile, the loop starts over with the new length instead
                    // of copying the stale array.
                    spinLockExit(monitorLock);

                    ObjectMonitor[] tmp = new ObjectMonitor[oldSize*2];

                    spinLockEnter(monitorLock);

                    if ((oldSize != monitors.length)) {
                        continue;
                    }

                    System.arraycopy(monitors, 0, tmp, 0, oldSize);
                    monitors = tmp;
                }

                // With no freed index available, the next unused one is taken; freed indices are
                // reused most recently freed first.
                i = maxUsedMonitor++;
            } else {
                i = freeMonitors[--nFreeMonitors];
            }
            if (i != -1) {
                break;
            }
        }
        monitors[i] = newMonitor;
        spinLockExit(monitorLock);

        // The new monitor starts owned by the calling thread, with a full deflation budget.
        newMonitor.currentTIdx = Threads.getThreadIndex(Threads.getCurrentVMThread());
        newMonitor.mIndex = i;
        newMonitor.fatLockDeflationCount = VM.fatLockDeflationThreshold;

        // Install the monitor index in the object header
        int oldMem,prevMem;
        do {
            oldMem = Memory.getInt(o, 4);
            // Clears the low 24 bits, then writes the index into bits 3 to 23 with the fat bit 0
            // and, optionally, the reservation bit 2; index 5 gives 0x29, or 0x2D when reserved.
            // The CAS retries if upper bits, such as the hash bits, changed meanwhile.
            int newMem = (oldMem & ~((1 << 24)-1)) | (i << 3) | 1 | (reserve ? 4 : 0);
            prevMem = Memory.cas(o, 4, oldMem, newMem);
        } while(prevMem != oldMem);
        return newMonitor;
    }

    private static ObjectMonitor createMonitorAndConvert(Object o, boolean reserve)
    {
        ObjectMonitor mon = createMonitor(o,reserve);
        convertThinLockedToFatLocked(o);
        return mon;
    }

    private static void deflateFatLockAndUnlock(Object o)
    {
        int oldMem,newMem;
        do {
            oldMem = Memory.getInt(o, 4);
            // Clearing the low 24 bits drops the fat bit, the reservation and the index at once,
            // leaving an unowned thin word; under lazy unlocking, bit 16 is set as well.
            newMem = oldMem & ~((1 << 24)-1);
            if( VM.useLazyUnlocking ) {
                newMem = newMem | (1<<16);
            }
            Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
        } while( Memory.cas(o, 4, oldMem, newMem) != oldMem );
    }

    // Removes the monitor from the monitor table and recycles its index
    static void releaseMonitor(ObjectMonitor mon) {
        int idx = mon.mIndex;

        spinLockEnter(monitorLock);

        // A slot that no longer holds this monitor was already released, so its index is not
        // pushed twice.
        if (monitors[idx] != mon ) {
            spinLockExit(monitorLock);
            return;
        }
        monitors[idx] = null;
        // The free stack is grown with the spin lock dropped during allocation, then rechecked; if
        // its length or count changed meanwhile, the loop tests again whether it is still full.
        while( nFreeMonitors == freeMonitors.length ) {
            int oldSize = freeMonitors.length;

            spinLockExit(monitorLock);

            int[] tmp = new int[oldSize*2];

            spinLockEnter(monitorLock);

            if (oldSize != freeMonitors.length ||
                nFreeMonitors != oldSize) {
                continue;
            }

            System.arraycopy(freeMonitors,0,tmp,0,oldSize);
            freeMonitors = tmp;
        }
        freeMonitors[nFreeMonitors++] = idx;

        spinLockExit(monitorLock);
    }

    /* Returns the fat lock monitor (null for a thin lock) if the thread owns the lock,
       otherwise throws IllegalMonitorStateException. */
    private static ObjectMonitor getMonitorWithCheck(Object o, Thread thr, boolean leaveReserved) throws IllegalMonitorStateException {
        ObjectMonitor mon = getMonitorAndReserve(o);
        int threadIndex = Threads.getThreadIndex( Threads.getVMThread(thr) );
        boolean success = false;

        if( mon != null ) {
            if( mon.currentTIdx == threadIndex ) {
                success = true;
                // leaveReserved keeps the reservation for the caller, as wait needs in order to
                // queue itself; a failed check always drops the reservation before throwing.
                if( !leaveReserved ) {
                    releaseMonitorReservation(o);
                }
            }
        } else {
            if( getThinLockOwner(o) == threadIndex ) {
                // Under lazy unlocking, owning the word is not enough. The store-free scheme asks
                // the native check; otherwise a set bit 1 marks a lock this thread has already
                // released lazily.
                if( VM.useLazyUnlocking ) {
                    if( VM.lazyUnlockingUseStoreFreeImpl ) {
                        success = checkIfThreadOwnsLock(o);
                    } else if((Memory.getInt(o, 4) & 2) != 0){
                        success = false;
                    } else {
                        success = true;
                    }
                } else {
                    success = true;
                }
            }
        }

        if( !success ) {
            // Release if we locked it
            if( mon != null ) {
                releaseMonitorReservation(o);
            }
            throw new IllegalMonitorStateException("(m=" + mon + ") Failed to get monitor for (tIdx=" + Integer.toHexString(threadIndex) +")");
        }
        return mon;
    }

    public static boolean fatLockBlockOrSpin( int vmThread, ObjectMonitor m,
                                              int initialLockQueueLength, int lockState) {

        /* Simple spinning for fat locks */
        if (lockState == STATE_SPINBLOCKED) {
            // Spinning is tried only while fewer threads are queued ahead than there are CPUs;
            // otherwise one yield is tried before blocking.
            if (initialLockQueueLength < VM.numCPUs) {
                lockState = fatLockSpin(vmThread);
            } else {
                Threads.yield();
                lockState = Threads.getLockState( vmThread );
            }
        }

        /* Block unless the lock has already been handed over to us */
        if (lockState != STATE_ACTIVE) {
            boolean changedState = false;
            if (lockState == STATE_BLOCKED) {
                changedState = true;
            } else {
                // The CAS fails when unlockFatInternal has already switched the state to ACTIVE.
                // The lock is then this thread's, and no signal will follow, so the thread must
                // not wait.
                changedState = Threads.changeLockState(vmThread, lockState, STATE_BLOCKED);
            }

            if (changedState) {
                // With adaptive spinning, one thread having to block turns spinning off for later
                // arrivals on this monitor until it is released with an empty queue.
                if (useAdaptiveFatSpin) {
                    m.doNotSpin = true;
                }

                Threads.waitForUnblockSignal();
                return true;
            }
        }
        return false;
    }

    /*
     * Acquires the fat lock; the monitor must be reserved on entry.
     * Returns a lock token, or null if the lock was deflated meanwhile and the
     * caller has to retry.
     */
    public static Object lockFat(Object o, int vmThread, ObjectMonitor m, boolean contendedStartCounted ) throws Throwable {
        int threadIdx = Threads.getThreadIndex( vmThread );
        Thread thr = Threads.getThread(vmThread);
        boolean fatLockFailed;
        boolean checkStop;
        int initialLockQueueLength;
        long fatContendedStartTime = 0;

        // A recursive enter keeps no count; the tag 5 token's exit does nothing, so only the
        // outermost exit releases.
        if (m.currentTIdx == threadIdx) {
            releaseMonitorReservation(o);

            // Recursive enter
            if (VM.lockProfilingEnabled) {
                Reflect.IClassBlock.incrLockCounter(Reflect.IClassBlock.getCB(o), Reflect.offset(2567));
            }
            return Memory.getLockToken(o, 5);
        }
        // A free lock is taken directly only when no handoff is under way. After a handoff,
        // lastHolderTIdx names the releasing thread, so only that thread may barge in while the
        // woken waiter is on its way.
        if (m.currentTIdx == 0 && (m.lastHolderTIdx == 0 || m.lastHolderTIdx == threadIdx)) {
            m.currentTIdx = threadIdx;
            initialLockQueueLength = (m.lockQueue != null) ? 1:0;   // Good enough

            if (VM.lockProfilingEnabled) {
                Reflect.IClassBlock.incrLockCounter(Reflect.IClassBlock.getCB(o), Reflect.offset(2565));
            }
            releaseMonitorReservation(o);
        } else {

            // The stop marker is installed only when none is set, so an outer caller's marker is
            // neither overwritten nor cleared here.
            checkStop = Threads.getBlockThreadStop(thr) == null;
            if (checkStop) {
                Threads.setBlockThreadStop(thr, thr);
            }

            // Register
            if (m.lockLast != null) {
                Threads.setLockNext(m.lockLast, thr);
            } else {   // list empty
                m.lockQueue = thr;
            }
            m.lockLast = thr;

            // initialLockQueueLength is the number of threads queued ahead, which
            // fatLockBlockOrSpin uses to decide on spinning; without length tracking it is taken
            // as 1.
            if (VM.useLockQueueLength) {
                initialLockQueueLength = m.lockQueueLength++;
            } else {
                initialLockQueueLength = 1;
            }

            int lockState;
            if (useFatSpin) {
                if (useAdaptiveFatSpin) {
                    lockState = (m.doNotSpin) ? STATE_BLOCKED : STATE_SPINBLOCKED;
                } else {
                    lockState = STATE_SPINBLOCKED;
                }
            }
            else {
                lockState = STATE_BLOCKED;
            }

            // The lock state is set before the reservation is dropped, so an unlocker that
            // dequeues this thread always sees it.
            Threads.setLockState(vmThread, lockState);

            // We are in the lock queue now: release
            releaseMonitorReservation(o);
            if( !contendedStartCounted ) {
                Threads.incrementMonitorBlockedCount(vmThread);
                contendedStartCounted = true;
            }

            if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled) {
                fatContendedStartTime = System.currentTimeMillis();
            }

            fatLockFailed = fatLockBlockOrSpin(vmThread, m, initialLockQueueLength, lockState);

            // Wake up and reacquire the fatlock.
            m = fatLockReacquire(o, thr);

            // Null means the lock was deflated while this thread waited; the caller rereads the
            // word and retries.
            if( m == null ) {
                if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled) {
                    if (fatContendedStartTime > 0) {
                        Threads.incrementMonitorBlockedTime( vmThread,
                                                             System.currentTimeMillis() - fatContendedStartTime
                                                             );
                    }
                }

                if( checkStop ) {
                    checkThreadStopException(thr);
                }

                // will cause a retry
                return null;
            }

            releaseMonitorReservation(o);

            if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled) {
                if (fatContendedStartTime > 0) {
                    Threads.incrementMonitorBlockedTime( vmThread,
                                                         System.currentTimeMillis() - fatContendedStartTime
                                                         );
                }
            }

            if (VM.lockProfilingEnabled) {
                int cb = Reflect.IClassBlock.getCB(o);
                Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2566));
                if (fatLockFailed) {
                    Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2568));
                }
            }

            // The stop check happens after we have secured the lock
            if (checkStop) {
                // A stop that arrived while waiting is raised only after the lock has been taken
                // and released again, so the exception never leaves the lock held.
                Object stopException = Threads.getBlockThreadStop(thr);
                if (stopException != thr) {
                    unlockFatInternal(o, vmThread, getMonitorAndReserve(o), true);
                    Threads.setBlockThreadStop(thr, null);
                    throw (Throwable) stopException;
                }
                Threads.setBlockThreadStop(thr, null);
            }
        }

        return Memory.getLockToken(o, 6);
    }

    // Spins until the lock state becomes active or the poll count runs out
    private static int fatLockSpin( int vmThread ) {
        int lockState = Threads.getLockState(vmThread);
        // Makes at most fatLockContendedPollCount checks, each after fatLockContendedSpinCount
        // pauses, and returns the last state read, ACTIVE if the lock was handed over.
        int contCount = fatLockContendedPollCount;
        while  (0 < contCount && lockState != STATE_ACTIVE) {
            for (int j = fatLockContendedSpinCount; j > 0; --j) {
                Intrinsics.microPause();
            }
            lockState = Threads.getLockState(vmThread);
            --contCount;
        }

        return lockState;
    }

    private static ObjectMonitor fatLockReacquire(Object o, Thread t) {
        int vmThread = Threads.getVMThread(t);
        int threadIndex = Threads.getThreadIndex(vmThread);
        // Called with no reservation held; returns the monitor reserved and owned by this thread,
        // or null once the word is no longer fat.
        ObjectMonitor mon = getMonitorAndReserve(o);

        if (mon == null) {
            return mon;
        }

        Threads.setBlockingOnThreadIdx(t, mon.currentTIdx);
        // A thread that loses the lock to a barging thread goes back to the head of the queue, not
        // the tail. It is recorded as last holder so that the next unlock hands the lock to it
        // instead of releasing silently.
        while (mon.currentTIdx != 0) {  // 0 means unlocked
            Threads.setLockNext(t, mon.lockQueue);
            mon.lockQueue = t;
            if (mon.lockLast == null) {
                mon.lockLast = t;
            }
            if( VM.useLockQueueLength ) {
                ++mon.lockQueueLength;
            }

            mon.lastHolderTIdx = threadIndex;

            // Wait
            int lockState;
            if (useFatSpin) {
                // reacquireShouldAlwaysSpin overrides the adaptive doNotSpin flag for threads
                // coming back here.
                if (reacquireShouldAlwaysSpin || !useAdaptiveFatSpin) {
                    lockState = STATE_SPINBLOCKED;
                } else {
                    lockState = (mon.doNotSpin) ? STATE_BLOCKED : STATE_SPINBLOCKED;
                }
            } else {
                lockState = STATE_BLOCKED;
            }
            Threads.setLockState(vmThread, lockState);

            // release and wait
            releaseMonitorReservation(o);

            fatLockBlockOrSpin(vmThread, mon, 1, lockState);
            mon = getMonitorAndReserve(o);

            if (mon == null) {
                return mon;
            }
        }

        mon.currentTIdx = threadIndex;
        return mon;
    }

    public static void unlockFat( Object o, int vmThread, ObjectMonitor mon ) throws Throwable {
        Thread t = Threads.getThread(vmThread);
        // Installs the stop marker around the unlock, then throws any stop that arrived during it.
        Threads.setBlockThreadStop(t, t);
        unlockFatInternal(o, vmThread, mon, true);
        checkThreadStopException(t);
    }

    public static void unlockFatInternal(Object o, int vmThread, ObjectMonitor mon, boolean reportJVMPI) {
        int threadIdx = Threads.getThreadIndex(vmThread);
        // Expects mon reserved by the caller; every branch drops the reservation, either directly
        // or through deflation.
        mon.currentTIdx = 0;
        if (mon.lockQueue == null) {
            mon.lastHolderTIdx = 0;
            if (useAdaptiveFatSpin) {
                mon.doNotSpin = false;
            }

            // Deflation needs both queues empty. fatLockDeflationCount counts down over
            // uncontended releases, so with a threshold of 3 the third such release in a row
            // deflates, while any release with waiters resets the count.
            if ( VM.useFatLockDeflation ) {
                // No threads waiting on the object
                if (mon.waitQueue == null && --mon.fatLockDeflationCount == 0 ) {
                    // The normal deflation case
                    deflateFatLockAndUnlock(o);
                    // The slot is freed only after the word stops naming it, so
                    // getMonitorAndReserve, which rereads the word, can no longer reach it.
                    releaseMonitor(mon);
                } else {
                    releaseMonitorReservation(o);
                }
            } else {
                releaseMonitorReservation(o);
            }
        } else {
            // This thread is still lastHolderTIdx when it re-took the lock after handing it over;
            // that waiter has already been woken, so no second waiter is dequeued.
            if(mon.lastHolderTIdx == threadIdx) {
                mon.fatLockDeflationCount = VM.fatLockDeflationThreshold;
                releaseMonitorReservation(o);
            }
            else {
                mon.fatLockDeflationCount = VM.fatLockDeflationThreshold;
                mon.lastHolderTIdx = threadIdx;
                // Dequeue the first waiter and wake it
                Thread blockedThread = mon.lockQueue;
                int blockedVmThread = Threads.getVMThread(blockedThread);
                mon.lockQueue = Threads.getLockNext(blockedThread);
                Threads.setLockNext(blockedThread, null);
                if (mon.lockQueue == null) {
                    mon.lockLast = null;
                }
                if( VM.useLockQueueLength ) {
                    --mon.lockQueueLength;
                }

                // Allow others entering lock queue
                releaseMonitorReservation(o);

                if( VM.jvmpiMonitors && reportJVMPI ) {
                    jvmpiMonitorContendedExit(mon);
                }

                int lockState = Threads.getLockState(blockedVmThread);
                // If it was spin blocked, try to hand over without signalling
                if (lockState == STATE_SPINBLOCKED) {
                    boolean changed = Threads.changeLockState( blockedVmThread, lockState, STATE_ACTIVE );
                    lockState = (changed) ? STATE_ACTIVE : STATE_BLOCKED;
                }

                // A spinner whose switch to ACTIVE succeeded sees it without a signal; a blocked
                // thread gets ACTIVE set first and is then signalled.
                if (lockState == STATE_BLOCKED) {
                    Threads.setLockState( blockedVmThread, STATE_ACTIVE );
                    Threads.signalWaiter( blockedVmThread );
                }
            }
        }
    }



    /**********************
     *
     * OBJECT NOTIFICATION
     *
     **********************/

    private static void notify(Object o) throws Throwable {
        Thread notifyingT = Thread.currentThread();
        // Throws IllegalMonitorStateException unless the caller owns the lock. The reservation is
        // dropped again, and the wait queue below is edited without it while the caller holds the
        // fat lock.
        ObjectMonitor mon = getMonitorWithCheck(o,notifyingT,false);
        // A thin locked object has no waiters
        if( mon == null ) {
            return;
        }

        // A stop arriving during the loop is held in the marker slot and thrown at the end.
        Threads.setBlockThreadStop(notifyingT, notifyingT);

        // A waiter that has timed out or been interrupted is leaving: it is taken off the queue
        // and the next one is tried, so the notification is not lost.
        Thread notifiedT = mon.waitQueue;
        while (notifiedT != null) {
            int notifiedVT = Threads.getVMThread(notifiedT);

            // remove from wait queue
            mon.waitQueue = Threads.getWaitNext(notifiedT);
            if (mon.waitQueue == null) {   // means empty
                mon.waitLast = null;
            }

            // See if we can remove from 'wait set' and wake up a waiting thread.

            if (Threads.changeLockState(notifiedVT, STATE_WAITING, STATE_BLOCKED)) {
                // Notified are put last in the entry queue
                mon = getMonitorAndReserve(o);
                // The notified thread is not signalled here. It becomes BLOCKED at the tail of the
                // lock queue, appended under the reservation, and wakes when an unlock hands it
                // the lock.
                if (mon.lockLast != null) {
                    Threads.setLockNext(mon.lockLast, notifiedT);
                } else {
                    mon.lockQueue = notifiedT;
                }
                mon.lockLast = notifiedT;

                Threads.setNotifiedBy(notifiedT, Threads.getId(notifyingT));
                releaseMonitorReservation(o);
                break;
            }
            notifiedT = mon.waitQueue;
        }
        checkThreadStopException(notifyingT);
    }


    // Signal all waiting threads (by converting them to normal lock waiters)
    private static void notifyAll(Object o) throws Throwable {
        Thread notifyingT = Thread.currentThread();
        ObjectMonitor mon = getMonitorWithCheck(o,notifyingT,false);
        if( mon == null ) {
            return;
        }

        Threads.setBlockThreadStop(notifyingT, notifyingT);

        Thread notifiedT = mon.waitQueue;

        while (notifiedT != null) {
            // The next waiter is read before this one is moved. Waiters whose state change fails
            // are skipped, and the whole wait queue is emptied afterwards.
            Thread t = Threads.getWaitNext(notifiedT);

            int notifiedVT = Threads.getVMThread(notifiedT);
            // See if we can remove from 'wait set' and wake up a waiting thread.
            if (Threads.changeLockState(notifiedVT, STATE_WAITING, STATE_BLOCKED)) {

                // Notified are put last in the entry queue
                mon = getMonitorAndReserve(o);
                if (mon.lockLast != null) {
                    Threads.setLockNext(mon.lockLast, notifiedT);
                } else {
                    mon.lockQueue = notifiedT;
                }
                mon.lockLast = notifiedT;

                Threads.setNotifiedBy(notifiedT, Threads.getId(notifyingT));
                releaseMonitorReservation(o);
            }

            notifiedT = t;
        }

        // Empty the queue
        mon.waitQueue = null;
        mon.waitLast = null;

        checkThreadStopException(notifyingT);
    }

    // Removes a thread from the wait queue
    private static void removeFromWaitQueue(ObjectMonitor mon, Thread t) {
        if (mon == null) {
            return;
        }

        Thread p = mon.waitQueue;
        if (p == t) {
            mon.waitQueue = Threads.getWaitNext(t);
            if (mon.waitQueue == null) {  // means empty
                mon.waitLast = null;
            }
            return;
        }
        // Walks with p as the predecessor of q; unlinking the tail makes p the new waitLast. A
        // thread not found in the queue leaves it unchanged.
        while (p != null) {
            Thread q = Threads.getWaitNext(p);
            if (q == t) {
                q = Threads.getWaitNext(t);
                Threads.setWaitNext(p, q);
                if (q == null) {  // Empty
                    mon.waitLast = p;
                }
                return;
            }
            p = q;
        }
    }


    public static void wait( Object o, long millis ) throws Throwable
    {
        // Verify parameters
        if( millis < 0 ) {
            throw new IllegalArgumentException("timeout value is negative");
        }
        Thread t = Thread.currentThread();
        // Check immediate interrupt
        if( Threads.isInterrupted(t, true) ) {
            throw new InterruptedException();
        }
        // Mark as waiting
        Threads.setThreadStatus(t,
            millis == 0 ? 401 : 417);

        if( VM.profMonitors ) {
            profMonitorWait(o, millis);
        }

        Threads.setBlockThreadStop(t, t);
        // The reservation is kept so the thread can queue itself before anyone else edits the
        // monitor; a thin lock gets a new monitor that is installed already reserved.
        ObjectMonitor mon = getMonitorWithCheck(o,t,true);
        int vmThread = Threads.getVMThread(t);
        if (mon == null) {
            // Thin locked: inflate so that there is a monitor to wait on
            mon = createMonitorAndConvert(o,true);
        }

        Threads.setCurrentWaitingObject(t, o);
        Threads.setNotifiedBy(t, 0);

        // The state is WAITING before the lock is released, so a notify made after the release
        // finds it and can switch it to BLOCKED.
        Threads.setLockState(vmThread, STATE_WAITING);

        // Append to the wait queue
        Threads.setWaitNext(t, null);
        if (mon.waitLast != null) {
            Threads.setWaitNext(mon.waitLast, t);
        } else {
            mon.waitQueue = t;
        }
        mon.waitLast = t;

        // Releases the lock and the reservation in one step, however often the lock was entered,
        // since recursive enters keep no count.
        unlockFatInternal(o, vmThread, mon, true);

        long tim = 0;
        Threads.incrementMonitorWaitedCount(vmThread);
        if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled) {
            tim = System.currentTimeMillis();
        }

        boolean signaled = false;
        // A stop or interrupt that arrived before this point skips the wait; the thread still
        // reacquires the lock below.
        if (Threads.getBlockThreadStop(t) != t || Threads.isInterrupted(t, false)) {
            // Stopped or interrupted before waiting
            Threads.setLockState(vmThread, STATE_ACTIVE);
        } else {
            signaled = Threads.waitForNotifySignal(millis, o);
        }

        Threads.setCurrentWaitingObject(t, null);

        // Reacquires whether notified, timed out or interrupted; the thread stays blocked until
        // the lock is handed to it.
        mon = fatLockReacquire(o, t);
        Threads.setBlockingOnThreadIdx(t, 0);

        if( mon != null ) {
            releaseMonitorReservation(o);
        }

        if (VM.threadContentionMonitoringIsSupported && threadContentionMonitoringIsEnabled) {
            if (tim > 0) {
                Threads.incrementMonitorWaitedTime( vmThread, (System.currentTimeMillis() - tim) );
            }
        }

        // Remove from list of waiters
        if (!Threads.isNotified(t)) {
            // A thread that timed out or was interrupted is still linked in the wait queue and
            // removes itself; notify and notifyAll have already unlinked a notified one.
            removeFromWaitQueue(mon, t);
        }

        // The lock was deflated meanwhile: enter it again
        if (mon == null) {
            // The lock was deflated while waiting, so it is entered from scratch and the new token
            // is discarded. For thin tags 1 and 3, or a store-free tag 5 with one recorded lock,
            // the native convertFatLockedToThinLocked is called.
            int i = Memory.getInt(o, 4);
            int lockState = Memory.objectAsAddress(monitorEnterSecondStage(o, i)) & 7;
            if (lockState == 1 || lockState == 3) {
                convertFatLockedToThinLocked(o);
            } else if (VM.useLazyUnlocking && VM.lazyUnlockingUseStoreFreeImpl) {
                if (lockState == 5 && getNumberOfLocks(o) == 1) {
                    convertFatLockedToThinLocked(o);
                }
            }
        }

        Threads.setThreadStatus(t, 5); /* currently running */

        if (VM.profMonitors) {
            profMonitorWaited(o, !signaled);
        }

        checkThreadStopException(t);

        // The interrupt flag is cleared and reported only after the lock is held again.
        if( Threads.isInterrupted(t, true) ) {
            throw new InterruptedException();
        }
    }

    public static void wait( Object o ) throws Throwable
    {
        wait( o, 0 );
    }

    public static void wait( Object o, long millis, int nanos ) throws Throwable
    {
        // Any nanos count as one more millisecond, so wait(o, 0, n) does not wait forever.
        wait(o, nanos > 0 && millis < Long.MAX_VALUE ? millis + 1 : millis);
    }

    public static boolean isLockPotentiallyReserved(Object o) {
        int i = Memory.getInt(o, 4);
        if(VM.lazyUnlockingUseStoreFreeImpl) {
            // Fat words and unowned thin words are never candidates. In the store-free scheme bit
            // 16 also rules a word out; otherwise only bit 16 without bit 1 does.
            if( (i & 1) != 0 || (i & 0xfffc) == 0 ||
                (i&(1<<16)) != 0 /* type of unlocks */ ) {
                return false;
            }
        } else if( (i & 1) != 0 || (i & 0xfffc) == 0 || ((i & 2) == 0 && (i & (1<<16)) != 0 /* type of unlocks */) ) {
            return false;
        }
        return true;
    }

    /*
     * Tries to thin lock the object; returns a lock token, or null if the
     * slow path is needed.
     */
    @NoInline @NoSafePoint
    public static Object lockThin(Object o, boolean measure) {
        int vmThread = Threads.getCurrentVMThread();
        int threadIdx = Threads.getThreadIndex(vmThread);

        int oldMem = Memory.getInt(o, 4);

        // Expecting the low 16 bits to be zero makes the CAS succeed only on an unowned thin word,
        // and newMem puts this thread's index there; for example, upper bits 0x00010000 with index
        // 0x48 give 0x00010048.
        int oldUnlockedMem = (oldMem & ~((1 << 16)-1));
        int newMem = oldUnlockedMem | threadIdx;

        if( VM.useLazyUnlocking ) {
            if( VM.lazyUnlockingUseStoreFreeImpl ) {
                // Store-free lazy unlocking leaves the word naming this thread, so an exact match
                // means the lock is already this thread's; the tag 5 exit does nothing.
                if( oldMem == newMem ) {
                    if (VM.lockProfilingEnabled) {
                        int cb = Reflect.IClassBlock.getCB(o);
                        if (measure) {
                            Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2563));
                        } else {
                            Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2562));
                        }
                    }
                    return Memory.getLockToken(o, 5);
                }
            } else {
                // A pending cooperative unlock request for this thread is served first.
                if( VM.lazyUnlockingUseCooperative
                    && Threads.getCooperativeUnlockObject(vmThread) != null ) {
                    javaLockDoCooperativeUnlock();
                }
                // The same word with bit 1 set is this thread's lazily released lock. Clearing bit
                // 1 retakes it without a CAS, and the tag 3 exit sets the bit again.
                if( oldMem == (newMem | 2) ) {
                    if (VM.lockProfilingEnabled) {
                        int cb = Reflect.IClassBlock.getCB(o);
                        if (measure) {
                            Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2563));
                        } else {
                            Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2562));
                        }
                    }
                    Memory.setShort(o, 4, (short)(oldMem&~2) );

                    return Memory.getLockToken(o, 3);
                }
            }
        }
        int realOldMem = Memory.cas(o, 4, oldUnlockedMem, newMem);
        if(realOldMem == oldUnlockedMem) {
            // Returns tag 1, whose exit zeroes the owner half-word, unless lazy unlocking is on in
            // the JIT and bit 16 is clear; in that case a lazy token is returned.
            if( !(VM.lazyUnlockingEnabledInJit && (realOldMem&(1<<16)) == 0) ) {
                if (VM.lockProfilingEnabled) {
                    int cb = Reflect.IClassBlock.getCB(o);
                    if (measure) {
                        Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2563));
                    } else {
                        Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2561));
                    }
                }

                return Memory.getLockToken(o, 1);
            }

            if (VM.lockProfilingEnabled) {
                int cb = Reflect.IClassBlock.getCB(o);
                if (measure) {
                    Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2563));
                } else {
                    Reflect.IClassBlock.incrLockCounter(cb, Reflect.offset(2573));
                }
            }

            if (VM.lazyUnlockingUseStoreFreeImpl) {
                return Memory.getLockToken(o, 5);
            } else  {
                return Memory.getLockToken(o, 3);
            }
        }
        // Recursive thin lock
        if(realOldMem == newMem ) {
            if (VM.lockProfilingEnabled) {
                Reflect.IClassBlock.incrLockCounter(Reflect.IClassBlock.getCB(o), Reflect.offset(2564));
            }
            return Memory.getLockToken(o, 5);
        }
        // Any other result means another thread holds the lock or the word is fat, so the caller
        // takes the slow path.
        return null;
    }

    @NoSafePoint @NoInline
    public static int getPrimitiveHashCode(Object o) {
        // Bits 30 and 31 pick the source: 10 reads a hash stored at offset -4, 01 derives it from
        // the object address shifted right by 3, and anything else goes to the native call.
        int mem = Memory.getInt(o, 4) & (3 << 30);
        if( mem == (1 << 31) ) {
            return Memory.getInt(o, -4);
        } else if( mem == (1 << 30) ) {
            return Memory.objectAsAddress(o) >>> 3;
        } else {
            return getPrimitiveHashCode0( o );
        }
    }

    private static native int getPrimitiveHashCode0( Object o );

    public static Object monitorEnter(Object o) throws Throwable {
        // Fast path first; the header is read only when lockThin fails, and becomes
        // monitorEnterSecondStage's starting snapshot.
        Object lockToken = lockThin(o,false);
        if (lockToken == null) {
            int i = Memory.getInt(o, 4);
            lockToken = monitorEnterSecondStage(o, i);
        }
        return lockToken;
    }

    /* Releases a lock token; the low address bits of the token tell how it was locked. */
    @NoSafePoint
    public static void monitorExit(Object lockToken) throws Throwable {
            int lockType = Memory.objectAsAddress(lockToken) & 7;
            // Tag 1: the offset plus the tag reach the same lock half-word that other paths read
            // at object offset 4, which is zeroed after a release barrier.
            if( lockType == 1 ) {
                Intrinsics.membar(Intrinsics.MEMBAR_RELEASE);
                Memory.setShort(lockToken, 3, (short)0 );
            } else if( lockType == 3 ) {
                // Tag 3 sets bit 1 instead of clearing the owner, leaving the word for lockThin to
                // retake without a CAS; tag 5 exits do nothing.
                Memory.setShort(lockToken, 1, (short)(Memory.getInt(lockToken, 1) | 2));
            } else if( lockType != 5 ) {
                monitorExitSecondStage(lockToken);
            }
    }

    native private static void lazyRevertNotify();

    static {
        // Instantiate various exceptions
        new IllegalMonitorStateException();
        new InterruptedException();
        new IllegalArgumentException();
    }

    native private static boolean checkIfThreadOwnsLock(Object lock);

    public static native void park0(long time);

    public static native void unpark0(Thread thread);

    public static void park(boolean isAbsolute, long time) {
        if( time < 0 ) {
            throw new IllegalArgumentException("Negative timeout");
        }

        Thread t = Thread.currentThread();

        // A pending interrupt returns at once without clearing it.
        if( Threads.isInterrupted(t, false) == true ) {
            return;
        }

        // An absolute time is a deadline in milliseconds, turned into the remaining wait. A
        // relative time is nanoseconds converted to milliseconds, with at least 1, so both 1500000
        // ns and 500 ns wait 1 ms; relative 0 passes 0 to park0.
        if (isAbsolute) {
            time -= System.currentTimeMillis();
            if( time <= 0 ) {
                return;
            }
        } else if( time != 0 ) {
            time = time / 1000000;
            if( time == 0 ) {
                time = 1;
            }
        }

        Threads.setThreadStatus(t, time == 0 ? 657 : 673);

        park0(time);

        Threads.setThreadStatus(t, 5);
    }

    public static void unpark(Object thread) {
        unpark0( (Thread) thread );
    }
}
