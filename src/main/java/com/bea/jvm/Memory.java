package com.bea.jvm;

/**
 * Represents some kind of memory, real or virtual.
 * 
 */
public interface Memory {

	/**
	 * @return the total amount of this memory, in bytes.
	 */
	public abstract long getTotalMemory();

	/**
	 * @return the amount of this memory in use, in bytes.
	 */
	public abstract long getUsedMemory();
}
