package com.bea.jvm;

import java.util.Properties;

/**
 * Class representing a garbage collection strategy. Garbage collection
 * strategies are a combination of a mark, sweep, compact, and
 * generational strategy. Further properties can be fetched
 * via the properties of this class.
 */
public interface GarbageCollectionStrategy extends Describable {
	
	/**
	 * Determine the kind of sweep method used.
	 */
	public final static String PROPERTY_SWEEP = "sweep";
	
	/**
	 * Determine the kind of mark method used.
	 */
	public final static String PROPERTY_MARK = "mark";
	
	
	/**
	 * Determine if a generational strategy is used.
	 */
	public final static String PROPERTY_GENERATIONAL = "generational";
	
	/**
	 * A parallel property value.
	 */
	public final static String VALUE_PARALLEL = "parallel";
	
	/**
	 * A concurrent property value.
	 */
	public final static String VALUE_CONCURRENT = "concurrent";
	
	/**
	 * True value. For setting on / off on some properties.
	 */
	public final static String VALUE_TRUE = "true";

	/**
	 * False value. For setting on / off on some properties.
	 */
	public final static String VALUE_FALSE = "false";

	/**
	 * Fetch the properties of this strategy. The properties will have one 
	 * key/value pair for each property of the GC strategy.
	 * @return properties for the Strategy. 
	 */
	public Properties getStrategyProperties();

	
	/////////// Property API
	
	/**
	 * Is the strategy generational?
	 */
	public boolean isGenerational();
	
	/**
	 * Is the strategy concurrent?
	 */
	public boolean isConcurrent();
	
	/**
	 * Is the strategy parallel?
	 */
	public boolean isParallel();
	
	
	/**
	 * Is the strategy incremental?
	 */
	public boolean isIncremental();


	/**
	 * Is concurrent marking used?
	 */
	public boolean isConcurrentMark();


	/**
	 * Is concurrent sweeping used?
	 */
	public boolean isConcurrentSweep();


	/**
	 * Is parallel marking used? 
	 */
	public boolean isParallelMark();


	/**
	 * Is parallel sweeping used?
	 */
	public boolean isParallelSweep();
}
