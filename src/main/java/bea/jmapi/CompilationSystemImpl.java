package bea.jmapi;

import com.bea.jvm.CodeGenerationStrategy;
import com.bea.jvm.CompilationSystem;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.OptimizationLevel;
import com.bea.jvm.event.CompilationEvent;
import com.bea.jvm.event.CompilationListener;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * The CompilationSystemImpl class represents the compilation system on a
 * virtual machine.
 *
 * @see com.bea.jvm.CompilationSystem
 */
public class CompilationSystemImpl extends ListenerComponent 
    implements CompilationSystem
{
    /**
     * Creates a new CompilationSystem object for communicating with
     * the built in compilation system on the virtual machine.
     *
     * @param jvm Interface to the virtual machine
     */
    public CompilationSystemImpl (JVMImpl jvm)
    {
        super(jvm);

        CGStrategyImpl[] impls;

        try {
            // If the native side cannot list strategies, a single "<unknown>" optimizing strategy
            // at level 0 is used, so the array is never empty.
            impls = initStrategies();
        }
        catch (NotAvailableException e) {
            impls = new CGStrategyImpl[1];
            impls[0] = new CGStrategyImpl("<unknown>", 0, true);
        }

        availableStrategies = impls;
    }

    private native CGStrategyImpl[] initStrategies ();

    public List getOptimizationLevels ()
        throws NotAvailableException
    {
        return getCodeGenerationStrategies();
    }

    /**
     * Gets the code generation strategies available for the underlying
     * virtual machine. These may be used to assemble code generation strategy
     * descriptions as a suitable argument to the methods for forcing a method
     * to be compiled.
     *
     * @return the code generation strategies available for the underlying
     * virtual machine.
     *
     * @throws NotAvailableException if this operation is not supported
     *         by the underlying virtual machine.
     *
     * @see CodeGenerationStrategy
     * @see #forceCompilation(Method, CodeGenerationStrategy)
     */
    public List getCodeGenerationStrategies ()
        throws NotAvailableException
    {
        return Arrays.asList(availableStrategies);
    }

    /**
     * Queries if the specified method has been compiled.
     *
     * @param method The method to query
     *
     * @return true if the specified method has been compiled, false if not
     *
     * @throws NotAvailableException if this operation is not supported
     *         by the underlying virtual machine.
     */
    public boolean isCompiled (Method method)
    {
        // The native side returns -1 for a method that has not been compiled.
        return getStrategy(method) != -1;
    }

    /**
     * Queries if the specified constructor has been compiled.
     *
     * @param ctor The constructor to query
     *
     * @return true if the specified constructor has been compiled,
     *         false if not
     *
     * @throws NotAvailableException if this operation is not supported
     *         by the underlying virtual machine.
     */
    public boolean isCompiled (Constructor ctor)
    {
        return getStrategy(ctor) != -1;
    }

    /**
     * Queries if the specified method has been optimized.
     *
     * @param method The method to query
     *
     * @return true if the specified method has been optimized, false if not
     *
     * @throws NotAvailableException if this operation is not supported
     *         by the underlying virtual machine.
     */
    public boolean isOptimized (Method method)
    {
        // An uncompiled method maps to strategy 0 by the fallback, so the result is whatever
        // strategy 0 reports.
        return getCodeGenerationStrategy(method).isOptimizing();
    }

    public native boolean isOptimizing ();

    public native void setOptimizing (boolean on);

    /**
     * Queries if the specified constructor has been optimized.
     *
     * @param ctor The constructor to query
     *
     * @return true if the specified constructor has been optimized,
     *         false if not
     *
     * @throws NotAvailableException if this operation is not supported
     *         by the underlying virtual machine.
     */
    public boolean isOptimized (Constructor ctor)
    {
        return getCodeGenerationStrategy(ctor).isOptimizing();
    }

    public OptimizationLevel getOptimizationLevel (Method method)
        throws NotAvailableException
    {
        // The cast always succeeds because every stored strategy is a CGStrategyImpl, which
        // implements both interfaces.
        return (OptimizationLevel) getCodeGenerationStrategy(method);
    }

    private native int getStrategy (AccessibleObject method);

    public CodeGenerationStrategy getCodeGenerationStrategy (Method method)
    {
        return getCodeGenerationStrategy(getStrategy(method));
    }

    /**
     * Any out-of-range index, including -1 for an uncompiled method, falls back to the first
     * strategy.
     */
    CGStrategyImpl getCodeGenerationStrategy (int strategy)
    {
        try {
            return availableStrategies[strategy];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return availableStrategies[0];
        }
    }

    public OptimizationLevel getOptimizationLevel (Constructor ctor)
    {
        return (OptimizationLevel) getCodeGenerationStrategy(ctor);
    }

    public CodeGenerationStrategy getCodeGenerationStrategy (Constructor ctor)
    {
        try {
            // Same fallback as getCodeGenerationStrategy(int): an unknown index gives strategy 0.
            return availableStrategies[getStrategy(ctor)];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return availableStrategies[0];
        }
    }

    /**
     * Forces the compiler to compile the given method or constructor
     * with the given code generation strategy level, regardless of
     * whether it would normally have been eligible for compilation.
     *
     * After the method has been compiled, it can be checked with
     * isCompiled() and isOptimized() and
     * getOptimizationLevel or getCodeGenerationStrategy
     *
     * @return true if the specified method was compiled
     */
    private native boolean forceCompilation (AccessibleObject method, int depth);

    public boolean forceCompilation (Method method)
    {
        // Depth 0 is passed when no level is given.
        return forceCompilation(method, 0);
    }

    /**
     * @see CompilationSystem#forceCompilation(java.lang.reflect.Constructor)
     */
    public boolean forceCompilation (Constructor ctor)
    {
        return forceCompilation(ctor, 0);
    }

    /**
     * @see CompilationSystem#forceCompilation(java.lang.reflect.Method,com.bea.jvm.OptimizationLevel)
     */
    public boolean forceCompilation (Method method, OptimizationLevel level)
    {
        // The level number is passed straight through as the native depth argument.
        return forceCompilation(method, level.getLevel());
    }

    /**
     * @see CompilationSystem#forceCompilation(java.lang.reflect.Method,com.bea.jvm.CodeGenerationStrategy)
     */
    public boolean forceCompilation (Method method, CodeGenerationStrategy cgs)
    {
        return forceCompilation(method, cgs.getLevel());
    }

    /**
     * @see CompilationSystem#forceCompilation(java.lang.reflect.Constructor,com.bea.jvm.OptimizationLevel)
     */
    public boolean forceCompilation (Constructor ctor,OptimizationLevel level)
    {
        return forceCompilation(ctor, level.getLevel());
    }

    /**
     * @see CompilationSystem#forceCompilation(java.lang.reflect.Constructor,com.bea.jvm.CodeGenerationStrategy)
     */
    public boolean forceCompilation (Constructor ctor,
                                     CodeGenerationStrategy strategy)
    {
        return forceCompilation(ctor, strategy.getLevel());
    }

    /**
     * @see CompilationSystem#addCompilationListener(com.bea.jvm.event.CompilationListener)
     */
    public void addCompilationListener (CompilationListener listener)
    {
        addListener(listener);
    }

    /**
     * @see CompilationSystem#removeCompilationListener(com.bea.jvm.event.CompilationListener)
     */
    public void removeCompilationListener (CompilationListener listener)
    {
        removeListener(listener);
    }

    /**
     * @see CompilationSystem#redefineMethod(java.lang.reflect.Method, byte[], int, int)
     */
    public void redefineMethod (Method method, byte[] buffer,
                                int offset, int length)
        throws NotAvailableException
    {
        // Not implemented.
        throw new NotAvailableException("redefineMethod");
    }

    public String toString ()
    {
        return "CompileSystem " + getCodeGenerationStrategies();
    }

    protected native void addedFirstListener();

    protected native void removedLastListener();

    protected void sendEvent (Object listener, Object event)
    {
        ((CompilationListener) listener).onMethodCompilation(
                (CompilationEvent) event);
    }

    private final CGStrategyImpl[] availableStrategies;
}
