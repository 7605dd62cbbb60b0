package com.bea.jvm;

import java.lang.reflect.Constructor;

/**
 * Profiling data for a constructor.
 */
public interface ConstructorProfileEntry extends RunnableMemberProfileEntry {
	
    /**
     * Returns the java.lang.reflect.Constructor for this constructor. This
     * will require resolving the constructor reflectively.
     * @return the java.lang.reflect.Constructor for this constructor.
     */
    public Constructor getConstructor();

}
