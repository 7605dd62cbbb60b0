/*
 * Runs one management server through its whole life in a fixed order, set by `@Order`: start with
 * JMX, SNMP and autodiscovery, query it, stop it, then start and stop it again in three other
 * ways. The static ports and the multicast socket are set up in `loopback` before any test and are
 * shared by the ordered tests. Tests 2 and 3 rely on the server that test 1 started. From test 4
 * on, each test uses a new free port and stops the server again before the next one starts.
 */
package bea.jrockit.management.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.lansatra.common.jdp.JDPPacket;
import com.lansatra.management.jdp.JDPServer;

import jdk.internal.agent.Agent;

/**
 * The management server in this JVM, on loopback: started by premain once, serving JMX, SNMP and a JDP
 * announcement of its port (to the group and ttl 0 that the surefire argLine sets), stopped by "stop", and started
 * again by the VM's agent starter, by class name and by a jar name relative to the working directory, and on the
 * older Java path.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {

	/**
	 * The TCP port for JMX and the UDP port for SNMP, both reserved once and used by the first
	 * three tests.
	 */
	static int port, snmpPort;

	/**
	 * Member of the announcement group, read by the SNMP/JDP test and closed in `leave`.
	 */
	static MulticastSocket jdp;

	@BeforeAll
	static void loopback() throws IOException {
		System.setProperty("com.sun.management.jmxremote.host", "127.0.0.1");
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		port = freePort();
		// A UDP socket on port 0 reserves a free SNMP port; it is closed so the server can bind
		// it.
		try (DatagramSocket s = new DatagramSocket(0)) {
			snmpPort = s.getLocalPort();
		}
		// joined before the server starts, so that its first announcement waits here
		jdp = new MulticastSocket(JDPPacket.DEFAULT_PORT);
		// The group address comes from the JDP server's address property; the socket address port
		// is ignored when joining, and a null interface lets the system choose.
		jdp.joinGroup(new InetSocketAddress(InetAddress.getByName(System.getProperty(JDPServer.PROPERTY_ADDRESS)), 0), null);
		// A `receive` with nothing arriving throws after 10 seconds instead of hanging the test.
		jdp.setSoTimeout(10000);
	}

	@AfterAll
	static void leave() {
		jdp.close();
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static JMXConnector connect(int port) throws IOException {
		return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"));
	}

	/**
	 * Reads the Runtime bean's VmName through a new connection that is always closed; matching
	 * this JVM's name shows the server serves this process.
	 */
	static String vmName(int port) throws Exception {
		try (JMXConnector c = connect(port)) {
			return (String) c.getMBeanServerConnection().getAttribute(new ObjectName("java.lang:type=Runtime"), "VmName");
		}
	}

	@Test
	@Order(1)
	void premainStartsOnce() throws Exception {
		Main.premain("port=" + port + ",authenticate=false,ssl=false,autodiscovery=true,snmp.port=" + snmpPort, null);
		assertEquals(ManagementFactory.getRuntimeMXBean().getVmName(), vmName(port));
		// A second `premain` is ignored while the server runs: nothing listens on the new port, so
		// connecting is refused.
		int other = freePort();
		Main.premain("port=" + other + ",authenticate=false,ssl=false");
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", other).close());
	}

	@Test
	@Order(2)
	void snmpAnswersUptimeAndJdpCarriesThePort() throws Exception {
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")))) {
			snmp.listen();
			// SNMP v2c with community "public" and a 3-second timeout.
			CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + snmpPort), new OctetString("public"));
			target.setVersion(SnmpConstants.version2c);
			target.setTimeout(3000);
			PDU get = new PDU();
			get.add(new VariableBinding(new OID("1.3.6.1.4.1.42.2.145.3.163.1.1.4.11.0")));
			long before = ManagementFactory.getRuntimeMXBean().getUptime();
			long uptime = snmp.get(get, target).getResponse().get(0).getVariable().toLong();
			// The reported uptime must lie between this JVM's uptime read just before the request
			// and just after the reply.
			assertTrue(uptime >= before && uptime <= ManagementFactory.getRuntimeMXBean().getUptime(), before + " " + uptime);
		}
		// other JVMs of this host may announce on the group too: the first that names this port, or a timeout
		DatagramPacket d = new DatagramPacket(new byte[1024], 1024);
		JDPPacket announced;
		do {
			jdp.receive(d);
			// The first two bytes of each datagram are skipped; the packet is decoded from the
			// rest of the received length.
			announced = new JDPPacket(Arrays.copyOfRange(d.getData(), 2, d.getLength()));
		} while (announced.getPort() != port);
		assertTrue(announced.supportsJMX());
	}

	@Test
	@Order(3)
	void stopStopsTheConnector() throws Exception {
		Main.premain("stop");
		// After "stop" the connector is gone, so connecting fails with an `IOException`.
		assertThrows(IOException.class, () -> connect(port).close());
	}

	static void agentStarterStarts(String id) throws Exception {
		// Reaches the VM's agent starter by reflection; `startAgent` is static, so `invoke` gets
		// null as the target.
		Method start = Class.forName("jrockit.management.AgentStarter").getDeclaredMethod("startAgent", String.class, String.class);
		start.setAccessible(true);
		int again = freePort();
		start.invoke(null, id, "port=" + again + ",authenticate=false,ssl=false");
		assertEquals(ManagementFactory.getRuntimeMXBean().getVmName(), vmName(again));
		// Stops the server again so the next ordered test can start its own.
		Main.premain("stop");
	}

	@Test
	@Order(4)
	void agentStarterStartsTheServerByClassName() throws Exception {
		agentStarterStarts(Main.class.getName());
	}

	@Test
	@Order(5)
	void agentStarterFindsARelativeJarNameInTheWorkingDirectory() throws Exception {
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Main.class.getName());
		// A temp file created under the relative directory "target" has a relative path, so the
		// starter must resolve it against the working directory.
		Path jar = Files.createTempFile(Path.of("target"), "agent", ".jar");
		// The jar holds only a manifest naming `Main` as main class; the stream is closed straight
		// away.
		new JarOutputStream(Files.newOutputStream(jar), m).close();
		try {
			agentStarterStarts(jar.toString());
		} finally {
			Files.delete(jar);
		}
	}

	@Test
	@Order(6)
	void startsAgainOnTheOlderJavaPath() throws Exception {
		// Sets the management properties' Java version to "1.5.0" so `premain` takes the older
		// path; the real version is put back in `finally`.
		Properties p = Agent.getManagementProperties();
		p.setProperty("java.version", "1.5.0");
		try {
			int again = freePort();
			try {
				Main.premain("port=" + again + ",authenticate=false,ssl=false");
			} catch (Error e) {
				// the local server's refusal throws itself again when asked for its message
				fail(e.getClass().getName());
			}
			assertEquals(ManagementFactory.getRuntimeMXBean().getVmName(), vmName(again));
			Main.premain("stop");
		} finally {
			p.setProperty("java.version", System.getProperty("java.version"));
		}
	}
}
