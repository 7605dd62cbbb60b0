/*
 * Base for named memory views: subclasses supply total and used sizes, and toString formats them
 * as name[used=…, total=…], querying both getters afresh on each call.
 */
package bea.jmapi;

import com.bea.jvm.Memory;

/**
 * Represents some type of memory real, virtual or software
 * 
 */
public abstract class MemoryImpl extends JVMComponentImpl implements Memory {

	private String name;

	public MemoryImpl(JVMImpl jvm, String name) {
		super(jvm);
		this.name = name;
	}

	/**
	 * @inheritDoc
	 */
	public abstract long getTotalMemory();

	/**
	 * @inheritDoc
	 */
	public abstract long getUsedMemory();

	/**
	 * @inheritDoc
	 */
	public String toString() {
		return new StringBuffer()
			.append(name)
			.append("[used=")
			.append(getUsedMemory())
			.append(", total=")
			.append(getTotalMemory())
			.append("]")
			.toString();
	}

}
