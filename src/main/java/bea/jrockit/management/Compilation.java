/*
 * Reports total JIT and optimizing compilation times in milliseconds. It reads two VM counters
 * located once at construction and converts their tick values through JVMManagement.
 */
package bea.jrockit.management;

import sun.management.counter.LongCounter;

public class Compilation extends BeanBase implements CompilationMBean {

	private final LongCounter jitTime; // "ci.jit.totalTime"
	private final LongCounter optTime; // "ci.opt.totalTime"
	
	public Compilation(JVMManagement vmm) {
		super(vmm);
		// Either counter is null if no namespace prefix yields it.
		jitTime = (LongCounter) getAnyCounter("ci.jit.totalTime");
		optTime = (LongCounter) getAnyCounter("ci.opt.totalTime");
	}

	public long getJITCompilationTime() {
		return vmm.ticksToMillis(jitTime);
	}

	public long getOptimizingTime() {
		return vmm.ticksToMillis(optTime);
	}

}
