package com.bea.jvm;

import java.util.Map;

/**
 * Collects information about a specific exceptionClass.
 */
public interface ExceptionProfileEntry {

	/** Get the exceptionClass that this entry collects data for. */
	public Class getProfiled();

	/** Returns true if stacktraces are obtained for individual instances of this exception
	  * type.
	  * @return true if stack traces are obtained for individual instances of this exception type. */
	public boolean isSingleEnabled();
	
	/** Set singleMode.
      * @param enable if set, stack traces will be obtained for individual instances of this exception type.
      * @exception NotAvailableException if this is not supported by the implementation. */
	public void setSingleEnabled(boolean enable) throws NotAvailableException;
	
	/** Returns true if this exception type is counted when instances are thrown.
	  * @see #setCompositeEnabled(boolean) */
	public boolean isCompositeEnabled();
	
	/** Enable/Disable the incrementation of a counter every time the exceptionClass
      * is thrown.
      * @param enabled specify whether the count is to be incremented when an exception of this type is thrown.
	  * @exception NotAvailableException if this is not supported by the implementation. */
	public void setCompositeEnabled(boolean enabled) throws NotAvailableException;

	/** Returns the number of exceptions of this type that have been thrown.
	  * <br>Contrast with getSingleCount(), which gives the count of individually recorded instances.
	  * @return the number of instances of the exceptionClass thrown.
	  * @see #getSingleCount() */
	public long getCompositeCount();

	/** Returns the number of individually recorded exceptions of this type.
	  * <br>Contrast with getCompositeCount(), which gives the sum of exception-instances thrown
      * for this type.
	  * @return the number of individually recorded instances of the exceptionClass thrown.
	  * @see #getCompositeCount() */
	public long getSingleCount();

	/** Returns the number of exceptions thrown for each individual call site.
	  * @return map of call sites to the value of the corresponding counters. */
	public Map getSingleCounts();

	/** Returns a view of this exception count element. This view
	  * will be altered when a profiling reset action is initiated.
	  */
	public ExceptionProfileEntry getResetableInstance();

}
