/*
 * Hands out producer ids from a class-wide counter, registers each producer with the native
 * recorder under its id, and creates events for it. The constructor copies the descriptor found at
 * the URL into a temporary XML file and passes that file's absolute path to the native side, or
 * null when the URL is null. createEvent returns an EventImpl, which keeps a start time and
 * serializes stored values, while recording is enabled, and a BasicEventImpl otherwise. After
 * unregister has run, createEvent and any further unregister call throw IllegalStateException.
 */
package com.bea.jrockit.latency.impl;

import com.bea.jrockit.latency.Event;
import com.bea.jrockit.latency.EventProducer;
import com.bea.jrockit.latency.RecordingManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Producer of events, registered with the native recorder.
 */
public class EventProducerImpl implements EventProducer {

    /**
     * The next id.
     */
    private static short nextId = 1;

    /**
     * The descriptor URL.
     */
    private URL descriptorURL;

    /**
     * The id.
     */
    private short id;

    private boolean isUnregistered = false;

    /**
     * Creates a producer with a new id and registers it with the native recorder.
     * 
     * @param descriptorURL
     * @throws IOException
     */
    public EventProducerImpl(URL descriptorURL) throws IOException {
        this.descriptorURL = descriptorURL;
        // The lock on the class object keeps producers built at the same time from taking the same
        // id; nextId is a short, so after 32767 the next id is -32768.
        synchronized (EventProducerImpl.class) {
            id = nextId;
            nextId++;
        }
        // Runs after the id is assigned because registerWithNative reads it through getId; an
        // IOException from copying the descriptor propagates out of the constructor.
        registerWithNative(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.jrockit.latency.EventProducer#getDescriptorURL()
     */
    public URL getDescriptorURL() {
        return descriptorURL;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.jrockit.latency.EventProducer#getId()
     */
    public short getId() {
        return id;
    }

    /**
     * @see com.bea.jrockit.latency.EventProducer#createEvent(int, short)
     * 
     */
    public Event createEvent(int eventTypeId, short severity) {
        if (isUnregistered) {
            throw new IllegalStateException("This producer is unregistered.");
        }
        // Checked on each call, so an event keeps the type chosen at creation even if recording is
        // switched on or off before it ends.
        if (RecordingManager.isRecordingEnabled()) {
            return new EventImpl(this, eventTypeId, severity);
        } else {
            return new BasicEventImpl(this, eventTypeId, severity);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.bea.jrockit.latency.EventProducer#unregister()
     */
    public void unregister() {
        if (isUnregistered) {
            throw new IllegalStateException(
                    "The producer is already unregistered");
        } else {
            // The native call comes before the flag is set, so if it throws the producer still
            // counts as registered.
            unregisterWithNative0(id);
            isUnregistered = true;
        }
    }

    // Copies the descriptor to a temporary file and passes its path to the native side.
    private static void registerWithNative(EventProducerImpl prod)
            throws IOException {
        URL url = prod.getDescriptorURL();
        String file_path = null;
        if (url != null) {
            File tempfile = null;
            InputStream is;
            OutputStream os;
            try {
                // The temp file is created before any stream opens, so a failure here is printed
                // and rethrown with nothing to close.
                tempfile = File.createTempFile("lateventproducer", ".xml");
                is = null;
                os = null;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

            try {
                is = url.openConnection().getInputStream();
                os = new FileOutputStream(tempfile);

                // Copies in 1024-byte chunks until read returns -1; a 2500-byte descriptor is
                // written as 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                int c;
                while ((c = is.read(buffer)) != -1) {
                    os.write(buffer, 0, c);
                }
            } finally {
                // The null checks cover a failure in openConnection or the FileOutputStream
                // constructor, where a stream was never assigned.
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            }
            file_path = tempfile.getAbsolutePath();
        }
        // file_path is still null here when the producer has no descriptor URL.
        registerWithNative0(prod.getId(), file_path);
    }

    private static native void registerWithNative0(short id,
            String descriptorAbsolutePath);

    private native static void unregisterWithNative0(short id);

}
