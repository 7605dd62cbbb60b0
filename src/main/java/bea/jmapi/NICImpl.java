package bea.jmapi;

import com.bea.jvm.NIC;

import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Java interface for accessing a network interface on the local machine.
 *
 */
public class NICImpl extends JVMComponentImpl implements NIC {

	private final NetworkInterface nif;
	private String mac;
	private long mtu;
	
	private final static Field indexField;
	
	static {
		// Runs before the reflective lookup, once per class load.
		initIDs();
		Field f = null;
		try {
			// Looks up the non-public "index" field of NetworkInterface. Any failure, in the
			// lookup or in doPrivileged itself, leaves indexField null.
			f = (Field) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					try {
						Field f = NetworkInterface.class.getDeclaredField("index");
						f.setAccessible(true);
						return f;
					} catch (Exception e) {
						return null;
					}
				}
			});
		} catch (Throwable t) {
			f = null;
		}
		indexField = f;
	}

	public NICImpl(JVMImpl jvm, NetworkInterface nif) {
		super(jvm);
		this.nif = nif;
		
		// -1 when the interface index cannot be read
		int i = -1;
		try {
			if (indexField != null) {
				i = indexField.getInt(nif);
			}
		} catch (Exception e) {
		}
		
		// Called with -1 when indexField is null or reading it throws.
		init(i);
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
