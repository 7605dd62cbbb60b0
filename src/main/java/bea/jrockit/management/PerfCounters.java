package bea.jrockit.management;

import java.util.Map;
import java.util.TreeMap;

import sun.management.counter.Counter;

/**
 * The VM's performance counters, read from the JVMManagement counters on every call.
 */
public class PerfCounters extends BeanBase implements PerfCountersMBean {

	public PerfCounters(JVMManagement mgmt) {
	    super(mgmt);
	}

	/* (non-Javadoc)
	 * @see bea.jrockit.management.PerfCountersMBean#getCounters()
	 */
	public Map<String, Object> getCounters() {
		// A TreeMap orders the counters by name. If two counters share a name, the later value
		// wins.
		Map<String, Object> values = new TreeMap<String, Object>();
		for (Counter c : vmm.getCounters()) {
			values.put(c.getName(), c.getValue());
		}
		return values;
	}
}
