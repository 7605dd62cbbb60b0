/*
 * Stand-in for the original VM's natives of bea.jmapi.LoggingSystemImpl: the log modules are the tags of this JVM's
 * unified logging and the levels its log levels, read with the diagnostic command VM.log. A module's level is the
 * level of its tag ("tag*") on this JVM's standard output log (output #0).
 */
package vmstub;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.bea.jvm.LoggingModule;
import com.bea.jvm.LoggingSystem;

public final class LoggingSystemImplNatives {

	private static List<String> tags;

	private static List<String> levels;

	private LoggingSystemImplNatives() {
	}

	/** The rest of the line of "VM.log list" that starts with the given text. */
	private static String listed(String list, String start) {
		for (String line : list.split("\n")) {
			if (line.trim().startsWith(start)) {
				return line.trim().substring(start.length()).trim();
			}
		}
		throw new IllegalStateException("VM.log list gives no " + start);
	}

	/** This JVM's log tags, and its levels from off to the most verbose. */
	private static synchronized void read() throws Exception {
		if (tags == null) {
			String list = DiagnosticCommandImplNatives.run("VM.log", "list");
			tags = Arrays.asList(listed(list, "Available log tags:").split(",\\s*"));
			List<String> l = new ArrayList<String>(Arrays.asList(listed(list, "Available log levels:").split(",\\s*")));
			l.remove("off");
			Collections.reverse(l);
			l.add(0, "off");
			levels = l;
		}
	}

	static String tag(int module) throws Exception {
		read();
		return tags.get(module);
	}

	static String level(int index) throws Exception {
		read();
		return levels.get(index);
	}

	/**
	 * The level index of a tag on output #0: the last of its selections ("all", "tag" or "tag*") in the output's
	 * configuration.
	 */
	static int levelOf(String tag) throws Exception {
		read();
		String config = listed(DiagnosticCommandImplNatives.run("VM.log", "list"), "#0:").split("\\s+")[1];
		int level = 0;
		for (String selection : config.split(",")) {
			int eq = selection.indexOf('=');
			String what = eq < 0 ? selection : selection.substring(0, eq);
			if (what.equals("all") || what.equals(tag) || what.equals(tag + "*")) {
				level = levels.indexOf(eq < 0 ? "info" : selection.substring(eq + 1));
			}
		}
		return level;
	}

	public static LoggingModule[] getVerboseModules(LoggingSystem system) throws Exception {
		read();
		Constructor<?> c = Class.forName("bea.jmapi.LoggingModuleImpl").getDeclaredConstructor(LoggingSystem.class,
			String[].class, int.class, int.class);
		c.setAccessible(true);
		LoggingModule[] modules = new LoggingModule[tags.size()];
		for (int i = 0; i < modules.length; i++) {
			modules[i] = (LoggingModule) c.newInstance(system, new String[] { tags.get(i) }, i, levelOf(tags.get(i)));
		}
		return modules;
	}

	public static String[] getLogLevels() throws Exception {
		read();
		String[] res = new String[levels.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = levels.get(i).toUpperCase(Locale.ROOT);
		}
		return res;
	}
}
