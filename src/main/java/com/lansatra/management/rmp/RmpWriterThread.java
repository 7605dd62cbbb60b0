package com.lansatra.management.rmp;

import com.lansatra.common.rmp.JRockitConnectionException;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Debug;

import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Writes the packets of one connection, in the order they are queued, on a
 * daemon thread, so that no caller waits for the socket. Once closed, packets
 * still queued are written by the closing call and later ones are dropped.
 */
public class RmpWriterThread implements Runnable {

    private final RmpServer m_server;
    private final OutputStream m_out;
    private final LinkedList m_queue = new LinkedList();
    /**
     * Held while a packet is written, so packets never interleave on the
     * stream. Never held while waiting for the server's socket lock.
     */
    private final Object m_writeLock = new Object();
    /**
     * Guarded by m_queue.
     */
    private boolean m_closed = false;

    /**
     * Starts the writing thread.
     * @param server The server of the connection, closed if writing fails.
     * @param out The stream to write to.
     */
    public RmpWriterThread(RmpServer server, OutputStream out) {
        m_server = server;
        m_out = out;
        Thread t = new Thread(this, "Management Server Writer");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Queues a packet for writing. Dropped if the queue is closed.
     * @param packet The packet.
     */
    public void addForWriting(RmpPacket packet) {
        synchronized (m_queue) {
            // After closing, packets are dropped. Those still queued are written by the closing
            // call.
            if ( !m_closed ) {
                m_queue.addLast(packet);
                // Wakes the writer thread waiting on an empty queue.
                m_queue.notify();
            }
        }
    }

    /**
     * Closes the queue and writes, on the calling thread, the packets still
     * queued and then the given one.
     * @param packet The last packet to send.
     * @throws JRockitConnectionException If writing fails.
     */
    public void sendNowAndCloseQueue(RmpPacket packet) throws JRockitConnectionException {
        closeQueue(packet);
    }

    /**
     * Closes the queue and writes the packets still queued. Can be called
     * more than once.
     */
    public void close() {
        try {
            closeQueue(null);
        } catch (JRockitConnectionException e) {
            Debug.exception(e);
        }
    }

    public void run() {
        while ( true ) {
            synchronized (m_queue) {
                // The loop guards against spurious wakeups. Interrupts are ignored, so only a
                // packet or closing ends the wait.
                while ( m_queue.isEmpty() && !m_closed ) {
                    try {
                        m_queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Closing hands the queued packets to the closing call, so the writer just
                // returns.
                if ( m_closed ) {
                    return;
                }
            }
            try {
                // The write lock is taken before a packet is removed, so closeQueue cannot write
                // later packets ahead of this one. Both take the write lock first and then the
                // queue, so they cannot deadlock.
                synchronized (m_writeLock) {
                    RmpPacket packet;
                    synchronized (m_queue) {
                        // closeQueue may have drained the queue between the wait and the write
                        // lock. Going round again then sees the close and returns.
                        if ( m_queue.isEmpty() ) {
                            continue;
                        }
                        packet = (RmpPacket) m_queue.removeFirst();
                    }
                    packet.writeToStream(m_out);
                }
            } catch (JRockitConnectionException e) {
                Debug.exception(e);
                // The write lock is already released here, so close can take it.
                close();
                m_server.close();
                return;
            }
        }
    }

    private void closeQueue(RmpPacket last) throws JRockitConnectionException {
        synchronized (m_writeLock) {
            Object[] queued;
            synchronized (m_queue) {
                // Setting the flag and clearing under the queue lock makes every later
                // addForWriting drop its packet.
                m_closed = true;
                queued = m_queue.toArray();
                m_queue.clear();
                // Wakes the writer so it sees the close and returns.
                m_queue.notify();
            }
            // Written on the calling thread. A failure stops here and reaches the caller, and the
            // remaining packets are not written.
            for (int i = 0; i < queued.length; i++) {
                ((RmpPacket) queued[i]).writeToStream(m_out);
            }
            if ( last != null ) {
                last.writeToStream(m_out);
            }
        }
    }
}
