package bea.jrockit.management;

import java.util.Map;

/**
 * Management interface for the VM's performance counters.
 */
public interface PerfCountersMBean {

    /** The PerfCounters MBean name. */
    String MBEAN_NAME = JRockitConsoleMBean.MBEAN_NAME_NS + ":type=PerfCounters";

    /** The value of each counter, by counter name. */
    Map<String, Object> getCounters();
}
