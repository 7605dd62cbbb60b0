/*
 * Drives JRA recordings through diagnostic commands fetched once in the constructor. start
 * replaces the current JRARecording, abortAndDiscard stops the recording when isRunning reports
 * one and then closes and clears the held recording, and read delegates to the held recording.
 * isRunning and the stop step decide success by searching the command's text output.
 */
package bea.jrockit.management;

import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.DiagnosticCommand.Command;
import com.bea.jvm.NotAvailableException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * JMX bean that drives JRA recordings through diagnostic commands. Recording state is changed under
 * the bean's monitor; read() waits for a recording outside it.
 */
public class JRA extends BeanBase implements JRAMBean {

    public JRA(JVMManagement manager) {
        super(manager);

        // Each command is looked up by name once. A command the JVM lacks is stored as null.
        DiagnosticCommand dc = jvm.getDiagnosticCommand();
        Command startCommand;

        try {
            // Falls back to "jrarecording" when "startjrarecording" is unavailable, and stores
            // null only if both names are missing.
            startCommand = dc.getCommand("startjrarecording");
        } catch (NotAvailableException e) {
            try {
                startCommand = dc.getCommand("jrarecording");
            } catch (NotAvailableException e2) {
                startCommand = null;
            }
        }
        Command stopCommand;
        try {
            stopCommand = dc.getCommand("stopjrarecording");
        } catch (NotAvailableException e) {
            stopCommand = null;
        }
        Command checkCommand;
        try {
            checkCommand = dc.getCommand("checkjrarecording");
        } catch (NotAvailableException e) {
            checkCommand = null;
        }
        startJRA = startCommand;
        stopJRA = stopCommand;
        checkJRA = checkCommand;
    }

    /**
     * Maps each parameter key from JRAMBean to the value type a caller is expected to pass. It is
     * wrapped unmodifiable so the map returned by getSupportedParameters cannot be altered.
     */
    static final Map<String, Class<?>> PARAMETER_TYPES;
    static {
        Map<String, Class<?>> map = new HashMap<String, Class<?>>();

        map.put(FILENAME, String.class);
        map.put(RECORDINGTIME, Number.class);
        map.put(NATIVESAMPLES, Boolean.class);
        map.put(METHODSAMPLING, Boolean.class);
        map.put(GCSAMPLING, Boolean.class);
        map.put(ZIP, Boolean.class);
        map.put(LATENCY, Boolean.class);
        map.put(LATENCYTHRESHOLD, Long.class);
        map.put(DELAY, Integer.class);
        map.put(HEAPSTATS, Boolean.class);
        map.put(TRACEDEPTH, Integer.class);
        map.put(HWSAMPLING, Boolean.class);
        map.put(THREADDUMP, Boolean.class);
        map.put(THREADDUMPINTERVAL, Integer.class);
        map.put(SAMPLETIME, Integer.class);
        map.put(METHODTRACES, Boolean.class);
        map.put(CPUSAMPLES, Boolean.class);
        map.put(CPUSAMPLEINTERVAL, Long.class);
        PARAMETER_TYPES = Collections.unmodifiableMap(map);

    }
    
    public Map<String,Class<?>> getSupportedParameters() {
        return PARAMETER_TYPES;
    }

    public byte[] read() throws IOException {
        checkControlAccess();
        // The volatile field is read once into a local, so this unsynchronized method works on one
        // recording even if start or abortAndDiscard replaces it meanwhile.
        JRARecording recording = this.recording;
        if (recording == null)
            throw new IllegalStateException("No active recording started from JRAMBean.");
        return recording.read();
    }

    public synchronized void start(Map<String, Object> parameters) throws Exception {
        checkControlAccess();
        try {
            // The new recording is created before the old one is closed, so if creation throws,
            // the previous recording is kept.
            JRARecording newRec = new JRARecording(startJRA, this, parameters);
            if (recording != null) {
                recording.close(false);
            }
            recording = newRec;
        } catch (RuntimeException e) {
            // Runtime failures are passed to rethrowUnwrapped rather than propagating as they are.
            rethrowUnwrapped(e);
        }
    }

    public synchronized Map<String,Object> getLastRecordingParameters() {
        checkMonitorAccess();
        return (recording != null) ? recording.getParams() : null;
    }

    public synchronized boolean abortAndDiscard()  {
        checkControlAccess();

        // The stop command runs only when the check reports a running recording. The return value
        // tells whether one was running.
        boolean wasActive = isRunning();
        if (wasActive) {
            String s = stopJRA.execute("");
            // Any output containing "error", in any letter case, counts as failure and throws
            // before the held recording is closed.
            if (s.toLowerCase().indexOf("error") != -1) {
                throw new IllegalStateException("failed to stop recording. "+s);
            }
        }
        
        if (recording != null) {
            recording.close(true);
            recording = null;
        }
        return wasActive;
    }

    public boolean isRunning() {
        checkMonitorAccess();
        String s = checkJRA.execute();
        // Any output that lacks the phrase "is not running", case-insensitively, is treated as
        // running.
        return s.toLowerCase().indexOf("is not running") == -1;
    }

    private final Command startJRA;
    private final Command stopJRA;
    private final Command checkJRA;
    /**
     * Volatile so read sees the latest recording without taking the bean's monitor.
     */
    private volatile JRARecording recording;
}
