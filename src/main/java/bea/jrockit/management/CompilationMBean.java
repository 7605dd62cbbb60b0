/*
 * Management interface for compilation times; BeanBase reads MBEAN_NAME reflectively to name the
 * bean.
 */
package bea.jrockit.management;

public interface CompilationMBean {
	static final String MBEAN_NAME = "bea.jrockit.management:type=Compilation"; 
	long getJITCompilationTime();

	long getOptimizingTime();
}
