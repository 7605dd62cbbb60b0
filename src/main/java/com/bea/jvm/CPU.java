package com.bea.jvm;

/**
 * Represents one processor of the machine.
 * 
 */
public interface CPU extends com.bea.jvm.JVMComponent {

	/**
	 * The current load of this processor.
	 * @return the load of this CPU.
	 */
	public abstract double getLoad();

	/**
	 * The clock frequency of this processor.
	 * @return clock frequency of this CPU in Hz.
	 */
	public abstract long getClockFrequency();
}
