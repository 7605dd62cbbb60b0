package com.bea.jvm;

import com.bea.jvm.event.CompilationListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Gives access to the compilation system of the JVM: how
 * methods and constructors are compiled and optimized.
 * 
 */
public interface CompilationSystem extends com.bea.jvm.JVMComponent {

	/**
	 * The optimization levels of the JVM, ordered from the lowest
	 * to the highest.
	 * @return a List of OptimizationLevel.
	 */
	public abstract List getOptimizationLevels() throws NotAvailableException;

	/**
	 * The code generation strategies of the JVM.
	 * @return a List of CodeGenerationStrategy.
	 */
	public abstract List getCodeGenerationStrategies() throws NotAvailableException;

	/**
	 * Has the method been compiled?
	 */
	public abstract boolean isCompiled(Method method);

	/**
	 * Constructor form of isCompiled(Method).
	 */
	public abstract boolean isCompiled(Constructor ctor);

	/**
	 * Has the method been optimized?
	 */
	public abstract boolean isOptimized(Method method);

	/**
	 * Constructor form of isOptimized(Method).
	 */
	public abstract boolean isOptimized(Constructor ctor);

	/**
	 * Is the compilation system optimizing?
	 */
	public abstract boolean isOptimizing();

	/**
	 * Turns optimization on or off.
	 */
	public abstract void setOptimizing(boolean on);

	/**
	 * Only the Method form declares NotAvailableException.
	 */
	public abstract OptimizationLevel getOptimizationLevel(Method method) throws NotAvailableException;

	/**
	 * Constructor form; unlike the Method form, it declares no NotAvailableException.
	 */
	public abstract OptimizationLevel getOptimizationLevel(Constructor ctor);

	public abstract CodeGenerationStrategy getCodeGenerationStrategy(Method method);

	public abstract CodeGenerationStrategy getCodeGenerationStrategy(Constructor ctor);

	/**
	 * Forces the compiler to compile the given method or constructor,
	 * regardless of whether it would normally have been eligible for
	 * compilation.
	 * @return true if the method was compiled.
	 */
	public abstract boolean forceCompilation(Method method);

	/**
	 * Constructor form of forceCompilation(Method).
	 */
	public abstract boolean forceCompilation(Constructor ctor);

	/**
	 * Like forceCompilation(Method), at the given optimization level.
	 */
	public abstract boolean forceCompilation(Method method, OptimizationLevel level);

	/**
	 * Like forceCompilation(Method), with the given code generation strategy.
	 */
	public abstract boolean forceCompilation(Method method, CodeGenerationStrategy cgs);

	/**
	 * Constructor form, at the given optimization level.
	 */
	public abstract boolean forceCompilation(Constructor ctor, OptimizationLevel level);

	/**
	 * Constructor form, with the given code generation strategy.
	 */
	public abstract boolean forceCompilation(Constructor ctor, CodeGenerationStrategy strategy);

	/**
	 * Event listener for method compilation.
	 */
	public abstract void addCompilationListener(CompilationListener listener);

	/**
	 * Removes a listener added with addCompilationListener.
	 */
	public abstract void removeCompilationListener(CompilationListener listener);

	/**
	 * Redefines the code of a method.
	 * @param buffer the byte array containing the new code.
	 * @param offset the offset within the <tt>buffer</tt>.
	 * @param length the number of bytes to read.
	 */
	public abstract void redefineMethod(Method method, byte[] buffer, int offset, int length)
		throws NotAvailableException;
}
