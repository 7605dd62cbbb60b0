/*
 * Tests a console session's lifecycle: the handshake, a repeated agent start, the refusal past a
 * connection limit, EXIT, and unknown codes. It also covers the notice sent when a child JVM
 * running the server ends. Most tests open their own client to the default server. The
 * connection-limit test starts its own listener on a free port. The program-end test launches a
 * separate JVM with the same arguments and waits for its startup line before connecting.
 */
package com.lansatra.management.rmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lansatra.common.rmp.RmpCommands;
import com.lansatra.common.rmp.RmpPacket;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.lang.management.ManagementFactory;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** A console's session: handshake, the connection limit, EXIT and unknown codes. */
class RmpSessionTest {

    @Test
    void handshakeIsAcknowledgedAndASecondStartKeepsTheServer() throws Exception {
        try (RmpClient client = RmpClient.connect()) {
            // Calls agentmain again with the running server's port while a client is connected.
            // The query afterwards shows the existing server still answers.
            Main.agentmain("port=" + RmpClient.serverPort());
            // OSYS begins with os.name, so the first space-separated word is compared.
            assertEquals(System.getProperty("os.name"), client.query(RmpCommands.OPERATING_SYSTEM).split(" ")[0]);
        }
    }

    @Test
    void connectionPastMaxconnectIsRefused() throws Exception {
        int port = RmpClient.freePort();
        // Listener on loopback and a free port. It runs on a daemon thread so it cannot keep the
        // JVM alive, and shutDown in finally stops it. Only one connection is served: the refusal
        // below carries the limit "1".
        RmpSocketListener listener = new RmpSocketListener(new Properties(), "127.0.0.1", port, 0, 1);
        Thread t = new Thread(listener);
        t.setDaemon(true);
        t.start();
        try (RmpClient first = new RmpClient(port); RmpClient second = new RmpClient(port)) {
            assertEquals(RmpPacket.ACK_OK, first.command(RmpCommands.HELLO_JROCKIT));
            // The second handshake gets an ACK holding the limit message instead of ACK_OK,
            // followed by a SYSTEM packet with the same text.
            RmpPacket reply = second.send(RmpPacket.RMP_COMMAND, RmpCommands.HELLO_JROCKIT);
            assertEquals(RmpPacket.RMP_ACK, reply.getType());
            assertEquals(RmpCommands.MAX_CONNECTIONS_EXCEEDED + "1", reply.getData());
            RmpPacket notice = second.read();
            assertEquals(RmpPacket.RMP_SYSTEM, notice.getType());
            assertEquals(RmpCommands.MAX_CONNECTIONS_EXCEEDED + "1", notice.getData());
            // The first connection is still served after the second was refused.
            assertEquals(RmpPacket.ACK_OK, first.command(RmpCommands.EXIT));
        } finally {
            listener.shutDown();
        }
    }

    @Test
    void exitIsAcknowledgedAndClosesTheConnection() throws Exception {
        try (RmpClient client = RmpClient.connect()) {
            RmpPacket reply = client.send(RmpPacket.RMP_COMMAND, RmpCommands.EXIT);
            assertEquals(RmpPacket.RMP_ACK, reply.getType());
            assertEquals(RmpPacket.ACK_OK, reply.getData());
            // After acknowledging EXIT the server closes its end of the connection.
            assertTrue(client.closedByServer());
        }
    }

    /** A program with the server started in it as by the agent; it ends when its standard input does. */
    static final class Program {
        /**
         * args[0] is a "port=N" option passed to premain. The program then blocks in
         * System.in.read until its standard input gives a byte or closes.
         */
        public static void main(String[] args) throws Exception {
            Main.premain(args[0]);
            System.in.read();
        }
    }

    @Test
    void programEndIsNoticedToTheConsole() throws Exception {
        int port = RmpClient.freePort();
        // Starts the same java binary with this JVM's input arguments, so the same agent and flags
        // apply. It binds the server to loopback and passes the classpath, Program and the port.
        ProcessBuilder java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        java.command().addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        java.command().addAll(Arrays.asList("-Djrockit.managementserver.address=127.0.0.1",
                "-cp", System.getProperty("java.class.path"), Program.class.getName(), "port=" + port));
        // Standard error is discarded, so only standard output needs to be read.
        Process program = java.redirectError(Redirect.DISCARD).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(program.getInputStream()));
        // Blocks until the server's startup line appears. If the child exits first, readLine
        // returns null and the loop throws NullPointerException.
        while (!out.readLine().startsWith("Management Server started")) {
        }
        try (RmpClient console = new RmpClient(port)) {
            assertEquals(RmpPacket.ACK_OK, console.command(RmpCommands.HELLO_JROCKIT));
            // Closing the child's standard input ends its System.in.read, so main returns and the
            // program finishes. The console must then get a SYSTEM notice.
            program.getOutputStream().close();
            RmpPacket notice = console.read();
            assertEquals(RmpPacket.RMP_SYSTEM, notice.getType());
            assertTrue(notice.getData().contains("finished running the started Java program"), notice.getData());
        } finally {
            // destroy in finally ends the child even if an assertion failed before it exited.
            program.destroy();
        }
    }

    @Test
    void unknownCodeIsAnsweredBadm() throws Exception {
        try (RmpClient client = RmpClient.connect()) {
            // The unknown code ZZZZ gets an error packet with NO_SUCH_INFO both as a query and as
            // a command, and the subscribe reply also carries NO_SUCH_INFO.
            for (short type : new short[] {RmpPacket.RMP_QUERY, RmpPacket.RMP_COMMAND}) {
                RmpPacket reply = client.send(type, "ZZZZ");
                assertEquals(RmpPacket.RMP_ERROR, reply.getType());
                assertEquals(RmpCommands.NO_SUCH_INFO, reply.getData());
            }
            assertEquals(RmpCommands.NO_SUCH_INFO, client.subscribe("ZZZZ", 100).getData());
        }
    }
}
