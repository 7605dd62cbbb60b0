package com.lansatra.management.rmp;

/**
 * A subscription of a client on one aspect. Polling subscriptions are pushed
 * by the {@link RmpSubscriptionThread} at their update interval; callback
 * subscriptions push their values themselves when an event arrives.
 */
public interface RmpSubscription {

    /**
     * @return the ID of the message that asked for the subscription, which
     * the pushed packets carry
     */
    long getSubscriptionID();

    /**
     * @return the update interval in milliseconds
     */
    int getUpdateInterval();

    /**
     * @param updateInterval the new update interval in milliseconds
     */
    void setUpdateInterval(int updateInterval);

    /**
     * @return <code>true</code> if values arrive through a callback,
     * <code>false</code> if the subscription is polled
     */
    boolean usesCallback();

    /**
     * Sends the current value to the client.
     */
    void pushValue();

    /**
     * Releases what the subscription holds. Called once it is unsubscribed.
     */
    void close();
}
