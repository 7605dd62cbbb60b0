/*
 * Stand-in for the original VM's latency recorder (behind com.bea.jrockit.latency.impl): the descriptors of the
 * producers registered, read for their event types, and the switch that turns recording on, which is licensed
 * (Latency Analyzer) and checked as the VM did. Nothing here reads recorded events, so none are kept.
 */
package vmstub;

import java.io.File;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.bea.jrockit.latency.RecordingManager;

import jrockit.jra.Latency;
import jrockit.vm.ProcessHandler;

public final class LatencyRecorder {

	/**
	 * Turns latency recording on, as the VM did when a recording with latency data (latency=true) started: only with a licence
	 * for the Latency Analyzer. Returns null when recording is on, or else the licence check's message. The VM's
	 * producer (created by the VM at its start) is created first if it is not there, as events are made with it.
	 */
	public static String startRecording() throws ReflectiveOperationException {
		String refusal = ProcessHandler.checkLicenseForComponent(ProcessHandler.COMPONENT_LATENCY);
		if (refusal != null) {
			return refusal;
		}
		if (Latency.getJRockitProducer() == null) {
			Latency.createJRockitProducer();
		}
		Field f = RecordingManager.class.getDeclaredField("recordingEnabled");
		f.setAccessible(true);
		f.setBoolean(null, true);
		return null;
	}

	/** Reads the event types of a producer's descriptor; a malformed descriptor is refused. */
	static void register(String descriptorPath) {
		if (descriptorPath != null) {
			try {
				NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(descriptorPath))
					.getElementsByTagName("event");
				for (int i = 0; i < list.getLength(); i++) {
					Integer.valueOf(((Element) list.item(i)).getAttribute("id"));
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("bad descriptor " + descriptorPath + ": " + e, e);
			}
		}
	}
}
