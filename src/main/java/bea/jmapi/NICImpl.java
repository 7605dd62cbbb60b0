package bea.jmapi;

import com.bea.jvm.NIC;

import java.net.NetworkInterface;

/**
 * Java interface for accessing a network interface on the local machine.
 *
 */
public class NICImpl extends JVMComponentImpl implements NIC {

	private final NetworkInterface nif;
	private String mac;
	private long mtu;
	
	static {
		initIDs();
	}

	public NICImpl(JVMImpl jvm, NetworkInterface nif) {
		super(jvm);
		this.nif = nif;
		
		// -1 when the interface index is unknown
		init(nif.getIndex());
	}

	private native void init(int index);
	
    private static native void initIDs();
    
	/**
	 * @inheritDoc
	 */
	public String getMAC() {
		return mac;
	}

	/**
	 * @inheritDoc
	 */
	public long getMTU() {
		return mtu;
	}

	/**
	 * @inheritDoc
	 */
	public String toString() {
		// Format: interface[mac], mtu.
		return new StringBuffer().append(nif.toString())
			.append("[")
			.append(mac)
			.append("], ")
			.append(mtu)
			.toString();
	}
    
}
