package bea.jmapi;

import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.GarbageCollectionHeuristic;
import com.bea.jvm.GarbageCollectionStrategy;
import com.bea.jvm.GarbageCollector;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.event.FinalizationListener;
import com.bea.jvm.event.GarbageCollectionEvent;
import com.bea.jvm.event.GarbageCollectionListener;
import com.bea.jvm.event.GarbageCollectionStrategyChangeEvent;
import com.bea.jvm.event.GarbageCollectionStrategyChangeListener;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
* Controls the management of the dynamic memory subsystem.
* 
* @see GarbageCollectionStrategy
* @see GarbageCollectionHeuristic
*/
public class GarbageCollectorImpl extends ListenerComponent implements GarbageCollector {

	/**
	 * Separate listener set for strategy-change events. It is driven by this collector's own GC
	 * events.
	 */
	private final ListenerComponent gcStrategyListeners;
	private final GarbageCollectionStrategy[] strategies;
	private final GarbageCollectionHeuristic[] heuristics;
	private DiagnosticCommand.Command gcCommand;

	/**
	* Construct a garbage collector with VM mirror.
	*/
	public GarbageCollectorImpl(JVMImpl jvm) {
		super(jvm);
		GarbageCollectionStrategy[] foundStrategies;
		GarbageCollectionHeuristic[] foundHeuristics;
		// If either native list is unavailable, both fall back to a single placeholder. Neither
		// array is ever empty, and index 0 always exists.
		try {
			foundStrategies = getStrategies0();
			foundHeuristics = getHeuristics0();
		} catch (NotAvailableException e) {
			foundStrategies = new GarbageCollectionStrategy[] { new GCStrategyImpl() };
			foundHeuristics = new GarbageCollectionHeuristic[] { new GCHeuristicImpl() };
		}
		strategies = foundStrategies;
		heuristics = foundHeuristics;
		// This must come after strategies is assigned, because its constructor reads the current
		// strategy from that array.
		gcStrategyListeners = new GCStrategyListeners(jvm);
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		// The prefix appears only when isDynamic() is true; the strategy text follows in both
		// cases.
		if (isDynamic()) {
			buf.append("Dynamic GC, current strategy: ");
		}
		buf.append(this.getGarbageCollectionStrategy().toString());
		return buf.toString();
	}

	private native GarbageCollectionStrategy[] getStrategies0();

	private native GarbageCollectionHeuristic[] getHeuristics0();

	private native int getStrategy0();

	private native int getHeuristic0();

	/**
	 * Relays strategy changes. It subscribes to GC events only while it has listeners of its own,
	 * and compares strategies after each collection.
	 */
	private class GCStrategyListeners extends ListenerComponent implements GarbageCollectionListener {

		/**
		 * Last strategy seen, read again when the first listener arrives, so a change made while
		 * no one listened is not reported.
		 */
		private GarbageCollectionStrategy strategy;

		public GCStrategyListeners(JVMImpl jvm) {
			super(jvm);
			strategy = getGarbageCollectionStrategy();
		}

		protected void addedFirstListener() {
			strategy = getGarbageCollectionStrategy();
			addGarbageCollectionListener(this);
		}

		protected void removedLastListener() {
			removeGarbageCollectionListener(this);
		}

		protected void sendEvent(Object listener, Object event) {
			((GarbageCollectionStrategyChangeListener) listener).onGarbageCollectionStrategyChange((GarbageCollectionStrategyChangeEvent) event);
		}

		public void onGarbageCollection(GarbageCollectionEvent event) {
			GarbageCollectionStrategy s = getGarbageCollectionStrategy();
			// Identity comparison is enough because every strategy comes from the fixed strategies
			// array.
			if (s != strategy) {
				// The event is stamped with the end time of the collection that revealed the
				// change.
				sendEvent(new GarbageCollectionStrategyChangeEvent(GarbageCollectorImpl.this,
						event.getEndTime(), strategy, s));
				strategy = s;
			}
		}
	}

	/**
	* Is the collector currently a generational one?  This is really a convenience method to
	* check the current garbage collection strategy's &quot;Generational&quot; attribute.
	* 
	* @see #getGarbageCollectionStrategy()
	*/
	public boolean isGenerational() throws NotAvailableException {
		return getGarbageCollectionStrategy().isGenerational();
	}

	/**
	* Determine whether the current garbage collection does compaction.
	* 
	* @see #getGarbageCollectionStrategy()
	*/
	public native boolean hasCompaction() throws NotAvailableException;

	/**
	* Is the collector currently working incrementally?  This is really a convenience method to
	* check the current garbage collection strategy's &quot;Incremental&quot; attribute.
	* 
	* @see #getGarbageCollectionStrategy()
	*/
	public boolean isIncremental() throws NotAvailableException {
		return getGarbageCollectionStrategy().isIncremental();
	}

	/**
	* Is the collector currently doing some of its collection work concurrently with the application?  
	* This is really a convenience method to check the current garbage collection strategy's 
	* &quot;Concurrent&quot; attribute.
	* 
	* @see #getGarbageCollectionStrategy()
	*/
	public boolean isConcurrent() throws NotAvailableException {
		return getGarbageCollectionStrategy().isConcurrent();
	}

	/**
	* Is the collector currently doing some of its work in parallel?  
	* This is really a convenience method to check the current garbage collection strategy's 
	* &quot;Parallel&quot; attribute.
	* 
	* @see #getGarbageCollectionStrategy()
	*/
	public boolean isParallel() throws NotAvailableException {
		return getGarbageCollectionStrategy().isParallel();
	}

	/**
	* The total garbage collection count.
	* 
	* @see #getLastGCEnd()
	* @see #getLastGCStart()
	* @see #getTotalGarbageCollectionTime()
	*/
	public native long getTotalGarbageCollectionCount();

	/**
	* The time of the most recent garbage collection start.
	* 
	* @see #getTotalGarbageCollectionCount()
	*/
	public native long getLastGCStart();

	/**
	* The time of the most recent garbage collection end.
	* 
	* @see #getTotalGarbageCollectionCount()
	*/
	public native long getLastGCEnd();

	/**
	* The total time spent in garbage collections.
	* 
	* @see #getTotalGarbageCollectionCount()
	*/
	public native long getTotalGarbageCollectionTime();

	private native long getNurserySize0();

	public long getNurserySize() {
		long nurserySize = getNurserySize0();
		// The native size is read first. Zero is treated as "no nursery" even for a generational
		// strategy.
		if (!isGenerational() || nurserySize == 0) {
			throw new NotAvailableException("getNurserySize is not supported unless the " + "current GC is using a nursery.");
		}
		return nurserySize;
	}

	private native void setNurserySize0(long nurserySize);

	public void setNurserySize(long nurserySize) {
		// The size goes to the VM unchecked; only the generational test guards it.
		if (!isGenerational()) {
			throw new NotAvailableException("setNurserySize is not supported unless the " + "current GC is using a nursery.");
		}
		setNurserySize0(nurserySize);
	}

	public void addGarbageCollectionListener(GarbageCollectionListener listener) {
		super.addListener(listener);
	}

	public void removeGarbageCollectionListener(GarbageCollectionListener listener) {
		super.removeListener(listener);
	}

	public void addFinalizationListener(FinalizationListener listener) throws NotAvailableException {
		addFinalizationListener(listener, false);
	}

	/**
	 * Finalization listeners are not offered here: both add and remove always throw
	 * NotAvailableException.
	 */
	public void addFinalizationListener(FinalizationListener listener, boolean onlyFailed) throws NotAvailableException {
		throw new NotAvailableException();
	}

	public void removeFinalizationListener(FinalizationListener listener) throws NotAvailableException {
		throw new NotAvailableException();
	}

	public Collection getGarbageCollectionStrategies() throws NotAvailableException {
		// Read-only view over the fixed array, so callers cannot replace entries.
		return Collections.unmodifiableCollection(Arrays.asList(strategies));
	}

	public GarbageCollectionStrategy getGarbageCollectionStrategy()
			throws
				NotAvailableException {
		// getStrategy0 must return an index into strategies; any other value throws
		// ArrayIndexOutOfBoundsException.
		return strategies[getStrategy0()];
	}

	public GarbageCollectionHeuristic getGarbageCollectionHeuristic() {
		return heuristics[getHeuristic0()];
	}

	public Collection getGarbageCollectionHeuristics() throws NotAvailableException {
		return Collections.unmodifiableCollection(Arrays.asList(heuristics));
	}

	private native void suggestGCHeuristics(int heuristicIndex);

	public void suggestGarbageCollectionHeuristic(GarbageCollectionHeuristic heuristic)
			throws
				NotAvailableException {
		try {
			// Heuristics are matched by identity, so only instances from
			// getGarbageCollectionHeuristics() are accepted. An equal but distinct object falls
			// through to the NotAvailableException below.
			for (int i = 0; i < heuristics.length; i++) {
				if (heuristics[i] == heuristic) {
					suggestGCHeuristics(i);
					return;
				}
			}
		} catch (UnsupportedOperationException e) {
			// A VM refusal arrives as UnsupportedOperationException and is reported as
			// NotAvailableException with the same message.
			throw new NotAvailableException(e.getMessage());
		}
		throw new NotAvailableException(heuristic.toString());
	}

	private native void suggestGCStrategy(int strategyIndex);

	public void suggestGarbageCollectionStrategy(GarbageCollectionStrategy strategy)
			throws
				NotAvailableException {
		try {
			for (int i = 0; i < strategies.length; i++) {
				// Strategies follow the same identity rule: pass an instance obtained from
				// getGarbageCollectionStrategies().
				if (strategies[i] == strategy) {
					suggestGCStrategy(i);
					return;
				}
			}
		} catch (UnsupportedOperationException e) {
			throw new NotAvailableException(e.getMessage());
		}
		throw new NotAvailableException(strategy.toString());
	}

	public boolean isDynamic() throws NotAvailableException {
		// With a single strategy, including the placeholder fallback, the collector is never
		// dynamic, whatever isSelfOptimizing() says.
		return strategies.length > 1 && isSelfOptimizing();
	}

	public native boolean isSelfOptimizing();

	public void addGarbageCollectionStrategyChangeListener(GarbageCollectionStrategyChangeListener listener) {
		gcStrategyListeners.addListener(listener);
	}

	public void removeGarbageCollectionStrategyChangeListener(GarbageCollectionStrategyChangeListener listener) {
		gcStrategyListeners.removeListener(listener);
	}

	private native void setPauseTimeTarget0(long millis);

	public void setPauseTimeTarget(long millis) throws NotAvailableException {
		try {
			// millis is not checked here against getMinPauseTimeTarget() or
			// getMaxPauseTimeTarget(). A VM UnsupportedOperationException becomes
			// NotAvailableException.
			setPauseTimeTarget0(millis);
		} catch (UnsupportedOperationException e) {
			throw new NotAvailableException(e.getMessage());
		}
	}

	public native long getPauseTimeTarget();

	public native long getMinPauseTimeTarget();

	public native long getMaxPauseTimeTarget();

	public void gc() {
		// The diagnostic command is looked up once and cached.
		if (gcCommand == null) {
			try {
				gcCommand = jvm.getDiagnosticCommand().getCommand("runsystemgc");
			} catch (NotAvailableException e) {
				// Without diagnostic commands this falls back to System.gc(). gcCommand stays
				// null, so the lookup is retried on the next call.
				System.gc();
				return;
			}
		}
		gcCommand.execute("full=true");
	}

	/**
	 * Native hooks called as the first GC listener arrives and the last one leaves, registering
	 * and unregistering with the VM.
	 */
	protected native void addedFirstListener();

	protected native void removedLastListener();

	protected void sendEvent(Object listener, Object event) {
		((GarbageCollectionListener) listener).onGarbageCollection((GarbageCollectionEvent) event);
	}
}
