package com.lansatra.common.util;

import java.lang.reflect.Method;

/**
 * Names one method by its declaring class name, its name and its
 * descriptor, so that it can be sent as a string and looked up again.
 */
public class MethodIdentifier {

    /** The name of the class that declares the method. */
    private final String m_className;

    /** The name of the method. */
    private final String m_methodName;

    /** The descriptor of the method. */
    private final MethodDescriptor m_descriptor;

    /**
     * Creates an identifier for a method.
     *
     * @param method the method to identify
     */
    public MethodIdentifier(final Method method) {
        // getName gives the binary name, so nested classes appear with "$".
        m_className = method.getDeclaringClass().getName();
        m_methodName = method.getName();
        // Built from the method itself, so this constructor declares no
        // MalformedDescriptorException.
        m_descriptor = new MethodDescriptor(method);
    }

    /**
     * Creates an identifier from its parts.
     *
     * @param className the name of the declaring class
     * @param methodName the name of the method
     * @param descriptor the formal descriptor of the method
     * @exception MalformedDescriptorException if descriptor is not well formed
     */
    public MethodIdentifier(final String className, final String methodName,
                            final String descriptor)
        throws MalformedDescriptorException {
        // The class and method names are stored as given, unchecked. Only the descriptor is
        // parsed, so it is the only part that can be rejected.
        m_className = className;
        m_methodName = methodName;
        m_descriptor = new MethodDescriptor(descriptor);
    }

    /**
     * @return the name of the class that declares the method
     */
    public String getClassName() {
        return m_className;
    }

    /**
     * @return the name of the method
     */
    public String getMethodName() {
        return m_methodName;
    }

    /**
     * @return the descriptor of the method
     */
    public MethodDescriptor getDescriptor() {
        return m_descriptor;
    }
}
