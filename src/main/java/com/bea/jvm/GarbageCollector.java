package com.bea.jvm;

import com.bea.jvm.event.FinalizationListener;
import com.bea.jvm.event.GarbageCollectionListener;
import com.bea.jvm.event.GarbageCollectionStrategyChangeListener;

import java.util.Collection;

/**
 * Interface representing the JVM-specific garbage collection 
 * logic.
 * 
 */

public interface GarbageCollector extends JVMComponent  {
	/**	
 	 * @return a description of the garbage collector. 
	 */
	public abstract String getDescription();
	
	/**
	 * Is collection partially or solely performed using
	 * generational collecting algorithms?
	 */	
	public abstract boolean isGenerational() throws NotAvailableException;
	
	/**
	 * Does the garbage collector use algorithms 
	 * performing compaction at some point?
	 */	
	public abstract boolean hasCompaction() throws NotAvailableException;
	
	/**
	 * Does the garbage collector use incremental algorithms?
	 * In this case the garbage collection work is
	 * interleaved with the application work.
	 */	
	public abstract boolean isIncremental() throws NotAvailableException;
	
	/**
	 * Does the garbage collector perform some work in
 	 * a separate thread alongside the application?
 	 * Concurrent does not mean same as parallel.
 	 * @see #isParallel() 
	 */	
	public abstract boolean isConcurrent() throws NotAvailableException;
	
	/**
	 * Is collecting performed in parallel 
	 * using several threads?
	 */	
	public abstract boolean isParallel() throws NotAvailableException;
	
	/**
	 * NotAvailableException is unchecked, so the throws clauses here and below do not force
	 * callers to catch it.
	 */
	public abstract long getTotalGarbageCollectionCount() throws NotAvailableException;
	
	/**
	 * When was the last start of garbage collection?
	 * 
	 * @return the system time in milliseconds when garbage collection was last started
	 * 
	 * @exception NotAvailableException failed to obtain property for any reason
	 */
	public long getLastGCStart() throws NotAvailableException;

	/**
	 * When was the last end of garbage collection?
	 * 
	 * @return the system time in milliseconds when garbage collection was last ended
	 * 
	 * @exception NotAvailableException failed to obtain property for any reason
	 */
	public long getLastGCEnd() throws NotAvailableException;
	
	/**
	 * Declares no unit. Callers should not mix this value with the millisecond timestamps of
	 * getLastGCStart and getLastGCEnd without checking the implementation.
	 */
	public long getTotalGarbageCollectionTime() throws NotAvailableException;
	public long getNurserySize() throws NotAvailableException;
	/**
	 * The JVM may refuse or adjust the size. Read getNurserySize back rather than assuming the
	 * value stuck.
	 */
	public void setNurserySize(long s) throws NotAvailableException;
	
	/**
	 * Pair every add with removeGarbageCollectionListener on the same object to stop
	 * notifications.
	 */
	public void addGarbageCollectionListener(GarbageCollectionListener l)
		throws NotAvailableException; 

	public void removeGarbageCollectionListener(GarbageCollectionListener l)
		throws NotAvailableException; 

	
	/**
	 * Register a finalization listener.
	 */
	public void addFinalizationListener(FinalizationListener l)
		throws NotAvailableException;

	// sticky = true -- if this listener sticks around 
	// for the rest of the JVMs life time  
	// sticky = false -- normal listener
	public void addFinalizationListener(FinalizationListener l, boolean sticky)
		throws NotAvailableException;
	
	public void removeFinalizationListener(FinalizationListener l)
		throws NotAvailableException;
		
	// ================================================== 
	
	public Collection getGarbageCollectionStrategies()
		throws com.bea.jvm.NotAvailableException;

	/**
	 * suggestGarbageCollectionStrategy may be ignored, so this need not match the last suggestion.
	 */
	public com.bea.jvm.GarbageCollectionStrategy getGarbageCollectionStrategy()
		throws com.bea.jvm.NotAvailableException;

	public Collection getGarbageCollectionHeuristics()
		throws com.bea.jvm.NotAvailableException;

	/**
	 * Unlike its neighbours this declares no exception, but the unchecked NotAvailableException
	 * can still be thrown.
	 */
	public com.bea.jvm.GarbageCollectionHeuristic getGarbageCollectionHeuristic();

	/**
	 * Suggest a strategy that the garbage collector should attempt
	 * to use. The suggestion may or may not be taken into account
	 * by the garbage collector.
	 *
	 * @exception NotAvailableException
	 */
	public abstract void suggestGarbageCollectionStrategy(com.bea.jvm.GarbageCollectionStrategy strategy)
		throws com.bea.jvm.NotAvailableException;


	/**
	 * Suggest a garbage collection heuristics to be used by the
	 * JVM.
	 *
	 * @exception NotAvailableException
	 */
	public abstract void suggestGarbageCollectionHeuristic(com.bea.jvm.GarbageCollectionHeuristic heuristic)
		throws com.bea.jvm.NotAvailableException;

	 
	/**
	 * Are strategies altered throughout 
	 * the VMs lifetime? 
	 * 
	 * @return true iff the GC is dynamic.
	 */
	public abstract boolean isDynamic() throws com.bea.jvm.NotAvailableException;

	/**
	 * Does the garbage collector tune itself?
	 */
	public abstract boolean isSelfOptimizing() throws com.bea.jvm.NotAvailableException;
	

	/**
	 * Strategy changes are expected only when isDynamic() is true.
	 */
	public abstract void addGarbageCollectionStrategyChangeListener (
		GarbageCollectionStrategyChangeListener listener
	) throws com.bea.jvm.NotAvailableException;

	public abstract void removeGarbageCollectionStrategyChangeListener(
		GarbageCollectionStrategyChangeListener listener
	) throws com.bea.jvm.NotAvailableException;	
	
	/**
	 * Set the target pause time for GC strategies that 
	 * have pause time bound constraints.
	 * To determine what a particular VMs range of
	 * values are, use getMinPauseTimeTarget & getMaxPauseTimeTarget().
	 */
	public abstract void setPauseTimeTarget(long realtimeInMs) 
		throws com.bea.jvm.NotAvailableException;

	/**
	 * What is the pause time target set for this GC?
	 */
	public abstract long getPauseTimeTarget()
		throws com.bea.jvm.NotAvailableException;


	/**
	 * What is the least allowed pause time target for this GC?
	 * 
	 * @return lowerbound for the target-pausetime in millisecond.
	 */
	public long getMinPauseTimeTarget();

	/**
	 * What is the maximum allowed pause time target for this GC?
	 * 
	 * @return upperbound for the target-pausetime in millisecond.
	 */
	public long getMaxPauseTimeTarget();

	/**
	 * Suggest that the VM should do garbage collection work.
	 */
	public abstract void gc ();

}
