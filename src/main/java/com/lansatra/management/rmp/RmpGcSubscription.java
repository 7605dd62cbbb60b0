/*
 * Forwards each garbage collection to the client as a forced value: the constructor adds the
 * subscription as a collection listener and close removes it.
 */
package com.lansatra.management.rmp;

import com.bea.jvm.event.GarbageCollectionEvent;
import com.bea.jvm.event.GarbageCollectionListener;
import com.lansatra.common.rmp.RmpPacket;

/**
 * Class description: This class handles traffic related to subscriptions of GC's.
 *
 */
public final class RmpGcSubscription extends RmpAbstractCallbackSubscription implements GarbageCollectionListener {

	RmpGcSubscription(RmpServer server, long messageID, String aspect, int updateInterval) {
		super(server, messageID, aspect, null, updateInterval);
		// Because registration happens in the constructor, events flow as soon as the subscription
		// exists.
		getJVM().getMemorySystem().getGarbageCollector().addGarbageCollectionListener(this);
	}

	public static boolean canHandle(RmpPacket requestPacket) {
		String aspect = requestPacket.getAspectName();
		return "GCCM".equals(aspect);
	}

	public static RmpSubscription createSubscription(RmpServer server, RmpPacket requestPacket) {
		return new RmpGcSubscription(server, requestPacket.getMessageId(), requestPacket.getAspectName(), requestPacket.getUpdateInterval());
	}

	public void onGarbageCollection(GarbageCollectionEvent event) {
		// The value is the start and end time separated by a space, for example "1200 1250", and
		// the end time is also the timestamp.
		String value = event.getStartTime() + " " + event.getEndTime();
		sendValue(value, event.getEndTime(), true);
	}

	public void close() {
		getJVM().getMemorySystem().getGarbageCollector().removeGarbageCollectionListener(this);
	}
}
