/*
 * Stand-in for the original VM's native of jrockit.ext.io.OSInfo: the bytes readable on an OS descriptor, from this
 * JVM's FIONREAD query behind FileInputStream.available.
 */
package vmstub;

import java.io.FileInputStream;
import java.io.IOException;

import sun.nio.ch.IOUtil;

public final class OSInfoNatives {

	public static int getBytesAvailable0(Object osInfo, long osFD) throws IOException {
		return new FileInputStream(IOUtil.newFD((int) osFD)).available();
	}
}
