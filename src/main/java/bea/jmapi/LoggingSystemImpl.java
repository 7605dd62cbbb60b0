/*
 * Reads the module list and the ordered level names from native code once, at construction, and
 * exposes both as unmodifiable collections.
 */
package bea.jmapi;

import com.bea.jvm.LoggingModule;
import com.bea.jvm.LoggingSystem;
import com.bea.jvm.NotAvailableException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LoggingSystemImpl implements LoggingSystem {
	
	private Collection modules;
	private List loggingLevels;
	
	public LoggingSystemImpl() {
		// Modules are created before the level list exists, so a module must not read levels while
		// being constructed; their level lookups happen later through getLevels.
		initializeLogs();
		initializeLevels();
	}
	
	private void initializeLevels() {
		loggingLevels = Collections.unmodifiableList(Arrays.asList(getLogLevels()));
	}
	
	private void initializeLogs() {
		LoggingModule[] mods;
		try {
			mods = getVerboseModules(this);
		} catch ( NotAvailableException e ) {
			mods = new LoggingModule[0];
		}
		modules = Collections.unmodifiableCollection(Arrays.asList(mods));
	}

	public List getLevels() {
		return loggingLevels;
	}
	
	public Collection getModules() {
		return modules;
	}
	
	private static native LoggingModule[] getVerboseModules(LoggingSystem system);
	
	private static native String[] getLogLevels();
	
	public String toString() {
		return new StringBuffer().
			append("LoggingSystem(" ).
			append(modules.size()).
			append(" modules, ").
			append(loggingLevels.size()).
			append(" levels)").toString();
	}
}
