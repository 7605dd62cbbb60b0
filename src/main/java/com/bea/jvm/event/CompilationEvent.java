package com.bea.jvm.event;

import com.bea.jvm.CodeGenerationStrategy;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.OptimizationLevel;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.EventObject;

/**
 * The source is the compiled Method or Constructor. Which of strategy and optimization level is
 * set depends on the constructor used; the other stays null.
 */
public class CompilationEvent extends EventObject {

  private CodeGenerationStrategy m_strategy;
  private OptimizationLevel m_optimizationLevel;
  private long m_compilationTime;

  /**
   * Constructs a compilation event for a compiled method.
   *
   * @param method the compiled method
   * @param optimizationLevel name of the optimization level for the compilation
   * @param compilationTime number of nanosec it took to compile
   * @deprecated
   */
  public CompilationEvent(Method method, OptimizationLevel optimizationLevel, long compilationTime){
    // Deprecated form: m_strategy stays null, so getCodeGenerationStrategy returns null for such
    // events. Each call prints a warning to standard output.
    super(method);
    m_compilationTime = compilationTime;
    m_optimizationLevel = optimizationLevel;
    System.out.println("Warning! Using a deprecated CompilationEventConstructor! (1)");
  }

  /**
   * Constructs a compilation event for a compiled method.
   *
   * @param method the compiled method
   * @param strategy description of the compilation strategy
   * @param compilationTime number of nanosec it took to compile
   */
  public CompilationEvent(Method method, CodeGenerationStrategy strategy, long compilationTime){
    // m_optimizationLevel stays null here, so the deprecated getOptimizationLevel returns null.
    super(method);
    m_strategy = strategy;
    m_compilationTime = compilationTime;
  }

  /**
   * Constructs a compilation event for a compiled constructor.
   *
   * @param constructor the compiled constructor
   * @param optimizationLevel name of the optimization level for the compilation
   * @param compilationTime number of nanosec it took to compile
   * @deprecated
   */
  public CompilationEvent(Constructor constructor, OptimizationLevel optimizationLevel, long compilationTime){
    super(constructor);
    m_compilationTime = compilationTime;
    m_optimizationLevel = optimizationLevel;
    System.out.println("Warning! Using a deprecated CompilationEventConstructor! (1)");
  }

  /**
   * Constructs a compilation event for a compiled constructor.
   *
   * @param constructor the compiled constructor
   * @param strategy description of the compilation strategy
   * @param compilationTime number of nanosec it took to compile
   */
  public CompilationEvent(Constructor constructor, CodeGenerationStrategy strategy, long compilationTime){
    super(constructor);
    m_strategy = strategy;
    m_compilationTime = compilationTime;
  }

  /**
   * Constructs a compilation event. Constructor / method that was compiled
   * depending on the source.
   *
   * @param constructorOrMethod the compiled constructor or method
   * @param strategy description of the compilation strategy
   * @param optimizationLevel name of the optimization level for the compilation
   * @param compilationTime number of nanosec it took to compile
   */
  public CompilationEvent(Object constructorOrMethod, CodeGenerationStrategy strategy,
                          OptimizationLevel optimizationLevel, long compilationTime){
    // This accepts any source. If it is neither a Method nor a Constructor, getMethod and
    // getConstructor both return null. EventObject rejects a null source with
    // IllegalArgumentException.
    super(constructorOrMethod);
    m_strategy = strategy;
    m_optimizationLevel = optimizationLevel;
    m_compilationTime = compilationTime;
  }

  /**
   * Constructs a compilation event. Constructor / method that was compiled
   * depending on the source.
   *
   * @param constructorOrMethod the compiled constructor or method
   * @param strategy description of the compilation strategy
   * @param optimizationLevel name of the optimization level for the compilation
   * @param compilationTime number of nanosec it took to compile
   */
  public CompilationEvent(AccessibleObject constructorOrMethod, CodeGenerationStrategy strategy,
                          OptimizationLevel optimizationLevel, long compilationTime){
    // A Method or Constructor argument selects this overload over the Object one, because
    // AccessibleObject is the more specific parameter type.
    super(constructorOrMethod);
    m_strategy = strategy;
    m_optimizationLevel = optimizationLevel;
    m_compilationTime = compilationTime;
  }

  /*
   * Gets the optimization level used for the compilation
   *
   * @return the optimization level
   * @deprecated
   */
  public OptimizationLevel getOptimizationLevel()
  {
    return m_optimizationLevel;
  }

  /*
   * Accessor for the method involved
   * Returns null when the source is not a method.
   *
   * @return the respective method object
   */
  public Method getMethod() throws NotAvailableException {
      // getSource is never null here, because EventObject refuses a null source. A Constructor
      // source falls through to null.
      if(getSource() instanceof Method){
          return (Method) getSource();
      }
      return null;
  }

  /*
   * Accessor for the constructor involved
   * This is set only when an actual constructor is involved. Otherwise returns null.
   *
   * @return the respective constructor object
   */
  public Constructor getConstructor() throws NotAvailableException {
    if (getSource() instanceof Constructor) {
      return (Constructor) getSource();
    }
    return null;
  }

  /*
   * Tells whether event contains constructor information
   */
  public boolean hasConstructor() {
    // False for a Method source and for any other non-Constructor source.
    if (getSource() instanceof Constructor) {
      return true;
    }
    return false;
  }

  /*
   * Gets the compilation time
   *
   * @return compilation time in nanoseconds
   */
  public long getCompilationTime() { return m_compilationTime; }

  /*
   * Gets the code generation strategy used for the compilation
   *
   * @return the strategy
   */
  public CodeGenerationStrategy getCodeGenerationStrategy() { return m_strategy; }

}
