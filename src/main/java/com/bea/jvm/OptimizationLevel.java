package com.bea.jvm;

import java.util.Collection;

/**
 * Describes a level of optimization that the compilation system
 * can use for a method.
 */
public interface OptimizationLevel {

	/**
	 * Returns the number of this level, the higher the more optimizing
	 * the level is.
	 * @return the level
	 */
	public int getLevel();

	/**
	 * Returns the optimizations done at this level.
	 * @return a Collection of the optimizations
	 */
	public Collection getOptimizations();

	/**
	 * Returns a description string for this level.
	 * @return The description of the level
	 */
	public String getDescription();
}
