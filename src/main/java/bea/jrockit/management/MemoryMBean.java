/*
 * Management interface exposing used and total physical memory, named type=Memory.
 */
package bea.jrockit.management;

public interface MemoryMBean {
    
    /** The Memory MBean name. */
    String MBEAN_NAME = JRockitConsoleMBean.MBEAN_NAME_NS + ":type=Memory";

	long getUsedPhysicalMemory();

	long getTotalPhysicalMemory();

}
