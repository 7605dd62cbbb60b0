/*
 * Stand-in for the original VM's latency recorder (behind com.bea.jrockit.latency.impl): the producers registered
 * with their event types read from their descriptors, the events recorded while recording is on, and the switch
 * that turns recording on, which is licensed (Latency Analyzer) and checked as the VM did.
 */
package vmstub;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.bea.jrockit.latency.RecordingManager;

import jrockit.jra.Latency;
import jrockit.vm.ProcessHandler;

public final class LatencyRecorder {

	/** Event type names by event type id, per registered producer id. */
	static final Map<Short, Map<Integer, String>> producers = new HashMap<Short, Map<Integer, String>>();

	/** The events recorded, each as { start time, end time, producer id, event type id, level id, values }. */
	static final List<Object[]> events = new ArrayList<Object[]>();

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

	static synchronized void register(short id, String descriptorPath) {
		Map<Integer, String> types = new HashMap<Integer, String>();
		if (descriptorPath != null) {
			try {
				NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(descriptorPath))
					.getElementsByTagName("event");
				for (int i = 0; i < list.getLength(); i++) {
					Element e = (Element) list.item(i);
					types.put(Integer.valueOf(e.getAttribute("id")), e.getAttribute("name"));
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("bad descriptor " + descriptorPath + ": " + e, e);
			}
		}
		producers.put(Short.valueOf(id), types);
	}

	static synchronized void unregister(short id) {
		producers.remove(Short.valueOf(id));
	}

	static synchronized void record(long startTime, short producerId, int eventTypeId, short levelId,
			byte[] valueBytes) {
		events.add(new Object[] { Long.valueOf(startTime), Long.valueOf(System.nanoTime()), Short.valueOf(producerId),
			Integer.valueOf(eventTypeId), Short.valueOf(levelId), valueBytes });
	}
}
