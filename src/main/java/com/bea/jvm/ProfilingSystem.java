package com.bea.jvm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Gives access to the profiling of methods, constructors
 * and exceptions in the JVM.
 * 
 */
public interface ProfilingSystem extends com.bea.jvm.JVMComponent {
	
	/**
	 * Method and Constructor get separate overloads because a Constructor is not a Method. Keep
	 * each pair in step when changing one.
	 */
	public abstract void setInvocationCountEnabled (
		Method m, 
		boolean on
	) throws NotAvailableException, UnapplicableMethodException;

	public abstract void setInvocationCountEnabled (
		java.lang.reflect.Constructor m, 
		boolean on
	) throws NotAvailableException, UnapplicableMethodException;

	/**
	 * The query methods declare no exceptions, while the setters declare both
	 * NotAvailableException and UnapplicableMethodException.
	 */
	public abstract boolean isInvocationCountEnabled (
		java.lang.reflect.Method m
	);

	public abstract boolean isInvocationCountEnabled (Constructor c);
	
	/**
	 * Get the number of invocations of a method
	 */
	public abstract long getInvocationCount (
		Method m
	);
	
	/**
	 * Similar to getInvocationCount(Method)
	 * but on constructors.
	 */
	public abstract long getInvocationCount (
		java.lang.reflect.Constructor m
	);
	
	/**
	 * Timing is enabled independently of invocation counting. Each has its own setter and query.
	 */
	public abstract void setTimingEnabled (
		Method m, 
		boolean on
	) throws NotAvailableException, UnapplicableMethodException;

	public abstract void setTimingEnabled (
		Constructor m, 
		boolean on
	) throws NotAvailableException, UnapplicableMethodException;

	public abstract boolean isTimingEnabled (
		Method m
	);

	public abstract boolean isTimingEnabled (
		Constructor c
	);

	/**
	 * The timing for this method.
	 * @throws NotAvailableException if the method operation did not succeed
	 */
	public abstract long getTiming (
		Method m
	) throws NotAvailableException;

	/**
	 * The timing for this constructor
	 * @throws NotAvailableException if the method operation did not succeed
	 */
	public abstract long getTiming (
		Constructor m
	) throws NotAvailableException;

	/**
	 * Enable exceptions to be counted. 
	 * @param ec the exception class
	 * @param singleInstances whether individual instances are recorded
	 * @param compositeNumbers whether a total count is kept
	 */
	public abstract void setExceptionCountEnabled (
		Class ec,
		boolean singleInstances,
		boolean compositeNumbers
	) throws ClassCastException;
	
	/**
	 * Declares ClassCastException, an unchecked exception, so callers are not forced to handle it.
	 */
	public abstract long getExceptionCount (
		Class ec
	) throws ClassCastException;
	
	/**
	 * setExceptionCountEnabled takes two separate flags, so this single boolean cannot tell which
	 * kind of counting is on.
	 */
	public abstract boolean isExceptionCountEnabled (
		Class ec
	) throws ClassCastException;

	/**
	 * @return Profile element for the specified method
	 */
	public abstract MethodProfileEntry newMethodProfileEntry (
		Method m
	)	throws com.bea.jvm.NotAvailableException,
	        com.bea.jvm.UnapplicableMethodException;

	/**
	 * @return Profile element for the specified constructor
	 */
	public abstract ConstructorProfileEntry newConstructorProfileEntry (
		java.lang.reflect.Constructor c
	) 	throws com.bea.jvm.NotAvailableException;

	/**
	 * @param exceptionClass the class of the exception that this profile entry should describe
	 * @return a ExceptionProfileEntry
	 */
	public abstract com.bea.jvm.ExceptionProfileEntry newExceptionProfileEntry (
		Class exceptionClass
	)
		throws com.bea.jvm.NotAvailableException, IllegalArgumentException;
}
