/*
 * Stand-in for the original VM's natives of jrockit.io.FileNativeIO: reads and writes on the OS descriptor that the
 * FileDescriptor holds, through this JVM's own file streams over a second FileDescriptor with the same number.
 */
package vmstub;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import sun.nio.ch.IOUtil;

public final class FileNativeIONatives {

	/** The number of bytes read, or -1 at the end of the file; IOException on a closed descriptor. */
	public static int readBytesPinned(FileDescriptor fdObj, byte[] bytes, int off, int len) throws IOException {
		return new FileInputStream(IOUtil.newFD(IOUtil.fdVal(fdObj))).read(bytes, off, len);
	}

	/** Writes all the bytes; a descriptor opened for appending writes them at the end of the file. */
	public static void writeBytesPinned(FileDescriptor fdObj, byte[] bytes, int off, int len, boolean append)
			throws IOException {
		new FileOutputStream(IOUtil.newFD(IOUtil.fdVal(fdObj))).write(bytes, off, len);
	}
}
