/*
 * Gives an Event whose start, end and storeValue methods all do nothing and never throw, so
 * callers can run the full event sequence at no recording cost; EventProducerDummy returns one
 * from each createEvent call.
 */
package com.bea.jrockit.latency;

/**
 * An EventDummy does nothing. Used when recording is disabled to avoid cost.
 */
class EventDummy implements Event {

    EventDummy() {
    }

    /**
     * No state is kept, so end before start or a repeated end raises no IllegalStateException.
     */
    public void end() throws IllegalStateException {
    }
    
    public void start() throws IllegalStateException {
    }
    
    public void storeValue(String value) throws IllegalStateException {
    }
    
    public void storeValue(int value) throws IllegalStateException {
    }
    
    public void storeValue(long value) throws IllegalStateException {
    }
    
    public void storeValue(boolean value) throws IllegalStateException {
    }
    
    public void storeValue(Class value) throws IllegalStateException {        
    }

    public void storeValue(Thread value) throws IllegalStateException {        
    }
}
