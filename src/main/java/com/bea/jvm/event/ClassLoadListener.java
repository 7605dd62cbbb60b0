package com.bea.jvm.event;

/**
 * Listener for the loading and unloading of classes.
 */
public interface ClassLoadListener {

  /**
   * Called when a class is loaded or unloaded.
   */
  public void onClassLoad(ClassLoadEvent event);
}
