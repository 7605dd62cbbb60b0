/*
 * Describes one logging area by name and aliases, with settable level and verbosity.
 */
package com.bea.jvm;

import java.util.Collection;

public interface LoggingModule {

	public abstract String getName();

	public abstract Collection getAliases();

	public abstract String getDefaultLevel();

	public abstract String getLevel();

	/**
	 * LoggingSystem.getLevels lists the accepted levels.
	 */
	public abstract void setLevel(String level);

	public abstract boolean isVerbose();

	public abstract void setVerbose(boolean verbose);

}
