package com.bea.jvm.event;

/**
 * Listener for the compilation of methods and constructors.
 */
public interface CompilationListener {

  /**
   * Called when a method or constructor has been compiled.
   */
  public void onMethodCompilation(CompilationEvent event);
}
