package bea.jmapi;

import com.bea.jvm.GarbageCollectionStrategy;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Immutable description of one collector strategy. The flags are fixed at construction, and only
 * the derived property table is cached.
 */
public class GCStrategyImpl implements GarbageCollectionStrategy {
	private String name;
	private boolean isGenerational;
	private boolean isParallelMark;
	private boolean isParallelSweep;
	private boolean isConcurrentMark;
	private boolean isConcurrentSweep;
	private boolean isIncremental;
	/**
	 * Transient, so a deserialized copy has null here and rebuilds the table on its first call.
	 */
	private transient Properties strategyProperties;

	private GCStrategyImpl(String name, boolean isGenerational, boolean isParallelMark,
			boolean isParallelSweep, boolean isConcurrentMark, boolean isConcurrentSweep, 
			boolean isIncremental) {
		this.name = name;
		this.isGenerational = isGenerational;
		this.isParallelMark = isParallelMark;
		this.isParallelSweep = isParallelSweep;
		this.isConcurrentMark = isConcurrentMark;
		this.isConcurrentSweep = isConcurrentSweep;
		this.isIncremental = isIncremental;
	}

	/**
	 * Placeholder strategy with every flag false. It is used when the native strategy list is
	 * unavailable.
	 */
	GCStrategyImpl() {
		this("<unknown>", false, false, false, false, false, 
				false);
	}

	/**
	* Whether or not the marking phase runs concurrently with [any] app threads.
	*/
	public boolean isConcurrentMark() {
		return isConcurrentMark;
	}

	/**
	* Whether or not the sweep phase runs concurrently with [any] app threads.
	*/
	public boolean isConcurrentSweep() {
		return isConcurrentSweep;
	}

	/**
	* Whether or not the marking uses [any] threads in parallel.
	*/
	public boolean isParallelMark() {
		return isParallelMark;
	}

	/**
	* Whether or not the sweep phase uses [any] threads in parallel.
	*/
	public boolean isParallelSweep() {
		return isParallelSweep;
	}

	/**
	* Returns the name (string identifier) of this strategy.
	**/
	public String getName() {
		return name;
	}

	/**
	* A set of properties describing this strategy, built on first use.
	* @see #isGenerational
	* @see #isParallelMark
	* @see #isConcurrentMark
	* @see #isParallelSweep
	* @see #isConcurrentSweep
	*/
	public Properties getStrategyProperties() {
		// The table is built once and reused, so later calls return the same Properties instance.
		if (strategyProperties == null) {
			Properties properties = new java.util.Properties();
			properties.put("generational", isGenerational() ? "true" : "false");
			// Parallel wins over concurrent when both flags are set. If neither is set, the value
			// is "<unknown>".
			properties.put("mark", isParallelMark() ? "parallel" : isConcurrentMark() ? "concurrent" : "<unknown>");
			properties.put("sweep", isParallelSweep() ? "parallel" : isConcurrentSweep() ? "concurrent" : "<unknown>");
			strategyProperties = properties;
		}
		return strategyProperties;
	}

	/**
	* A short description of this strategy: the strategy name plus a listing 
	* of the GC properties (as per getStrategyProperties()).  This is basically 
	* &lt;name&gt;, &lt;property1 name&gt;=&lt;property1 value&gt;, &lt;property2 name&gt;=&lt;property2 value&gt; ...
	*/
	public String getDescription() {
		return toString();
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(name);
		// Properties is a Hashtable, so pairs come out in hash order, not insertion order. For
		// example, the placeholder yields "<unknown>" followed by three ", key=value" pairs in
		// whatever order the table gives.
		Iterator iterator = getStrategyProperties().entrySet().iterator();
		while (iterator.hasNext()) {
			java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
			buf.append(", ").append(entry.getKey()).append("=").append(entry.getValue());
		}
		return buf.toString();
	}

	/**
	* Convenience method to indicate whether or not any of the collection 
	* phases (marking and sweep) runs concurrently with app threads.
	* 
	* @see #isConcurrentMark()
	* @see #isConcurrentSweep()
	**/
	public boolean isConcurrent() {
		return isConcurrentMark() || isConcurrentSweep();
	}

	/**
	* Whether or not the generational capabilities of this strategy are used.
	*/
	public boolean isGenerational() {
		return isGenerational;
	}

	/**
	* Convenience method to indicate whether or not any of the GC phases 
	* uses [any] threads in parallel.
	* 
	* @see #isParallelMark()
	* @see #isParallelSweep()
	*/
	public boolean isParallel() {
		return isParallelMark() || isParallelSweep();
	}

	/**
	* Whether or not this strategy collects incrementally.
	*/
	public boolean isIncremental() {
		return isIncremental;
	}

}
