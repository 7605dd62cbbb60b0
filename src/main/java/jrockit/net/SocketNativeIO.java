package jrockit.net;

import com.bea.jrockit.latency.Event;
import com.bea.jrockit.latency.EventProducer;
import com.bea.jrockit.latency.RecordingManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.SocketException;

import jrockit.io.NativeIO;
import jrockit.jra.Latency;
import jrockit.vm.Threads;

/**
 * This is the fast path in/out code for the sockets.
 * 
 */
public class SocketNativeIO extends NativeIO {

	
	/**
	 * Created lazily on first use without synchronization; racing threads may each fetch a
	 * producer, and the last write wins.
	 */
	private static EventProducer jrockitProducer;
	
    // native methods
    private native static int readBytesPinned(FileDescriptor fd,
                                              byte[] b,
                                              int off,
                                              int len,
                                              int timeout)
            throws IOException;
    private native static void writeBytesPinned(FileDescriptor fd,
                                                byte[] b,
                                                int offset,
                                                int length)
            throws IOException;

    /**
     * Create a Socket read event when recording is active. The value reflects
     * the number of bytes read.
     * 
     * @param fd
     *            socket file descriptor
     * @param b
     *            destination buffer
     * @param off
     *            offset in bytes
     * @param len
     *            maximum number of bytes read into buffer
     * @param timeout
     *            0 means block indefinitely, else use timeout
     * @return the number of bytes read or -1 if no bytes read and EOF reached.
     * @throws java.io.IOException
     */
    public static int socketRead(FileDescriptor fd,
                                 byte[] b,
                                 int off,
                                 int len,
                                 int timeout)
            throws IOException {

        int numRead = 0;
        Event socketReadEvent = null;
        if (fd == null) {
            throw new SocketException("socket closed");
        } else {
            if (RecordingManager.isRecordingEnabled()) {
               
                socketReadEvent = createLatencyEvent(Latency.LA_SOCKET_READ);
                socketReadEvent.start();
            }

            try {
                // Pins b while the native read writes into it; the finally block unpins it even
                // when the read throws.
                Threads.pinObject(b);
                numRead = readBytesPinned(fd, b, off, len, timeout);
            } finally {
                // Unpins in LIFO order, so no other pin may be left open inside the try block.
                Threads.unpinLastObject();
                if (socketReadEvent != null) {
                    // If the read throws, the event still ends and records 0 as the value.
                    socketReadEvent.storeValue(numRead);
                    socketReadEvent.end();
                }
            }
        }
        return numRead;
    }

    /**
     * Create a socket Write event when recording is active. The value reflects
     * the number of bytes written.
     * 
     * @param fd
     *            socket file descriptor
     * @param b
     *            source buffer
     * @param off
     *            offset in bytes
     * @param len
     *            number of bytes to write
     * @throws java.io.IOException
     */
    public static void socketWrite(FileDescriptor fd, byte[] b, int off,
            int len) throws IOException {

        Event socketWriteEvent = null;
        if (fd == null) {
            throw new SocketException("socket closed");
        } else {
            if (RecordingManager.isRecordingEnabled()) {
                socketWriteEvent = createLatencyEvent(Latency.LA_SOCKET_WRITE);
                socketWriteEvent.start();
            }
            try {
                Threads.pinObject(b);
                writeBytesPinned(fd, b, off, len);
            } finally {
                Threads.unpinLastObject();
                if (socketWriteEvent != null) {
                    // Records the requested length, even if the write throws before all of it is
                    // sent.
                    socketWriteEvent.storeValue(len);
                    socketWriteEvent.end();
                }
            }

        }
    }
    
    private static Event createLatencyEvent(int type){
    	if (jrockitProducer == null){
    		jrockitProducer = Latency.getJRockitProducer();
    	}
    	return jrockitProducer.createEvent(type, Latency.LA_LEVEL_JAVA);
        
    }
}
