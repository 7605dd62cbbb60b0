/*
 * Stand-in for the original VM's natives of bea.jmapi.DiagnosticCommandImpl: this JVM's own diagnostic commands, run
 * through its com.sun.management:type=DiagnosticCommand bean, with the VM's command names print_threads and
 * runsystemgc mapped onto Thread.print and GC.run. The VM's licensed commands (recordings, the memory leak server) are
 * refused, as the VM refused them, by the licence check of their component.
 */
package vmstub;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.Descriptor;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.NotAvailableException;

import jrockit.vm.ProcessHandler;

public final class DiagnosticCommandImplNatives {

	/** The VM's command names and the commands of this JVM they run as. */
	private static final String[][] MAPPED = { { "print_threads", "Thread.print" }, { "runsystemgc", "GC.run" } };

	/** The VM's licensed commands and the licensed component each one runs. */
	private static final String[][] LICENSED = { { "startjrarecording", ProcessHandler.COMPONENT_JRA },
		{ "jrarecording", ProcessHandler.COMPONENT_JRA }, { "stopjrarecording", ProcessHandler.COMPONENT_JRA },
		{ "checkjrarecording", ProcessHandler.COMPONENT_JRA }, { "memleakserver", ProcessHandler.COMPONENT_MEMLEAK } };

	private static Map<String, MBeanOperationInfo> commands;

	private DiagnosticCommandImplNatives() {
	}

	private static ObjectName bean() throws Exception {
		return new ObjectName("com.sun.management:type=DiagnosticCommand");
	}

	/** This JVM's diagnostic commands by name: the operations of its DiagnosticCommand bean. */
	private static synchronized Map<String, MBeanOperationInfo> commands() throws Exception {
		if (commands == null) {
			commands = new TreeMap<String, MBeanOperationInfo>();
			for (MBeanOperationInfo op : ManagementFactory.getPlatformMBeanServer().getMBeanInfo(bean()).getOperations()) {
				commands.put((String) op.getDescriptor().getFieldValue("dcmd.name"), op);
			}
		}
		return commands;
	}

	/** The command of this JVM that a name stands for, or the name itself. */
	private static String target(String name) {
		for (String[] m : MAPPED) {
			if (m[0].equals(name)) {
				return m[1];
			}
		}
		return name;
	}

	private static MBeanOperationInfo operation(String name) throws Exception {
		MBeanOperationInfo op = commands().get(target(name));
		if (op == null) {
			throw new NotAvailableException("no diagnostic command " + name);
		}
		return op;
	}

	/**
	 * Runs one of this JVM's diagnostic commands (by its own name) with arguments in its command-line form and
	 * returns its output. An argument it refuses throws IllegalArgumentException.
	 */
	static String run(String name, String args) throws Exception {
		MBeanOperationInfo op = operation(name);
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			if (op.getSignature().length == 0) {
				if (args.length() > 0) {
					throw new IllegalArgumentException("Unknown argument '" + args + "' in diagnostic command.");
				}
				return (String) server.invoke(bean(), op.getName(), null, null);
			}
			return (String) server.invoke(bean(), op.getName(), new Object[] { new String[] { args } },
				new String[] { String[].class.getName() });
		} catch (RuntimeMBeanException e) {
			throw e.getTargetException();
		} catch (MBeanException e) {
			throw e.getTargetException();
		}
	}

	public static String[] getAvailableCommandNames(Object self) throws Exception {
		List<String> names = new ArrayList<String>(commands().keySet());
		for (String[] m : MAPPED) {
			names.add(m[0]);
		}
		return names.toArray(new String[names.size()]);
	}

	/** The licensed component a command of the VM runs, or null. */
	private static String component(String name) {
		for (String[] l : LICENSED) {
			if (l[0].equals(name)) {
				return l[1];
			}
		}
		return null;
	}

	public static String getDescription(Object self, String command) throws Exception {
		if (component(command) != null) {
			return "needs a licence for " + component(command);
		}
		return (String) operation(command).getDescriptor().getFieldValue("dcmd.description");
	}

	/**
	 * The arguments and options of the command, as this JVM describes them; runsystemgc has the VM's parameter full,
	 * and this JVM's GC.run always collects the whole heap.
	 */
	public static DiagnosticCommand.Parameter[] getParameters0(Object self, String command) throws Exception {
		Constructor<DiagnosticCommand.Parameter> c = DiagnosticCommand.Parameter.class.getDeclaredConstructor(
			String.class, String.class, int.class, boolean.class, Object.class);
		c.setAccessible(true);
		List<DiagnosticCommand.Parameter> res = new ArrayList<DiagnosticCommand.Parameter>();
		if (command.equals("runsystemgc")) {
			res.add(c.newInstance("full", "collect the whole heap (always done here)", 'Z', false, Boolean.TRUE));
		}
		Descriptor args = (Descriptor) operation(command).getDescriptor().getFieldValue("dcmd.arguments");
		for (String name : args == null ? new String[0] : args.getFieldNames()) {
			Descriptor a = (Descriptor) args.getFieldValue(name);
			String type = (String) a.getFieldValue("dcmd.arg.type");
			Object value = defaultValue((String) operation(command).getDescriptor().getFieldValue("dcmd.help"), name,
				type);
			int t = 'L';
			if (type.equals("BOOLEAN")) {
				t = 'Z';
				value = value == null ? null : Boolean.valueOf((String) value);
			} else if (type.equals("INT") || type.equals("JLONG")) {
				t = 'J';
				value = value == null ? null : Long.valueOf((String) value);
			}
			res.add(c.newInstance(name, a.getFieldValue("dcmd.arg.description"), t,
				Boolean.parseBoolean(String.valueOf(a.getFieldValue("dcmd.arg.isMandatory"))), value));
		}
		return res.toArray(new DiagnosticCommand.Parameter[res.size()]);
	}

	/**
	 * The default of an argument as the command's help text gives it: "\tname : [optional] text (TYPE, default)";
	 * null if it has none.
	 */
	private static String defaultValue(String help, String name, String type) {
		for (String line : help.split("\n")) {
			int at = line.lastIndexOf("(" + type + ", ");
			if (line.startsWith("\t" + name + " : ") && at > 0 && line.endsWith(")")) {
				String value = line.substring(at + type.length() + 3, line.length() - 1);
				return value.equals("no default value") ? null : value;
			}
		}
		return null;
	}

	/**
	 * Runs "name args" and writes its output to the descriptor, or to standard output for null. The argument of help
	 * and the parameter full of runsystemgc are turned into this JVM's terms.
	 */
	public static void execute(Object self, String command, FileDescriptor fd) throws Exception {
		command = command.trim();
		int sp = command.indexOf(' ');
		String name = sp < 0 ? command : command.substring(0, sp);
		String args = sp < 0 ? "" : command.substring(sp + 1).trim();
		String refusal = component(name) == null ? null : ProcessHandler.checkLicenseForComponent(component(name));
		if (refusal == null && args.contains("latency=true")) {
			refusal = LatencyRecorder.startRecording();
		}
		if (refusal != null) {
			throw new SecurityException(refusal);
		}
		if (name.equals("help")) {
			args = target(args);
		} else if (name.equals("runsystemgc")) {
			List<String> rest = new ArrayList<String>();
			for (String a : args.split("\\s+")) {
				// Refused because this JVM's GC.run always collects the whole heap, whereas the
				// VM's runsystemgc with full=false collected less than that.
				if (a.equals("full=false")) {
					throw new IllegalArgumentException("runsystemgc: this JVM collects only the whole heap on request");
				} else if (!a.equals("full") && !a.equals("full=true") && a.length() > 0) {
					rest.add(a);
				}
			}
			args = String.join(" ", rest);
		}
		byte[] out = run(name, args).getBytes(StandardCharsets.UTF_8);
		if (fd == null) {
			System.out.write(out);
			System.out.flush();
		} else {
			write(fd, out);
		}
	}

	/** Writes to the caller's descriptor without closing it. */
	private static void write(FileDescriptor fd, byte[] out) throws IOException {
		new FileOutputStream(fd).write(out);
	}
}
