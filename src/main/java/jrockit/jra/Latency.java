package jrockit.jra;

import com.bea.jrockit.latency.EventProducer;
import com.bea.jrockit.latency.RecordingManager;

import java.io.IOException;

/**
 * Provides Reports latencies for different causes. These are causes that the
 * java.lang.Thread.State is not specific enough about.
 * 
 * 
 */
public class Latency {
    
    public static EventProducer createJRockitProducer() {
        try {
            // Replaces any producer made before; the descriptor is looked up through the system
            // class loader.
            jrockitProducer = RecordingManager.createProducer(ClassLoader.getSystemResource("jrockit/latency/JRockitLatencyProducer.xml"));
        } catch(IOException ex) {
            ex.printStackTrace();
            // On an I/O failure null is returned, and the previous producer field is left as it
            // was.
            return null;
        }
        return jrockitProducer;
    }
    
    public static EventProducer getJRockitProducer() {
        // Returns null until createJRockitProducer succeeds.
        return jrockitProducer;
    }

    /**
     * Indicates that a thread has been locked by Java code.
     */
    public static final int LA_JAVA_BLOCK = 1;

    /**
     * Report that the java level methods wait or wait* (in java.lang.Object)
     * have been waited in. An event of this type should include what object's
     * wait function has been called.
     */
    public static final int LA_JAVA_WAIT = 2;

    /**
     * Indicates that a thread has slept in java code.
     */
    public static final int LA_JAVA_SLEEP = 3;

    /**
     * Indicates that a thread locked in native code. The actual causing of the
     * locking could be anywhere from a buggy application to a specific
     * resource that the JVM is waiting for.
     */
    public static final int LA_NATIVE_BLOCK = 4;

    /**
     * Indicates that a thread waited in native code. For an example this is
     * what happens when a thread calls Object.wait, blocked lock request or a
     * wait function call in native code.
     */
    public static final int LA_NATIVE_WAIT = 5;

    /**
     * Indicates that a thread has slept in native code.
     */
    public static final int LA_NATIVE_SLEEP = 6;

    /**
     * Reports a wait in any of the wait or wait* function called from the java
     * code of Object.
     */
    public static final int LA_WAIT_FOR_EVENT = 7;

    /**
     * Reports an event that contains information about a socket read done with
     * java.net.
     */
    public static final int LA_SOCKET_READ = 8;

    /**
     * Reports an event that contains information about a socket write done with
     * java.net.
     */
    public static final int LA_SOCKET_WRITE = 9;

    /**
     * Reported for the thread doing the activation, does not take into account
     * the wait times of subsequent transient threads.
     */
    public static final int LA_TLA_WORK = 10;

    /**
     * Event from thread suspending.
     */
    public static final int LA_THREAD_SUSPENDED = 11;

    /**
     * Event from class loading.
     */
    public static final int LA_CLASS_LOAD = 12;

    /**
     * Event from the code generator.
     */
    public static final int LA_CODEGEN = 13;

    /**
     * Event from park.
     */
    public static final int LA_PARK = 14;

    /**
     * Event from native file reads.
     */
    public static final int LA_FILE_READ = 15;

    /**
     * Event from native file writes.
     */
    public static final int LA_FILE_WRITE = 16;

    /**
     * Event level. These have nothing to do with how the filtering will work,
     * only be a status for the user. Will be used to indicate where the event
     * was generated.
     */
    public static final short LA_LEVEL_JAVA = 0;

    /**
     * Event level. These have nothing to do with how the filtering will work,
     * only be a status for the user. Will be used to indicate where the event
     * was generated.
     */
    public static final short LA_LEVEL_JVM = 1;

    /**
     * Event level. These have nothing to do with how the filtering will work,
     * only be a status for the user. Will be used to indicate where the event
     * was generated.
     */
    public static final short LA_LEVEL_SUSPEND = 2;

    /**
     * Event level. These have nothing to do with how the filtering will work,
     * only be a status for the user. Will be used to indicate where the event
     * was generated.
     */
    public static final short LA_LEVEL_CLASSLOAD = 3;

    /**
     * Event level. These have nothing to do with how the filtering will work,
     * only be a status for the user. Will be used to indicate where the event
     * was generated.
     */
    public static final short LA_LEVEL_CODEGEN = 4;

    /**
     * Shared by getJRockitProducer and createJRockitProducer; written with no synchronization.
     */
    private static EventProducer jrockitProducer;
}
