/*
 * Runs socketRead and socketWrite on the raw descriptor of a SocketChannel connected over loopback
 * to a ServerSocket peer. The same descriptor is used for a read that times out with no data, a
 * short read, and a 1 MiB write drained by the peer on another thread. It then reads end of stream
 * after the peer shuts down output. A null or unconnected descriptor is refused with
 * SocketException.
 */
package jrockit.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import sun.nio.ch.SelChImpl;

class SocketNativeIOTest {

    @Test
    void readsWithTimeoutToEndAndWritesAll() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                SocketChannel ch = SocketChannel.open(server.getLocalSocketAddress());
                Socket peer = server.accept()) {
            // The descriptor is taken through the JDK-internal SelChImpl interface of the channel.
            FileDescriptor fd = ((SelChImpl) ch).getFD();
            byte[] b = new byte[16];
            assertThrows(SocketTimeoutException.class, () -> SocketNativeIO.socketRead(fd, b, 0, 16, 50));
            peer.getOutputStream().write("hello".getBytes());
            // A read returns what has arrived, 5 bytes, without waiting to fill all 16.
            assertEquals(5, SocketNativeIO.socketRead(fd, b, 0, 16, 1000));
            assertEquals("hello", new String(b, 0, 5));

            byte[] big = new byte[1 << 20];
            Arrays.fill(big, (byte) 7);
            // The peer reads concurrently so the 1 MiB write, larger than the socket buffers can
            // hold, is drained while socketWrite runs.
            CompletableFuture<byte[]> got = CompletableFuture.supplyAsync(() -> {
                try {
                    return peer.getInputStream().readNBytes(big.length);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            SocketNativeIO.socketWrite(fd, big, 0, big.length);
            assertArrayEquals(big, got.get());

            peer.shutdownOutput();
            // With the peer's output shut down, the read sees end of stream and returns -1.
            assertEquals(-1, SocketNativeIO.socketRead(fd, b, 0, 16, 0));
        }
        // These run after the try has closed the sockets.
        assertThrows(SocketException.class, () -> SocketNativeIO.socketRead(null, new byte[1], 0, 1, 0));
        assertThrows(SocketException.class, () -> SocketNativeIO.socketWrite(new FileDescriptor(), new byte[1], 0, 1));
    }
}
