/*
 * Tests Locks through the lock tokens that monitorEnter returns and monitorExit takes back. The
 * low bits of a token's address tell its kind. The tests cover thin lock recursion, inflation
 * under contention, deflation after uncontended unlocks, wait with notify and timeouts, and notify
 * skipping a waiter that timed out. They also cover the freeing of a collected object's monitor,
 * and park, unpark and identity hashes.
 */
package jrockit.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Monitors as the VM's code runs them: lock tokens from monitorEnter given back to monitorExit.
 */
class LocksTest {

	/** The VM calls the private notify and notifyAll. */
	private static void call(String name, Object o) throws Throwable {
		Method m = Locks.class.getDeclaredMethod(name, Object.class);
		m.setAccessible(true);
		try {
			m.invoke(null, o);
		} catch (InvocationTargetException e) {
			// Unwrapping the cause lets assertThrows see IllegalMonitorStateException itself.
			throw e.getCause();
		}
	}

	private static int tag(Object token) {
		// In these tests the low three bits read 1 for a first thin entry, 5 for a recursive thin
		// entry and 6 for a fat lock.
		return Memory.objectAsAddress(token) & 7;
	}

	@Test
	void thinLockRecursionAndRelease() throws Throwable {
		Object o = new Object();
		Object outer = Locks.monitorEnter(o);
		Object inner = Locks.monitorEnter(o);
		assertEquals(1, tag(outer));
		assertEquals(5, tag(inner));
		assertTrue(Locks.isThinLocked(o));
		// The token maps back to the locked object.
		assertSame(o, Memory.getObjectFromToken(outer));
		Locks.monitorExit(inner);
		assertTrue(Locks.isThinLocked(o));
		Locks.monitorExit(outer);
		assertFalse(Locks.isThinLocked(o));
		// After the last exit this thread no longer owns o, so notify fails.
		assertThrows(IllegalMonitorStateException.class, () -> call("notify", o));
	}

	@Test
	void contentionInflatesAndUnlockingDeflates() throws Throwable {
		Object o = new Object();
		int[] counter = new int[1];
		int[] firstTags = new int[2];
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			int me = t;
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 2000; i++) {
						Object token = Locks.monitorEnter(o);
						if (i == 0) {
							firstTags[me] = tag(token);
						}
						counter[0]++;
						Locks.monitorExit(token);
					}
				} catch (Throwable e) {
					throw new AssertionError(e);
				}
			});
		}
		// Main holds o as a thin lock before the workers start, so both must contend for it.
		Object token = Locks.monitorEnter(o);
		threads[0].start();
		threads[1].start();
		// both spin, then sleep between polls, on the thin lock held here; whoever gets it next makes it fat
		while (threads[0].getState() != Thread.State.TIMED_WAITING
				|| threads[1].getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(1);
		}
		// While main still holds it, the lock has not been inflated.
		assertTrue(Locks.isThinLocked(o));
		Locks.monitorExit(token);
		threads[0].join();
		threads[1].join();
		// 2 threads of 2000 increments give 4000, with the plain int guarded only by the lock.
		assertEquals(4000, counter[0]);
		// At least one worker's first token carries the fat tag 6.
		assertTrue(firstTags[0] == 6 || firstTags[1] == 6);
		// a fat lock goes back to a thin one after enough unlocks with no other thread around
		for (int i = 0; i < VM.fatLockDeflationThreshold && Locks.hasFatLock(o); i++) {
			Locks.monitorExit(Locks.monitorEnter(o));
		}
		assertFalse(Locks.hasFatLock(o));
		// After deflation o is neither fat nor thin locked.
		assertFalse(Locks.isThinLocked(o));
	}

	@Test
	@Timeout(30)
	void waitNotifyAndTimeouts() throws Throwable {
		Object o = new Object();
		CountDownLatch waiting = new CountDownLatch(1);
		boolean[] woke = new boolean[1];
		Thread waiter = new Thread(() -> {
			try {
				Object token = Locks.monitorEnter(o);
				waiting.countDown();
				Locks.wait(o);
				// the thin lock was made fat to wait on, and its token with it
				woke[0] = tag(token) == 6;
				Locks.monitorExit(token);
			} catch (Throwable t) {
				throw new AssertionError(t);
			}
		});
		waiter.start();
		// The latch is counted down before the wait, so main's monitorEnter blocks until the
		// waiter's wait releases o.
		waiting.await();
		Object token = Locks.monitorEnter(o);
		call("notifyAll", o);
		Locks.monitorExit(token);
		waiter.join(10000);
		assertTrue(woke[0]);

		// no notification: the timeout ends the wait, the lock is held again afterwards and then released
		Object p = new Object();
		token = Locks.monitorEnter(p);
		long start = System.nanoTime();
		// With no notify, each wait returns on its own timeout, holding p again.
		Locks.wait(p, 50);
		Locks.wait(p, 0, 500000);
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(50));
		// Waiting inflated p, so the token main holds now reads as fat.
		assertEquals(6, tag(token));
		// notify with no waiter is allowed while p is held.
		call("notify", p);
		Locks.monitorExit(token);
		// Another thread can take p, which shows the exit released it fully after the waits.
		Thread other = new Thread(() -> {
			try {
				Locks.monitorExit(Locks.monitorEnter(p));
			} catch (Throwable t) {
				throw new AssertionError(t);
			}
		});
		other.start();
		other.join(10000);
		assertFalse(other.isAlive());
		// p is not held now, so wait is refused.
		assertThrows(IllegalMonitorStateException.class, () -> Locks.wait(p, 1));
	}

	/** The first waiter times out while the notifier holds the lock: the notification goes to the second. */
	@Test
	void notifySkipsAWaiterThatHasTimedOut() throws Throwable {
		Object o = new Object();
		Thread[] waiters = new Thread[2];
		for (int w = 0; w < 2; w++) {
			CountDownLatch entered = new CountDownLatch(1);
			// The first waiter has a 100 ms timeout; the second waits until notified.
			long millis = w == 0 ? 100 : 0;
			waiters[w] = new Thread(() -> {
				try {
					Object token = Locks.monitorEnter(o);
					entered.countDown();
					Locks.wait(o, millis);
					Locks.monitorExit(token);
				} catch (Throwable t) {
					throw new AssertionError(t);
				}
			});
			waiters[w].start();
			entered.await();
		}
		// taken once the second waiter waits
		Object token = Locks.monitorEnter(o);
		// 300 ms outlasts the first waiter's 100 ms, so it times out while main holds o, and must
		// not take the notify.
		Thread.sleep(300);
		call("notify", o);
		Locks.monitorExit(token);
		for (Thread w : waiters) {
			w.join(10000);
			// Both end: the first by timeout, the second only if the notify reached it.
			assertFalse(w.isAlive());
		}
	}

	@Test
	void monitorOfACollectedObjectIsReleased() throws Throwable {
		Object o = new Object();
		Object token = Locks.monitorEnter(o);
		// A 1 ms wait inflates o, and the fat lock remains after the exit.
		Locks.wait(o, 1);
		Locks.monitorExit(token);
		assertTrue(Locks.hasFatLock(o));
		// Bits 3 to 23 of the int at offset 4 of the object give the index of its monitor in
		// Locks.monitors.
		int index = (Memory.getInt(o, 4) & 0xfffff8) >>> 3;
		ObjectMonitor monitor = Locks.monitors[index];
		// Dropping both references lets o be collected; the loop polls up to 100 collections, 20
		// ms apart, for the slot to change.
		o = token = null;
		for (int i = 0; i < 100 && Locks.monitors[index] == monitor; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNotSame(monitor, Locks.monitors[index]);
	}

	@Test
	void parkUnparkAndIdentityHash() throws Exception {
		Thread main = Thread.currentThread();
		Thread unparker = new Thread(() -> {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			Locks.unpark(main);
		});
		long start = System.nanoTime();
		unparker.start();
		// Blocks until the unparker runs after its 50 ms sleep; checking 40 ms leaves slack.
		Locks.park(false, 0);
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(40));
		start = System.nanoTime();
		// A relative timeout of 30 ms, given in nanoseconds.
		Locks.park(false, TimeUnit.MILLISECONDS.toNanos(30));
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(25));
		// A negative timeout is refused.
		assertThrows(IllegalArgumentException.class, () -> Locks.park(false, -1));

		Object o = new Object();
		assertEquals(System.identityHashCode(o), Memory.identityHashCode(o));
		// null hashes to 0.
		assertEquals(0, Memory.identityHashCode(null));
	}
}
