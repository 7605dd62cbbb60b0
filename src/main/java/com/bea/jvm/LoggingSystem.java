package com.bea.jvm;

import java.util.Collection;
import java.util.List;

/**
 * Used for getting information about system logging.
 *
 * <p>
 * Providing ease of use in changing the logging levels of targets.
 * </p>
 *
 * 
 */

public interface LoggingSystem {
	/**
	 * Get Logging Modules which are the representation 
	 * of different areas where logging can happen and 
	 * where the output can be turned up or down or off.
	 */
	public abstract Collection getModules();
	
	/**
	 * Get all distinct levels that the logging modules can be set to.
	 * @return the available levels
	 */
	public List getLevels();
}
