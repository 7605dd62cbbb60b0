/*
 * Reads and adjusts heap settings through native methods and returns the garbage collector
 * supplied at construction. All heap figures and flags live on the native side; the only Java
 * state is the collector reference, which getGarbageCollector returns exactly as given, null
 * included.
 */
package bea.jmapi;

import com.bea.jvm.GarbageCollector;
import com.bea.jvm.MemorySystem;
import com.bea.jvm.NotAvailableException;

/**
 * Java interface for VM details related to the memory system
 *
 */
public class MemorySystemImpl extends JVMComponentImpl implements MemorySystem {

	private final GarbageCollector garbageCollector;
	
	public MemorySystemImpl(JVMImpl jvm, GarbageCollector gc) {
		super(jvm);
		garbageCollector = gc;
	}

	/**
	 * @inheritDoc
	 */
	public native long getMaxHeapSize();

	/**
	 * @inheritDoc
	 */
	public native long getTotalHeapSize();

	/**
	 * @inheritDoc
	 */
	public native long getInitialHeapSize();

	/**
	 * @inheritDoc
	 */
	public native long getUsedHeapSize();

	/**
	 * @inheritDoc
	 */
	public GarbageCollector getGarbageCollector() throws NotAvailableException {
		return garbageCollector;
	}

	/**
	 * @inheritDoc
	 */
	public native void suggestHeapSize(long size);
	
	/**
	 * @inheritDoc
	 */
	public native long getSuggestedHeapSize();

	/**
	 * @inheritDoc
	 */
	public native void setHeapSizeLocked(boolean locked);

	/**
	 * @inheritDoc
	 */
	public native boolean isHeapSizeLocked();

	/**
	 * @inheritDoc
	 */
	public native void setExitOnOutOfMemory(boolean exit);

	/**
	 * @inheritDoc
	 */
	public native boolean isExitOnOutOfMemory();

	/**
	 * @inheritDoc
	 */
	public String toString() {
		// Makes three separate native queries, so the figures may come from slightly different
		// moments; total heap size is left out.
		return new StringBuffer()
			.append("MemorySystem heap=[max=")
			.append(getMaxHeapSize())
			.append(", init=")
			.append(getInitialHeapSize())
			.append(", used=")
			.append(getUsedHeapSize())
			.append("]")
			.toString();
	}

}
