package com.lansatra.management.rmp;

import com.lansatra.common.rmp.RmpPacket;

/**
 * Creates the subscription that handles a subscription request.
 */
public final class RmpSubscriptionFactory {

    /**
     * Only static methods; no instances.
     */
    private RmpSubscriptionFactory() {
    }

    /**
     * Picks the subscription class whose <code>canHandle</code> accepts the
     * request, else a generic polling subscription for an aspect that can be
     * queried.
     * @param server The server of the connection
     * @param requestPacket The subscription request
     * @return The new subscription, or <code>null</code> if the aspect has no
     * subscription or it could not be made.
     */
    public static RmpSubscription createSubscription(RmpServer server, RmpPacket requestPacket) {

        // The first class whose canHandle accepts wins, so order decides between overlapping
        // handlers.
        if ( RmpMethodSubscription.canHandle(requestPacket) ) {
            return RmpMethodSubscription.createSubscription(server, requestPacket);
        } else if ( RmpExceptionSubscription.canHandle(requestPacket) ) {
            return RmpExceptionSubscription.createSubscription(server, requestPacket);
        } else if ( RmpGcSubscription.canHandle(requestPacket) ) {
            return RmpGcSubscription.createSubscription(server, requestPacket);
        } else if ( RmpGarbageCollectionChangeSubscription.canHandle(requestPacket) ) {
            return RmpGarbageCollectionChangeSubscription.createSubscription(server, requestPacket);
        } else if ( RmpMethodCompiledSubscription.canHandle(requestPacket) ) {
            return RmpMethodCompiledSubscription.createSubscription(server, requestPacket);
        } else if ( RmpQueries.getQueries().containsKey(requestPacket.getAspectName()) ) {
            return RmpGenericSubscription.createSubscription(server, requestPacket);
        }
        // The aspect has no subscription class and cannot be queried.
        return null;
    }
}
