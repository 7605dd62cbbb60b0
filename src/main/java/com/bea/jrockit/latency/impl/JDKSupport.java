package com.bea.jrockit.latency.impl;

/**
 * This class is a native wrapper.
 */
class JDKSupport {
    
    /**
     * Returns the current system nanotime.
     * @return the nanotime
     */
    public native static long nanoTime();
    
    /**
     * Returns the id of a thread.
     * @param thread the thread
     * @return the thread id
     */
    public native static long getThreadId(Thread thread);
}
