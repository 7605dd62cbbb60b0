package com.bea.jrockit.latency;

import java.net.URL;

/**
 * The EventProducerDummy producer does nothing. Used when recording is disabled to avoid cost.
 */
class EventProducerDummy implements EventProducer {

    private URL descriptorURL;

    public EventProducerDummy(URL url) {
        this.descriptorURL = url;
    }

    /**
     * A new dummy per call; the type and severity are ignored.
     */
    public Event createEvent(int eventTypeId, short severity) {
        return new EventDummy();
    }

    public URL getDescriptorURL() {
        return descriptorURL; 
    }

    public short getId() {
        // Doesn't matter
        return 0;
    }
    
    /**
     * Keeps no state, so repeated calls do nothing.
     */
    public void unregister() {
    }

}
