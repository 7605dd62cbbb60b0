package com.bea.jrockit.latency.impl;

import com.bea.jrockit.latency.Event;
import com.bea.jrockit.latency.EventProducer;
import com.bea.jrockit.latency.RecordingManager;

/**
 * Implements the Event interface.
 */
class BasicEventImpl implements Event {

    /**
     * The thread which started this event.
     */
    protected Thread startedInThread = null;

    /**
     * The id of the event producer.
     */
    protected short producerId;

    /**
     * The event type.
     */
    protected int eventTypeId;

    /**
     * The event severity.
     */
    protected short levelId;

    /**
     * Whether this event is ended or not.
     */
    protected boolean ended = false;

    /**
     * The size in bytes of the stored values.
     */
    private int valuesSize;
    
    static {
        // Runs once when the class loads, before any recordEvent call can happen.
        initIDs();
    }

    private native static void initIDs();

    /**
     * Creates an event for the given producer.
     * 
     * @param producer
     * @param eventTypeId
     * @param severity
     */
    public BasicEventImpl(EventProducer producer, int eventTypeId, short severity) {
        this.producerId = producer.getId();
        this.eventTypeId = eventTypeId;
        this.levelId = severity;
    }

    /**
     * @see com.bea.jrockit.latency.Event#storeValue(java.lang.String)
     */
    public void storeValue(String value) {
        // Sizes counted per field: String and Class 2, int 4, long 8, boolean 1. One int and one
        // long give 12.
        valuesSize += 2;
        checkEnded();
    }

    /**
     * @see com.bea.jrockit.latency.Event#storeValue(int)
     */
    public void storeValue(int value) {
        valuesSize += 4;
        checkEnded();
    }

    /**
     * @see com.bea.jrockit.latency.Event#storeValue(long)
     */
    public void storeValue(long value) {
        valuesSize += 8;
        checkEnded();
    }

    /**
     * @see com.bea.jrockit.latency.Event#storeValue(boolean)
     */
    public void storeValue(boolean value) {
        valuesSize++;
        checkEnded();
    }

    /**
     * @see com.bea.jrockit.latency.Event#storeValue(java.lang.Class)
     */
    public void storeValue(Class clazz) {
        valuesSize += 2;
        checkEnded();
    }

    public void storeValue(Thread thread) {
        // Goes through the long overload, so a Thread counts 8 bytes.
        storeValue(JDKSupport.getThreadId(thread));
    }

    /**
     * @see com.bea.jrockit.latency.Event#start()
     * @throws IllegalStateException if already started or ended.
     */
    public void start() throws IllegalStateException {
        checkEnded();
        if (startedInThread != null) {
            throw new IllegalStateException("event has already started");
        }
        startedInThread = Thread.currentThread();
    }

    /**
     * @see com.bea.jrockit.latency.Event#end()
     * @throws IllegalStateException if called before {@link #start()}
     * or if called from a different thread than {@link #start()}.
     */
    public void end() throws IllegalStateException {
        checkEnded();
        // Set before the start and thread checks, so a failed end() still ends the event and later
        // calls throw "already ended".
        ended = true;
        if (startedInThread == null) {
            throw new IllegalStateException("end() called before start()");
        }
        // An event must end in the thread that started it.
        if (startedInThread != Thread.currentThread()) {
            throw new IllegalStateException(
                    "end() called from a different thread than start()");
        }
        if (RecordingManager.isRecordingEnabled()) {
            // Checked at end time, not at creation.
            recordEvent(getStartTime(), producerId, eventTypeId, levelId,
                    getValueBytes());
        }
    }

    byte[] getValueBytes() {
        // Zero-filled and sized from valuesSize; EventImpl overrides this with the written bytes.
        return new byte[valuesSize];
    }

    long getStartTime() {
        // -1 means no start time is kept; EventImpl overrides this.
        return -1;
    }

    /**
     * Throws an exception if the current event has ended.
     * 
     * @throws IllegalStateException
     */
    private void checkEnded() throws IllegalStateException {
        if (ended) {
            throw new IllegalStateException("event has already ended");
        }
    }

    private static native void recordEvent(long startTime, short producerId,
            int eventTypeId, short levelId, byte[] valueBytes);

}
