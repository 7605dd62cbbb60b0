package com.bea.jvm;

import bea.jmapi.JVMImpl;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

/**
 * Instantiates and returns the handle for the
 * current Java Virtual Machine.
 *
 * 
 */
public class JVMFactory {
	/** The JVM handle for the current Java Virtual Machine */
	private static JVM m_jvm = null;

	/** Property that gets set to the name of the class that implements JVM */
	private static final String PROPERTY = "com.bea.jvm.JVM.Impl";
	
	/**
	* Returns the JVM handle, creating it on first use.
	* @return handle (reference) for the system we are currently running at. <br>
	**/
	public static synchronized JVM getJVM() 
		throws com.bea.jvm.NotAvailableException 
	{
		// Created at most once, because the method is synchronized. A failed creation leaves m_jvm
		// null, so the next call tries again.
		if (m_jvm == null) {
			m_jvm = createJVM();
		}
		return m_jvm;
	}
	
	/**
	 * Create the object used by this VM to identify itself.
	 * By default the JMAPI implementation is used, however if the PROPERTY
	 * is set then the class it names is used.
	 */
	private static JVM createJVM()
	{
		try {
			// Create the instance in a privileged block.
			return (JVM) AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
					// Runs with the factory's own privileges, so neither the property read nor the
					// reflective load depends on the caller's permissions.
					public Object run() throws java.lang.Exception {
						// JVM instance identified manually
						String impl = System.getProperty(PROPERTY);
						if (impl != null) {
							return Class.forName(impl).newInstance();
						}
						// If a JVM implementation was not
						// identified return the default implementation
						return new JVMImpl();
					}
				}
			);
		} catch(SecurityException se) {
			// SecurityException passes through unchanged. Every other failure, including a wrong
			// class or a failed cast to JVM, becomes NotAvailableException.
			throw se;
		} catch(Exception e) {
			throw new NotAvailableException("JVM implementation "+ e);
		}
	}
}
