package com.bea.jvm.event;

/**
 * Listener for the finalization of objects.
 */
public interface FinalizationListener {
}
