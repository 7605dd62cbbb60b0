package com.bea.jvm;

/**
 * Deliver the properties of the operating system that the
 * JVM runs on.
 * 
 */
public interface OperatingSystem {

	/**
	 * @return the name of the operating system.
	 */
	public abstract String getName() throws com.bea.jvm.NotAvailableException;

	/**
	 * @return the virtual memory of the operating system.
	 */
	public abstract Memory getVirtualMemory() throws com.bea.jvm.NotAvailableException;
}
