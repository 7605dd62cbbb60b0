package com.bea.jvm;

/**
 * One stack frame of a thread's call trace, see
 * {@link ThreadSnapshot#getStackTrace()}.
 */
public interface CallTraceElement {

	/**
	 * @return the name of the source file of the execution point,
	 *         or null if it is unknown.
	 */
	public String getFileName();

	/**
	 * @return the line number of the execution point, or a negative
	 *         number if it is unknown.
	 */
	public int getLineNumber();

	/**
	 * @return the fully qualified name of the class of the execution point.
	 */
	public String getClassName();

	/**
	 * @return the name of the method of the execution point.
	 */
	public String getMethodName();

	/**
	 * @return true if the execution point is in a native method.
	 */
	public boolean isNativeMethod();

	/**
	 * @return the monitors held by the thread in this frame.
	 */
	public ThreadSnapshot.Monitor[] getMonitors();
}
