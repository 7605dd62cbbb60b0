package jrockit.vm;

/**
 * Debug levers of the VM that act on the calling thread.
 */
public class NativeFluff {

    /**
     * Whether frame roll forwarding is switched on, per thread.
     */
    private static final ThreadLocal rollForward = new ThreadLocal();

    /**
     * Switches frame roll forwarding on for the calling thread.
     */
    public static void rollForwardMe() {
        rollForward.set(Boolean.TRUE);
    }

    /**
     * Switches frame roll forwarding off for the calling thread.
     */
    public static void stopRollForwardingMe() {
        // remove rather than set(FALSE), so the thread reads the same as one never switched on and
        // no entry is kept.
        rollForward.remove();
    }
}
