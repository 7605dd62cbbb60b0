/*
 * Stand-in for the original VM's natives of com.bea.jrockit.latency.impl.EventProducerImpl: registering a producer
 * and its descriptor with the latency recorder (LatencyRecorder) and unregistering it.
 */
package vmstub;

public final class EventProducerImplNatives {

	public static void registerWithNative0(short id, String descriptorAbsolutePath) {
		LatencyRecorder.register(descriptorAbsolutePath);
	}

	/** The recorder keeps nothing per producer. */
	public static void unregisterWithNative0(short id) {
	}
}
