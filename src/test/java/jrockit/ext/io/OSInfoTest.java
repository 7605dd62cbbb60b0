/*
 * Checks that OSInfo maps file streams, sockets and socket channels to their OS descriptor
 * numbers. Each number is checked by reading its /proc/self/fd link, or against the channel's own
 * descriptor. It also checks the byte count readable on a channel, and that closed sockets and
 * channels throw IOException.
 */
package jrockit.ext.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.nio.ch.SelChImpl;

class OSInfoTest {

	@TempDir
	Path dir;

	private static String target(long fd) throws IOException {
		// The /proc/self/fd link of a descriptor names the file's path, or begins with "socket:"
		// for a socket.
		return Files.readSymbolicLink(Path.of("/proc/self/fd/" + fd)).toString();
	}

	@Test
	void descriptorsOfFilesAndSockets() throws Exception {
		OSInfo os = OSInfo.getOSInfo();
		// toRealPath resolves any symbolic link in the temporary directory, so the path matches
		// the link target.
		Path file = dir.toRealPath().resolve("f");
		try (FileOutputStream out = new FileOutputStream(file.toFile());
				FileInputStream in = new FileInputStream(file.toFile());
				RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
			assertEquals(file.toString(), target(os.getOSFileDescriptor(out)));
			assertEquals(file.toString(), target(os.getOSFileDescriptor(in)));
			assertEquals(file.toString(), target(os.getOSFileDescriptor(raf)));
		}
		try (ServerSocketChannel server = ServerSocketChannel.open()) {
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			// A plain Socket and a SocketChannel connect to the same server. The accept order is
			// not tied to the connect order, so peer1 and peer2 are not told apart.
			Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.socket().getLocalPort());
			SocketChannel ch = SocketChannel.open(server.getLocalAddress());
			SocketChannel peer1 = server.accept(), peer2 = server.accept();
			long fd = os.getOSFileDescriptor(socket);
			assertTrue(target(fd).startsWith("socket:"));
			// The channel's descriptor must equal its own getFDVal, and must differ from the plain
			// socket's.
			assertEquals(((SelChImpl) ch).getFDVal(), os.getOSFileDescriptor(ch));
			assertNotEquals(fd, os.getOSFileDescriptor(ch));

			// Both peers write 5 bytes, so ch has 5 to read whichever peer is its own.
			peer1.write(ByteBuffer.wrap("12345".getBytes()));
			peer2.write(ByteBuffer.wrap("12345".getBytes()));
			// The bytes arrive asynchronously, so the count is polled every 10 ms for up to 2 s.
			long end = System.currentTimeMillis() + 2000;
			while (os.getBytesAvailable(ch) < 5 && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			assertEquals(5, os.getBytesAvailable(ch));

			socket.close();
			ch.close();
			// Once closed, neither the socket nor the channel yields a descriptor, and both throw
			// IOException.
			assertThrows(IOException.class, () -> os.getOSFileDescriptor(socket));
			assertThrows(IOException.class, () -> os.getOSFileDescriptor(ch));
			peer1.close();
			peer2.close();
		}
	}
}
