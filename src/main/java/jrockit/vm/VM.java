package jrockit.vm;

import java.lang.management.ManagementFactory;

/**
 * The VM's settings for the runtime code, and a few facts about the running VM. The settings are
 * plain static fields, set once when the class loads, from this machine where they depend on it.
 */
public class VM {

    /**
     * Number of processors this VM may use.
     */
    public static int numCPUs = java.lang.Runtime.getRuntime().availableProcessors();

    /**
     * True when more than one processor is available, so that spinning can pay off.
     */
    public static boolean isSMP = numCPUs > 1;

    /**
     * Thin lock contention: rounds of polling the lock word, pauses per round, and waits before
     * the lock is converted to a fat lock.
     */
    public static int thinLockContendedPollCount = 20;
    public static int thinLockContendedSpinCount = 50;
    public static int thinLockConvertToFatThreshold = 100;

    /**
     * Monitor reservation and spin lock contention: rounds of polling and pauses per round.
     */
    public static int monitorContendedPollCount = 20;
    public static int monitorContendedSpinCount = 50;

    /**
     * Fat lock spinning before blocking: rounds of polling and pauses per round.
     */
    public static int fatLockContendedPollCount = 20;
    public static int fatLockContendedSpinCount = 50;

    public static boolean useFatSpin = true;
    public static boolean useAdaptiveFatSpin = false;
    public static boolean reacquireShouldAlwaysSpin = false;

    /**
     * Fat locks go back to thin locks after this many unlocks in a row with no other thread
     * queued or waiting.
     */
    public static boolean useFatLockDeflation = true;
    /**
     * Example: with 50, a fat lock is deflated at the 50th such unlock in a row.
     */
    public static int fatLockDeflationThreshold = 50;

    public static boolean useLockQueueLength = false;

    /**
     * Lazy unlocking, in its store-free, cooperative and compiled forms; off.
     */
    public static boolean useLazyUnlocking = false;
    public static boolean lazyUnlockingUseStoreFreeImpl = false;
    public static boolean lazyUnlockingUseCooperative = false;
    public static boolean lazyUnlockingEnabledInJit = false;
    public static int lazyUnlockingRevertNotifyInterval = 0;

    /**
     * Lock and monitor profiling and their reports; off.
     */
    public static boolean lockProfilingEnabled = false;
    public static boolean profMonitors = false;
    public static boolean jvmpiMonitors = false;

    public static boolean threadContentionMonitoringIsSupported = true;

    /**
     * Returns the VM's value of a system property, or null if it has none.
     */
    public static String getProperty(String key) {
        // Reads the Java system properties, so a value set through System.setProperty is seen as
        // well.
        return System.getProperty(key);
    }

    /**
     * Returns the time since the VM started, in milliseconds.
     */
    public static long getUptime() {
        // Counted from the start time the runtime MXBean reports, not from when this class loaded.
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }
}
