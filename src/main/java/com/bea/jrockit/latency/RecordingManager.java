package com.bea.jrockit.latency;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;

/**
 * Registers event producers.
 */
public class RecordingManager {

    /**
     * Never set in this class. While false, events only count sizes and end() records nothing.
     */
    private static volatile boolean recordingEnabled = false;

    public static boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    /**
     * Creates an event producer for the given descriptor. Returns a dummy
     * producer if no implementation is available, or null if creating the
     * implementation fails.
     * 
     * @return the new producer
     */
    public synchronized static EventProducer createProducer(URL descriptor) throws IOException {
        EventProducer result;
        try {
            // Loaded by name so this package works without the impl classes; only a missing class
            // falls back to the dummy.
            Class c = Class.forName("com.bea.jrockit.latency.impl.EventProducerImpl");
            Constructor cons = c.getConstructor(new Class[] { URL.class });
            result = (EventProducer)cons.newInstance(new Object[] { descriptor });
        } catch (ClassNotFoundException e) {
            result = new EventProducerDummy(descriptor);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

}
