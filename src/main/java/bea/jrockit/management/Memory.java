/*
 * Reports the machine's total and used physical memory, reading both values afresh from the JVM's
 * machine view on each call, with no access check.
 */
package bea.jrockit.management;

public class Memory extends BeanBase implements MemoryMBean {

	public Memory(JVMManagement mgmt) {
	    super(mgmt);
	}

	/* (non-Javadoc)
	 * @see bea.jrockit.management.MemoryMBean#getTotalPhysicalMemory()
	 */
	public long getTotalPhysicalMemory() {
		return jvm.getMachine().getPhysicalMemory().getTotalMemory();
	}

	/* (non-Javadoc)
	 * @see bea.jrockit.management.MemoryMBean#getUsedPhysicalMemory()
	 */
	public long getUsedPhysicalMemory() {
        return jvm.getMachine().getPhysicalMemory().getUsedMemory();
	}
}
