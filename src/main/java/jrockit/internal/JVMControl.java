package jrockit.internal;

import java.security.AllPermission;

import jrockit.vm.NativeFluff;

/**
 * Can be used to pull the magical levers of the JRockit JVM. This is for
 * advanced users with a clue, and should be used with care.
 * 
 * 
 */
public final class JVMControl {

    /**
     * Dings the security manager for AllPermissions.
     * 
     * @throws SecurityException
     */
    private static void checkPermission() {
        // Without a security manager there is no check and any caller gets the debug object.
        final SecurityManager s = System.getSecurityManager();
        if (s != null) {
            s.checkPermission(new AllPermission());
        }
    }

    /**
     * Get an object that gives access to all hidden debug features in JRockit.
     * If you touch anything here, then only your eyes can save you. You've
     * been warned. You need all permission to use this.
     * 
     * @return an object to manipulate internal debug features.
     * @throws SecurityException
     */
    public static Debug getDebug() {
        // The permission check runs on every call, before the debug object is created.
        checkPermission();
        return new Debug() {
            // The roll forward calls act on the calling thread, so begin and end belong on the
            // same thread.
            public void beginRollForward() {
                NativeFluff.rollForwardMe();
            }

            public void endRollForward() {
                NativeFluff.stopRollForwardingMe();
            }
        };
    }

    /**
     * Interface to access all hidden debug features. You need all permission to
     * use this.
     * 
     * 
     */
    public interface Debug {
        /**
         * Begin to randomly shift around the local frame of the current
         * thread's active methods. If the optimizing compiler misses an
         * address (i.e a normal pointer is not treated as one), then the
         * garbage collector will collect that object, fool! VM engineers like
         * to be called Mom, for their endless struggles to enjoy a good nights
         * rest. This will cause them fits and misery.
         */
        public abstract void beginRollForward();

        /**
         * Stop frame roll forwarding in this thread.
         */
        public abstract void endRollForward();
    }

}
