package com.lansatra.management.rmp;

/**
 * Class description: Abstract class for subscriptions that push their values
 * from a listener. Subclasses register the listener when created and
 * unregister it in <code>close</code>.
 */
abstract class RmpAbstractCallbackSubscription extends RmpAbstractSubscription {

    /**
     * The interval is kept even though values arrive by event.
     */
    RmpAbstractCallbackSubscription(RmpServer server, long messageID, String aspect, String argument, int updateInterval) {
        super(server, messageID, aspect, argument, updateInterval);
    }

    /**
     * true marks the subscription as pushed by its listener, so it is not polled at its update
     * interval.
     */
    public boolean usesCallback() {
        return true;
    }

    /**
     * Values are sent by the listener when events arrive, so there is nothing
     * to poll.
     */
    public void pushValue() {
    }

}
