package bea.jrockit.management;

import java.util.List;

import javax.management.openmbean.CompositeData;

/**
 * Management interface for the garbage collector. Notifications carry CompositeData user data
 * described by the constants below.
 */
public interface GarbageCollectorMBean {
    // ---------------------------------------------------------------------
    //   Notifications
    // ---------------------------------------------------------------------

    /**
     * Notification sent when the Garbage Collector strategy changes.
     */
    static final String NOTIFICATION_STRATEGY_CHANGED =
        "bea.jrockit.management.garbage_collector_strategy_change";

    /**
     * Notification type for each completed collection. Its user data holds startTime, endTime,
     * isMajorGC, oldHeap, newHeap, maxHeap, startPageFaults and endPageFaults.
     */
    static final String NOTIFICATION_EVENT =
        "bea.jrockit.management.garbage_collection";

    /**
     * Equal to the object name under which the implementation registers, so the two must be
     * changed together.
     */
    static final String MBEAN_NAME = "bea.jrockit.management:type=GarbageCollector";

    // ---------------------------------------------------------------------
    //   Methods
    // ---------------------------------------------------------------------

    /**
     * Locks and unlocks the heap size of the Garbage
     * Collector. When the size is locked, the Garbage Collector will not
     * grow or shrink the heap on its own.
     * 
     * @param locked <code>true</code> to lock the size, otherwise
     *               <code>false</code>.
     */
    public void setHeapSizeLocked(boolean locked)
        throws SecurityException;

    /**
     * Returns if the heap size of the Garbage Collector is locked
     * or not.
     * 
     * @return <code>true</code> if the size is locked, <code>false</code>
     *         otherwise.
     */
    public boolean isHeapSizeLocked();

    /**
     * Sets the time, in ms, that the Garbage Collector have to
     * accomplish its work.
     * 
     * @param target The targeted pause time.
     * 
     * @throws IllegalAccessException if the pause time target
     *                is tuned off in the Garbage Collector.
     */
    public void setPauseTimeTarget(long target)
        throws IllegalAccessException;

    /**
     * Returns the set time, in ms, that the Garbage Collector have to
     * accomplish its work.
     * 
     * @return The targeted pause time, -1 if no pause time target
     *         is set.
     */
    public long getPauseTimeTarget();

    /**
     * Returns the minimum allowed time, in ms, that the Garbage 
     * Collector have to accomplish its work.
     * 
     * @return The minimum allowed pause time target, -1 if no pause time target
     *         is set.
     */
    public long getMinPauseTimeTarget();

    /**
     * Returns the maximum allowed time, in ms, that the Garbage 
     * Collector have to accomplish its work.
     * 
     * @return The maximum allowed pause time target, -1 if no pause time target
     *         is set.
     */
    public long getMaxPauseTimeTarget();

    /**
     * Sets th suggested target of heap size.
     * 
     * @param heapSize
     *            The target heap size, in bytes, that you want
     *            the Garbage collector to set as the heap limit.
     * @see #getAllocatedHeapSizeTarget()
     */
    public void setAllocatedHeapSizeTarget(long heapSize)
        throws SecurityException;

    /**
     * Returns the suggested target of heap size.
     * 
     * @return The suggested target heap size, in bytes.
     */
    public long getAllocatedHeapSizeTarget() throws SecurityException;

    /**
     * Returns the commited heap size, in bytes.
     * 
     * @return The commited heap size, in bytes.
     * @see #getAllocatedHeapSizeTarget()
     */
    public long getAllocatedHeapSize();
    
    /**
     * Returns the commited nursery size, in bytes.
     * 
     * @return The commited nursery size, in bytes.
     */
    public long getNurserySize();

    /**
     * Sets the commited nursery size, in bytes.
     * 
     * @param nurserySize
     *            The suggested nursery size, in bytes, that you want
     *            the Garbage collector to set as the nursery size.
     */
    public void setNurserySize(long nurserySize);

    /**
     * Returns the Garbage Collection Heuristic active in the system.
     * @return         The Garbage Collection Heuristic active in the system.
     * @see             #setHeuristic
     */
    public String getHeuristic();

    /**
     * Returns all available heuristics of the Garbage Collect.
     * 
     * @return A list of all available heuristics in the Garbage Collector.
     * 
     */
    public List<CompositeData> getHeuristics();
    
    /**
     * Returns the Garbage Collection Strategy active in the system.
     * @return         The Garbage Collection Strategy active in the system.
     * @see             #setStrategy
     */
    public String getStrategy();

    /**
     * Suggests a new garbage collection strategy to the Garbage Collector.
     * Depending on the setup of the Garbage Collector, a new strategy 
     * might be selected.
     * 
     * @param name    The name of the new Garbage Collection Strategy.
     * @see             #getStrategy
     */
    public void setStrategy(String name);

    /**
     * Suggests a new garbage collection heuristic to the Garbage Collector
     * service. Depending on the setup of the Garbage Collector Service, a new
     * heuristic might be selected.
     * 
     * For all heuristic without parameters, this method is enough. The name
     * of the new Garbage Collection Heuristic.
     * 
     * @param name The new Garbage Collection Heuristic to be used.
     * @see #getHeuristic
     */
    public void setHeuristic(String name);

    /**
     * Returns all available strategies of the Garbage Collect.
     * 
     * @return         A list of all available strategies in the
     *                 Garbage Collector.
     */
    public List<CompositeData> getStrategies();

    /**
     * Manually executes a garbage collection.
     */
    public void gc();

}
