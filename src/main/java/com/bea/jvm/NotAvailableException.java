package com.bea.jvm;

/**
 * Signals that a requested feature or value is not available
 * from the JVM implementation.
 * 
 */
public class NotAvailableException
	extends RuntimeException
{
	/**
	 * Unchecked, so throws clauses naming it serve only as documentation.
	 */
	public NotAvailableException() {
		super();
	}
	public NotAvailableException( java.lang.String msg ) {
		super(msg);
	}
	private static final long serialVersionUID = 3429854342074742207L;
}
