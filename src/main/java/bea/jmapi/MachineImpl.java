/*
 * Presents the local machine as hardware components: CPU entries sized by a native CPU count at
 * construction, a physical-memory view backed by native totals, and network interfaces enumerated
 * again on each request. getHardwareComponents and toString both draw on these same sources.
 */
package bea.jmapi;

import com.bea.jvm.Machine;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.PhysicalMemory;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import sun.security.action.GetPropertyAction;

/**
 * Java interface for accessing data for the local machine
 *
 */
public class MachineImpl extends JVMComponentImpl implements Machine {

	/**
	 * Filled once in the constructor; getCPUs returns a fixed-size list view backed by this array.
	 */
	private final CPUImpl[] cpus;
	/**
	 * os.arch system property, or Unknown when unset; every CPUImpl gets it as its description.
	 */
	private final String desc;
	
	/**
	 * Inner class, so its getters can call the machine's private native methods.
	 */
	private final class PhysicalMemoryImpl extends MemoryImpl implements PhysicalMemory {
		
		public PhysicalMemoryImpl(JVMImpl jvm) {
			super(jvm, "Physcial Memory");
		}

		/**
		 * @inheritDoc
		 */
		public long getTotalMemory() {
			return getTotalPhysicalMemory();
		}

		/**
		 * @inheritDoc
		 */
		public long getUsedMemory() {
			return getUsedPhysicalMemory();
		}
		
	}
	
	/**
	 * Field initialisers run after super(jvm) returns, so this uses the jvm field as the
	 * superclass constructor left it.
	 */
	private final PhysicalMemory memory = new PhysicalMemoryImpl(jvm);
	
	private native long getTotalPhysicalMemory();
	private native long getUsedPhysicalMemory();
	
	public MachineImpl(JVMImpl jvm) {
		super(jvm);
		// doPrivileged lets the property read run with this code's permissions even when callers
		// lack them.
		desc = AccessController.<String>doPrivileged(new GetPropertyAction("os.arch", "Unknown"));
		
		int n = 0;
		// When the native CPU count is unavailable, one CPU entry is created instead.
		try {
			n = getNumCPUS();
		} catch (NotAvailableException nae) {
			n = 1;
		}
		cpus = new CPUImpl[n];
		for (int i = 0; i < cpus.length; i++) {
			cpus[i] = new CPUImpl(jvm, desc, i);
		}
	}
	
	private native int getNumCPUS();

	/**
	 * An out-of-range index, say 4 on a two-CPU machine, surfaces as IllegalArgumentException
	 * rather than the array exception.
	 */
	CPUImpl getCPU(int index) {
		try {
			return cpus[index];
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Invalid CPU: " + index);
		}
	}

	/**
	 * @inheritDoc
	 */
	public List getCPUs() throws NotAvailableException {
		return Arrays.asList(cpus);
	}

	/**
	 * @inheritDoc
	 */
	public synchronized Collection getNICs() throws NotAvailableException {
		// Wraps each interface in a new NICImpl on every call, so added or removed interfaces
		// appear; a SocketException becomes NotAvailableException with the same message.
		try {
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			ArrayList list = new ArrayList();
			while (e.hasMoreElements()) {
				list.add(new NICImpl(jvm, (NetworkInterface) e.nextElement()));
			}
			return list;
		} catch (SocketException e) {
			throw new NotAvailableException(e.getMessage());
		}
	}

	/**
	 * @inheritDoc
	 */
	public PhysicalMemory getPhysicalMemory() throws NotAvailableException {
		return memory;
	}

	/**
	 * @inheritDoc
	 */
	public Collection getHardwareComponents() throws NotAvailableException {
		// Order is memory, then CPUs by index, then NICs as enumerated; a failure in getNICs
		// propagates and no partial list is returned.
		List list = new ArrayList();
		list.add(getPhysicalMemory());
		list.addAll(getCPUs());
		list.addAll(getNICs());
		return list;
	}
		
	/**
	 * @inheritDoc
	 */
	public String toString() {
		// Output such as 2x followed by the first CPU's text, an indented nics block with one line
		// per interface, then the memory summary; it reads cpus[0], so at least one CPU entry is
		// required.
		StringBuffer buf = new StringBuffer();
		buf.append(cpus.length);
		buf.append('x');
		buf.append(cpus[0]);
		buf.append("\n\tnics: {\n");
		for (Iterator i = getNICs().iterator(); i.hasNext();) {
			buf.append("\t   ");
			buf.append(i.next());
			buf.append('\n');
		}
		buf.append("\t}\n\t");
		buf.append(memory.toString());
		return buf.toString();
	}

	/**
	 * @inheritDoc
	 */
	public native double getCPULoad();
	
}
