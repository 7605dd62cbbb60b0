package com.bea.jvm;

import java.util.Collection;
import java.util.List;

/**
 * Deliver CPUs, Network Interface Cards and similar.
 * 
 */
public interface Machine extends com.bea.jvm.JVMComponent {

	/**
	 * An ordered List, while NICs come as a plain Collection.
	 */
	public abstract List getCPUs () throws NotAvailableException;

	public abstract Collection getNICs() throws com.bea.jvm.NotAvailableException;

	public abstract PhysicalMemory getPhysicalMemory() throws com.bea.jvm.NotAvailableException;

	/**
	 *  @return Collection of the hardware components
	 *          of the machine.
	 **/
	public abstract java.util.Collection getHardwareComponents() throws com.bea.jvm.NotAvailableException;
	
	/**
	 * Declares no exception, unlike the other Machine getters.
	 */
	public abstract double getCPULoad();
	
}
