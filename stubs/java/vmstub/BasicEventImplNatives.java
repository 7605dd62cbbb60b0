/*
 * Stand-in for the original VM's natives of com.bea.jrockit.latency.impl.BasicEventImpl: recording an ended event
 * with the latency recorder (LatencyRecorder), which keeps none, as nothing here reads them.
 */
package vmstub;

public final class BasicEventImplNatives {

	/** The VM looked up the event's fields here; this recorder is handed all it needs in recordEvent. */
	public static void initIDs() {
	}

	public static void recordEvent(long startTime, short producerId, int eventTypeId, short levelId,
			byte[] valueBytes) {
	}
}
