package bea.jrockit.management;

import java.util.Map;

/**
 * Management interface for the performance counters of the JVM.
 */
public interface PerfCountersMBean {

	/** The PerfCounters MBean name. */
	String MBEAN_NAME = JRockitConsoleMBean.MBEAN_NAME_NS + ":type=PerfCounters";

	/**
	 * The counters by name, each with its value at the time of the call.
	 */
	Map<String, Object> getCounters();
}
