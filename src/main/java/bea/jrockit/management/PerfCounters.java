package bea.jrockit.management;

import java.util.Map;
import java.util.TreeMap;

import sun.management.counter.Counter;

/**
 * The performance counters JVMManagement holds, by name.
 */
public class PerfCounters extends BeanBase implements PerfCountersMBean {

	public PerfCounters(JVMManagement mgmt) {
		super(mgmt);
	}

	/* (non-Javadoc)
	 * @see bea.jrockit.management.PerfCountersMBean#getCounters()
	 */
	public Map<String, Object> getCounters() {
		Map<String, Object> counters = new TreeMap<String, Object>();
		for (Counter c : vmm.getCounters()) {
			counters.put(c.getName(), c.getValue());
		}
		return counters;
	}
}
