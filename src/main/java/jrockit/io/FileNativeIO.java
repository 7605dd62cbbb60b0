package jrockit.io;

import com.bea.jrockit.latency.Event;
import com.bea.jrockit.latency.EventProducer;
import com.bea.jrockit.latency.RecordingManager;

import java.io.FileDescriptor;
import java.io.IOException;

import jrockit.annotations.Internal;
import jrockit.jra.Latency;
import jrockit.vm.Threads;

/**
 * Implementation class for file input and output.
 */
@Internal
public final class FileNativeIO extends NativeIO {
    private static EventProducer jrockitProducer;

    /**
     * Constructor.
     */
    private FileNativeIO() {
    }
    

    /**
     * Callers must pin bytes before calling and unpin afterwards; readBytes and writeBytes wrap
     * these calls that way.
     */
    private static native int readBytesPinned(FileDescriptor fdObj,
                           byte[] bytes, int off, int len)
        throws IOException;
    
    private static native void writeBytesPinned(FileDescriptor fdObj,
                            byte[] bytes, int off, int len, boolean append)
        throws IOException;

    /**
     * Reads <code>len</code> bytes of data from file with file descriptor
     * <code>fdObj</code> into an array of bytes starting at offset
     * <code>off</code> from the array of bytes <code>bytes</code>. If
     * <code>len</code> is zero, no bytes are read and <code>0</code> is
     * returned. Otherwise, there is an attempt to read at least one byte. If
     * no byte is available because the stream is at end of file, the value
     * <code>-1</code> is returned; otherwise, at least one byte is read and
     * stored into <code>bytes</code>.
     * 
     * @param fdObj the file descriptor
     * @param bytes the array buffer to read data into
     * @param off the offset into the buffer
     * @param len the number of bytes to read
     * @return the number of bytes read
     * @exception NullPointerException if <code>bytes</code> is
     *            <code>null</code>.
     * @exception IndexOutOfBoundsException if <code>off</code> is negative,
     *            <code>len</code> is negative, or <code>len</code> is greater
     *            than <code>bytes.length - off</code>
     * @exception IOException if an I/O error occurs.
     */
    public static int readBytes(FileDescriptor fdObj, byte[] bytes, int off, int len)
            throws IOException {      
        int result = 0;
        Event event = null;
        // Bounds are checked before the zero-length return, so bad offsets throw even when len is
        // 0.
        checkBounds(bytes, off, len);
        if(len==0) {
            return 0;
        }
        
        // An event is made only while recording is on; otherwise event stays null and the finally
        // block skips it.
        if (RecordingManager.isRecordingEnabled()) {
            event = createLatencyEvent( Latency.LA_FILE_READ);
            event.start();
        }
        try {
            // Pinning goes inside the try so the unpin in finally always runs; unpinLastObject
            // expects this pin to be the most recent one.
            Threads.pinObject(bytes);
            result = readBytesPinned(fdObj, bytes, off, len);
        } finally {
            Threads.unpinLastObject();
            if (event != null) {
                // On an exception result is still 0, so the event stores 0 bytes; on end of file
                // it stores -1.
                event.storeValue(result);
                event.end();
            }
        }
        return result;
    }
        
    /**
     * Writes <code>len</code> bytes of data to file with file descriptor
     * <code>fdObj</code> from an array of bytes <code>bytes</code> starting at
     * offset <code>off</code> in the array of bytes <code>bytes</code>. If
     * <code>len</code> is zero, no bytes are written.
     * 
     * @param fdObj the file descriptor
     * @param bytes the array buffer to write data from
     * @param off the offset into the buffer
     * @param len the number of bytes to write
     * @exception NullPointerException if <code>bytes</code> is
     *            <code>null</code>.
     * @exception IndexOutOfBoundsException if <code>off</code> is negative,
     *            <code>len</code> is negative, or <code>len</code> is greater
     *            than <code>bytes.length - off</code>
     * @exception IOException if an I/O error occurs.
     */
    public static void writeBytes(FileDescriptor fdObj, byte[] bytes, int off, int len)
            throws IOException {
        writeBytes(fdObj, bytes, off, len, false);
    }

    /**
     * Writes <code>len</code> bytes of data to file with file descriptor
     * <code>fdObj</code> from an array of bytes <code>bytes</code> starting at
     * offset <code>off</code> in the array of bytes <code>bytes</code>. If
     * <code>len</code> is zero, no bytes are written.
     * 
     * @param fdObj the file descriptor
     * @param bytes the array buffer to write data from
     * @param off the offset into the buffer
     * @param len the number of bytes to write
     * @param append <code>true</code> if the file was opened for appending
     * @exception NullPointerException if <code>bytes</code> is
     *            <code>null</code>.
     * @exception IndexOutOfBoundsException if <code>off</code> is negative,
     *            <code>len</code> is negative, or <code>len</code> is greater
     *            than <code>bytes.length - off</code>
     * @exception IOException if an I/O error occurs.
     */
    public static void writeBytes(FileDescriptor fdObj, byte[] bytes, int off, int len,
            boolean append) throws IOException {
        Event event = null;
        checkBounds(bytes, off, len);
        // A zero-length write returns with no native call and no event.
        if(len==0) {
            return;
        }
        if (RecordingManager.isRecordingEnabled()) {
            event = createLatencyEvent( Latency.LA_FILE_WRITE);
            event.start();
        }
        try {
            Threads.pinObject(bytes);
            writeBytesPinned(fdObj, bytes, off, len, append);           
        } finally {
            Threads.unpinLastObject();
            if (event != null) {
                // Stores the requested length, as the native write returns nothing to report.
                event.storeValue(len);
                event.end();
            }
        }

    }
    
    private static Event createLatencyEvent(int id) {
        
        // The producer is fetched lazily and cached; getJRockitProducer can return null, and then
        // createEvent fails.
        if ( jrockitProducer == null) {
            jrockitProducer = Latency.getJRockitProducer();
        }
        return jrockitProducer.createEvent( id, Latency.LA_LEVEL_JAVA);
    }
}
