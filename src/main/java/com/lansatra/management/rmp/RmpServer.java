package com.lansatra.management.rmp;

import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.lansatra.common.rmp.JRockitConnectionException;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Debug;
import com.lansatra.common.util.Print;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class represents a connection between a client and the server running in
 * the JRockit JVM.
 */
public class RmpServer implements Runnable {

    // *****************************************************************************
    // * INTERNAL CLASS
    // ****************************************************************************

    private class ShutdownHook extends Thread {

        public ShutdownHook() {

            super("[JRockit] Management Server Shutdown Hook");
        }

        public void run() {

            // Notification packet
            RmpPacket panicPacket = new RmpPacket(RmpPacket.RMP_SYSTEM,
                    RmpPacket.PUSHED_PKG_ID,
                    "JRockit has finished running the started Java program, and is therefore shutting down.");

            // Queued before close() so the notice is already in the writer's queue when the
            // streams are closed.
            queuePacket(panicPacket);

            // close() only closes the streams. run() closes the socket once its loop ends.
            RmpServer.this.close();
        }
    }

    // *****************************************************************************
    // * PRIVATE, PROTECTED MEMBERS
    // ****************************************************************************

    private final Socket m_socket;
    /**
     * Volatile because close() runs on other threads, such as the shutdown hook, while the
     * connection thread polls it.
     */
    private volatile boolean m_alive;
    /**
     * Set by any positive limit. The two-argument constructor passes -1 for an accepted
     * connection.
     */
    private boolean m_hasExceededMaxConnections = false;
    private InputStream m_in;
    private final int m_maxNumberOfConnections;
    private final RmpSocketListener m_socketListener;
    /**
     * Holds the last value sent per subscription ID, used to suppress unchanged pushes. It is
     * synchronized because pushSubscriptionValue is public and may run outside the connection
     * thread.
     */
    private final Map m_lastSubscriptionValueMap = Collections.synchronizedMap(new HashMap());
    /**
     * Static, so all connections share one JVM handle.
     */
    private static final JVM m_jvm = JVMFactory.getJVM();
    /**
     * Keyed by the aspect data string. It is read and changed only from handleSubscription and
     * shutDownSubscriptions, both on the connection thread.
     */
    private final Map m_subscriptionMap = new HashMap();
    private RmpSubscriptionThread m_subscriptionThread;
    private RmpWriterThread m_writerThread;
    private final ShutdownHook m_shutdownHook = new ShutdownHook();
    // *****************************************************************************
    // * CONSTRUCTORS
    // ****************************************************************************

    /**
     * Creates a <code>RmpServer</code> with a socket connection.
     * @param incoming The socket to handle.
     */
    RmpServer(Socket incoming, RmpSocketListener socketListener) {

        this(incoming, socketListener, -1);
    }

    /**
     * Creates a <code>RmpServer</code> with a socket connection.
     * @param incoming The socket to handle.
     * @param socketListener The socket listener used to find the thread group.
     * @param maxNoOfConnections The maximum number of connections allowed
     * allowed.
     */
    RmpServer(Socket incoming,
              RmpSocketListener socketListener,
              int maxNoOfConnections) {

        m_alive = true;
        m_socket = incoming;

        // Any positive limit marks this connection as refused. The handshake reply and
        // handleRefusedConnection then report that limit back.
        if ( maxNoOfConnections > 0 ) {
            m_hasExceededMaxConnections = true;
        }
        m_maxNumberOfConnections = maxNoOfConnections;
        m_socketListener = socketListener;

        // Open up streams
        try {
            // A non-numeric property ends in the catch below, just like a socket failure.
            int timeout =
                    Integer.parseInt(System.getProperty("jrockit.managementserver.timeout",
                            "4000"));

            Debug.println("[JRockit] Using timeout: " + timeout);

            // Sets a timeout in milliseconds for each read. A read that times out raises
            // InterruptedIOException, which the connection loop treats as an idle client and the
            // handshake treats as a failure.
            m_socket.setSoTimeout(timeout);
            m_socket.setTcpNoDelay(true);
            // The linger time is in seconds, so closing may block for up to 10000 seconds while
            // unsent data remains.
            m_socket.setSoLinger(true, 10000);
            m_in = m_socket.getInputStream();
            m_writerThread = new RmpWriterThread(this, m_socket.getOutputStream());
        } catch (Exception e) {
            Print.error("Can't open streams on socket. Abnormal quit. " + e);
            // On this path no shutdown hook is registered and no thread is started. m_writerThread
            // may still be null, which closeDownStreams tolerates.
            closeDownStreams();
            closeSocket();
            return;
        }

        // Registered before the thread starts, so the finally block in run() always has a hook to
        // remove.
        Runtime.getRuntime().addShutdownHook(m_shutdownHook);

        Thread serverThread = new Thread(getSocketListener().getManagementServerThreadGroup(),
                this,
                "[JRockit] Management Server");

        // Daemon, so an open connection does not keep the JVM running.
        serverThread.setDaemon(true);
        serverThread.start();
    }

    // *****************************************************************************
    // * PUBLIC METHODS
    // ****************************************************************************

    /**
     * Tells if the connection is still in need of service.
     * @return <code>false</code> if the server socket is closed or closing.
     *         <code>true</code> if it should still be listening for connections.
     */
    public boolean isConnected() {

        return m_alive;
    }

    /**
     * Closes the connection with the client.
     */
    public void close() {

        closeDownStreams();
    }

    /**
     * This is the worker function. It speaks the management server protocol -
     * communicates with the socket to answer queries and put up subscriptions.
     */
    public void run() {

        try {
            // A failed handshake clears m_alive, so the check below skips both branches.
            initiateConnection();

            if ( isConnected() ) {

                // A refused client still gets the handshake reply carrying MAXE and the limit
                // before it is sent the system notice.
                if ( hasExceededMaxConnections() ) {
                    handleRefusedConnection();
                } else {
                    runConnectionLoop();
                }
            }
            // Reached on every path, so the socket is closed even after a failed handshake.
            closeSocket();

            // Wakes one thread waiting on the listener's monitor.
            synchronized (m_socketListener) {
                m_socketListener.notify();
            }
        } finally {
            try {

                if ( !Runtime.getRuntime().removeShutdownHook(m_shutdownHook) ) {

                    System.err.println("Warning! Could not remove shutdown hook for Managemnt Server.");
                }

                // The hook is also run on a normal end, so the shutdown notice and close() happen
                // either way. A Thread starts only once: isAlive skips a hook the runtime is
                // already running, and the catch covers one that finished or started in between.
                if ( !m_shutdownHook.isAlive() ) {
                    m_shutdownHook.start();
                }

            } catch (IllegalThreadStateException threadIsAlive) {
                // It's ok if the Thread is already alive
            }
            Print.info("Management Server connection closed.");
        }
    }

    /**
     * Pushes a (subscription) value.
     * @param subscriptionID The subscription ID
     * @param aspectName The aspect name
     * @param aspectValue The aspect value
     * @param timestamp The current timestamp
     * @param forceUpdate If this method should force an update. To force an
     * update means that regardless of if the value is the same, a new event
     * will be sent out. Normally, events are only sent out if the value has
     * changed since last.
     */
    public void pushSubscriptionValue(long subscriptionID,
                                      String aspectName,
                                      String aspectValue,
                                      long timestamp,
                                      boolean forceUpdate) {
        // If the value is the same as before, we won't bother sending,
        // unless forceUpdate is set.

        String lastValue =
                (String) m_lastSubscriptionValueMap.get(new Long(subscriptionID));

        // The first push for an ID always goes out, since equals(null) is false. A null
        // aspectValue throws here.
        if ( forceUpdate || !aspectValue.equals(lastValue) ) {
            // The payload is the aspect name followed by the value. For example, MPIN and 42 give
            // "MPIN42".
            m_lastSubscriptionValueMap.put(new Long(subscriptionID), aspectValue);

            // Subscription value packet
            RmpPacket aPacket = new RmpPacket(RmpPacket.RMP_PUSH,
                    subscriptionID,
                    aspectName + aspectValue,
                    timestamp);

            // Uses the same lock as closeDownStreams, so a close cannot slip between the
            // connection check and the queueing.
            synchronized (m_socket) {

                if ( isConnected() ) {
                    queuePacket(aPacket);
                }
            }
        }
    }

    // *****************************************************************************
    // * PROTECTED METHODS
    // ****************************************************************************

    protected void finalize() throws Throwable {

        super.finalize();

        if ( isConnected() ) {
            closeDownStreams();
            closeSocket();
        }
    }

    // *****************************************************************************
    // * PRIVATE METHODS
    // ****************************************************************************

    private RmpPacket createHandshakeReply(RmpPacket inPacket) {

        RmpPacket replyPacket;

        if ( hasExceededMaxConnections() ) {
            // A refusal is still an ACK, with MAXE plus the limit as its payload, e.g. "MAXE4".
            replyPacket = new RmpPacket(RmpPacket.RMP_ACK,
                    inPacket.getMessageId(),
                    "MAXE" +
                            m_maxNumberOfConnections);
        } else {
            replyPacket = createAckPacket(inPacket, true);
        }
        return replyPacket;
    }

    /**
     * @return Returns the subscriptionMap.
     */
    private Map getSubscriptionMap() {

        return m_subscriptionMap;
    }

    /**
     * Closes down the streams to the client.
     */
    private void closeDownStreams() {

        // Cleared before taking the lock, so the connection loop and pushes stop at once even
        // while another thread holds m_socket.
        m_alive = false;

        synchronized (m_socket) {
            // Null when the constructor failed before creating the writer.
            if ( m_writerThread != null ) {
                m_writerThread.close();
            }

            try {
                if ( m_in != null ) {
                    m_in.close();
                }
            } catch (IOException e) {
            }

            try {
                // Half-closes output only, and closeSocket closes the socket itself. IOExceptions
                // are ignored so that repeated closes are harmless.
                m_socket.shutdownOutput();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Closes the client socket.
     */
    private void closeSocket() {

        synchronized (m_socket) {
            try {
                m_socket.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Executes special commands from the client.
     * @param inPacket One of the special commands.
     */
    private void handleCommand(RmpPacket inPacket) {

        RmpPacket replyPacket;
        // EXIT replies through handleExit, bypassing the queue, which is why this branch returns
        // early.
        if ( "EXIT".equals(inPacket.getCommand()) ) {
            handleExit(inPacket);
            return;
        } else {
            try {
                Boolean commandOK = RmpQueries.executeRmpCommand(inPacket, this);
                // A null result is answered with a BADM error rather than an ACK.
                if ( commandOK == null ) {
                    // Panic, SHOULD NOT HAPPEN.
                    replyPacket = new RmpPacket(RmpPacket.RMP_ERROR,
                            inPacket.getMessageId(),
                            "BADM");
                } else {
                    replyPacket = createAckPacket(inPacket, commandOK.booleanValue());
                }
            } catch (Exception e) {
                // Any exception from the command is sent back as an EXCP payload instead of ending
                // the loop.
                replyPacket = new RmpPacket(
                        RmpPacket.RMP_ERROR,
                        inPacket.getMessageId(),
                        createErrPacketPayload(RmpQueries.unwrap(e)));
            }
        }
        queuePacket(replyPacket);
    }

    /**
     * Handles the packets that RmpServer can handle. Returns when the
     * connection is either closed or terminated.
     */
    private void runConnectionLoop() {

        // Created only for accepted connections, because refused ones never reach this point.
        m_subscriptionThread = new RmpSubscriptionThread(this);

        while ( isConnected() ) {
            try {
                // Blocks for at most the socket timeout.
                RmpPacket inPacket = RmpPacket.readFromStream(m_in);

                // 2 = query, 1 = command, 4 = subscription request
                if ( inPacket.getType() == RmpPacket.RMP_QUERY ) {
                    handleQuery(inPacket);
                } else if ( inPacket.getType() == RmpPacket.RMP_COMMAND ) {
                    handleCommand(inPacket);
                } else if ( inPacket.getType() == RmpPacket.RMP_SUBSCRIPTION ) {
                    handleSubscription(inPacket);
                } else {
                    handleIllegalPacket(inPacket);
                }
            } catch (InterruptedIOException e) {
                // If this occurs, the client has stopped sending. Normally NOT a problem
                // as we allow configurable timeouts.
            } catch (JRockitConnectionException e) {
                Print.warning("Management Server connection lost. Exception: " +
                        e.getMessage());
                Debug.exception(e);
                // Clears m_alive, which ends the loop.
                closeDownStreams();
            }
        }
        // Runs however the loop ended, whether by EXIT, a lost connection or an external close.
        shutDownSubscriptions();
    }

    /**
     * Closes down when the EXIT protocol command is received.
     * @param inPacket Request packet
     */
    private void handleExit(RmpPacket inPacket) {

        synchronized (m_socket) {
            try {
                // send off quickly and close down
                m_writerThread.sendNowAndCloseQueue(createAckPacket(inPacket, true));
            } catch (JRockitConnectionException ignored) {
                Debug.exception(ignored);
            }
            // The streams are closed even when the final ACK could not be sent.
            closeDownStreams();
        }
    }

    /**
     * Handles an illegal packet type received from the client.
     * @param inPacket The packet.
     */
    private void handleIllegalPacket(RmpPacket inPacket) {

        RmpPacket replyPacket = new RmpPacket(RmpPacket.RMP_ERROR,
                inPacket.getMessageId(),
                "Illegal packet type");

        Debug.println("Illegal packet type received: " + inPacket);
        queuePacket(replyPacket);
    }

    /**
     * Handles a query from the client for information regarding the metadata on
     * the server, or a specific value.
     * @param inPacket The packet.
     */
    private void handleQuery(RmpPacket inPacket) {

        RmpPacket replyPacket;
        String responseString;
        try {
            responseString = RmpQueries.executeQuery(inPacket);

            if (responseString == null) {
                // Panic, SHOULD NOT HAPPEN.
                replyPacket = new RmpPacket(RmpPacket.RMP_ERROR,
                        inPacket.getMessageId(),
                        "BADM");
            } else {
                replyPacket = new RmpPacket(RmpPacket.RMP_RESULT,
                        inPacket.getMessageId(),
                        responseString);
            }
        } catch (Exception e) {
            replyPacket = new RmpPacket(RmpPacket.RMP_ERROR,
                    inPacket.getMessageId(),
                    createErrPacketPayload(RmpQueries.unwrap(e)));
        }

        queuePacket(replyPacket);
    }

    /**
     * Builds the error payload: the exception class names of the whole cause
     * chain, the message and the stack trace, separated by NUL characters.
     */
    private String createErrPacketPayload(Exception e) {

        StringWriter writer = new StringWriter(64);
        
        writer.write("EXCP");
        // write(int) writes the single char 0, used as a field separator.
        writer.write(0);

        Throwable throwable = e;
        // The format is EXCP, NUL, class names, NUL, the message of e, NUL, then the stack trace
        // of e. For an IOException with message x and no cause, it starts with EXCP, NUL,
        // "java.io.IOException java.lang.Exception", NUL, x, NUL.
        Class type = throwable.getClass();
        do {

            // Each throwable contributes its class and every superclass below Throwable,
            // space-separated. The next cause in the chain follows after another space.
            writer.write(type.getName());
            type = type.getSuperclass();
            // Throwable itself is never written. The null check only stops a walk past Object.
            if ((type == null)
                ||
                (type == Throwable.class)) {
                
                throwable = throwable.getCause();
                if (throwable == null) {
                    writer.write(0);
                    // Only the outermost exception's message and trace are written, and a null
                    // message becomes empty.
                    writer.write(e.getMessage() != null ? e.getMessage() : "");
                    writer.write(0);
                    PrintWriter pw = new PrintWriter(writer);
                    e.printStackTrace(pw);
                    pw.flush();
                    return writer.toString();
                }
                type = throwable.getClass();
            }
            writer.write(' ');
        } while (true);
    }

    /**
     * Writes the response to the client and then closes down the streams.
     */
    private void handleRefusedConnection() {

        RmpPacket packet = new RmpPacket(RmpPacket.RMP_SYSTEM,
                RmpPacket.PUSHED_PKG_ID,
                "MAXE" +
                        m_maxNumberOfConnections);

        try {
            queuePacket(packet);
            // Gives the writer thread three seconds to send the notice before the streams close.
            // An interrupt only shortens the wait.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }

        closeDownStreams();
    }

    /**
     * Handles a subscription request from the client, or an unsubscription
     * request.
     * @param inPacket The packet.
     */
    private void handleSubscription(RmpPacket inPacket) {

        // The default reply is ACK OK, and the branches below replace it on failure.
        RmpPacket replyPacket = createAckPacket(inPacket, true);
        String command = inPacket.getCommand();
        String aspectName = inPacket.getAspectName();
        String aspectData = inPacket.getAspectData();

        // Unknown aspect names get a BADM error before the command is looked at.
        if ( !RmpQueries.subscribedAspectExists(aspectName) ) {
            replyPacket = new RmpPacket(RmpPacket.RMP_ERROR,
                    inPacket.getMessageId(),
                    "BADM");
        } else if ( "SUBS".equals(command) ) {
            int updateInterval = inPacket.getUpdateInterval();
            // Subscriptions are keyed by aspect data, so a repeated SUBS for the same data only
            // changes the interval.
            RmpSubscription subscription =
                    (RmpSubscription) getSubscriptionMap().get(aspectData);

            if ( subscription == null ) {
                subscription = RmpSubscriptionFactory.createSubscription(this, inPacket);

                if ( subscription == null ) { // Not a valid packet type, so NAK
                    replyPacket = createAckPacket(inPacket, false);
                } else {
                    m_subscriptionThread.registerSubscription(subscription);
                    getSubscriptionMap().put(aspectData, subscription);
                    // Polling subscriptions send a first value immediately. Callback ones wait for
                    // their callback, except GC change subscriptions, which send an initial value.
                    if ( !subscription.usesCallback() ) {
                        // Push the first value right away
                        subscription.pushValue();
                    } else if ( subscription instanceof RmpGarbageCollectionChangeSubscription ) {
                        // Push the initial value for garbage collection change subscriptions
                        RmpGarbageCollectionChangeSubscription gcSub =
                                (RmpGarbageCollectionChangeSubscription) subscription;
                        gcSub.pushInitialValue();
                    }
                }
            } else {
                // If we already have the subscription, just change the update interval to the new one
                m_subscriptionThread.changeUpdateInterval(subscription,
                        updateInterval);
            }
        } else if ( "UNSU".equals(command) ) {
            RmpSubscription subscription =
                    (RmpSubscription) getSubscriptionMap().get(aspectData);

            if ( subscription != null ) {
                // Unregistered before the close so the thread no longer polls it. The stored last
                // value is dropped afterwards.
                m_subscriptionThread.unregisterSubscription(subscription);
                getSubscriptionMap().remove(aspectData);
                subscription.close(); // must be closed after unsubscription
                m_lastSubscriptionValueMap.remove(new Long(subscription.getSubscriptionID()));
                // Ack should be default
            } else {
                Debug.println("NAK NAK");
                replyPacket = createAckPacket(inPacket, false);
            }
        } else {
            replyPacket = new RmpPacket(RmpPacket.RMP_ERROR,
                    inPacket.getMessageId(),
                    "BADM");
        }

        queuePacket(replyPacket);
    }

    private RmpPacket createAckPacket(RmpPacket inPacket, boolean ackOk) {

        String response = ackOk ? "OK" : "NAK";

        return new RmpPacket(RmpPacket.RMP_ACK, inPacket.getMessageId(), response);
    }

    /**
     * Does a simple protocol handshake with the client.
     * @return <code>true</code> if the handshake was successfully,
     *         <code>false</code> otherwise.
     */
    private boolean handshake() {

        try {
            RmpPacket inPacket =
                    RmpPacket.readFromStream(m_in,
                            RmpPacket.PACKET_DATA_POS +
                                    "HELO".length() + 6);

            // Only a HELO command passes, and anything else fails the handshake.
            if ( (inPacket.getType() == RmpPacket.RMP_COMMAND) &&
                    "HELO".equals(inPacket.getCommand()) ) {

                RmpPacket replyPacket = createHandshakeReply(inPacket);

                // Queued for both accepted and refused clients.
                queuePacket(replyPacket);

                return true;
            } else {
                return false;
            }
        } catch (InterruptedIOException e) {
            Print.error("Timeout while handshaking with Management Client.");
            Debug.exception(e);
            return false;
        } catch (JRockitConnectionException e) {
            Print.error("Error while handshaking with Management Client.");
            Debug.exception(e);
            return false;
        }
    }

    /**
     * Tells if we allow more clients - are we over the max connections limit?
     * @return <code>true</code> if we want refuse to connect.
     * <code>false</code> otherwise.
     */
    private boolean hasExceededMaxConnections() {

        return m_hasExceededMaxConnections;
    }

    /**
     * Initiates connection with the client.
     */
    private void initiateConnection() {

        if ( !handshake() ) {
            Print.warning("Management Server connection: Handshaking failed!");

            closeDownStreams();

            return;
        }
    }

    private void queuePacket(RmpPacket rmpPacket) {

        m_writerThread.addForWriting(rmpPacket);
    }

    /**
     * Shuts down all subscriptions (threads).
     */
    private void shutDownSubscriptions() {

        if ( m_subscriptionThread != null ) {
            // Stopped first so that no subscription is polled while it is being closed.
            m_subscriptionThread.stop();
        }

        for (Iterator it = getSubscriptionMap().keySet().iterator();
                it.hasNext();) {

            String aspectData = (String) it.next();
            RmpSubscription subscription =
                    (RmpSubscription) getSubscriptionMap().get(aspectData);

            subscription.close();
            // Removing through the iterator avoids a ConcurrentModificationException on the map.
            it.remove();
        }
    }

    // *****************************************************************************
    // * ACCESSORS
    // ****************************************************************************

    /**
     * @return Returns the socketListener.
     */
    public RmpSocketListener getSocketListener() {

        return m_socketListener;
    }

    public static JVM getJVM() {
        
        return m_jvm;
    }

}
