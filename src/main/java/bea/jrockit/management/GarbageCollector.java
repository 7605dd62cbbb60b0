/*
 * Exposes the JVM's garbage collector as a JMX bean, and turns its collection and strategy-change
 * callbacks into JMX notifications. Getters and setters forward to the com.bea.jvm MemorySystem
 * and GarbageCollector fetched in the constructor, and setters call checkControlAccess first.
 * onAddedFirst registers this object as a listener for both callback kinds and onRemovedLast
 * removes it again. Each callback builds a Notification numbered from one shared AtomicLong. Its
 * user data is CompositeData built on open types created in the constructor, with heap and
 * page-fault figures read from one counter set for old collections and another for nursery
 * collections.
 */
package bea.jrockit.management;

import com.bea.jvm.GarbageCollectionHeuristic;
import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.MemorySystem;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.event.GarbageCollectionEvent;
import com.bea.jvm.event.GarbageCollectionListener;
import com.bea.jvm.event.GarbageCollectionStrategyChangeEvent;
import com.bea.jvm.event.GarbageCollectionStrategyChangeListener;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanNotificationInfo;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import sun.management.counter.Counter;
import sun.management.counter.LongCounter;

public class GarbageCollector extends NotificationBeanBase implements
                GarbageCollectorMBean,
                GarbageCollectionStrategyChangeListener,
                GarbageCollectionListener {
    // ---------------------------------------------------------------------
    //   Constructor
    // ---------------------------------------------------------------------
    public GarbageCollector(JVMManagement manager) {
                // Defaults to the platform MemoryMXBean, which is used only to report the
                // committed heap size.
                this(manager, ManagementFactory.getMemoryMXBean());
    }

    /**
     * super(manager) must run first because the jvm field used below to reach the memory system is
     * not declared in this class.
     */
    public GarbageCollector(JVMManagement manager, MemoryMXBean membean) {
        super(manager);
                GCCounters oc;
                try {
                        // getGCCounter throws InternalError when a counter is missing, and
                        // catching Throwable turns any failure here into a counter set that
                        // reports zero. Notifications still carry timing data, and construction
                        // does not fail. The old and nursery sets fall back independently.
                        oc =  new GCCounterImpl(getGCCounter("heap.beforeGC.used"),
                                        getGCCounter("heap.afterGC.used"),
                                        getGCCounter("heap.max"),
                                        getGCCounter("oc.start.pageFaults"),
                                        getGCCounter("oc.end.pageFaults"));
                } catch (Throwable t) { oc = new DummyGCCounters(); }
                GCCounters yc;
                try {
                        yc = new GCCounterImpl(getGCCounter("nursery.beforeGC.used"),
                                        getGCCounter("nursery.afterGC.used"),
                                        getGCCounter("nursery.max"),
                                        getGCCounter("yc.start.pageFaults"),
                                        getGCCounter("yc.end.pageFaults"));
                } catch (Throwable t) { yc = new DummyGCCounters(); }
                // Both final fields are assigned only after both try blocks, so each is definitely
                // assigned exactly once whichever branch ran.
                ocInfo = oc;
                ycInfo = yc;

        try {
            // Same string as MBEAN_NAME. The checked exception is rethrown unchecked so the
            // constructor declares nothing.
            objectName = new ObjectName("bea.jrockit.management:type=GarbageCollector");
        } catch (MalformedObjectNameException e) {
            throw new RuntimeException(e);
        }
        this.membean = membean;
        memsystem = jvm.getMemorySystem();

        // Kept for the MBean getters and setters. The listener registration methods fetch the
        // collector again from jvm instead.
        gc = memsystem.getGarbageCollector();

        CompositeType myType = null;
        CompositeType gcType = null;
        try {
            // Two STRING items keyed "name" and "description", which also serve as their item
            // descriptions. createNamedItem supplies values in this same order.
            myType = new CompositeType("Named Item",
                                       "Named Item",
                                       namedTypeOpenNames,
                                       namedTypeOpenNames,
                                       new OpenType[] { SimpleType.STRING,
                                                        SimpleType.STRING });
            // The eight OpenTypes line up by position with gcEventOpenNames and with the value
            // array in createGCInfo: two LONG times, a BOOLEAN major flag, then five LONG sizes
            // and page-fault counts. Changing one of the three requires changing the other two to
            // match.
            gcType = new CompositeType(bea.jrockit.management.GarbageCollector.NOTIFICATION_EVENT,
                                       "Garbage collection callback event",
                                       gcEventOpenNames,
                                       gcEventOpenNames,
                                       new OpenType[] { SimpleType.LONG,
                                                        SimpleType.LONG,
                                                        SimpleType.BOOLEAN,
                                                        SimpleType.LONG,
                                                        SimpleType.LONG,
                                                        SimpleType.LONG,
                                                        SimpleType.LONG,
                                                        SimpleType.LONG });
        } catch (OpenDataException e) {
            throw new RuntimeException(e);
        }
        namedItemOpenType = myType;
        gcEventOpenType = gcType;
    }

        /**
         * Tries up to four names and returns the first one getCounter finds. For "heap.max" the
         * order is bea.gc.heap.max, jrockit.gc.heap.max, bea.heap.max, jrockit.heap.max.
         */
        private  LongCounter getGCCounter(String extension) {
                for (String s : new String[] {"gc.", ""} ) {
                        try {
                               Counter c;
                               if ((c = getCounter("bea." + s + extension)) != null) {
                                   return (LongCounter) c;
                               }
                               if ((c = getCounter("jrockit." + s + extension)) != null) {
                                   return (LongCounter) c;
                               }
                        } catch (ClassCastException e) {
                                // A counter that exists but is not a LongCounter stops the search
                                // with an InternalError instead of falling through to the
                                // remaining names.
                                throw new InternalError(e.getMessage());
                        }
                }

                // Reached only when none of the four names exists. The constructor catches this
                // and uses zero-reporting counters.
                throw new InternalError("required counter not found : " + extension);
        }

    // ---------------------------------------------------------------------
    //   GarbageCollectorMBean interface
    // ---------------------------------------------------------------------

        public long getAllocatedHeapSize() {
                 // Comes from the platform MemoryMXBean, not from memsystem, so it matches what
                 // standard JMX clients see as committed heap.
                 return membean.getHeapMemoryUsage().getCommitted();
        }

        /**
         * Rebuilds the cached CompositeData only when the collector returns a different heuristic
         * object, compared by reference. The first call always rebuilds because cachedHeuristic
         * starts null.
         */
        public String getHeuristic() {
                GarbageCollectionHeuristic gch = gc.getGarbageCollectionHeuristic();
        if (cachedHeuristic != gch) {
            currentHeuristic =
                createNamedItem(gch.getName(),
                                gch.getDescription());
            cachedHeuristic = gch;
        }
        // Only the name item is returned, which is the same value setHeuristic matches against.
        return (String) currentHeuristic.get("name");
    }

        public long getMaxPauseTimeTarget() {
                return gc.getMaxPauseTimeTarget();
        }

        public long getMinPauseTimeTarget() {
                return gc.getMinPauseTimeTarget();
        }

        /**
         * A collector that cannot report a nursery size gives 0 instead of an exception.
         */
        public long getNurserySize() {
                try {
                        return gc.getNurserySize();
            } catch (NotAvailableException na) {
                        return 0;
                }
        }

        public long getPauseTimeTarget() {
                return gc.getPauseTimeTarget();
        }

        public String getStrategy() {
                GarbageCollectionStrategy gcs = gc.getGarbageCollectionStrategy();
        // Strategies are compared with equals, unlike heuristics, and the null check covers the
        // first call. The returned "name" is the strategy's description, which is the value
        // setStrategy searches by.
        if (this.cachedStrategy == null || !this.cachedStrategy.equals(gcs)) {
            this.currentStrategy =
                createNamedItem(gcs.getDescription(),
                                gcs.getStrategyProperties().toString());
            this.cachedStrategy = gcs;
        }
        return (String) this.currentStrategy.get("name");
        }

        public boolean isHeapSizeLocked() {
                return memsystem.isHeapSizeLocked();
        }

        /**
         * Access is checked before the suggestion is passed on. The suggestion goes to memsystem,
         * and getAllocatedHeapSizeTarget reads it back.
         */
        public void setAllocatedHeapSizeTarget(long heapSize) throws SecurityException {
                checkControlAccess();
        memsystem.suggestHeapSize(heapSize);
        }

        public long getAllocatedHeapSizeTarget()  throws SecurityException {
                return memsystem.getSuggestedHeapSize();
        }

        public void setHeapSizeLocked(boolean locked) throws SecurityException {
                checkControlAccess();
        memsystem.setHeapSizeLocked(locked);
        }

        public void setNurserySize(long nurserySize) {
                checkControlAccess();
        try {
            gc.setNurserySize(nurserySize);
        } catch (NotAvailableException na) {
            // Not available... Let's not do anything with this.
        }
        }

        /**
         * An IllegalStateException from the collector becomes the IllegalAccessException declared
         * by the interface, with the original kept as its cause. NotAvailableException becomes
         * UnsupportedOperationException carrying only its message.
         */
        public void setPauseTimeTarget(long target) throws IllegalAccessException {
                checkControlAccess();
        try {
            gc.setPauseTimeTarget(target);
                } catch (IllegalStateException e) {
                        IllegalAccessException accessException = new IllegalAccessException(e.getMessage());
                        accessException.initCause(e);
                        throw accessException;
                } catch (NotAvailableException e) {
                        throw new UnsupportedOperationException(e.getMessage());
        }
    }

        /**
         * Linear search by description. The first strategy whose description equals name exactly
         * is suggested. If none matches, or the list is unavailable, an
         * UnsupportedOperationException is thrown.
         */
        public void setStrategy(String name) {
                checkControlAccess();
        try {
            for (Iterator<?> i = gc.getGarbageCollectionStrategies().iterator(); i.hasNext();) {
                GarbageCollectionStrategy s = (GarbageCollectionStrategy) i.next();
                if (s.getDescription().equals(name)) {
                    gc.suggestGarbageCollectionStrategy(s);
                    return;
                }
            }
        } catch (NotAvailableException e) {
                throw new UnsupportedOperationException(e.getMessage());
        }
        throw new UnsupportedOperationException("Could not find a strategy with the description " + name);
        }

        /**
         * Heuristics are matched by getName, whereas strategies are matched by description. An
         * unknown name ends in UnsupportedOperationException after the loop.
         */
        public void setHeuristic(String name) {
                checkControlAccess();
        try {
            Iterator<?> i = gc.getGarbageCollectionHeuristics().iterator();
            while (i.hasNext()) {
                GarbageCollectionHeuristic h = (GarbageCollectionHeuristic) i.next();
                if (h.getName().equals(name)) {
                    gc.suggestGarbageCollectionHeuristic(h);
                    return;
                }
            }
        } catch (NotAvailableException e) {
                throw new UnsupportedOperationException(e.getMessage());
        }
        throw new UnsupportedOperationException("Could not find a heuristic with the name " + name);
    }

        /**
         * Each item uses the strategy description as "name" and its properties' toString as
         * "description", the same shape as getStrategy and the strategy-change notification.
         */
        public List<CompositeData> getStrategies() {
                checkMonitorAccess();
        ArrayList<CompositeData> names = new ArrayList<CompositeData>();
        for (Iterator<?> i = gc.getGarbageCollectionStrategies().iterator(); i.hasNext();) {
            GarbageCollectionStrategy s = (GarbageCollectionStrategy) i.next();
            names.add(createNamedItem(s.getDescription(),
                                      s.getStrategyProperties().toString()));
        }
        return names;
        }

        /**
         * Forwards straight to the collector.
         */
        public void gc() {
                gc.gc();
        }

    // ---------------------------------------------------------------------
    //   NotificationBeanBase
    // ---------------------------------------------------------------------
        protected void onAddedFirst() {
                // The monitor-access check runs before anything is registered, so a denied caller
                // leaves no listener attached.
                checkMonitorAccess();
        com.bea.jvm.GarbageCollector gc = jvm.getMemorySystem().getGarbageCollector();
        gc.addGarbageCollectionListener(this);
            gc.addGarbageCollectionStrategyChangeListener(this);
    }

        /**
         * Removes both listeners added in onAddedFirst, from the collector fetched the same way.
         */
        protected void onRemovedLast(){
                com.bea.jvm.GarbageCollector gc = jvm.getMemorySystem().getGarbageCollector();
        gc.removeGarbageCollectionListener(this);
        gc.removeGarbageCollectionStrategyChangeListener(this);

    }

    // ---------------------------------------------------------------------
    //   NotificationBroadcaster interface
    // ---------------------------------------------------------------------

        private final MBeanNotificationInfo[] notifications = new MBeanNotificationInfo[]{
            new MBeanNotificationInfo(new String[]{
                                   bea.jrockit.management.GarbageCollector.NOTIFICATION_STRATEGY_CHANGED,
                                   bea.jrockit.management.GarbageCollector.NOTIFICATION_EVENT },
                                   "bea.jrockit.management.Notification",
                                   "Garbage collection event notification"),
        };
    /**
     * Matches the first entry of namedTypeOpenNames, which getHeuristic and getStrategy read by
     * the literal "name".
     */
    static private final String KEY_NAME = "name";
    
    static private final String KEY_DESCRIPTION = "description";
    
    /**
     * Returns the field array itself rather than a copy.
     */
    public  MBeanNotificationInfo[] getNotificationInfo() {
                return notifications;
    }

    // ---------------------------------------------------------------------
    //   GarbageCollectionListener
    // ---------------------------------------------------------------------
    public void onGarbageCollection(GarbageCollectionEvent event) {
        // Only GC_COLLECTION_MAJOR selects the old-collection counters. Every other event type is
        // treated as a nursery collection.
        boolean isMajor;
        GCCounters info;
                // event type 0 is an old (major) collection
                if (event.getEventType() == GarbageCollectionEvent.GC_COLLECTION_MAJOR) {
            isMajor = true;
            info = ocInfo;
        } else {
            isMajor = false;
           info = ycInfo;
        }
        // The timestamp is the collection's end time. The sequence number is shared with
        // strategy-change notifications, so numbers are unique across both kinds and start at 1.
        Notification notif = new Notification(bea.jrockit.management.GarbageCollector.NOTIFICATION_EVENT,
                                              objectName,
                                              sequence.incrementAndGet(),
                                              event.getEndTime(),
                                              "Garbage collection");

        // Heap and page-fault values are read from the live counters when this callback runs, not
        // taken from the event. Argument order must match gcEventOpenNames.
        notif.setUserData(createGCInfo(event.getStartTime(),
                                       event.getEndTime(),
                                       isMajor,
                                       info.getOldUsedHeapSize(),
                                       info.getUsedHeapSize(),
                                       info.getMaxHeapSize(),
                                                                           info.getStartPageFaults(),
                                                                           info.getEndPageFaults()));

        sendNotification(notif);
    }

    // ---------------------------------------------------------------------
    //   GarbageCollectionStrategyChangeListener interface
    // ---------------------------------------------------------------------
        public void onGarbageCollectionStrategyChange(GarbageCollectionStrategyChangeEvent event) {
                // Timestamped with the event time and numbered from the same sequence as
                // collection notifications.
                Notification notif = new Notification(bea.jrockit.management.GarbageCollector.NOTIFICATION_STRATEGY_CHANGED,
                                              objectName,
                                              sequence.incrementAndGet(),
                                              event.getTime(),
                                              "Garbage Collector strategy changed");
        // The payload describes the new strategy, in the same name and description shape that
        // getStrategies returns.
        GarbageCollectionStrategy s = event.getNext();
        notif.setUserData(createNamedItem(s.getDescription(),
                                          s.getStrategyProperties().toString()));
        sendNotification(notif);
    }

    // ---------------------------------------------------------------------
    //   GCCounter
    // ---------------------------------------------------------------------
        static abstract class GCCounters {
                 /**
                  * One implementation per collection kind supplies the before and after used
                  * sizes, the maximum, and the page-fault counts put into each collection
                  * notification.
                  */
                 public abstract long getOldUsedHeapSize();
                 public abstract long getUsedHeapSize();
                 public abstract long getMaxHeapSize();
                 public abstract long getStartPageFaults();
                 public abstract long getEndPageFaults();
         }

    // ---------------------------------------------------------------------
    //   GCCounterImpl
    // ---------------------------------------------------------------------
        static final class GCCounterImpl extends GCCounters{
                /**
                 * Each field holds one counter found by getGCCounter, fixed at construction.
                 */
                private final LongCounter oldHeap;
                private final LongCounter usedHeap;
        private final LongCounter maxHeap;
                final LongCounter startPageFaults;
                final LongCounter endPageFaults;

                public GCCounterImpl(LongCounter oldHeap,
                                         LongCounter usedHeap,
                                         LongCounter maxHeap,
                                         LongCounter startPageFaults,
                                         LongCounter endPageFaults) {
                        this.oldHeap = oldHeap;
                        this.usedHeap = usedHeap;
                        this.maxHeap = maxHeap;
                        this.startPageFaults = startPageFaults;
                        this.endPageFaults = endPageFaults;

                }

                /**
                 * Every getter reads the counter's current value on each call, so results change
                 * as the JVM updates the counters.
                 */
                public long getOldUsedHeapSize() { return oldHeap.longValue(); }
                public long getUsedHeapSize() { return usedHeap.longValue(); }
                public long getMaxHeapSize() { return maxHeap.longValue(); }
                public long getStartPageFaults() { return startPageFaults.longValue(); }
                public long getEndPageFaults() { return endPageFaults.longValue(); }
        }

        /**
         * Used when counters are unavailable. Every value it reports is 0.
         */
        static final class DummyGCCounters extends GCCounters {
                public long getEndPageFaults() { return 0; }
                public long getMaxHeapSize() { return 0; }
                public long getOldUsedHeapSize() { return 0; }
                public long getStartPageFaults() { return 0; }
                public long getUsedHeapSize() { return 0; }
        }

    // ---------------------------------------------------------------------
    //   Non-callback stuff
    // ---------------------------------------------------------------------


        public List<CompositeData> getHeuristics() {
                // Requires monitor access. Each item pairs the heuristic name, which setHeuristic
                // accepts, with its description.
                checkMonitorAccess();
        ArrayList<CompositeData> names = new ArrayList<CompositeData>();
        for (Iterator<?> i = gc.getGarbageCollectionHeuristics().iterator(); i.hasNext();) {
            GarbageCollectionHeuristic h = (GarbageCollectionHeuristic) i.next();
            names.add(createNamedItem(h.getName(),
                                      h.getDescription()));
        }
        return names;
    }

    private final MemorySystem memsystem;
    private final com.bea.jvm.GarbageCollector gc;

    /**
     * Hold the last heuristic and strategy seen, together with the CompositeData built for each,
     * so repeated getter calls reuse one object until the collector's answer changes.
     */
    private transient GarbageCollectionHeuristic cachedHeuristic;
    private transient CompositeData  currentHeuristic;
    private transient GarbageCollectionStrategy cachedStrategy;
    private transient CompositeData currentStrategy;

    private final MemoryMXBean membean;
    private final ObjectName objectName;
    /**
     * Nursery counters, chosen for every event that is not a major collection.
     */
    private final GCCounters ycInfo;
    private final GCCounters ocInfo;

    /**
     * Values are given in namedTypeOpenNames order. The checked OpenDataException is rethrown
     * unchecked.
     */
    private CompositeData createNamedItem(String name, String description) {
        try {
            return new CompositeDataSupport(namedItemOpenType,
                                            namedTypeOpenNames,
                                            new Object[] { name, description });
        } catch (OpenDataException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Serve as both item names and item descriptions of the named-item type.
     */
    private static final String[] namedTypeOpenNames = {
        "name",
                "description",
    };

    private static final String[] gcEventOpenNames = {
        "startTime",
        "endTime",
        "isMajorGC",
        "oldHeap",
        "newHeap",
        "maxHeap",
        "startPageFaults",
        "endPageFaults"
    };

    private final CompositeType namedItemOpenType;
    private final CompositeType gcEventOpenType;

    /**
     * Boxes each primitive into the wrapper type declared for its position in gcEventOpenType.
     */
    private CompositeData createGCInfo(long startTime,
                                       long endTime,
                                       boolean isMajorGC,
                                       long oldHeapSize,
                                       long newHeapSize,
                                       long maxHeapSize,
                                       long startPageFaults,
                                       long endPageFaults) {
        try {
            return new CompositeDataSupport(gcEventOpenType,
                                            gcEventOpenNames,
                                            new Object[] {
                                Long.valueOf(startTime),
                                Long.valueOf(endTime),
                                Boolean.valueOf(isMajorGC),
                                Long.valueOf(oldHeapSize),
                                Long.valueOf(newHeapSize),
                                Long.valueOf(maxHeapSize),
                                Long.valueOf(startPageFaults),
                                Long.valueOf(endPageFaults)
                                            });
        } catch (OpenDataException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Starts at 0, and incrementAndGet is called before each send. It is atomic because both
     * listener callbacks draw from it.
     */
    private final AtomicLong sequence = new AtomicLong();
}
