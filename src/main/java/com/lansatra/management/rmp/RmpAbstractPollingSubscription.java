package com.lansatra.management.rmp;

/**
 * Class description: Abstract class for subscriptions whose values are
 * polled by the {@link RmpSubscriptionThread} at their update interval.
 */
abstract class RmpAbstractPollingSubscription extends RmpAbstractSubscription {

    RmpAbstractPollingSubscription(RmpServer server, long messageID, String aspect, String argument, int updateInterval) {
        super(server, messageID, aspect, argument, updateInterval);
    }

    /**
     * false: the RmpSubscriptionThread calls pushValue at the update interval, which subclasses
     * implement.
     */
    public boolean usesCallback() {
        return false;
    }

}
