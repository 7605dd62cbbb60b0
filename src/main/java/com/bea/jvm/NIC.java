package com.bea.jvm;

/**
 * Represents a network interface card of the machine.
 * 
 */
public interface NIC {

	/**
	 * @return the hardware (MAC) address of the interface.
	 */
	public abstract String getMAC();

	/**
	 * @return the maximum transmission unit of the interface.
	 */
	public abstract long getMTU();
}
