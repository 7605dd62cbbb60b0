package com.bea.jvm;

/**
 * Fetch information and access the Memory system.<br>
 * The memory system includes the heap and gives access
 * to the garbage collector.
 */
public interface MemorySystem extends com.bea.jvm.JVMComponent {

	/**
	 * What is the maximum size of the memory heap?
	 * <p>
	 * 
	 * Delivered in Bytes.
	 * </p>
	 * 
	 * @return maximum space which able to be allocated for the heap.
	 * @throws NotAvailableException if the value cannot be obtained. 
	 **/
	public abstract long getMaxHeapSize()
            throws
    	        com.bea.jvm.NotAvailableException;

	/**
	 * What is the total size of the memory heap?
	 * <p>
	 * 
	 * Delivered in Bytes.
	 * </p>
	 * 
	 * @return total size of the heap.
	 * @throws NotAvailableException if the value cannot be obtained. 
	 **/
	public abstract long getTotalHeapSize()
            throws
    	        com.bea.jvm.NotAvailableException;

	/**
	 * What is the initial size of the memory heap?
	 * <p>
	 * 
	 * Delivered in Bytes.
	 * </p>
	 * 
	 * @return initial size of the heap.
	 * @throws NotAvailableException if the value cannot be obtained. 
	 **/
	public abstract long getInitialHeapSize()
            throws
    	        com.bea.jvm.NotAvailableException;

	/**
	 * What is the used size of the memory heap?
	 * <p>
	 * 
	 * Delivered in Bytes.
	 * </p>
	 * 
	 * @return used size of the heap.
	 * @throws NotAvailableException if the value cannot be obtained. 
	 **/
	public abstract long getUsedHeapSize()
            throws
    	        com.bea.jvm.NotAvailableException;
	
	/**
	 * Get an entry point for retrieving Garbage Collection data.
	 * 
	 * @return garbage collector of this system.
	 * @throws NotAvailableException if the garbage collector cannot be obtained.
	 **/
	public abstract com.bea.jvm.GarbageCollector getGarbageCollector()
		throws
		com.bea.jvm.NotAvailableException;

	/**
	 * Make a suggestion of the heap size to the JVM. The effect of this
	 * method is determined by the JVM.
	 **/
	public abstract void suggestHeapSize (long size)
		throws com.bea.jvm.NotAvailableException;	
	
	/**
	 * Getter for the heap size suggested to the Java Virtual
	 * Machine (if any).
	 * 
	 * @return hint size of the Java VM heap
	 **/
	public abstract long getSuggestedHeapSize ()
		throws com.bea.jvm.NotAvailableException;
	
	/**
	 * Lock or unlock the heap size.
	 **/
	public abstract void setHeapSizeLocked (boolean on)
		throws com.bea.jvm.NotAvailableException;
	
	/**
	 * Reports the state last set through setHeapSizeLocked. Like every method here it may throw
	 * NotAvailableException, which is unchecked, so callers that must keep running have to catch
	 * it explicitly.
	 */
	public abstract boolean isHeapSizeLocked ()
		throws com.bea.jvm.NotAvailableException;
	
	/**
	 * Set whether the JVM exits when it runs out of memory.
	 **/
	public abstract void setExitOnOutOfMemory (boolean booleanVal)
		throws com.bea.jvm.NotAvailableException;
	
	/**
	 * Reports the setting made by setExitOnOutOfMemory. It may likewise throw the unchecked
	 * NotAvailableException, which no throws clause forces the caller to handle.
	 */
	public abstract boolean isExitOnOutOfMemory ()
		throws com.bea.jvm.NotAvailableException;
}
