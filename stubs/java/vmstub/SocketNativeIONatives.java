/*
 * Stand-in for the original VM's natives of jrockit.net.SocketNativeIO: reads and writes on the socket's OS
 * descriptor, waiting for data with this JVM's poll (sun.nio.ch.Net) when a read has a timeout.
 */
package vmstub;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import sun.nio.ch.IOUtil;
import sun.nio.ch.Net;

public final class SocketNativeIONatives {

	private static final Method POLL;
	static {
		try {
			POLL = Net.class.getDeclaredMethod("poll", FileDescriptor.class, int.class, long.class);
			POLL.setAccessible(true);
		} catch (NoSuchMethodException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The number of bytes read, or -1 at the end of the stream. A timeout of 0 blocks; otherwise no data within
	 * timeout milliseconds throws SocketTimeoutException. A closed or reset socket throws SocketException.
	 */
	public static int readBytesPinned(FileDescriptor fd, byte[] b, int off, int len, int timeout) throws IOException {
		if (!fd.valid()) {
			throw new SocketException("Socket closed");
		}
		try {
			if (timeout > 0 && poll(fd, timeout) == 0) {
				throw new SocketTimeoutException("Read timed out");
			}
			return new FileInputStream(IOUtil.newFD(IOUtil.fdVal(fd))).read(b, off, len);
		} catch (SocketTimeoutException e) {
			throw e;
		} catch (IOException e) {
			throw new SocketException(e.getMessage());
		}
	}

	/** Sends all the bytes; a closed or reset socket throws SocketException. */
	public static void writeBytesPinned(FileDescriptor fd, byte[] b, int offset, int length) throws IOException {
		if (!fd.valid()) {
			throw new SocketException("Socket closed");
		}
		try {
			new FileOutputStream(IOUtil.newFD(IOUtil.fdVal(fd))).write(b, offset, length);
		} catch (IOException e) {
			throw new SocketException(e.getMessage());
		}
	}

	private static int poll(FileDescriptor fd, int timeout) throws IOException {
		try {
			return ((Integer) POLL.invoke(null, fd, Integer.valueOf(Net.POLLIN), Long.valueOf(timeout))).intValue();
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
