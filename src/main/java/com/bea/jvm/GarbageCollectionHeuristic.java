package com.bea.jvm;

/**
 * Class representing a garbage collection heuristic. A heuristic 
 * can be used to customize the algorithm used to decide when
 * it is time to run a garbage collection as well as the size
 * of the heap that will survive the collection.
 */
public interface GarbageCollectionHeuristic extends Describable {
	/**
	 * A simple string for the Name of the Heuristic. Name
	 * strings are JVM-specific, so some external parties may 
	 * not be able to decode strings returned by this method.
	 */

	public String getName();
}
