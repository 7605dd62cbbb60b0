/*
 * Reports the operating system name, read once from os.name with Unknown as fallback, and a
 * virtual-memory view whose sizes come from this class's native methods via an anonymous
 * MemoryImpl subclass. toString nests them as name[Virtual Memory[used=…, total=…]].
 */
package bea.jmapi;

import com.bea.jvm.Memory;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.OperatingSystem;

import java.security.AccessController;

import sun.security.action.GetPropertyAction;

/**
 * Java interface for accessing the operating system data for the local VM
 * 
 */
public class OperatingSystemImpl extends JVMComponentImpl implements OperatingSystem {

	private String os;
	private final Memory virtualMemory;
	
	public OperatingSystemImpl(JVMImpl jvm) {
		super(jvm);
		os = AccessController.<String>doPrivileged(new GetPropertyAction("os.name", "Unknown"));
		// The anonymous subclass calls the outer instance's natives, so every getter queries
		// native code afresh instead of caching.
		virtualMemory = new MemoryImpl(jvm, "Virtual Memory") {

			public long getTotalMemory() {
				return getTotalVirtualMemory();
			}

			public long getUsedMemory() {
				return getUsedVirtualMemory();
			}
			
		};
	}

	private native long getTotalVirtualMemory();
	private native long getUsedVirtualMemory();
	
	/**
	 * @inheritDoc
	 */
	public String getName() throws NotAvailableException {
		return os;
	}

	/**
	 * @inheritDoc
	 */
	public Memory getVirtualMemory() throws NotAvailableException {
		return virtualMemory;
	}

	/**
	 * @inheritDoc
	 */
	public String toString() {
		return new StringBuffer()
			.append(getName())
			.append('[')
			.append(virtualMemory)
			.append(']')
			.toString();
	}

}
