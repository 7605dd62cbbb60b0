/*
 * Checks that this VM's performance counters can be read by exact name and by pattern. It also
 * checks that FastPerformanceCounter's atomic operations give exact results, including when two
 * threads increment it at once.
 */
package jrockit.ext.counter;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;

import jrockit.ext.FastPerformanceCounter;

import org.junit.jupiter.api.Test;

import sun.management.counter.Counter;

class CountersTest {

    @Test
    void readsThisVMsCounters() {
        Counters counters = Counters.acquire();
        // The counter holding the java.vm.name property must equal that system property, and an
        // unknown name gives null.
        assertEquals(System.getProperty("java.vm.name"),
                counters.getPerformanceCounter("java.property.java.vm.name").getValue());
        assertNull(counters.getPerformanceCounter("no.such.counter"));
        // The pattern is a regular expression, so the dots are escaped. Every counter it finds
        // must carry the prefix.
        assertFalse(counters.findPerformanceCounters("java\\.property\\.").isEmpty());
        for (Counter c : counters.findPerformanceCounters("java\\.property\\.")) {
            assertTrue(c.getName().startsWith("java.property."), c.getName());
        }
    }

    @Test
    void fastCounterUpdatesLockFree() throws Exception {
        FastPerformanceCounter counter = new FastPerformanceCounter("c", 5);
        // From 5, getAndIncrement returns 5 and leaves 6. addAndGet(2) gives 8, and getAndSet(0)
        // returns 8 and leaves 0.
        assertEquals(5, counter.getAndIncrement());
        assertEquals(8, counter.addAndGet(2));
        assertEquals(8, counter.getAndSet(0));
        Runnable add = () -> {
            for (int i = 0; i < 10000; i++) {
                counter.incrementAndGet();
            }
        };
        // One task runs on the common pool and one on this thread, each adding 10000. The total is
        // 20000 only if no increment is lost.
        CompletableFuture<Void> other = CompletableFuture.runAsync(add);
        add.run();
        other.get();
        assertEquals(20000, counter.get());
    }
}
