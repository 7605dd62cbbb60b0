/*
 * Stand-in for the original VM's natives of jrockit.vm.Intrinsics: spin pause, unsigned compare and
 * memory barriers of this JVM; prefetch does nothing here.
 */
package vmstub;

import java.lang.invoke.VarHandle;

public final class IntrinsicsNatives {

	private IntrinsicsNatives() {
	}

	public static void microPause() {
		Thread.onSpinWait();
	}

	public static boolean cmpugt(int val1, int val2) {
		return Integer.compareUnsigned(val1, val2) > 0;
	}

	public static void prefetch(Object obj) {
	}

	public static void prefetch(Object obj, int hint) {
	}

	public static void prefetch(Object obj, int off, int hint) {
	}

	public static void prefetch(int addr) {
	}

	public static void prefetch(int addr, int hint) {
	}

	public static void prefetch(int addr, int off, int hint) {
	}

	/** 0 release, 1 acquire, otherwise a full fence. */
	public static void membar(int type) {
		if (type == 0) {
			VarHandle.releaseFence();
		} else if (type == 1) {
			VarHandle.acquireFence();
		} else {
			VarHandle.fullFence();
		}
	}
}
