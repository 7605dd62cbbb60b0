/*
 * Holds what every subscription shares: the aspect, the argument, the rounded update interval and
 * the request message ID that identifies the subscription. Values are forwarded to the owning
 * RmpServer tagged with that ID.
 */
package com.lansatra.management.rmp;

import com.bea.jvm.JVM;

/**
 * Class description: Abstract class for subscriptions
 *
 */
abstract class RmpAbstractSubscription implements RmpSubscription {

    private final String m_aspect;
    private final String m_argument;
    private int m_updateInterval;
    private final long m_subscriptionID;
    private final RmpServer m_server;

    RmpAbstractSubscription(RmpServer server, long messageID, String aspect, String argument, int updateInterval) {
        m_server = server;
        m_subscriptionID = messageID;
        m_aspect = aspect;
        m_argument = argument;
        setUpdateInterval(updateInterval);
    }

    public String getArgument() {
        return m_argument;
    }

    public String getAspect() {
        return m_aspect;
    }

    public long getSubscriptionID() {
        return m_subscriptionID;
    }

    public void setUpdateInterval(int updateInterval) {
        // Non-multiples of 100 round to the nearest multiple, with 100 as the floor: 250 becomes
        // 300, 30 becomes 100 and -1 becomes 100. Multiples of 100, including 0, are kept as
        // given.
        if (updateInterval % 100 != 0) {
            // round to the nearest multiple of 100, at least 100
            m_updateInterval = Math.max(100, Math.round(((float)updateInterval) / 100) * 100);
        }
        else {
            m_updateInterval = updateInterval;
        }
    }

    public int getUpdateInterval() {
        return m_updateInterval;
    }

    protected void sendValue(String value, long timestamp,boolean isForceUpdate) {
        getServer().pushSubscriptionValue(getSubscriptionID(), getAspect(), value, timestamp,isForceUpdate);
    }

    private RmpServer getServer() {
        return m_server;
    }

    public JVM getJVM() {
        // The JVM comes from RmpServer statically, so every subscription sees the same one.
        return RmpServer.getJVM();
    }

}
