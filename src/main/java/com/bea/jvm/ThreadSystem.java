package com.bea.jvm;

import java.util.Collection;

/**
 * Every query declares NotAvailableException, so callers must handle thread data being unreadable.
 * Only the lookups by id also declare NoSuchThreadException. Lookups by name return a Collection
 * because several threads can share a name.
 */
public interface ThreadSystem extends JVMComponent {

	/**
	 * Returns a collection of ThreadSnapshot objects.
	 * @return java.util.Collection of the ThreadSnapshot implementations. 
	 * @exception NotAvailableException if the operation could not be completed.
	 */	
	Collection getThreadSnapshots() throws NotAvailableException;

	/**
	 * Returns a specific ThreadSnapshot object.
	 * @return the ThreadSnapshot for the specified Thread.
	 * @exception NotAvailableException if the operation could not be completed.
	 */	
	ThreadSnapshot getThreadSnapshot(Thread thread) throws NotAvailableException;

	/**
	 * Returns a collection of ThreadSnapshot objects for threads with the specified name.
	 * @return java.util.Collection of the ThreadSnapshot implementations. 
	 * @exception NotAvailableException if the operation could not be completed.
	 */	
	Collection getThreadSnapshots(String name) throws NotAvailableException ;

	/**
	 * Returns a specific ThreadSnapshot object.
	 * @return the ThreadSnapshot for the thread with the specified id.
	 * @exception NotAvailableException if the operation could not be completed.
	 * @exception NoSuchThreadException if the thread with the specified id
	 * could not be found.
	 */	
	ThreadSnapshot getThreadSnapshot(long threadID) throws NotAvailableException, NoSuchThreadException;

	/**
	 * Returns the number of current threads in the VM.
	 * @return the number of current threads in the VM
	 * @exception NotAvailableException if live thread state is unavailable.
	 */
	int getTotalThreadCount() throws NotAvailableException;
	
	/**
	 * Returns the number of current daemon threads in the VM.
	 * @return the number of current daemon threads in the VM
	 * @exception NotAvailableException if live thread state is unavailable.
	 */
	int getDaemonThreadCount() throws NotAvailableException;

	/**
	 * Returns a Collection of Thread objects for the current application.
	 * @return a Collection of Thread objects for the current application.
	 * @exception NotAvailableException if live thread state is unavailable.
	*/
	java.util.Collection getAllThreads() throws NotAvailableException;
	
	/**
	 * Returns a Collection of Thread objects with the specified name.
	 * @return a Collection of Thread objects with the specified name.
	 * @exception NotAvailableException if live thread state is unavailable.
	*/
	java.util.Collection getThreads(String name) throws NotAvailableException;
	
   	/**
	 * Returns the thread created with the specified thread identifier.
	 * @param threadID the thread identifier of the thread.
	 * @return the thread created with the specified thread identifier.
	 * @exception NotAvailableException if an error occurred getting the specified thread.
	 * @exception NoSuchThreadException if the thread with the specified id could not be found
	*/
	java.lang.Thread getThread(long threadID) throws NotAvailableException, NoSuchThreadException;
	
	/**
	 * Returns a boolean indicating if the thread subsystem is using the new
	 * thin threads implementation.
	 * 
	 * @return a boolean indicating if the thread subsystem is using the new
	 * thin threads implementation.
	 * @exception NotAvailableException if thread information is unavailable.
	*/
	boolean isUsingThinThreads() throws NotAvailableException;
	
	/**
	 * Returns a human-readable string dump of the current stack traces of all
	 * live threads within the JVM.
	 * 
     * @return a human-readable string dump of the current stack traces of all
     *         live threads within the JVM
	 * @throws NotAvailableException if the operation could not be successfully
	 * completed.
	 */
	java.lang.String getThreadStackDump() throws NotAvailableException;

}
