package com.bea.jvm;

/**
	 * Thrown if class redefinition fails.
	 */
	public class ClassRedefinitionException extends RuntimeException {
		
	/**
	 * Constructs new exception. Use {@link #getCause() } to get cause.
	 *
	 */
	public ClassRedefinitionException() {
		// Unchecked, so callers of redefineClass need not declare it.
		super();
	}
		
	/**
	 * Construct new exception.
	 */
	public ClassRedefinitionException(String msg) {
		super(msg);
	}
     
	}
