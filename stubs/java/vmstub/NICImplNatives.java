/*
 * Stand-in for the original VM's natives of bea.jmapi.NICImpl: fills a NIC's fields mac and mtu from the network
 * interface of the given index.
 */
package vmstub;

import java.lang.reflect.Field;
import java.net.NetworkInterface;

public final class NICImplNatives {

	private static Field mac;

	private static Field mtu;

	public static void initIDs() {
		try {
			Class<?> c = Class.forName("bea.jmapi.NICImpl", false, NICImplNatives.class.getClassLoader());
			mac = c.getDeclaredField("mac");
			mac.setAccessible(true);
			mtu = c.getDeclaredField("mtu");
			mtu.setAccessible(true);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The MAC as colon-separated hex bytes, null for an interface without one. An index of -1 leaves both unset. */
	public static void init(Object nic, int index) {
		try {
			NetworkInterface nif = index < 0 ? null : NetworkInterface.getByIndex(index);
			if (nif == null) {
				return;
			}
			byte[] hw = nif.getHardwareAddress();
			if (hw != null) {
				StringBuilder s = new StringBuilder();
				for (int i = 0; i < hw.length; i++) {
					s.append(i == 0 ? "" : ":").append(String.format("%02x", hw[i] & 0xff));
				}
				mac.set(nic, s.toString());
			}
			mtu.setLong(nic, nif.getMTU());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
