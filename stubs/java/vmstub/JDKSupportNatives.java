/*
 * Stand-in for the original VM's natives of com.bea.jrockit.latency.impl.JDKSupport: this JVM's nanosecond timer
 * and thread ids.
 */
package vmstub;

public final class JDKSupportNatives {

	public static long nanoTime() {
		return System.nanoTime();
	}

	public static long getThreadId(Thread thread) {
		return thread.getId();
	}
}
