/*
 * Acts as the root management bean: on registration it registers ten sibling beans built over the
 * same JVMManagement, and on deregistration it unregisters those it registered. It also exposes an
 * API version, the system clocks, a type-assignability check that can fall back to the JVM's class
 * library, and the exit-on-out-of-memory switch guarded by the inherited access checks. Server
 * calls run inside doPrivileged, and the registered list links preRegister to preDeregister.
 */
package bea.jrockit.management;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistration;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class JRockitConsole extends BeanBase implements JRockitConsoleMBean, MBeanRegistration {

    private MBeanServer server;

    /**
     * Built once in the constructor; preRegister registers these beans in this order.
     */
    private final List<BeanBase> beans = new ArrayList<BeanBase>();

    /**
     * Only the beans actually registered by preRegister, so preDeregister removes only those.
     */
    private final LinkedList<ObjectInstance> registered =
            new LinkedList<ObjectInstance>();
    
    /**
     * Builds its JVMManagement from the default JVM, and fails if that setup fails.
     */
    public JRockitConsole() throws Exception {
        this(new JVMManagement());
    }

    public JRockitConsole(JVMManagement mgmt) {
        super(mgmt);
        beans.add(new Compilation(mgmt));
        beans.add(new DiagnosticCommand(mgmt));
        beans.add(new GarbageCollector(mgmt));
        beans.add(new JRA(mgmt));
        beans.add(new Log(mgmt));
        beans.add(new MemLeak(mgmt));
        beans.add(new Memory(mgmt));
        beans.add(new PerfCounters(mgmt));
        beans.add(new Profiler(mgmt));
        beans.add(new Runtime(mgmt));
    }

    public int getAPIVersion() {
        return 0x10000;
    }

    /**
     * Loads both names through this class's loader without initializing them. A name that loader
     * cannot find is taken from the first class the JVM class library returns, and an empty result
     * makes next() throw NoSuchElementException. Example: ("java.lang.Number",
     * "java.lang.Integer") gives true.
     */
    public boolean isAssignableFrom(String typeName, String subTypeName)
            throws ClassNotFoundException {
        ClassLoader l = getClass().getClassLoader();

        Class<?> type = null, c = null;

        try {
            c = Class.forName(subTypeName, false, l);
        } catch (ClassNotFoundException e) {
            // c remains null, we assume native class...
        }

        // C/P from above
        try {
            type = Class.forName(typeName, false, l);
        } catch (ClassNotFoundException e) {
            // type remains null, we assume native class...
        }

        if (c == null) {
            c = (Class<?>) jvm.getClassLibrary().getAllClasses(subTypeName).iterator()
                    .next();
        }

        if (type == null) {
            type = (Class<?>) jvm.getClassLibrary().getAllClasses(typeName).iterator()
                    .next();
        }

        return type.isAssignableFrom(c);
    }

    public long getSystemTimeMillis() {
        return System.currentTimeMillis();
    }

    public long getSystemTimeNanos() {
        return System.nanoTime();
    }

    public boolean isExitOnOutOfMemory() {
        // Reading needs monitor access, while the setter below needs control access.
        checkMonitorAccess();
        return jvm.getMemorySystem().isExitOnOutOfMemory();
    }

    public void setExitOnOutOfMemory(boolean exitOnOOM) throws SecurityException {
        checkControlAccess();
        jvm.getMemorySystem().setExitOnOutOfMemory(exitOnOOM);
    }

    public void postDeregister() {

    }

    /**
     * Is called regardless of registration success.
     */
    public void postRegister(Boolean registrationDone) {

    }

    /**
     * Unregisters in registration order inside doPrivileged. An exception stops the loop and
     * leaves the list uncleared, and doPrivileged wraps a checked exception in
     * PrivilegedActionException.
     */
    public void preDeregister() throws Exception {
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            @SuppressWarnings("synthetic-access")
            public Object run() throws InstanceAlreadyExistsException,
                    MBeanRegistrationException, NotCompliantMBeanException,
                    MalformedObjectNameException, InstanceNotFoundException {
                for (ObjectInstance o : registered) {
                    server.unregisterMBean(o.getObjectName());
                }
                registered.clear();
                return null;
            }
        });
    }

    /**
     * Keeps the server for later deregistration and registers each bean under its own name. The
     * name argument is ignored and getName() is returned as this bean's name.
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name)
            throws Exception {
        this.server = server;
        AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            @SuppressWarnings("synthetic-access")
            public Object run() throws MBeanRegistrationException,
                    NotCompliantMBeanException, MalformedObjectNameException {
                for (BeanBase b : beans) {
                    try {
                        // A bean whose name is already taken is skipped and not recorded, so
                        // deregistration leaves that existing bean in place.
                        registered.add(server.registerMBean(b, b.getName()));
                    } catch (InstanceAlreadyExistsException e) {
                    }
                }
                return null;
            }
        });
        return getName();
    }

}
