/*
 * Sends one forced value per method compilation: the constructor adds the subscription as a
 * compilation listener, and close removes it. Each event's method is encoded as a one-element
 * MethodIdentifier array string.
 */
package com.lansatra.management.rmp;

import com.bea.jvm.event.CompilationEvent;
import com.bea.jvm.event.CompilationListener;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.MethodIdentifier;
import com.lansatra.common.util.ReflectionToolkit;

import java.lang.reflect.Method;

/**
 * Class description: This class handles traffic related to subscriptions on 
 * method compilations.
 */
public final class RmpMethodCompiledSubscription extends RmpAbstractCallbackSubscription implements CompilationListener {

//	No specific interval is needed as values arrive through callbacks
	private static final int NO_UPDATE_INTERVAL = -1;

	RmpMethodCompiledSubscription(RmpServer server, long messageID, String aspect) {
		// Values come only from callbacks, and setUpdateInterval stores the -1 interval as 100.
		super(server, messageID, aspect, null, NO_UPDATE_INTERVAL);
		getJVM().getCompilationSystem().addCompilationListener(this);
	}

	public static boolean canHandle(RmpPacket requestPacket) {
		String aspect = requestPacket.getAspectName();
		return "COMP".equals(aspect);
	}

	public static RmpSubscription createSubscription(RmpServer server, RmpPacket requestPacket) {
		return new RmpMethodCompiledSubscription(server, requestPacket.getMessageId(), requestPacket.getAspectName());
	}


	public void onMethodCompilation(CompilationEvent event) {
		// The timestamp is the time the callback runs, not a time taken from the event.
		long timestamp = System.currentTimeMillis();
		Method method = event.getMethod();

		// encodeArrayToString takes an array, so the single identifier is wrapped in an array of
		// length one.
		MethodIdentifier[] identifierArray = new MethodIdentifier[1];
		identifierArray[0] = new MethodIdentifier(method);
		String value = ReflectionToolkit.encodeArrayToString(identifierArray);
		sendValue(value, timestamp, true);
	}

	public void close() {
		getJVM().getCompilationSystem().removeCompilationListener(this);
	}
}
