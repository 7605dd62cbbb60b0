/*
 * Tests subscriptions, whose values the server pushes to one shared client until they are
 * cancelled. A subscribe reply carries ACK_OK and a message id, and pushes for that subscription
 * are fetched by the id. Each push's data begins with the four-character code, followed by the
 * value. The tests cover a polled clock, method-call and exception counts, collection times,
 * strategy changes and compiled methods. Every subscription is cancelled at the end of its test.
 */
package com.lansatra.management.rmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.GarbageCollectorChangeEventWrapper;
import com.lansatra.common.util.MalformedDescriptorException;
import com.lansatra.common.util.MethodDescriptor;
import com.lansatra.common.util.MethodIdentifier;
import com.lansatra.common.util.ReflectionToolkit;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Subscriptions (type 4) and the values the server pushes for them (type 5). */
class RmpSubscriptionsTest {

    private static RmpClient client;

    @BeforeAll
    static void connect() throws Exception {
        client = RmpClient.connect();
    }

    @AfterAll
    static void exit() throws Exception {
        client.command("EXIT");
        client.close();
    }

    /**
     * Subscribes at 100 ms and fails with the aspect in the message unless the reply is ACK_OK.
     * Returns the reply's message id, used to fetch that subscription's pushes.
     */
    private static long subscribe(String aspectData) throws Exception {
        RmpPacket reply = client.subscribe(aspectData, 100);
        assertEquals(RmpPacket.ACK_OK, reply.getData(), aspectData);
        return reply.getMessageId();
    }

    private static void unsubscribe(String aspectData) throws Exception {
        assertEquals(RmpPacket.ACK_OK, client.unsubscribe(aspectData).getData());
    }

    /** The next value pushed for the subscription, without its aspect name. */
    private static String value(long id) throws Exception {
        // Waits up to 15000 ms and fails if nothing arrives. substring(4) drops the first four
        // characters, the length of every code used here, e.g. "CRTM" before a timestamp.
        RmpPacket p = client.push(id, 15000);
        assertNotNull(p, "no value pushed");
        return p.getData().substring(4);
    }

    /** Waits for a pushed count of at least the given one. */
    private static void awaitCount(long id, long count) throws Exception {
        // Starting at -1 forces at least one read. Counts can arrive over several pushes, e.g.
        // "0", "2", "5" take three reads for a count of 5.
        for (long v = -1; v < count;) {
            v = Long.parseLong(value(id));
        }
    }

    @Test
    void pollingSubscriptionPushesUntilUnsubscribed() throws Exception {
        long id = subscribe("CRTM");
        long first = Long.parseLong(value(id));
        // The polled clock must advance between two successive pushes.
        assertTrue(Long.parseLong(value(id)) > first);
        unsubscribe("CRTM");
        // Pushes queued before the unsubscribe are dropped, so the 500 ms wait only sees a push
        // sent afterwards.
        client.clearPushes();
        assertNull(client.push(id, 500));
        // Unsubscribing what is no longer subscribed gives ACK_NOT_OK.
        assertEquals(RmpPacket.ACK_NOT_OK, client.unsubscribe("CRTM").getData());
    }

    @Test
    void pollingSubscriptionKeepsItsIntervalBesideALongerOne() throws Exception {
        // Two CRTM subscriptions, told apart by their suffixes, with different intervals.
        assertEquals(RmpPacket.ACK_OK, client.subscribe("CRTMslow", 500).getData());
        long id = client.subscribe("CRTMfast", 300).getMessageId();
        // One push is skipped before the reference value and one after it, so the fourth push is
        // two intervals later: 600 ms at 300 ms, against 1000 ms had it been stretched to 500.
        value(id);
        long first = Long.parseLong(value(id));
        value(id);
        // pushed at 300 ms, not stretched to the 500 ms of the other
        assertTrue(Long.parseLong(value(id)) - first < 800);
        unsubscribe("CRTMslow");
        unsubscribe("CRTMfast");
    }

    /**
     * The method whose invocations MPIN counts.
     */
    static int counted(int i) {
        return i + 1;
    }

    @Test
    void methodInvocationsArePushed() throws Exception {
        String aspect = "MPIN" + RmpSubscriptionsTest.class.getName() + "#counted#(I)I";
        long id = subscribe(aspect);
        // No calls yet, so the first pushed count is 0.
        assertEquals("0", value(id));
        for (int i = 0; i < 5; i++) {
            counted(i);
        }
        awaitCount(id, 5);
        unsubscribe(aspect);
        // An object type in a descriptor must end with ';', so "([Lx)V" is rejected.
        assertThrows(MalformedDescriptorException.class, () -> new MethodDescriptor("([Lx)V"));
        // Without a descriptor the MPIN subscription is refused.
        assertEquals(RmpPacket.ACK_NOT_OK, client.subscribe("MPIN" + RmpSubscriptionsTest.class.getName() + "#counted", 100).getData());
    }

    @Test
    void exceptionsArePushed() throws Exception {
        String aspect = "EXCO" + IllegalStateException.class.getName() + "#false";
        long id = subscribe(aspect);
        // a second console counting the same class leaves again
        try (RmpClient other = RmpClient.connect()) {
            // The other console subscribes to and leaves the same aspect. This client's count must
            // still reach 3 below.
            assertEquals(RmpPacket.ACK_OK, other.subscribe(aspect, 100).getData());
            assertEquals(RmpPacket.ACK_OK, other.unsubscribe(aspect).getData());
            other.command("EXIT");
        }
        // Three IllegalStateExceptions are thrown and caught here, which the EXCO subscription
        // must count.
        for (int i = 0; i < 3; i++) {
            try {
                throw new IllegalStateException();
            } catch (IllegalStateException expected) {
            }
        }
        awaitCount(id, 3);
        unsubscribe(aspect);
        // Without the '#' part the EXCO subscription is refused.
        assertEquals(RmpPacket.ACK_NOT_OK, client.subscribe("EXCO" + IllegalStateException.class.getName(), 100).getData());
    }

    @Test
    void garbageCollectionsArePushed() throws Exception {
        long id = subscribe("GCCM");
        System.gc();
        // GCCM pushes two space-separated numbers. The first may not exceed the second and may not
        // be before the VM start time from STIM.
        String[] times = value(id).split(" ");
        assertTrue(Long.parseLong(times[0]) <= Long.parseLong(times[1]));
        assertTrue(Long.parseLong(times[0]) >= Long.parseLong(client.query("STIM")));
        unsubscribe("GCCM");
    }

    @Test
    void strategyChangeIsPushedAtTheNextCollection() throws Exception {
        String current = client.query("GCSY");
        String[] strategies = client.query("GGCS").split("\\|");
        // The same '|' and '#' split as in the query test, picking one other strategy and the
        // running one's full entry.
        String other = Arrays.stream(strategies).filter(s -> !s.startsWith(current + "#")).findFirst().get();
        String mine = Arrays.stream(strategies).filter(s -> s.startsWith(current + "#")).findFirst().get();
        long id = subscribe("GCCH");
        // The first GCCH push reports the current strategy as both from and to.
        GarbageCollectorChangeEventWrapper initial = new GarbageCollectorChangeEventWrapper(value(id));
        assertEquals(current, initial.getFrom().getDescription());
        assertEquals(current, initial.getTo().getDescription());
        // The change is told against the strategy last seen while listening: one collection sets it.
        long gcs = subscribe("GCCM");
        System.gc();
        value(gcs);
        // Drops what the collection queued, so the next GCCH value read is the one caused by the
        // change below.
        client.clearPushes();
        assertEquals(RmpPacket.ACK_OK, client.command("SGCC" + other));
        // The change is pushed only at the next collection, from the old strategy to the new one's
        // name.
        System.gc();
        GarbageCollectorChangeEventWrapper change = new GarbageCollectorChangeEventWrapper(value(id));
        assertEquals(current, change.getFrom().getDescription());
        assertEquals(other.substring(0, other.indexOf('#')), change.getTo().getDescription());
        // Restores the original strategy, and a collection makes the server report it.
        assertEquals(RmpPacket.ACK_OK, client.command("SGCC" + mine));
        System.gc();
        assertEquals(current, new GarbageCollectorChangeEventWrapper(value(id)).getTo().getDescription());
        // GCCM is cancelled as well, because it was subscribed here only to observe the
        // collection.
        unsubscribe("GCCM");
        unsubscribe("GCCH");
    }

    /**
     * A loop whose every step depends on the previous sum, giving the compiler work to do on a
     * method called many times below.
     */
    static long spin(long n) {
        long s = 0;
        for (long i = 0; i < n; i++) {
            s += i ^ (s >>> 3);
        }
        return s;
    }

    @Test
    void compilationsArePushed() throws Exception {
        long id = subscribe("COMP");
        // Repeats for up to 30 s: 2000 calls to spin, then reading pushes with a 200 ms wait until
        // none is left.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < 2000; i++) {
                spin(1000);
            }
            RmpPacket p;
            while ((p = client.push(id, 200)) != null) {
                MethodIdentifier[] compiled = ReflectionToolkit.decodeArrayFromString(p.getData().substring(4));
                // Each COMP push names exactly one compiled method.
                assertEquals(1, compiled.length);
                if (compiled[0].getMethodName().equals("spin")
                        && compiled[0].getClassName().equals(RmpSubscriptionsTest.class.getName())) {
                    unsubscribe("COMP");
                    return;
                }
            }
        }
        // Reached only if the 30 s ran out without a push for this class's spin.
        fail("no compilation of spin pushed");
    }
}
