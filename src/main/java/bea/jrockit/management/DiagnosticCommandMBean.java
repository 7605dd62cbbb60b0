/*
 * JMX interface for listing, describing and running diagnostic commands. The execute variants
 * return the command's output text, while the executeDefault variants return nothing. Commands
 * take no arguments, one argument string, or a map of named parameter values. BeanBase reads
 * MBEAN_NAME to build the bean's ObjectName.
 */
package bea.jrockit.management;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;

public interface DiagnosticCommandMBean {

	static final String MBEAN_NAME = "bea.jrockit.management:type=DiagnosticCommand"; 
	
	List<String> getAllCommands();

	String getHelp(String command);

	String getDescription(String command);

	/**
	 * Each element has the items command, name, description, isRequired, type and defaultValue.
	 */
	Collection<CompositeData> getParameters(String command);

	void executeDefault(String command) throws IllegalArgumentException, RuntimeException ;

	void executeDefault(String command, String params) throws IllegalArgumentException, RuntimeException ;

	void executeDefault(String command, Map<String, Object> params) throws IllegalArgumentException, RuntimeException ;

	String execute(String command) throws IllegalArgumentException, RuntimeException ;

	String execute(String command, String params) throws IllegalArgumentException, RuntimeException ;

	String execute(String command, Map<String, Object> params) throws IllegalArgumentException, RuntimeException ;

}
