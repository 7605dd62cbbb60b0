package com.bea.jvm.event;

/**
 * Listener for changes of the garbage collection strategy.
 */
public interface GarbageCollectionStrategyChangeListener {

  /**
   * Called when the garbage collection strategy has changed.
   */
  public void onGarbageCollectionStrategyChange(GarbageCollectionStrategyChangeEvent event);
}
