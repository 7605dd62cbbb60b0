package jrockit.ext.io;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketImpl;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

//
// A LIBRARY TO ACCESS UNDERLYING FILE DESCRIPTOR/HANDLE
// FOR SOME CHOSEN IO CLASSES
//
// (will fail on any non-standard implementation of such
// classes unless lucky)
//

public class OSInfo {

	/**
	 * Singleton built on first successful getOSInfo. If construction fails it stays null, and the
	 * next call tries again.
	 */
	private static OSInfo theInstance = null;

	private final Field socketFdFld;
	private final Field socketImplFld;
	private final Field socketDelegateFld;
	private final Field socketchimplFdFld;

	private final Field fdValue;
	private final Field fdHandle;

	private final Class socketchimplClass;

	/**
	 * Reads private fields of JDK classes through reflection. A missing field makes construction
	 * throw, which getOSInfo turns into IllegalStateException.
	 */
	private OSInfo() throws ClassNotFoundException, NoSuchFieldException {
		Field f = Socket.class.getDeclaredField("impl");
		f.setAccessible(true);
		socketImplFld = f;

		// A client Socket's impl delegates to the platform impl that holds the descriptor
		f = Class.forName("java.net.DelegatingSocketImpl").getDeclaredField("delegate");
		f.setAccessible(true);
		socketDelegateFld = f;

		f = SocketImpl.class.getDeclaredField("fd");
		f.setAccessible(true);
		socketFdFld = f;

		socketchimplClass = Class.forName("sun.nio.ch.SocketChannelImpl");
		f = socketchimplClass.getDeclaredField("fd");
		f.setAccessible(true);
		socketchimplFdFld = f;

		f = FileDescriptor.class.getDeclaredField("fd");
		f.setAccessible(true);
		fdValue = f;
		// The "handle" field is read where it is set (-1 on platforms that use the plain fd value)
		try {
			f = FileDescriptor.class.getDeclaredField("handle");
			f.setAccessible(true);
		} catch(NoSuchFieldException e) {
				f = fdValue;
		}
		fdHandle = f;
	}

	public static synchronized OSInfo getOSInfo() {
		SecurityManager sm = System.getSecurityManager();
		// The permission check runs on every call, before the privileged block, so a cached
		// instance is still never handed out without AllPermission.
		if (sm != null) sm.checkPermission(new AllPermission());

		if (theInstance == null) {
			try {
				theInstance = (OSInfo)AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws ClassNotFoundException, NoSuchFieldException {
						return new OSInfo();
					}
				});
			} catch(PrivilegedActionException e) {
				throw new IllegalStateException(e);
			}
		}
		return theInstance;
	}

	private long getFileFDHandle(FileDescriptor fd) {
		try {
			// Field.getLong widens an int field, so this works whether the field read is the int
			// fd or a long handle; a handle of -1 falls back to the fd. An access failure yields -1
			// instead of an exception.
			long handle = fdHandle.getLong(fd);
			return handle != -1 ? handle : fdValue.getLong(fd);
		} catch(IllegalAccessException e) {
			return -1;
		}
	}

	private long getFDValue(FileDescriptor fd) {
		try {
			return fdValue.getLong(fd);
		} catch(IllegalAccessException e) {
			return -1;
		}
	}

	//
	// Gets underlying OS file descriptor from JDK IO class instances
	// Works only with instances of classes being part of delivered
	// JRockit implementation
	//
	// These methods also return a value for a closed FileInputStream/
	// FileOutputStream/RandomAccessFile.
	public long getOSFileDescriptor(FileInputStream fis) throws IOException {
		// File streams report the handle field where it exists, whereas sockets report the plain
		// fd value.
		return getFileFDHandle(fis.getFD());
	}

	public long getOSFileDescriptor(FileOutputStream fos) throws IOException {
		return getFileFDHandle(fos.getFD());
	}

	public long getOSFileDescriptor(RandomAccessFile raf) throws IOException {
		return getFileFDHandle(raf.getFD());
	}

	public long getOSFileDescriptor(Socket socket) throws IOException, IllegalArgumentException {
		if ( socket == null )
			throw new IllegalArgumentException("null socket");
		Object imp = null;
		try {
			imp = socketImplFld.get(socket);
			if ( socketDelegateFld.getDeclaringClass().isInstance(imp) )
				imp = socketDelegateFld.get(imp);
		} catch(IllegalAccessException e) {
				throw new IOException("could not access Socket.impl field");
		}
		// A Socket with no impl yet has never been created, which is a caller error rather than an
		// I/O error.
		if ( imp == null )
			throw new IllegalArgumentException("socket not created");

		FileDescriptor fd = null;
		try {
			fd = (FileDescriptor)socketFdFld.get(imp);
		} catch(IllegalAccessException e) {
				throw new IOException("could not access SocketImpl.fd field");
		}
		// A null descriptor on the impl means the socket has not been created, a closed socket
		// keeps its descriptor's last value.
		if ( fd == null || socket.isClosed() )
			throw new IOException("socket closed");

		return getFDValue(fd);
	}

	public long getOSFileDescriptor(SocketChannel socketChannel) throws IOException, IllegalArgumentException {
		if ( socketChannel == null )
	    	throw new IllegalArgumentException("null socketChannel");
	    // Connection is checked before the class, so an unconnected channel of any subclass gets
	    // IOException.
	    if ( !socketChannel.isConnected() )
			throw new IOException("SocketChannel not connected");
	    // The field belongs to SocketChannelImpl, and reading it from another class would fail, so
	    // other subclasses are rejected up front.
	    if ( !socketchimplClass.isInstance(socketChannel) )
			throw new IllegalArgumentException("invalid SocketChannel subclass");

		FileDescriptor fd = null;
		try {
			fd = (FileDescriptor)socketchimplFdFld.get(socketChannel);
	    } catch(IllegalAccessException e) {
			throw new IOException("could not access SocketChannelImpl.fd field");
		}
		if ( fd == null )
			throw new IOException("socket closed");

		return getFDValue(fd);
	}

	public int getBytesAvailable(SocketChannel socketChannel) throws IOException {
		return getBytesAvailable0(getOSFileDescriptor(socketChannel));
	}

	/**
	 * Takes the OS descriptor obtained above and returns the count of readable bytes.
	 */
	private native int getBytesAvailable0(long osFD) throws IOException;


	/**
	 * The host main connects to on port 80, set by the system property osinfo.host.
	 */
	private static final String HOST = System.getProperty("osinfo.host", "www.vendor.example");

	/**
	 * Manual check that needs network access. It prints descriptors before and after use and close
	 * for each supported type.
	 */
	public static void main(String[] args) {
		OSInfo osInfo = OSInfo.getOSInfo();

		try {
			Socket socket = new Socket(HOST, 80);
			System.out.println("Newly created open socket:");
			System.out.println(osInfo.getOSFileDescriptor(socket));
			System.out.println("Closed socket (should give exception):");
			socket.close();
			try {
				System.out.println(osInfo.getOSFileDescriptor(socket));
			} catch(IOException e) {
				e.printStackTrace();
			}

			System.out.println();

			SocketChannel socketChannel =
				SocketChannel.open(new InetSocketAddress(HOST, 80));
			System.out.println("Newly opened SocketChannel:");
			System.out.println(osInfo.getOSFileDescriptor(socketChannel));
			System.out.println("Closed SocketChannel (should give exception):");
			socketChannel.close();
			try {
				System.out.println(osInfo.getOSFileDescriptor(socketChannel));
			} catch(IOException e) {
				e.printStackTrace();
			}

			System.out.println();

			File file = File.createTempFile("hubba", "tmp");
			FileOutputStream fos = new FileOutputStream(file);
			System.out.println("Newly created FileOutputStream:");
			System.out.println(osInfo.getOSFileDescriptor(fos));
			// write(int) keeps only the low 8 bits: 4711 is 0x1267, so byte 0x67 (103) is written.
			fos.write(4711);
			System.out.println("FileOutputStream after write:");
			System.out.println(osInfo.getOSFileDescriptor(fos));
			fos.close();
			System.out.println("FileOutputStream after close:");
			System.out.println(osInfo.getOSFileDescriptor(fos));

			System.out.println();

			FileInputStream fis = new FileInputStream(file);
			System.out.println("Newly created FileInputStream:");
			System.out.println(osInfo.getOSFileDescriptor(fis));
			fis.read();
			System.out.println("FileInputStream after read:");
			System.out.println(osInfo.getOSFileDescriptor(fis));
			fis.close();
			System.out.println("FileInputStream after close:");
			System.out.println(osInfo.getOSFileDescriptor(fis));

			System.out.println();

			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			System.out.println("Newly created RandomAccessFile:");
			System.out.println(osInfo.getOSFileDescriptor(raf));
			raf.read();
			System.out.println("RandomAccessFile after read:");
			System.out.println(osInfo.getOSFileDescriptor(raf));
			raf.write(4711);
			System.out.println("RandomAccessFile after write:");
			System.out.println(osInfo.getOSFileDescriptor(raf));
			raf.close();
			System.out.println("RandomAccessFile after close:");
			System.out.println(osInfo.getOSFileDescriptor(raf));
		} catch(Exception e) {
				e.printStackTrace();
		}
	}


}
