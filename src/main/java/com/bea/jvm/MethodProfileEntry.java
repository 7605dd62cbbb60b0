package com.bea.jvm;

import java.lang.reflect.Method;

/**
 * Adds a typed Method accessor to the inherited AccessibleObject getProfiled().
 */
public interface MethodProfileEntry extends com.bea.jvm.RunnableMemberProfileEntry {

	/** Get the method that this entry describes. */
	public Method getMethod();
	
}
