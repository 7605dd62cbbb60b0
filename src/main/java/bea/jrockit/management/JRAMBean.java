package bea.jrockit.management;

import java.io.IOException;
import java.util.Map;

/**
 * Controls JRA recordings. The parameter keys below are the keys accepted by start.
 */
public interface JRAMBean {

    final static String MBEAN_NAME = "bea.jrockit.management:type=JRA";

    final static String FILENAME = "filename";
    final static String RECORDINGTIME = "recordingtime";
    final static String METHODSAMPLING = "methodsampling";
    final static String GCSAMPLING= "gcsampling";
    final static String NATIVESAMPLES = "nativesamples";
    final static String ZIP = "zip";
    final static String LATENCY = "latency";
    final static String LATENCYTHRESHOLD = "latencythreshold";
    final static String DELAY = "delay";
    final static String HEAPSTATS = "heapstats";
    final static String METHODTRACES = "methodtraces";
    final static String HWSAMPLING = "hwsampling";
    final static String THREADDUMP = "threaddump";
    final static String THREADDUMPINTERVAL = "threaddumpinterval";
    final static String SAMPLETIME = "sampletime";
    final static String TRACEDEPTH = "tracedepth";
    final static String CPUSAMPLES = "cpusamples";
    final static String CPUSAMPLEINTERVAL = "cpusampleinterval";

    /**
     * Not listed in getSupportedParameters, so it is not an accepted start parameter.
     */
    final static String REMAINING_RECORDINGTIME = "remaining_recordingtime";

    Map<String,Class<?>> getSupportedParameters();

    /**
    * Begins JRA recording according to the given <code>parameters</code>.
    * <p>
    * <code>parameters</code> is a map between the keys specified by the
    * constants in this interface (starting with FILENAME) and the objects
    * of types defined by the associated constants in {@link #getSupportedParameters()}.
    * 
    * @param parameters Map of parameters to pass to the JRA recording.
    *
    * @see JRAMBean#getSupportedParameters
    */
    void start(Map<String,Object> parameters) throws IOException,Exception;

    /**
    * Returns the parameters that were passed to <code>start</code>.
    * <p>
    * Returns <code>null</code> if no <code>start</code> call has been made.
    */
    Map<String,Object> getLastRecordingParameters();
    
    /**
     * Returns the bytes of the recording last started through this bean. Throws
     * IllegalStateException if none was started.
     */
    byte[] read() throws IOException;
    
    /**
     * Stops any running recording and discards the local one. Returns whether a recording was
     * running beforehand.
     */
    boolean abortAndDiscard() throws IOException;
    boolean isRunning();
}
