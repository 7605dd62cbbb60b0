package com.lansatra.management.rmp;

import com.lansatra.common.rmp.RmpCommands;
import com.lansatra.common.rmp.RmpPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A console's side of the management protocol over a loopback socket. Replies are matched to their
 * request by message id; pushed packets met meanwhile, which carry their subscription's id, are
 * kept for {@link #push}.
 */
final class RmpClient implements AutoCloseable {

    /**
     * 0 until the server has been started. It is shared by every client and guarded by the
     * synchronized serverPort().
     */
    private static int serverPort;

    private final Socket socket;
    private final InputStream in;
    private final List<RmpPacket> pushes = new ArrayList<>();
    private long nextId = 1;

    RmpClient(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // The 15 s read timeout makes a missing reply fail instead of hang. push() shortens it and
        // always sets it back.
        socket.setSoTimeout(15000);
        in = socket.getInputStream();
    }

    /** Connects to the agent's server and shakes hands. */
    static RmpClient connect() throws Exception {
        RmpClient client = new RmpClient(serverPort());
        RmpPacket reply = client.send(RmpPacket.RMP_COMMAND, RmpCommands.HELLO_JROCKIT);
        // Any reply other than ACK_OK fails the connection.
        if (!RmpPacket.ACK_OK.equals(reply.getData())) {
            throw new IOException("handshake: " + reply);
        }
        return client;
    }

    /** Starts the server once, as the agent does, on a free loopback port. */
    static synchronized int serverPort() throws Exception {
        if (serverPort == 0) {
            int port = freePort();
            // The property is set only for the duration of premain, so the server binds loopback.
            // It is cleared even if premain throws.
            System.setProperty("jrockit.managementserver.address", "127.0.0.1");
            try {
                Main.premain("port=" + port + ",autodiscovery=false");
            } finally {
                System.clearProperty("jrockit.managementserver.address");
            }
            // Set only after premain returns, so a failed start is tried again by the next call.
            serverPort = port;
        }
        return serverPort;
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** Sends a packet and returns the reply with its message id. */
    RmpPacket send(short type, String data) throws Exception {
        // Ids start at 1 and grow by one per request, so each reply can be matched to its request.
        long id = nextId++;
        new RmpPacket(type, id, data).writeToStream(socket.getOutputStream());
        for (;;) {
            RmpPacket p = read();
            // A push may carry the same id as a pending request, so only a non-push packet with
            // that id counts as the reply.
            if (p.getMessageId() == id && p.getType() != RmpPacket.RMP_PUSH) {
                return p;
            }
            // Replies to other ids and every push are kept for push().
            pushes.add(p);
        }
    }

    /** The data of a query's result; fails on any other reply. */
    String query(String code) throws Exception {
        RmpPacket reply = send(RmpPacket.RMP_QUERY, code);
        if (reply.getType() != RmpPacket.RMP_RESULT) {
            throw new AssertionError(code + ": " + reply);
        }
        return reply.getData();
    }

    /** The acknowledgement, OK or NAK, of a command. */
    String command(String data) throws Exception {
        return send(RmpPacket.RMP_COMMAND, data).getData();
    }

    /** Subscribes; the reply's message id is the subscription's id. */
    RmpPacket subscribe(String aspectData, int interval) throws Exception {
        // The 0 here is not sent; only the data goes out, and the server's reply carries the
        // subscription's id.
        return send(RmpPacket.RMP_SUBSCRIPTION, RmpPacket.createSubscribePacket(0, aspectData, interval, false).getData());
    }

    RmpPacket unsubscribe(String aspectData) throws Exception {
        return send(RmpPacket.RMP_SUBSCRIPTION, RmpPacket.createUnsubscribePacket(0, aspectData).getData());
    }

    /** The next value pushed for the subscription with the given id, or null past the timeout. */
    RmpPacket push(long subscriptionId, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (;;) {
            for (Iterator<RmpPacket> it = pushes.iterator(); it.hasNext();) {
                RmpPacket p = it.next();
                if (p.getType() == RmpPacket.RMP_PUSH && p.getMessageId() == subscriptionId) {
                    it.remove();
                    return p;
                }
            }
            // A setSoTimeout of 0 would wait forever, so the timeout is only set while some time
            // is left.
            int left = (int) (end - System.currentTimeMillis());
            if (left <= 0) {
                return null;
            }
            socket.setSoTimeout(left);
            try {
                // Reads one packet, then scans the queue again.
                pushes.add(read());
            } catch (InterruptedIOException e) {
                return null;
            } finally {
                socket.setSoTimeout(15000);
            }
        }
    }

    /** Drops the values pushed so far. */
    void clearPushes() {
        pushes.clear();
    }

    RmpPacket read() throws Exception {
        return RmpPacket.readFromStream(in);
    }

    /** True once the server has closed the connection. */
    boolean closedByServer() throws IOException {
        // Consumes one byte if one arrives, and is true only at end of stream.
        return in.read() < 0;
    }

    public void close() throws IOException {
        socket.close();
    }
}
