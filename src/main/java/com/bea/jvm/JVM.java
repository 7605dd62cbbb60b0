package com.bea.jvm;

import java.util.Collection;

/**
 * A simple interface to the fundamental properties of 
 * a Java Virtual Machine. This interface will contain methods of
 * general interest. JVM-specific properties may be accessed by 
 * querying the JVM as to its vendor/family/name and using this
 * information to perform a cast.
 */
public interface JVM extends com.bea.jvm.Describable {
	
	/**
	 *  What is the handle that admits ThreadSystem data
	 *  retrieval from this JVM? 
	 *  @return ThreadSystem the entrypoint to
	 *  	   the threads in this JVM.
	 **/
	public abstract ThreadSystem getThreadSystem()
	    throws
		com.bea.jvm.NotAvailableException;
	
	/**
	 *  What is the handle that admits MemorySystem data
	 *  retrieval from this JVM? 
	 *  @return MemorySystem the entrypoint to
	 *  	   the memory system in this JVM.
	 **/
	public abstract MemorySystem getMemorySystem()
	    throws
		com.bea.jvm.NotAvailableException;


	/**
	 *  What is the handle that admits ClassLibrary data
	 *  retrieval from this JVM? 
	 *  @return ClassLibrary the entrypoint to
	 *  	   the classes in this JVM.
	 **/
	public abstract ClassLibrary getClassLibrary()
		throws
	    	com.bea.jvm.NotAvailableException;


	/**
	 *  What is the handle that admits OperatingSystem data
	 *  retrieval from this JVM?
	 *  @return OperatingSystem the requested OperatingSystem
	 *          on this system
	 **/
	public abstract OperatingSystem getOperatingSystem()
	    throws
	    	com.bea.jvm.NotAvailableException;

	/**
	 *  What is the handle that admits CompilationSystem data
	 *  retrieval from this JVM? 
	 *  @return CompilationSystem the entrypoint to
	 *  	   the compilers in this JVM.
	 */
	public abstract CompilationSystem getCompilationSystem()
	    throws
	    	com.bea.jvm.NotAvailableException;

	
	/**
	 * Like the other subsystem getters, this throws the unchecked NotAvailableException when the
	 * subsystem cannot be reached.
	 */
	public abstract ProfilingSystem getProfilingSystem()
	    throws
	    	com.bea.jvm.NotAvailableException;

	
	public abstract LoggingSystem getLoggingSystem()
	    throws
	    	com.bea.jvm.NotAvailableException;

	
	public abstract com.bea.jvm.Machine getMachine() throws com.bea.jvm.NotAvailableException;

	/**
	 * Declares no exception, unlike the other subsystem getters.
	 */
	public abstract DiagnosticCommand getDiagnosticCommand();

	/**
	 * What is the JVM vendor? The vendor string
	 * is allowed to be whatever the JVM vendor wants it to be.
	 * 
	 * @return String vendor of the JVM
	 * @throws NotAvailableException if the property cannot be obtained. 
	 */
	public abstract java.lang.String getVendor() throws com.bea.jvm.NotAvailableException  ;

	/**
	 * Version for Java Virtual Machine
	 * 
	 * @return String version of the JVM
	 * @throws NotAvailableException if the property cannot be obtained. 
	 */
	public abstract java.lang.String getVersion() throws com.bea.jvm.NotAvailableException  ;

	/**
	 * What is the JVM product name?
	 * @throws NotAvailableException if the property cannot be obtained. 
	 */
	public abstract java.lang.String getName()  throws com.bea.jvm.NotAvailableException;
	
	/**
	 * Suggest that the JVM should hold processes on particular 
	 * machine CPUs.
	 * @exception NotAvailableException if setting process affinity is impossible.
	 */
	public abstract void suggestProcessAffinity(Collection processors) 
			throws com.bea.jvm.NotAvailableException;

	/**
	 * @throws NotAvailableException if the process affinity cannot be obtained
	 **/
	public abstract Collection getProcessAffinity() throws com.bea.jvm.NotAvailableException;

	/**
	 * Milliseconds since January 1 1970 (based on the 
	 * <code>java.lang.System</code>) for the start of Java Virtual machine
	 * start.
	 * @throws NotAvailableException if the start time cannot be obtained
	 **/
	public abstract long getStartTime() throws com.bea.jvm.NotAvailableException;

	/**
	 * Any NotAvailableException here is unchecked, so a monitoring loop must catch it itself to
	 * keep running.
	 */
	public abstract double getJVMLoad() throws com.bea.jvm.NotAvailableException;

	public abstract String getDescription();
	
	/**
	 * Returned as single strings, so callers must split them if they need individual arguments.
	 */
	public abstract String getJVMInitArgs();
	public abstract String getJavaCommandLine();
	
}
