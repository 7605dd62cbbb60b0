package com.bea.jrockit.latency;

/**
 * An event denoting some action, which has interesting properties (start, end,
 * duration, thread). In addition, values of various types can be stored in this
 * event. This interface should be implemented for each specific event to use.
 */
public interface Event {

    /**
     * Marks that the event has started, and starts its timer.
     * 
     * @throws IllegalStateException
     *             if called more than once, or after {@link #end()}.
     */
    void start() throws IllegalStateException;

    /**
     * Marks that the event has ended, and stops its timer. After this, the
     * event must not be used. If recording is enabled, the event is written
     * into the recording.
     * 
     * @throws IllegalStateException
     *             if {@link #start()} has not been called previously, or if
     *             {@link #start()} or {@link #end()} has been called more than
     *             once.
     */
    void end() throws IllegalStateException;

    /**
     * Stores the given value in the event. Storing different values (by
     * invoking different storeXXX methods) in an event corresponds to the
     * different fields of the event type. All fields of the event type must
     * be set to some value, directly or indirectly, by invoking storeXXX().
     * 
     * @throws IllegalStateException
     *             if {@link #end()} has been called.
     * 
     * @param value
     */
    void storeValue(String value) throws IllegalStateException;
    /**
     * The other overloads follow the String form: each call fills the next field of the event
     * type, and each throws IllegalStateException once end() has been called.
     */
    void storeValue(int value) throws IllegalStateException;
    void storeValue(long value) throws IllegalStateException;
    void storeValue(boolean value) throws IllegalStateException;
    void storeValue(Class value) throws IllegalStateException;
    /**
     * A Thread field is stored by the implementation as a value derived from that thread, not as
     * the object itself.
     */
    void storeValue(Thread value) throws IllegalStateException;

}
