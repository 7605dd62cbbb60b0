/*
 * Controls a memory leak server through the "memleakserver" diagnostic command and reads its
 * supported protocol versions and port from performance counters. The versions counter may hold an
 * array or a single long; when neither exists, getProtocolVersions throws
 * UnsupportedOperationException. Starting and stopping require control access, and a missing
 * command gives UnsupportedOperationException. A port of zero is taken to mean no server is
 * running.
 */
package bea.jrockit.management;

import com.bea.jvm.NotAvailableException;

import sun.management.counter.Counter;
import sun.management.counter.LongArrayCounter;
import sun.management.counter.LongCounter;

public class MemLeak extends BeanBase implements MemLeakMBean {

    private final LongArrayCounter mlsVersions;

    private final LongCounter mlsVersion;

    private final LongCounter mlsPort;

    private final com.bea.jvm.DiagnosticCommand.Command startMLS;

    public MemLeak(JVMManagement mgmt) {
        super(mgmt);
        
        Counter c = getCounter("jrockit.memleak.versions");
        // Exactly one of the two version fields is set, or neither when the counter is absent or
        // of another type.
        if(c instanceof LongArrayCounter) {
            mlsVersions = (LongArrayCounter) c;
            mlsVersion = null;
        } else if(c instanceof LongCounter) {
            mlsVersions = null;
            mlsVersion = (LongCounter) c;
        } else {
            mlsVersions = null;
            mlsVersion = null;
        }
        
        // Null when the counter is absent, in which case getServerPort throws
        // NullPointerException.
        mlsPort = (LongCounter) getCounter("jrockit.memleak.port");

        com.bea.jvm.DiagnosticCommand dc = jvm.getDiagnosticCommand();
        com.bea.jvm.DiagnosticCommand.Command cmd;
        try {
            cmd = dc.getCommand("memleakserver");
        } catch(NotAvailableException e) {
            cmd = null;
        }
        // Null when the command is not available, which the control methods check before
        // executing.
        startMLS = cmd;
    }

    public int[] getProtocolVersions() {
        if(mlsVersions != null) {
            long[] values = mlsVersions.longArrayValue();
            int res[] = new int[values.length];
            for(int i=0;i<values.length; i++) {
                // Each long version is narrowed to int.
                res[i] = (int) values[i];
            }
            return res;
        } else if(mlsVersion != null) {
            return new int[] { (int) mlsVersion.longValue() };
        } else {
            throw new UnsupportedOperationException();
        }
    }

    public int getServerPort() {
        checkMonitorAccess();
        return (int) mlsPort.longValue();
    }

    public void shutDownServer() {
        checkControlAccess();
        
        // getServerPort also runs a monitor access check; a port of zero returns quietly without
        // needing the command.
        if (getServerPort() == 0) {
            return;
        }

        if (startMLS == null) {
            throw new UnsupportedOperationException();
        }
        try {
            startMLS.execute("action=stop");
        } catch (NotAvailableException e) {
            throw new UnsupportedOperationException();
        }
    }

    /* (non-Javadoc)
     * @see bea.jrockit.management.MemLeakMBean#startServer(int, int)
     */
    public int startServer(int version, int port)
            throws IllegalAccessException, Exception {
        checkControlAccess();
        // Only negative ports are rejected; zero is passed on to the command.
        if (port < 0) {
            throw new IllegalArgumentException();
        }

        if (startMLS == null) {
            throw new UnsupportedOperationException();
        }

        try {
            // Example: version 2 and port 7095 build "action=start force=true version=2
            // port=7095".
            startMLS.execute("action=start force=true version=" + version
                    + " port=" + port);
        } catch (RuntimeException e) {
            rethrowUnwrapped(e);
        }

        // Reads the port back from the counter after the command instead of echoing the argument.
        return getServerPort();
    }

}
