/*
 * Creates the JRockit latency event producer from its bundled descriptor, records one event
 * through its start, store and end steps, and checks that a second producer made from the same
 * descriptor gets its own id and refuses new events once unregistered.
 */
package com.bea.jrockit.latency;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import jrockit.jra.Latency;

class LatencyTest {

    @Test
    void producerFromTheResourceMakesEvents() throws Exception {
        EventProducer producer = Latency.createJRockitProducer();
        assertEquals("com.bea.jrockit.latency.impl.EventProducerImpl", producer.getClass().getName());
        // A later lookup returns the same producer instance that was created.
        assertSame(producer, Latency.getJRockitProducer());
        assertTrue(producer.getDescriptorURL().getPath().endsWith("/jrockit/latency/JRockitLatencyProducer.xml"));

        Event event = producer.createEvent(Latency.LA_SOCKET_READ, Latency.LA_LEVEL_JAVA);
        event.start();
        event.storeValue(Thread.currentThread());
        event.storeValue(5);
        event.end();
        // Once an event has ended, storing another value throws.
        assertThrows(IllegalStateException.class, () -> event.storeValue(1));

        EventProducer other = RecordingManager.createProducer(producer.getDescriptorURL());
        assertNotEquals(producer.getId(), other.getId());
        other.unregister();
        assertThrows(IllegalStateException.class, () -> other.createEvent(Latency.LA_FILE_READ, Latency.LA_LEVEL_JAVA));
    }
}
