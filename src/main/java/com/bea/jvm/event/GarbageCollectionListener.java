package com.bea.jvm.event;

/**
 * Listener for garbage collections.
 */
public interface GarbageCollectionListener {

  /**
   * Called when a garbage collection has ended.
   */
  public void onGarbageCollection(GarbageCollectionEvent event);
}
