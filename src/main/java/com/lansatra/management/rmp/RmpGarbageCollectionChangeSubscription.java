/*
 * Reports garbage collection strategy changes to one client: the constructor registers the
 * subscription as a strategy change listener, and close deregisters it. Each change is sent as an
 * exported GarbageCollectorChangeEventWrapper string with forced update. pushInitialValue sends
 * the current strategy right away.
 */
package com.lansatra.management.rmp;

import com.bea.jvm.GarbageCollector;
import com.bea.jvm.event.GarbageCollectionStrategyChangeEvent;
import com.bea.jvm.event.GarbageCollectionStrategyChangeListener;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.GarbageCollectorChangeEventWrapper;

/**
 * Class description: This class handles traffic related to subscriptions of GC strategy changes.
 *
 */
public final class RmpGarbageCollectionChangeSubscription extends RmpAbstractCallbackSubscription implements GarbageCollectionStrategyChangeListener {

	//No specific interval is needed as values arrive through callbacks
	private static final int NO_UPDATE_INTERVAL = -1;

	RmpGarbageCollectionChangeSubscription(RmpServer server, long messageID, String aspect) {
		// The -1 interval is not a multiple of 100, so setUpdateInterval stores 100.
		super(server, messageID, aspect, null, NO_UPDATE_INTERVAL);
		getJVM().getMemorySystem().getGarbageCollector().addGarbageCollectionStrategyChangeListener(this);
	}

	public static boolean canHandle(RmpPacket requestPacket) {
		String aspect = requestPacket.getAspectName();
		return "GCCH".equals(aspect);
	}

	public static RmpSubscription createSubscription(RmpServer server, RmpPacket requestPacket) {
		return new RmpGarbageCollectionChangeSubscription(server, requestPacket.getMessageId(), requestPacket.getAspectName());
	}

	public void close() {
		getJVM().getMemorySystem().getGarbageCollector().removeGarbageCollectionStrategyChangeListener(this);
	}

	public void onGarbageCollectionStrategyChange(GarbageCollectionStrategyChangeEvent event) {
		// The previous and next descriptions and strategy properties all go into one string,
		// stamped with the event time and forced so it is sent as an update.
		sendValue(new GarbageCollectorChangeEventWrapper(event.getPrevious().getDescription(), event.getNext().getDescription(),
                                                         event.getPrevious().getStrategyProperties(), event.getNext().getStrategyProperties()).exportToString(), event.getTime(), true);
	}

    public void pushInitialValue() {
        GarbageCollector gc = getJVM().getMemorySystem().getGarbageCollector();
        // Using the current strategy as both previous and next gives the client the active
        // strategy before any real change occurs.
        onGarbageCollectionStrategyChange(new GarbageCollectionStrategyChangeEvent(gc, System.currentTimeMillis(), gc.getGarbageCollectionStrategy(), gc.getGarbageCollectionStrategy()));
    }

}
