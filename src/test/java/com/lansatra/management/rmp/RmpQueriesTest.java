/*
 * Checks the answers to console queries and commands sent over one shared client against values
 * read in this JVM through system properties, management beans and the JVM interfaces. Each test
 * sends a code, optionally followed by an argument in the same string. It then parses the reply as
 * text, a number or a properties block and compares it with a local reading. The client is opened
 * once before all tests and ended with EXIT after them. The affinity and collector-strategy tests
 * write back the value they first read, because later tests share the same server.
 */
package com.lansatra.management.rmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bea.jvm.CompilationSystem;
import com.bea.jvm.JVMFactory;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.MethodIdentifier;
import com.lansatra.common.util.ReflectionToolkit;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import jrockit.vm.ProcessHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Queries (type 2) and commands (type 1) a console sends, answered from this JVM. */
class RmpQueriesTest {

    /**
     * Shared by every test in the class: opened before the first test and sent EXIT after the
     * last.
     */
    private static RmpClient client;

    @BeforeAll
    static void connect() throws Exception {
        client = RmpClient.connect();
    }

    @AfterAll
    static void exit() throws Exception {
        // The session is ended with EXIT before the socket is closed, and the reply is not
        // checked.
        client.command("EXIT");
        client.close();
    }

    /**
     * Parses a query's reply as a decimal long. A reply that is empty or not numeric throws
     * NumberFormatException and fails the calling test.
     */
    private static long number(String code) throws Exception {
        return Long.parseLong(client.query(code));
    }

    @Test
    void hostAndVm() throws Exception {
        // The clock is read before the query and again in the assertion, so the server's CRTM must
        // fall between the two readings.
        long before = System.currentTimeMillis();
        // OSYS must be the OS name and version joined by one space.
        assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version"), client.query("OSYS"));
        assertEquals(System.getProperty("java.vm.version"), client.query("JVER"));
        Properties p = new Properties();
        // SYSP comes back as properties-format text, so Properties.load can parse it.
        p.load(new StringReader(client.query("SYSP")));
        assertEquals(System.getProperty("java.home"), p.getProperty("java.home"));
        long now = number("CRTM");
        assertTrue(before <= now && now <= System.currentTimeMillis());
        // STIM must match the runtime bean's start time exactly, to the millisecond.
        assertEquals(ManagementFactory.getRuntimeMXBean().getStartTime(), number("STIM"));
    }

    @Test
    void cpus() throws Exception {
        // #CPU may exceed availableProcessors, which can be limited for this process, hence the >=
        // check.
        int n = (int) number("#CPU");
        assertTrue(n >= Runtime.getRuntime().availableProcessors());
        // CPLD is a percentage and must lie in 0..100.
        double load = Double.parseDouble(client.query("CPLD"));
        assertTrue(load >= 0 && load <= 100, "load " + load);
        String all = client.query("AFFI");
        // AFFI is one character per CPU, each '0' or '1'. With n = 4, "1101" matches [01]{4}.
        assertTrue(all.matches("[01]{" + n + "}"), all);
        // A mask with only the first CPU set, e.g. "1000" for n = 4. repeat throws
        // IllegalArgumentException if #CPU were 0.
        String first = "1" + "0".repeat(n - 1);
        assertEquals("OK", client.command("SAFF" + first));
        assertEquals(first, client.query("AFFI"));
        // Puts back the mask read at the start, so later tests run with the original affinity.
        assertEquals("OK", client.command("SAFF" + all));
        assertEquals(all, client.query("AFFI"));
    }

    @Test
    void memory() throws Exception {
        // METP must equal the total physical memory reported by the com.sun OperatingSystemMXBean.
        long total = number("METP");
        assertEquals(((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getTotalMemorySize(), total);
        long used = number("MEUP");
        // Used memory must be above zero and strictly below the total.
        assertTrue(used > 0 && used < total);
        long heap = number("METH");
        assertTrue(heap > 0 && heap <= ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax());
        // 64L << 20 is 67108864 bytes (64 MiB), sent in decimal after MESH and read back from the
        // JVM memory system.
        assertEquals("OK", client.command("MESH" + (64L << 20)));
        assertEquals(64L << 20, JVMFactory.getJVM().getMemorySystem().getSuggestedHeapSize());
        // A negative size is refused with NAK rather than OK.
        assertEquals("NAK", client.command("MESH-1"));
        // Each flag is set and read back through its pair of codes (MELH/MILH, EXOO/IEOO). The
        // loop sets "false" last, so both flags end false.
        for (String on : new String[] {"true", "false"}) {
            assertEquals("OK", client.command("MELH" + on));
            assertEquals(on, client.query("MILH"));
            assertEquals("OK", client.command("EXOO" + on));
            assertEquals(on, client.query("IEOO"));
        }
    }

    @Test
    void garbageCollection() throws Exception {
        // GGCS lists strategies separated by '|', each as name#rest. Matching on current + "#"
        // tells the running strategy's entry apart from the others.
        String current = client.query("GCSY");
        List<String> strategies = Arrays.asList(client.query("GGCS").split("\\|"));
        // get() throws NoSuchElementException if GGCS lists only the current strategy.
        String other = strategies.stream().filter(s -> !s.startsWith(current + "#")).findFirst().get();
        String mine = strategies.stream().filter(s -> s.startsWith(current + "#")).findFirst().get();
        long gcs = number("#GCS");
        System.gc();
        // An explicit System.gc() must raise the collection count reported by #GCS.
        assertTrue(number("#GCS") > gcs);
        assertTrue(number("METN") >= 0);
        // SGCC takes a whole GGCS entry, but GCSY then reports only the part before '#'.
        assertEquals("OK", client.command("SGCC" + other));
        assertEquals(other.substring(0, other.indexOf('#')), client.query("GCSY"));
        // An unknown strategy name is refused with NAK.
        assertEquals("NAK", client.command("SGCCnone#"));
        // Restores the strategy read at the start.
        assertEquals("OK", client.command("SGCC" + mine));
        assertEquals(current, client.query("GCSY"));
    }

    @Test
    void threads() throws Exception {
        long total = number("TH#T");
        long nonDaemon = number("TH#N");
        // At least one thread is non-daemon, and total > nonDaemon means at least one daemon
        // thread exists.
        assertTrue(nonDaemon >= 1 && nonDaemon < total, nonDaemon + " of " + total);
        // Threads can start or end between the query and the bean read, so a difference of up to 5
        // is allowed.
        assertTrue(Math.abs(total - ManagementFactory.getThreadMXBean().getThreadCount()) <= 5, "" + total);
        // The VMSD dump must list this test's thread name in double quotes.
        assertTrue(client.query("VMSD").contains("\"" + Thread.currentThread().getName() + "\""));
    }

    @Test
    void classReflection() throws Exception {
        // The RRCL reply is the class name, '!', then the class's methods encoded for
        // ReflectionToolkit.decodeArrayFromString.
        String encoded = client.query("RRCLjava.lang.Thread");
        assertTrue(encoded.startsWith("java.lang.Thread!"), encoded);
        MethodIdentifier[] methods = ReflectionToolkit.decodeArrayFromString(encoded.substring(encoded.indexOf('!') + 1));
        assertTrue(Arrays.stream(methods).anyMatch(m -> m.getMethodName().equals("getName")));
        // An unknown class gets an empty answer, both for RRCL and for EXTH below.
        assertEquals("", client.query("RRCLno.such.Type"));
        // EXTH answers whether the named class is a Throwable: Error is, String is not.
        assertEquals("true", client.query("EXTHjava.lang.Error"));
        assertEquals("false", client.query("EXTHjava.lang.String"));
        assertEquals("", client.query("EXTHno.such.Type"));
    }

    @Test
    void diagnosticCommand() throws Exception {
        assertEquals("OK", client.command("CTRBprint_threads"));
        // send is used instead of command so the packet type can be checked. The error data is
        // "EXCP", a NUL, the exception class name and a space.
        RmpPacket reply = client.send(RmpPacket.RMP_COMMAND, "CTRBno_such_command");
        assertEquals(RmpPacket.RMP_ERROR, reply.getType());
        assertTrue(reply.getData().startsWith("EXCP\0com.bea.jvm.NotAvailableException "), reply.getData());
    }

    @Test
    void recordingAndMemoryLeakServerAreRefusedByTheLicence() throws Exception {
        // The licence refusal text for the JRA component. Each error reply below must carry it.
        String refusal = ProcessHandler.checkLicenseForComponent(ProcessHandler.COMPONENT_JRA);
        assertTrue(refusal != null && !refusal.isEmpty());
        // Starting and ending a recording (commands) and the SMEM query all fail with a
        // SecurityException error packet. EMEM is answered only with NAK.
        for (RmpPacket reply : new RmpPacket[] {client.send(RmpPacket.RMP_COMMAND, "SJRA10"),
                client.send(RmpPacket.RMP_COMMAND, "EJRA"), client.send(RmpPacket.RMP_QUERY, "SMEM1.0#0")}) {
            assertEquals(RmpPacket.RMP_ERROR, reply.getType());
            assertTrue(reply.getData().startsWith("EXCP\0java.lang.SecurityException ")
                    && reply.getData().contains(refusal), reply.getData());
        }
        assertEquals("NAK", client.command("EMEM"));
    }

    /**
     * The target whose optimization level OPEN and OPDI force below.
     */
    static int hot(int i) {
        return i * 31 + 7;
    }

    @Test
    void optimizationOfMethodsIsForcedOnAndOff() throws Exception {
        Method m = RmpQueriesTest.class.getDeclaredMethod("hot", int.class);
        // The method is sent as a one-element MethodIdentifier array in ReflectionToolkit's string
        // encoding.
        String arg = ReflectionToolkit.encodeArrayToString(new MethodIdentifier[] {new MethodIdentifier(m)});
        CompilationSystem compilation = JVMFactory.getJVM().getCompilationSystem();
        // The raw list of levels. The checks below expect OPEN to set its last entry and OPDI its
        // first.
        List levels = compilation.getOptimizationLevels();
        assertEquals("OK", client.command("OPEN" + arg));
        assertEquals(levels.get(levels.size() - 1), compilation.getOptimizationLevel(m));
        assertEquals("OK", client.command("OPDI" + arg));
        assertEquals(levels.get(0), compilation.getOptimizationLevel(m));
        // Replacing "hot" with "cold" names a method this class does not declare, so the command
        // must not answer OK.
        assertNotEquals("OK", client.command("OPDI" + arg.replace("hot", "cold")));
    }
}
