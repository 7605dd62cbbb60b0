package com.bea.jrockit.latency;

import java.net.URL;

/**
 * An event producer that produces some type of events. Actual Events
 * can be created by using the
 * {@link #createEvent(int, short)} method.
 */
public interface EventProducer {

    /**
     * Return a URL to the XML descriptor
     * which declares the events.
     * @return an URL to the XML
     */
    public URL getDescriptorURL();
    
    /**
     * Return the producer identity
     * @return id
     */
    public short getId();

    /**
     * Returns a new Event with type eventType and severity
     * level. If recording is enabled, the returned
     * event is recordable, else a dummy version is returned.
     * @param eventTypeId the event type
     * @param severity severity level
     * @return new, recordable or dummy version of the Event
     */
    public Event createEvent(int eventTypeId, short severity);
    
    /**
     * Unregisters this producer.
     * An already unregistered EventProducer throws IllegalStateException when calling.
     * @throws IllegalStateException if already unregistered
     */
    public void unregister();

}
