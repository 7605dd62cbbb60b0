/*
 * Checked exception, unlike the unchecked NotAvailableException, optionally carrying a message.
 */
package com.bea.jvm;

public class NoSuchThreadException
	extends java.lang.Exception
{
	public NoSuchThreadException() {
		super();
	}
	public NoSuchThreadException(String msg ) {
		super(msg);
	}
	private static final long serialVersionUID = -323688828625737557L;
}
