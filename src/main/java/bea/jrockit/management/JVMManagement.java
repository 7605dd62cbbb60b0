/*
 * Implements VMManagement by forwarding almost every query to a wrapped VMManagement. It adds a
 * name index of the VM's internal performance counters and conversions from tick counts to
 * milliseconds and nanoseconds. The constructor gets the delegate reflectively when none is given,
 * indexes every internal counter once, and derives both tick ratios from a counter whose name ends
 * in "rt.counterFrequency". Two usage-support queries are looked up reflectively at class load and
 * answer false when they cannot be called. It also holds the JVM handle that the beans read
 * through getJVM.
 */
package bea.jrockit.management;

import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import sun.management.ManagementFactoryHelper;
import sun.management.VMManagement;
import sun.management.counter.Counter;
import sun.management.counter.LongCounter;
import sun.management.counter.Units;

/**
 * Offers methods to get information about the JVM.
 */
final class JVMManagement implements VMManagement {

    /**
     * Target of the forwarding methods; it never changes after construction.
     */
    private final VMManagement vmm;

    /**
     * Snapshot keyed by full counter name, taken once in the constructor; counters created later
     * are not in it.
     */
    private final HashMap<String, Counter> counterMap;

    private final JVM jvm;
    
    /**
     * Null when the lookup in initReflection failed, which the two usage queries report as false.
     */
    private static Method isObjectMonitorUsageSupported,
        isSynchronizerUsageSupported;

    /**
     * Ticks per millisecond and per nanosecond. A frequency of 1,000,000,000 gives 1,000,000.0 and
     * 1.0.
     */
    private final double ticksPerMillis, ticksPerNanos;

    static {
        // Runs once per class load, before any instance exists, so both Method fields are settled
        // first.
        initReflection();
    }

    public JVMManagement(JVM jvm, VMManagement vmm) throws Exception {
        this.jvm = jvm;
        if (vmm == null) {
            // With no vmm given, it is read from ManagementFactoryHelper's private static "jvm" field.
            // setAccessible is required, and a missing field makes the constructor throw.
            Field f = ManagementFactoryHelper.class.getDeclaredField("jvm");
            f.setAccessible(true);
            vmm = (VMManagement) f.get(null);
        }
        this.vmm = vmm;
        // The pattern ".*" matches every counter name, so the map covers all internal counters
        // that exist at this moment.
        List<?> counters = vmm.getInternalCounters(".*");
        HashMap<String, Counter> map = new HashMap<String, Counter>();
        // Each element is cast to Counter; if two counters share a name, the later one replaces
        // the earlier.
        for (@SuppressWarnings("rawtypes") Iterator i = counters.iterator();i
                .hasNext();) {
            Counter c = (Counter) i.next();
            map.put(c.getName(), c);
        }

        // Assigned only after the map is fully built, because getAnyCounter below reads
        // counterMap.
        counterMap = map;

        // Found by suffix match. If the matching counter is not a LongCounter, the cast throws
        // ClassCastException.
        LongCounter ticks =
                (LongCounter) getAnyCounter("rt.counterFrequency");
        // Without a frequency no tick conversion is possible, so construction fails here.
        if (ticks == null)
            throw new InternalError("require counter not found");

        // Example: frequency 1,000,000 gives ticksPerNanos 0.001 and ticksPerMillis 1000.0.
        ticksPerNanos = ((double) ticks.longValue()) / 1000000000;
        ticksPerMillis = ((double) ticks.longValue()) / 1000;
    }

    public JVMManagement() throws Exception {
        // Passing null for vmm makes the main constructor read it from ManagementFactoryHelper.
        this(JVMFactory.getJVM(), null);
    }

    public JVM getJVM() {
        return jvm;
    }

    /**
     * The VMManagement methods from here down to isThreadCpuTimeEnabled forward directly to vmm,
     * with no caching or conversion.
     */
    public int getAvailableProcessors() {
        return vmm.getAvailableProcessors();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getBootClassPath()
     */
    public String getBootClassPath() {
        return vmm.getBootClassPath();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getClassInitializationTime()
     */
    public long getClassInitializationTime() {
        return vmm.getClassInitializationTime();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getClassLoadingTime()
     */
    public long getClassLoadingTime() {
        return vmm.getClassLoadingTime();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getClassPath()
     */
    public String getClassPath() {
        return vmm.getClassPath();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getClassVerificationTime()
     */
    public long getClassVerificationTime() {
        return vmm.getClassVerificationTime();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getCompilerName()
     */
    public String getCompilerName() {
        return vmm.getCompilerName();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getDaemonThreadCount()
     */
    public int getDaemonThreadCount() {
        return vmm.getDaemonThreadCount();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getInitializedClassCount()
     */
    public long getInitializedClassCount() {
        return vmm.getInitializedClassCount();
    }

    /**
     * {@inheritDoc}
     */
    public List<Counter> getInternalCounters(String name) {
        // Asks vmm on each call, unlike counterMap, so counters created after construction show up
        // here but not in getCounter.
        return vmm.getInternalCounters(name);
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getUptime()
     */
    public long getUptime() {
        return vmm.getUptime();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#isThreadAllocatedMemorySupported()
     */
    public boolean isThreadAllocatedMemorySupported() {
        return vmm.isThreadAllocatedMemorySupported();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#isThreadAllocatedMemoryEnabled()
     */
    public boolean isThreadAllocatedMemoryEnabled() {
        return vmm.isThreadAllocatedMemoryEnabled();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#isGcNotificationSupported()
     */
    public boolean isGcNotificationSupported() {
        return vmm.isGcNotificationSupported();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#isRemoteDiagnosticCommandsSupported()
     */
    public boolean isRemoteDiagnosticCommandsSupported() {
        return vmm.isRemoteDiagnosticCommandsSupported();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getLibraryPath()
     */
    public String getLibraryPath() {
        return vmm.getLibraryPath();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getLiveThreadCount()
     */
    public int getLiveThreadCount() {
        return vmm.getLiveThreadCount();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getLoadedClassCount()
     */
    public int getLoadedClassCount() {
        return vmm.getLoadedClassCount();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getLoadedClassSize()
     */
    public long getLoadedClassSize() {
        return vmm.getLoadedClassSize();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getManagementVersion()
     */
    public String getManagementVersion() {
        return vmm.getManagementVersion();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getMethodDataSize()
     */
    public long getMethodDataSize() {
        return vmm.getMethodDataSize();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getOsArch()
     */
    public String getOsArch() {
        return vmm.getOsArch();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getOsName()
     */
    public String getOsName() {
        return vmm.getOsName();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getOsVersion()
     */
    public String getOsVersion() {
        return vmm.getOsVersion();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getPeakThreadCount()
     */
    public int getPeakThreadCount() {
        return vmm.getPeakThreadCount();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getSafepointCount()
     */
    public long getSafepointCount() {
        return vmm.getSafepointCount();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getSafepointSyncTime()
     */
    public long getSafepointSyncTime() {
        return vmm.getSafepointSyncTime();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getStartupTime()
     */
    public long getStartupTime() {
        return vmm.getStartupTime();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getTotalApplicationNonStoppedTime()
     */
    public long getTotalApplicationNonStoppedTime() {
        return vmm.getTotalApplicationNonStoppedTime();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getTotalClassCount()
     */
    public long getTotalClassCount() {
        return vmm.getTotalClassCount();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getTotalCompileTime()
     */
    public long getTotalCompileTime() {
        return vmm.getTotalCompileTime();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getTotalSafepointTime()
     */
    public long getTotalSafepointTime() {
        return vmm.getTotalSafepointTime();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getTotalThreadCount()
     */
    public long getTotalThreadCount() {
        return vmm.getTotalThreadCount();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getUnloadedClassCount()
     */
    public long getUnloadedClassCount() {
        return vmm.getUnloadedClassCount();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getUnloadedClassSize()
     */
    public long getUnloadedClassSize() {
        return vmm.getUnloadedClassSize();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getVerboseClass()
     */
    public boolean getVerboseClass() {
        return vmm.getVerboseClass();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getVerboseGC()
     */
    public boolean getVerboseGC() {
        return vmm.getVerboseGC();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getVmArguments()
     */
    public List<String> getVmArguments() {
        return vmm.getVmArguments();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getVmId()
     */
    public String getVmId() {
        return vmm.getVmId();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getVmName()
     */
    public String getVmName() {
        return vmm.getVmName();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getVmSpecName()
     */
    public String getVmSpecName() {
        return vmm.getVmSpecName();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getVmSpecVendor()
     */
    public String getVmSpecVendor() {
        return vmm.getVmSpecVendor();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getVmSpecVersion()
     */
    public String getVmSpecVersion() {
        return vmm.getVmSpecVersion();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getVmVendor()
     */
    public String getVmVendor() {
        return vmm.getVmVendor();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#getVmVersion()
     */
    public String getVmVersion() {
        return vmm.getVmVersion();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#isBootClassPathSupported()
     */
    public boolean isBootClassPathSupported() {
        return vmm.isBootClassPathSupported();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#isCompilationTimeMonitoringSupported()
     */
    public boolean isCompilationTimeMonitoringSupported() {
        return vmm.isCompilationTimeMonitoringSupported();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#isCurrentThreadCpuTimeSupported()
     */
    public boolean isCurrentThreadCpuTimeSupported() {
        return vmm.isCurrentThreadCpuTimeSupported();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#isOtherThreadCpuTimeSupported()
     */
    public boolean isOtherThreadCpuTimeSupported() {
        return vmm.isOtherThreadCpuTimeSupported();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#isThreadContentionMonitoringEnabled()
     */
    public boolean isThreadContentionMonitoringEnabled() {
        return vmm.isThreadContentionMonitoringEnabled();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#isThreadContentionMonitoringSupported()
     */
    public boolean isThreadContentionMonitoringSupported() {
        return vmm.isThreadContentionMonitoringSupported();
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#isThreadCpuTimeEnabled()
     */
    public boolean isThreadCpuTimeEnabled() {
        return vmm.isThreadCpuTimeEnabled();
    }

    /**
     * getMethod finds only public methods. If the first lookup fails, neither field is set; if
     * only the second fails, the first stays usable.
     */
    private static void initReflection() {
        try {
            Class<?> c = VMManagement.class;

            isObjectMonitorUsageSupported =
                    c.getMethod("isObjectMonitorUsageSupported");
            isObjectMonitorUsageSupported.setAccessible(true);
            isSynchronizerUsageSupported =
                    c.getMethod("isSynchronizerUsageSupported");
            isSynchronizerUsageSupported.setAccessible(true);
        } catch (NoSuchMethodException e) {
        }
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#isObjectMonitorUsageSupported()
     */
    public boolean isObjectMonitorUsageSupported() {
        // A null Method or any failure of invoke, including an exception from the target, gives
        // false instead of propagating.
        try {
            if (isObjectMonitorUsageSupported == null)
                return false;

            return (Boolean) isObjectMonitorUsageSupported.invoke(vmm);
        } catch (Exception e) {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see sun.management.VMManagement#isSynchronizerUsageSupported()
     */
    public boolean isSynchronizerUsageSupported() {
        // Same fallback as the monitor query: a missing Method or any invoke failure gives false.
        try {
            if (isSynchronizerUsageSupported == null)
                return false;

            return (Boolean) isSynchronizerUsageSupported.invoke(vmm);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Exact-name lookup in the snapshot; an unknown name gives null.
     */
    public Counter getCounter(String name) {
        return counterMap.get(name);
    }

    /**
     * Returns the first key ending in extension, in HashMap iteration order, so when several keys
     * match the pick is not fixed. An empty extension matches any key, and no match gives null.
     */
    public Counter getAnyCounter(String extension) {
        for (String s : counterMap.keySet()) {
            if (s.endsWith(extension)) {
                return counterMap.get(s);
            }
        }

        return null;
    }

    /**
     * View over the snapshot's values; the map is not modified after construction, so the set
     * stays fixed.
     */
    public Collection<Counter> getCounters() {
        return counterMap.values();
    }

    /**
     * Divides the tick count by ticks per millisecond and truncates. At a frequency of
     * 1,000,000,000, 2,500,000 ticks give 2.5, so 2 ms; a null counter gives 0. The units assert
     * runs only with assertions enabled.
     */
    public long ticksToMillis(LongCounter c) {
        if(c == null)
            return 0;
        
        assert (c.getUnits() == Units.TICKS);
        return (long) (c.longValue() / ticksPerMillis);
    }

    /**
     * Same as ticksToMillis but per nanosecond: at 1,000,000,000 ticks per second, 2,500,000 ticks
     * give 2,500,000 ns.
     */
    public long ticksToNanos(LongCounter c) {
        if(c == null)
            return 0;
        
        assert (c.getUnits() == Units.TICKS);
        return (long) (c.longValue() / ticksPerNanos);
    }

}
