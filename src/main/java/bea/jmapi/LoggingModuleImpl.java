/*
 * Represents one native logging module by its index. Level names come from the logging system's
 * ordered level list, and a level's position in that list is the value stored natively.
 */
package bea.jmapi;

import com.bea.jvm.LoggingModule;
import com.bea.jvm.LoggingSystem;

import java.util.Arrays;
import java.util.Collection;

public class LoggingModuleImpl implements LoggingModule {

	private final LoggingSystem logSys;
	private final String[] aliases;
	private final int index, defaultLevel;
	
	LoggingModuleImpl(LoggingSystem logSys, String[] aliases, int index, int defaultLevel) {
		this.aliases = aliases;
		this.index = index;
		this.defaultLevel = defaultLevel;
		this.logSys = logSys;
	}
	
	public String getName() {
		// The first alias is the name, so the aliases array must not be empty.
		return aliases[0];
	}

	public Collection getAliases() {
		return Arrays.asList(aliases);
	}

	public String getDefaultLevel() {
		return getNameOfLevel(defaultLevel);
	}

	public String getLevel() {
		return getNameOfLevel(getVerbosity(index));
	}

	public void setLevel(String level){
		// Upper-cases before lookup, so a lower-case name matches its upper-case entry; an unknown
		// name throws IllegalArgumentException.
		level = level.toUpperCase();
		if (!logSys.getLevels().contains(level)) {
			throw new IllegalArgumentException("bad level: "+level);
		}
		setVerbosity(index, getIndexOfLevel(level));
	}

	public boolean isVerbose(){
		return getIndexOfLevel(getLevel()) > defaultLevel;
	}

	/**
	 * Turning off sets the level just below the default, or index 0 when the default is 0. Turning
	 * on keeps a level already above the default, else sets default plus one; default 2 and
	 * current 1 give index 3.
	 */
	public void setVerbose(boolean value) {
		if (!value) {
			setLevel((String)logSys.getLevels().get(Math.max(0,defaultLevel-1)));
		} else {
			setLevel((String)logSys.getLevels().get(Math.max(getIndexOfLevel(getLevel()),defaultLevel+1)));
		}
	}
	
	private int getIndexOfLevel(String level) {
		return logSys.getLevels().indexOf(level);
	}
	
	private String getNameOfLevel(int levelIndex) {
		return (String)logSys.getLevels().get(levelIndex);
	}
	
	private static native int getVerbosity(int moduleIndex);
	private static native void setVerbosity(int moduleIndex, int levelIndex);

	public String toString(){
		return getName()+":"+getLevel();
	}
}
