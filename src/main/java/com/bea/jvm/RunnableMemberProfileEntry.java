package com.bea.jvm;

import java.lang.reflect.AccessibleObject;

/**
 * Collects information about a specific method or constructor.
 */
public interface RunnableMemberProfileEntry { 

	/**
	 * Returns the profiled method or constructor as their common supertype AccessibleObject.
	 * Callers must check the runtime type before casting.
	 */
	public AccessibleObject getProfiled();

	/** Returns true if invocations are counted for this method. */
	public boolean isInvocationCountEnabled();

	/** Returns true if timings are measured for this method. */
	public boolean isTimingEnabled();

	/** Enable/Disable invocation counting and timing for this method.*/
	public void setEnabled(
		boolean counting,
		boolean timing
	) throws NotAvailableException;

	/** Enable/Disable the incrementation of a counter every time the method
      * is called.
	  */
	public void setInvocationCountEnabled(
		boolean on
	) throws NotAvailableException;

	/** Enable/Disable the timing for this method. 
	 * @exception NotAvailableException if timing is not supported on the target implementation.
	 */
	public void setTimingEnabled(
		boolean on
	) throws NotAvailableException;

	/**
	 * Method invocations.
	 * This is the number of times that this method has been called
	 * while invocation counting was enabled.
	 */
	public long getInvocations();

	/**
	 * The total combined timing for this method.
	 */
	public long getTiming();

	/**
	 * Returns a view of this profile element. This view
	 * will be altered when a profiling reset action is initiated.
	 */
	public abstract com.bea.jvm.RunnableMemberProfileEntry getResetableInstance();

}
