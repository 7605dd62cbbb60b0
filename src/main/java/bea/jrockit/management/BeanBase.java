/*
 * Serves as the base for management beans. Each subclass gets its JMX ObjectName from its public
 * MBEAN_NAME constant, can look up performance counters across several name prefixes, and checks
 * management permissions before acting.
 */
package bea.jrockit.management;

import com.bea.jvm.JVM;

import java.lang.management.ManagementPermission;
import java.security.Permission;

import javax.management.ObjectName;

import sun.management.counter.Counter;

class BeanBase {
	static final String NS_JROCKIT = "jrockit.";
	static final String NS_BEA = "bea.";
	static final String NS_JAVA = "java.";
	static final String NS_SUN = "sun.";
	static final String NS_COM_SUN = "com.sun.";

	/**
	 * Search order for getAnyCounter; earlier prefixes win.
	 */
	private static final String[] namespaces = { NS_JROCKIT, NS_BEA, NS_JAVA, NS_SUN, NS_COM_SUN } ;
	
	protected final JVMManagement vmm;
	protected final JVM jvm;
	
	private final ObjectName name;
	
	public BeanBase(JVMManagement mgmt) {
		this.vmm = mgmt;
		this.jvm = mgmt.getJVM();
		this.name = makeName(this.getClass());
	}

	/**
	 * getField also finds public constants inherited from implemented interfaces, which is where a
	 * subclass such as Compilation gets MBEAN_NAME. A missing field or a malformed name makes the
	 * constructor throw UnsupportedOperationException.
	 */
	private static ObjectName makeName(Class<? extends BeanBase> c) {
		try {
			Object o = c.getField("MBEAN_NAME").get(null);
			return new ObjectName( (String) o);
		} catch (Exception e) {
			throw new UnsupportedOperationException(e);
		}
	}

	
	public ObjectName getName() {
		return name;
	}
		
	public Counter getCounter(String name) {
		return vmm.getCounter(name);
	}
	
	/**
	 * For extension "ci.jit.totalTime" the first lookup is "jrockit.ci.jit.totalTime", then
	 * "bea.ci.jit.totalTime", and so on; returns null when no prefix matches.
	 */
	public Counter getAnyCounter(String extension) {
		String s;
		Counter c;
		for ( int i=0 ; i<namespaces.length ; i++) {
			s = namespaces[i];
			c = getCounter( s + extension);
			if (c!=null) return c;
		}
		return null;
	}

	/**
	 * Exceptions from the underlying managed bean may be wrapped.
	 * This function makes sure that if a wrapped checked exception 
	 * (e.g. declared in the MBean interface) is thrown, it is not 
	 * wrapped. 
	 */
	protected final void rethrowUnwrapped(RuntimeException e) throws Exception {
		// Only a plain RuntimeException, not a subclass, is unwrapped. A RuntimeException wrapping
		// an IOException rethrows the IOException, while an IllegalStateException is rethrown
		// unchanged; either way the method always throws.
		if (e.getClass().equals(RuntimeException.class) && e.getCause() instanceof Exception) {
			throw (Exception) e.getCause();
		} else {
			throw e;
		}
	}
	
	private static Permission monitorPermission = new ManagementPermission("monitor");
	private static Permission controlPermission = new ManagementPermission("control");
	
	static void checkAccess(Permission p) throws SecurityException {
		// Without a security manager no check is made and every call passes.
		SecurityManager sm = System.getSecurityManager();
		if (sm!=null)
			sm.checkPermission(p);
	}
	
	static void checkMonitorAccess() throws SecurityException {
		checkAccess(monitorPermission);
	}

	static void checkControlAccess() throws SecurityException {
		checkAccess(controlPermission);
	}

}
