/*
 * Polls a query chosen by aspect and argument: each pushValue asks RmpQueries for a result and
 * sends it with the request's force-update flag.
 */
package com.lansatra.management.rmp;

import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Debug;

/**
 * Class description: This class handles traffic related to general polling subscriptions.
 */

public final class RmpGenericSubscription extends RmpAbstractPollingSubscription {
	private boolean m_forceUpdate;

	RmpGenericSubscription(RmpServer server, long messageID, String aspect,
			String argument, int updateInterval,boolean forceUpdate) {
		super(server, messageID, aspect, argument, updateInterval);
		m_forceUpdate = forceUpdate;
	}

	public static RmpSubscription createSubscription(RmpServer server, RmpPacket requestPacket) {
		return new RmpGenericSubscription(server, requestPacket.getMessageId(), requestPacket.getAspectName(), requestPacket.getArgument(), requestPacket.getUpdateInterval(), requestPacket.getForceUpdate());
	}

	public boolean isForceUpdate() {
		return m_forceUpdate;
	}

	public void pushValue() {
		try {
			String queryResult = RmpQueries.getQueryResult(getAspect(), getArgument());
			// A null result sends nothing for this poll.
			if (queryResult != null) {
				sendValue(queryResult, System.currentTimeMillis(),isForceUpdate());
			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so a failing query does not escape
			// pushValue.
			Debug.exception(e);
		}
	}

	/**
	 * Nothing was registered, so there is nothing to release.
	 */
	public void close() {
	}
}
