package bea.jrockit.management.server;

import bea.jrockit.management.JRockitConsole;
import bea.jrockit.management.JRockitConsoleMBean;

import com.lansatra.management.jdp.JDPServer;
import com.sun.jmx.remote.internal.rmi.RMIExporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.rmi.Remote;
import java.rmi.server.ObjID;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXConnectorServerProvider;
import javax.management.remote.JMXServiceURL;

import jdk.internal.agent.Agent;
import jdk.internal.agent.ConnectorAddressLink;
import sun.management.jmxremote.ConnectorBootstrap;
import sun.management.jmxremote.SingleEntryRegistry;
import sun.management.snmp.AdaptorBootstrap;
import sun.rmi.transport.ObjectTable;
import sun.rmi.transport.Target;
import sun.rmi.transport.Transport;
import sun.rmi.transport.tcp.TCPEndpoint;

/** This is the main class for the management server.
 *  This class delegates to the official management Agent
 *  and translates arguments.
 */

public class Main implements JMXConnectorServerProvider {

	private static boolean started;

	// Cache the contextLoader got in start so it does not matter
	// what context the future instances come in.
	private static ClassLoader cachedContextLoader;

	// Hashmap containing the JMXConnectorServers managed by the
	// agent. This is needed for the case of the agent being
	// stopped and the new properties contanting jmxremote.port=default
	// This will mean that the old server will shut down and
	// a new will be created and we get a problem.
	// Byt shutting it down before we create a new one
	// this will work.
	//
	// This code will also create problem of setting the
	// local server twice but I see no other way of doing this.
	private static HashMap<JMXConnectorServer, RMIExporter> servers =
		new HashMap<JMXConnectorServer, RMIExporter>();
	private static JMXConnectorServer localServer;

	// Special case mechanism for local startup
	private static final String ENABLE_THREAD_CONTENTION_MONITORING =
	"com.sun.management.enableThreadContentionMonitoring";

	// Some fields to ease the start/stop process
	private static JDPServer jdpServer;
	private static AdaptorBootstrap adaptor;

	// Prefixes for different properties.
	private static final String JMXREMOTE = "com.sun.management.jmxremote";
	private static final String LEGACYPREFIX = "jrockit.managementserver.";
	private static final String SNMP_PORT = "com.sun.management.snmp.port";
	private static final String DEFAULTPORT = "7091";
	private static final String AUTODISCOVER = "com.sun.management.jmxremote.autodiscover";

	/* Class used to solve the problem above.
	 * It is thrown when a local connector server is already
	 * running, and its getMessage throws the error itself.
	 */
	private static class AgentError extends Error {
		private static final long serialVersionUID = 8834284232432L;
		public AgentError() {
			super();
		}

		public AgentError(Throwable t) {
			super(t);
		}

		/**
		 * getMessage throws this error itself instead of returning text, so any code that asks it
		 * for a message gets the error thrown again.
		 */
		@Override
		public String getMessage() {
			throw this;
		}
	}

	/* Overrides the method in JMXConnectorServerProvider
	 * to get a chance to set threadContextClassLoader
	 * before calling newJMXConnectorServer.
	 */
	public JMXConnectorServer newJMXConnectorServer(JMXServiceURL url,
			Map<String, ?> env,
			MBeanServer mbeanserver
	) throws IOException {
		Thread t = Thread.currentThread();
		ClassLoader loader = t.getContextClassLoader();
		// Creation runs under the loader cached in start0, whatever loader the calling thread has;
		// the caller's own loader is put back in the finally block.
		t.setContextClassLoader(cachedContextLoader);
		try {
			// A call is treated as local only when startLocalConnectorServer is somewhere on the
			// current stack; every other call is recorded as a remote server.
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			boolean isLocal = false;
			for (StackTraceElement e: elements) {
				if (e.getMethodName().equals("startLocalConnectorServer")) {
					isLocal = true;
					break;
				}
			}
			// A second local server is refused by throwing AgentError; start0 catches it around
			// either start path, so an existing local server leaves startup to continue.
			if (isLocal && localServer != null) {
				// Servers already running
				throw new AgentError();
			}
			JMXConnectorServer s =
				JMXConnectorServerFactory.newJMXConnectorServer(
						url,
						env,
						mbeanserver
				);
			if (!isLocal) {
				// The exporter is taken from the environment under the key
				// "com.sun.jmx.remote.rmi.exporter" and may be null if the caller did not supply
				// one.
				servers.put(s,
						(RMIExporter)env.get(
								"com.sun.jmx.remote.rmi.exporter"));
				return s;
			} else {
				localServer = s;
				return s;
			}

		} finally {
			t.setContextClassLoader(loader);
		}
	}

	// Mini function to extract values from arguments.
	private static String getArg(String arg, String args) {
		// Uses a regular expression to search for the parameter.
		// This accepts
		// arg and arg in the begining and preceeded by the legacy prefix.
		// "arg" will also only work if preceeded by a space or a comma.
		// Arguments could be separated by commas and/or spaces.
		// Arguments are in the form arg=value.

		Pattern p = Pattern.compile("(?:" + "\\A" +
				"|[ ,])(?:" +
				JMXREMOTE + "." +
				"|" +
				LEGACYPREFIX +
				")?" +
				arg + "=" + "([\\w]+)");
		Matcher m = p.matcher(args);
		if (m.find())
			return m.group(1);
		else
			return null;
	}

	/* This is a function that, given an old prefix, a new prefix
	 * and a set of properties substitutes all the old prefixes
	 * with the new prefix. Needed to handle the case of changing
	 * the prefix of the properties. Compatibility.
	 */
	private static void translate(String frompfx, String topfx, Properties p) {
		// Matching keys are collected before any are set, because setting properties while
		// iterating the key set could change the set under the iterator.
		ArrayList<String> l = new ArrayList<String>();
		Iterator<Object> i = p.keySet().iterator();
		while (i.hasNext()) {
			String name = (String)i.next();
			if (name.startsWith(frompfx)) {
				l.add(name);
			}
		}
		Iterator<String> j = l.iterator();
		while (j.hasNext()) {
			String name = j.next();
			String val = p.getProperty(name);
			// Old keys are kept; only a copy under the new prefix is added, e.g.
			// "jrockit.managementserver.port" also becomes "com.sun.management.jmxremote.port".
			name = topfx + name.substring(frompfx.length());
			p.setProperty(name, val);
		}
	}


	/* Function that starts the agent.
	 */
	private static void start0(String args) throws Exception {

		Thread t = Thread.currentThread();
		cachedContextLoader = t.getContextClassLoader();
		// The attach listener's thread has none: this class's own loader sees Main.
		if (cachedContextLoader == null)
			cachedContextLoader = Main.class.getClassLoader();
		try {
			/* This context loader will make sure that this
			 * class gets picked up for JMXConnectorServerProvider.
			 * We probably want to use our own class loader one day.
			 */

			t.setContextClassLoader(
					new ClassLoader(cachedContextLoader) {
						private final String resourceName =
							"META-INF/services/" +
							JMXConnectorServerProvider.class.getName();

						@Override
						public Enumeration<URL> getResources(String name)
						throws IOException {
							if (name.equals(resourceName)) {
								// The URL has an empty protocol and host; it is only ever read
								// through the custom handler below, which serves the class name as
								// UTF-8 bytes.
								URL url = new URL("", null, 0, "",
										new URLStreamHandler() {
									@Override
									protected URLConnection openConnection(URL u)
									throws IOException {
										return new URLConnection(u) {

											@Override
											public void connect()
											throws IOException {
													// Nothing
											}
											@Override
											public InputStream getInputStream()
											throws IOException {
												return new ByteArrayInputStream(
														Main.class.getName().getBytes("UTF-8"));
											}
										};
									}
								});
								// The enumeration yields the one URL once, then reports no more
								// elements.
								return new Enumeration<URL>() {
									private URL element = url;
									public boolean hasMoreElements() {
										return element != null;
									}
									public URL nextElement() {
										URL o = element;
										element = null;
										return o;
									}
								};
							} else
								return super.getResources(name);
						}

						@Override
						public URL getResource(String name) {
							return super.getResource(name);
						}
					});


			// Get the properties contained in the system properties.
			Properties p = Agent.getManagementProperties();
			if (p == null) {
				p = System.getProperties();
			}

			// We always need to tell the Agent that we wanna
			// run.
			p.setProperty(JMXREMOTE, "true");

			// This translates all old occurences of jrockit.managementserver
			// and makes sure they will all be converted to
			// the PREFIX so that the Agent code understands them.
			p = Agent.getManagementProperties();
			assert(p != null);
			translate(LEGACYPREFIX, JMXREMOTE + ".", p);

			/* Get the arguments specified with "start".
			 * Note: translation done here!
			 */

			String port;
			if ((port = getArg("port", args)) != null) {
				p.setProperty(JMXREMOTE + ".port", port);
			}
			String auth;
			if ((auth = getArg("authenticate", args)) != null) {
				p.setProperty(JMXREMOTE + ".authenticate", auth);
			}
			String ssl;
			if ((ssl = getArg("ssl", args)) != null) {
				p.setProperty(JMXREMOTE + ".ssl", ssl);
			}
			String snmp;
			if ((snmp = getArg("snmp.port", args)) != null) {
				p.setProperty("com.sun.management.snmp.port", snmp);
			}
			String discover;
			if ((discover = getArg("autodiscovery", args)) != null) {
				p.setProperty(AUTODISCOVER, discover);
			}


			/* figure out whether to remote enable or not
			 * We remote enable if one of the authentication settings
			 * are set or if password file can be found.
			 */
			boolean useAuthSet = (p.getProperty(JMXREMOTE + ".authenticate")
					!= null);
			boolean remote = true;
			if (!useAuthSet) {
				String authFile = p.getProperty(
						JMXREMOTE + ".password.file",
				"jmxremote.password");
				File f = new File(authFile);
				if (!f.exists())
					remote = false;
			}
			if (p.getProperty(JMXREMOTE + ".port") != null ||
					p.getProperty(JMXREMOTE + ".ssl") != null ||
					p.getProperty(JMXREMOTE + ".authenticate") != null ||
					p.getProperty(AUTODISCOVER) != null)
				remote = true;

			// The management beans, registered once; a stop leaves them there.
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			if (!mbs.isRegistered(new ObjectName(JRockitConsoleMBean.MBEAN_NAME)))
				mbs.registerMBean(new JRockitConsole(), null);

			// We now actually start the agent.
			try {
				//AdaptorBootstrap doesn't check null itself!
				String snmpPort = p.getProperty(SNMP_PORT);
				// The SNMP port property is removed after the adaptor starts, so the Agent does
				// not start a second adaptor from it.
				if (snmpPort != null) {
					adaptor = AdaptorBootstrap.initialize(
							snmpPort, p);
					p.remove(SNMP_PORT);
				}

				// In case of remote enable but not
				// port specified we have to take the default port.
				if (remote && p.getProperty(JMXREMOTE + ".port") == null) {
					p.setProperty(JMXREMOTE + ".port", DEFAULTPORT);
				}

				// If we are on 1.5 and no agent class has been specified.
				// We do our own startup since, if run locally,
				// the Agent's code compares too strictly with
				// for example "." instead of just "[.]+".
				try {
					if (p.getProperty("java.version").startsWith("1.5") &&
							/* should check not of sun.management.Agent here
							 * we check instead for agent.class to enable one
							 * to just bypass Agent if it should be necessary for some reason
							 */
							p.getProperty("com.sun.management.agent.class") == null)
						startFor50(p); else
						Agent.startAgent();
				} catch (AgentError e) {
					// An AgentError with no cause is swallowed; a cause is rethrown as is
					// when it is an Exception, otherwise wrapped in RuntimeException.
					if (e.getCause() != null) {
						try {
							throw (Exception)e.getCause();
						} catch (ClassCastException cc) {
							throw new RuntimeException(e.getCause());
						}
					}
				}
				// Print out the info
				{
					// Autodiscovery needs a port; it is set here whenever autodiscover is set,
					// since that also forces remote on.
					if (Boolean.valueOf(p.getProperty(AUTODISCOVER)))
						enableAutodiscover(p);

					String portvalue;
					portvalue = p.getProperty("com.sun.management.jmxremote.port");
					if (portvalue == null) {
						System.out.println("[JRockit] Local management server started.");
					} else {
						System.out.println(
								"[JRockit] Management server started" +
								" on port " + p.getProperty("com.sun.management.jmxremote.port") +
								", ssl=" + p.getProperty("com.sun.management.jmxremote.ssl", "true") +
								", authenticate=" +
								p.getProperty("com.sun.management.jmxremote.authenticate", "true") + "."
						);
					}
					started = true;
				}
			} catch (jdk.internal.agent.AgentConfigurationError e) {
				// Agent configuration errors are rethrown as the local subclass so their text
				// prints in the formatted form.
				throw new AgentConfigurationError(e.getError(), e.getParams());
			}
		} finally {
			// The cached loader, not the custom one, is left on the thread after start.
			t.setContextClassLoader(cachedContextLoader);
		}
	}

	public static void startFor50(Properties props) throws Exception {
		String jmxremote = props.getProperty("com.sun.management.jmxremote");
		String jmxremotePort = props.getProperty("com.sun.management.jmxremote.port");
		String enableThreadContentionMonitoring =
			props.getProperty(ENABLE_THREAD_CONTENTION_MONITORING);

		// Enable thread contention monitoring if the property is defined.
		if (enableThreadContentionMonitoring != null) {
			ManagementFactory.getThreadMXBean().setThreadContentionMonitoringEnabled(true);
		}

		// With only jmxremote set, only the local connector server starts; a port also starts the
		// remote connector through ConnectorBootstrap.initialize.
		if (jmxremote != null || jmxremotePort != null) {
			if (jmxremotePort != null) {
				ConnectorBootstrap.initialize(jmxremotePort, props);
			}

			// Start the connector server
			JMXConnectorServer cs = ConnectorBootstrap.startLocalConnectorServer();
			// Do the special hocus pocus to allow local attach
			ConnectorAddressLink.export(cs.getAddress().toString());
		}
	}


	private static void enableAutodiscover(Properties p) {
		// Throws NumberFormatException if the port value is not an integer.
		jdpServer = new JDPServer(p, "JMX", Integer.parseInt(p.getProperty(JMXREMOTE + ".port")));
		Thread t = new Thread(jdpServer);
		// The discovery thread is a daemon so it does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	/* This method works like start0 but wraps
	 * it in a priveleged action.
	 */
	private static void start(final String args) throws Exception {
		// A second start while running does nothing.
		if (started)
			return;
		AccessController.doPrivileged(
				new PrivilegedExceptionAction<Object>() {
					public Object run() throws Exception {
						start0(args);
						return null;
					}
				});
	}

	private static boolean reflectionInited;
	private static boolean unknownImpl;
	private static Constructor<?> objectEndPointInit;
	private static Method objectTableGetTarget;
	private static Method targetGetRemote;
	private static Method getAllTransports;

	/**
	 * Reflection is attempted once; if any lookup fails the flag unknownImpl makes later calls
	 * return false at once and stop0 does nothing.
	 */
	private static boolean initReflection() {
		if (reflectionInited)
			return true;
		if (unknownImpl)
			return false;
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {
					/* Try to initialize the reflection components.
					 */
					Class<?> oec = Class.forName("sun.rmi.transport.ObjectEndpoint");
					Constructor<?> init = oec.getDeclaredConstructor(ObjID.class, Transport.class);
					init.setAccessible(true);
					Method getTargetMethod = ObjectTable.class.getDeclaredMethod("getTarget", oec);
					getTargetMethod.setAccessible(true);
					Method getImplMethod = Target.class.getDeclaredMethod("getImpl");
					getImplMethod.setAccessible(true);
					Method allKnownTransportsMethod = TCPEndpoint.class.getDeclaredMethod("allKnownTransports");
					allKnownTransportsMethod.setAccessible(true);
					getAllTransports = allKnownTransportsMethod;
					objectEndPointInit = init;
					objectTableGetTarget = getTargetMethod;
					targetGetRemote = getImplMethod;
					reflectionInited = true;
				} catch (Exception e) {
					unknownImpl = true;
				}
				return null;
			}
		});
		return reflectionInited;
	}

	/* This method stops all servers and stops them from running
	 * From this moment on the extra agent might as well be shut off.
	 */
	private static void stop(final String args)  throws Exception {
		AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
			public Object run() throws Exception {
				stop0(args);
				return null;
			}
		});
	}

	private static void stop0(String args) throws Exception {
		if (!initReflection())
			return;
		// Object ID 0 is looked up on every known transport, and registries of type
		// SingleEntryRegistry found there are unexported with force.
		ObjID id = new ObjID(0);
		Object oe;
		Target target;
		Remote r;
		Collection<?> transports = (Collection<?>) getAllTransports.invoke(null);
		Iterator<?> i = transports.iterator();
		while (i.hasNext()) {
			Transport t = (Transport)i.next();
			oe = objectEndPointInit.newInstance(id, t);
			target = (Target) objectTableGetTarget.invoke(null, oe);
			if (target != null) {
				r = (Remote)targetGetRemote.invoke(target);
				if (r instanceof SingleEntryRegistry)
					ObjectTable.unexportObject(r, true);
			}
		}

		// Stop all discovered (not local) servers
		for (JMXConnectorServer s : servers.keySet())
			s.stop();
		servers.clear();

		if (adaptor != null) {
			adaptor.terminate();
		}
		if (jdpServer != null) {
			jdpServer.shutDown();
		}

		started = false;
	}

	/* The premain might start or stop the agent.
	 * The start/stop methods are always wrapped in doPrivileged.
	 */
	public static void premain(String args) throws Exception {

		// If no args we start.
		if (args == null)
			args = "";

		// If we are running we stop if asked to.
		if (started) {
			// Any argument string containing "stop" counts as a stop request, e.g.
			// "port=7091,stop".
			if (args.indexOf("stop") != -1)
				stop(args);
		} else {
			// If we are stopped we start,
			// if we should be stopped it is of no importance.
			if (args.indexOf("stop") == -1)
				start(args);
		}
	}

	public static void premain(String args, Instrumentation ignore) throws Exception {
		premain (args);
	}

	public static void agentmain(String args) throws Exception {
		premain(args);
	}

	public static void main(String[] args) throws Exception {
		String s = args.length > 0 ? args[0] : "start";
		premain(s);
		// Keeps the process alive after starting, since the connector threads alone may not.
		while (true)
			Thread.sleep(10);
	}
}
