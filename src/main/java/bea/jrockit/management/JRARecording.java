/*
 * Starts a recording run through a diagnostic command, then hands the finished recording file back
 * as a sequence of gzip-compressed chunks. The constructor copies the caller's arguments into
 * params, fills in defaults and checks their types, runs the command, and turns the duration into
 * an absolute end time. Repeated calls to read first block until the JRA reports it is no longer
 * running, then stream the file through a GZIPOutputStream into an in-memory buffer, and finally
 * return null. Every public method synchronizes on the instance, and checkFinished waits on that
 * same monitor. close releases the streams and can delete the file.
 */
package bea.jrockit.management;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

class JRARecording {

    /**
     * Only asked whether recording is still running; read does not stream until it reports false.
     */
    private JRA jra;

    /**
     * Copy of the caller's arguments plus defaults; this map is what execute receives and what
     * getParams exposes.
     */
    private HashMap<String, Object> params;

    private File file;

    private long endTime;

    private boolean isZipped = true, deleteOnClose = false;

    private GZIPOutputStream zout;

    private ByteArrayOutputStream bout;

    private InputStream in;

    private byte[] buffer;

    public JRARecording(com.bea.jvm.DiagnosticCommand.Command startJRA, JRA jra,
            Map<String, Object> args) throws Exception {
        this.jra = jra;
        params = new HashMap<String, Object>(args);

        String key = null;
        Object val = null;
        File f = null;

        try {
            // Without a filename a temp file is created right away and its path goes into params,
            // so the command writes to that path.
            if ((val = args.get("filename")) == null) {
                f = File.createTempFile("jrockit", ".jra");
                params.put("filename", f.getPath());
            } else {
                // A given filename stays in params as passed; only the local File is made
                // canonical.
                f = new File(String.valueOf(val)).getCanonicalFile();
            }

            key = "recordingtime";
            if ((val = args.get("recordingtime")) == null) {
                // The default duration is 30 seconds, both in params and in the derived endTime.
                params.put("recordingtime", new Long(30));
                endTime = 30 * 1000;
            } else {
                // A non-Number value such as the String "60" throws ClassCastException here, which
                // the catch turns into an IllegalArgumentException naming "recordingtime".
                long duration = ((Number) val).longValue();
                // For now endTime holds only the duration in ms (30000 by default); the start
                // time is added after execute, e.g. 60 s gives 60000, then now plus 100 is added.
                endTime = duration * 1000;
            }
            
            key = "zip";
            if ((val = args.get("zip")) != null) {
                isZipped = (Boolean) val;
            }
            // Zipping is on unless zip is Boolean false; the File later read then gets ".zip"
            // appended, while the filename sent in params is left unchanged.
            if (isZipped) {
                f = new File(f.getPath() + ".zip");
            }
            file = f; // assignment last in case of exception...
        } catch (ClassCastException cce) {
            // key names the step that was being parsed, so the message points at the bad
            // parameter; val is non-null because only a failed cast lands here.
            String msg = "Value '" + val + "' of type "
                    + val.getClass().getName() + " is illegal for parameter '"
                    + key + "'.";
            // If JRA.PARAMETER_TYPES has an entry for this key, the message also names the allowed
            // type.
            Class<?> type = JRA.PARAMETER_TYPES.get(key);
            if (type != null) {
                msg += " Only instances of " + type.getName() + " are allowed.";
            }
            throw new IllegalArgumentException(msg, cce);
        }

        // Any exception thrown by execute escapes the constructor, so no recording object exists
        // for a command that failed.
        startJRA.execute(params);
        // add 0.1 seconds
        endTime += System.currentTimeMillis() + 100;
    }

    public synchronized Map<String, Object> getParams() {
        // Clamped at zero once the end time has passed, and whole seconds are truncated: 2500 ms
        // left is reported as 2.
        long timeLeft = Math.max(0, endTime - System.currentTimeMillis());
        params.put("remaining_recordingtime", new Long(timeLeft / 1000));
        return Collections.unmodifiableMap(params);
    }
    
    /**
     * Deletes the file only when it is readable and either the caller forces deletion or read has
     * already returned null.
     */
    public synchronized void close(boolean forceDelete) {
        closeNonNull(in); in = null;
        closeNonNull(zout); zout = null;
        closeNonNull(bout); bout = null;
        if (file != null && file.canRead() && (forceDelete || deleteOnClose)) {
            file.delete();
            file = null;
        }
    }
    
    /**
     * Swallows IOException so that every stream in close still gets closed.
     */
    private static void closeNonNull(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch(IOException ignore) { 
            }
        }
    }

    /**
     * Passes false, so a recording that was never read to the end keeps its file when collected.
     */
    protected void finalize() throws Throwable {
        close(false);
    }

    /**
     * Runs only under the lock held by read; wait releases the monitor and waits at least 1000 ms
     * per round, even once endTime has passed, until isRunning turns false. Interrupts are
     * ignored.
     */
    private void checkFinished() {
        while (jra.isRunning()) {
            try{
                long timeleft = Math.max(endTime - System.currentTimeMillis(),
                        1000);
                wait(timeleft);
            } catch(InterruptedException ignore) {
            }
        }
    }

    /**
     * The first call sets up the streams. Each later call returns the compressed bytes produced by
     * at least one raw read of up to 1024 bytes. At end of file it returns the gzip trailer and
     * marks the stream done, and the call after that returns null.
     */
    public synchronized byte[] read() throws IOException {
        if (in == null) {
            checkFinished();
            buffer = new byte[1024];
            bout = new ByteArrayOutputStream(2048);
            zout = new GZIPOutputStream(bout);
            in = new FileInputStream(file);
        }

        // A null bout means the previous call reached end of file, so the input is closed and the
        // file is marked for deletion on close.
        if (bout == null) {
            in.close();
            in = null;
            deleteOnClose = true;
            return null;
        }

        for (;;) {
            int res = 0;
            try {
                // For an empty file the first read hits -1, and that call returns the gzip header
                // followed by the trailer.
                if ((res = in.read(buffer)) < 0) {
                    zout.finish();
                } else {
                    zout.write(buffer, 0, res);
                    // The deflater often takes input without producing output; continue keeps
                    // reading so that a non-final chunk is never empty. The finally block still
                    // runs on continue and resets an empty buffer.
                    if (bout.size() == 0)
                        continue;
                }
                return bout.toByteArray();
            } finally {
                // toByteArray has already copied the chunk, so resetting makes the next chunk
                // start empty.
                bout.reset();
                if (res < 0)
                    bout = null;
            }
        }
    }
}
