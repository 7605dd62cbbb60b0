/*
 * Checks the atomic int, long and boolean wrappers. Four threads first add to a shared int
 * counter, and the test then asserts on that counter's total. Single-threaded calls then show
 * which operations return the old value and which return the new one.
 */
package jrockit.memory;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** CAS and swap on the atomics' own field at VM offset 8. */
class AtomicsTest {

	@Test
	void intCounterUnderContention() throws InterruptedException {
		AtomicInt counter = AtomicInt.newAtomicInt(5);
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 10000; i++) {
					counter.increase();
				}
			});
			threads[t].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		// 4 threads of 10000 increments on top of 5 give 40005 only if no increment was lost.
		assertEquals(40005, counter.get());
		assertEquals(40005, counter.cas(40005, 1));
		// cas returns the value it found, so after the first cas a second one expecting 40005 sees
		// 1, returns it and changes nothing.
		assertEquals(1, counter.cas(40005, 2));
		assertEquals(1, counter.swap(9));
		// decrease returns the new value: swap left 9, so 8.
		assertEquals(8, counter.decrease());
		assertEquals(8, counter.increaseIfNotLessThan(10));
		assertFalse(counter.attemptUpdate(7, 0));
	}

	@Test
	void longAndBoolean() {
		AtomicLong l = AtomicLong.newAtomicLong(1L << 40);
		assertEquals(1L << 40, l.cas(1L << 40, -1));
		assertEquals(-1, l.swap(3));
		// swap left 3, and increase returns the new value, 4, so attemptUpdate expecting 3 fails.
		assertEquals(4, l.increase());
		assertFalse(l.attemptUpdate(3, 0));

		AtomicBoolean b = AtomicBoolean.newAtomicBoolean();
		// A new boolean starts false, and cas returns the old value, false, while setting true.
		assertFalse(b.cas(false, true));
		assertTrue(b.get());
		assertTrue(b.swap(false));
		assertFalse(b.getAndSet(true));
		assertFalse(b.attemptUpdate(false, true));
	}
}
