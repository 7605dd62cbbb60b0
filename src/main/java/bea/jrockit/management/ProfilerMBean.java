package bea.jrockit.management;

/**
 * Methods are addressed by MethodID, matched on class name, method name and parameter type names.
 * Exceptions are keyed by class name string, so one counter covers the first loaded class of that
 * name. Getters return zero or false for anything not being profiled and never start profiling.
 * Only the setters create state, and they check control access first. Turning off every kind of
 * counting for a method or exception class discards its totals. Re-enabling it later starts again
 * from zero.
 */
public interface ProfilerMBean 
{
	/**
	 * Object name string under which the profiler bean is registered.
	 */
	public static final String MBEAN_NAME = "bea.jrockit.management:type=Profiler";

	/**
	 * Get the cumulative time consumed by the specified method during
	 * the current profiling session. If timing for the specified method has not
	 * been enabled for this profiling session, zero will be returned.
	 * @param method
	 * @return the cumulative time consumed by a method. 
	 */
	long getTiming(MethodID method)
		throws ClassNotFoundException, NoSuchMethodException, IllegalArgumentException;

	
	/**
	 * Get a count of the number of times a method has been invoked.
	 * @param method
	 * @return number of invocations of a method. 
	 */
	long getInvocationCount(MethodID method)
		throws ClassNotFoundException, NoSuchMethodException, IllegalArgumentException;
	
	/*
	 * Toggle invocation counting for the specified method. 
	 * @param method
	 * @param enable
	 */
	void setInvocationCountEnabled(MethodID method,boolean enable)
		throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalArgumentException;
	
	/**
	 * Get invocation counting status for the specified method.
	 * 
	 * @param method
	 * @return true if invocation counting has been enabled
	 */
	boolean isInvocationCountEnabled(MethodID method)
		throws ClassNotFoundException, NoSuchMethodException, IllegalArgumentException;
	
	/**
	 * Toggle timing for specified method. 
	 * @param method
	 * @param enable
	 */
	void setTimingEnabled(MethodID method, boolean enable)
			throws ClassNotFoundException, NoSuchMethodException, IllegalArgumentException, SecurityException;
	
	/**
	 * Get timing status for specified method.
	 * 
	 * @param method
	 * @return true if timing has been enabled for the specified method 
	 */
	boolean isTimingEnabled(MethodID method)
			throws IllegalArgumentException, NoSuchMethodException, IllegalArgumentException, ClassNotFoundException;
	
	
	/**
	 * Returns the methods in the class specified by the classname.
	 * Returned methods include paramtypes and return type. 
	 *  
	 * @param className the name of the class to search.
	 * @return an array of method identities which 
	 *  		represent the methods in the class specified by className.
	 */
	MethodID[] getMethods(String className) throws ClassNotFoundException;

	/**
	 * Returns a count of the number of exceptions of 
	 * specified class thrown during the current profiling session.
	 * If counting for the specified exception class has not
	 * been enabled for this profiling session, zero will be returned.
	 *  
	 * @param throwableClass the name of a class which extends <code>java.lang.Throwable</code>.
	 * @return count of thrown exceptions.
	 */	
	public long getExceptionCount(String throwableClass)
		throws ClassNotFoundException, ClassCastException;

	/**
	 * Returns the exception counting status for a specific class.
	 *  
	 * @param throwableClass the name of a class which extends <code>java.lang.Throwable</code>.
	 * @return true if this specific exception count is enabled.
	 */
	public boolean isExceptionCountEnabled(String throwableClass)
			throws ClassCastException, ClassNotFoundException;

	/**
	 * Returns whether counting for a specific class also includes
	 * exceptions of all its subclasses.
	 * 
	 * @param throwableClass the name of a class which extends <code>java.lang.Throwable</code>.
	 * @return true if subclass counting is enabled.
	 */
	public boolean isExceptionSubclassesCountEnabled(String throwableClass)
			throws ClassCastException, ClassNotFoundException;
	
	/**
	 *  Toggle counting for exception counter. 
	 * @param throwableClass the name of a class which extends <code>java.lang.Throwable</code>.
	 * @param enable
	 */
	public void setExceptionCountEnabled(String throwableClass, boolean enable, boolean includeAllSubclasses)
			throws ClassCastException, ClassNotFoundException, SecurityException; 
}
