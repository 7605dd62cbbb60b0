/*
 * Stand-in for sun.management.snmp.AdaptorBootstrap, the SNMP adaptor of the JDK's management agent (removed from
 * the JDK in 15). It answers SNMP v2c GET and GETNEXT over UDP for a few scalars of the JVM-MANAGEMENT-MIB,
 * read from this JVM's java.lang.management beans at each request; the protocol is org.snmp4j's.
 */
package sun.management.snmp;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Supplier;

import jdk.internal.agent.AgentConfigurationError;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public final class AdaptorBootstrap implements CommandResponder {

	/** The jvmMgtMIBObjects branch of JVM-MANAGEMENT-MIB. */
	private static final String MIB = "1.3.6.1.4.1.42.2.145.3.163.1.1.";

	/** The scalars served, in OID order, each read when asked for. */
	private static final TreeMap<OID, Supplier<Variable>> SCALARS = new TreeMap<OID, Supplier<Variable>>();
	static {
		SCALARS.put(new OID(MIB + "1.1.0"), // jvmClassesLoadedCount
				() -> new Gauge32(ManagementFactory.getClassLoadingMXBean().getLoadedClassCount()));
		SCALARS.put(new OID(MIB + "2.11.0"), // jvmMemoryHeapUsed
				() -> new Counter64(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed()));
		SCALARS.put(new OID(MIB + "3.1.0"), // jvmThreadCount
				() -> new Gauge32(ManagementFactory.getThreadMXBean().getThreadCount()));
		SCALARS.put(new OID(MIB + "4.11.0"), // jvmRTUptimeMs
				() -> new Counter64(ManagementFactory.getRuntimeMXBean().getUptime()));
	}

	private final Snmp snmp;

	private AdaptorBootstrap(Snmp snmp) {
		this.snmp = snmp;
	}

	/**
	 * Starts the adaptor on the given UDP port, on the address of the property
	 * com.sun.management.snmp.interface (localhost if not set).
	 */
	public static AdaptorBootstrap initialize(String port, Properties props) {
		try {
			// Only the interface property is read here; the JDK's adaptor also read the ACL and
			// trap-port properties, which this one ignores.
			InetAddress address = InetAddress.getByName(props.getProperty("com.sun.management.snmp.interface", "localhost"));
			MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
			dispatcher.addMessageProcessingModel(new MPv2c());
			Snmp snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress(address, Integer.parseInt(port))));
			AdaptorBootstrap adaptor = new AdaptorBootstrap(snmp);
			snmp.addCommandResponder(adaptor);
			snmp.listen();
			return adaptor;
		} catch (IOException e) {
			throw new AgentConfigurationError(AgentConfigurationError.CONNECTOR_SERVER_IO_ERROR, e, e.toString());
		}
	}

	/** Stops the adaptor and frees its port. */
	public void terminate() {
		try {
			snmp.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	public void processPdu(CommandResponderEvent event) {
		PDU request = event.getPDU();
		// Only GET and GETNEXT are answered; SET and GETBULK go unanswered, while the JDK's
		// adaptor replied to them.
		if (request == null || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT)) {
			return;
		}
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		for (VariableBinding vb : response.getVariableBindings()) {
			OID oid = vb.getOid();
			if (request.getType() == PDU.GETNEXT) {
				oid = SCALARS.higherKey(oid);
			}
			Supplier<Variable> value = oid == null ? null : SCALARS.get(oid);
			if (value != null) {
				vb.setOid(oid);
				vb.setVariable(value.get());
			} else {
				vb.setVariable(request.getType() == PDU.GETNEXT ? Null.endOfMibView : Null.noSuchObject);
			}
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
					event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
					event.getStateReference(), new StatusInformation());
			event.setProcessed(true);
		} catch (Exception e) {
			// the request goes unanswered, as a lost datagram
		}
	}
}
