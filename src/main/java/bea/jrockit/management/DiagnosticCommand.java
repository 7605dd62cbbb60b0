/*
 * Publishes the VM's diagnostic commands as a management bean: listing and describing commands
 * needs monitor permission, and running them needs control permission. Each call fetches the
 * command facility from the JVM again, and most methods rethrow its NotAvailableException as
 * UnsupportedOperationException. Parameters are returned as open-type composite values with a
 * fixed six-item layout built in the constructor.
 */
package bea.jrockit.management;

import com.bea.jvm.NotAvailableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public class DiagnosticCommand extends BeanBase implements DiagnosticCommandMBean {

	/**
	 * Item names, also used as item descriptions; their order must match the type array in the
	 * constructor and the value array in getParameters.
	 */
	private static final String[] paramOpenNames = new String[] { "command","name","description","isRequired","type","defaultValue" };
	private final CompositeType paramOpenType;
	
	public DiagnosticCommand(JVMManagement mgmt) {
		super(mgmt);
		CompositeType myType = null;
		try {
			myType = new CompositeType(
				"Diagnostic Command Parameters",
				"Diagnostic Command Parameters",
				paramOpenNames, 
				paramOpenNames, 
				new OpenType[] { 
					SimpleType.STRING, 
					SimpleType.STRING,
					SimpleType.STRING,
					SimpleType.BOOLEAN,
					SimpleType.INTEGER, 
					SimpleType.STRING 
				}
			);
		} catch (OpenDataException e) {
			// An OpenDataException here would mean the fixed type definition is invalid, so it is
			// rethrown unchecked and construction fails.
			throw new RuntimeException(e);
		}
		this.paramOpenType = myType;		
	}
	
	private com.bea.jvm.DiagnosticCommand target() {
		return jvm.getDiagnosticCommand();
	}
	
	public String execute(String command) {
		// The permission check runs before the target is fetched, so a denied caller gets a
		// SecurityException even when no command facility exists.
		checkControlAccess();
		try {
			return target().execute(command);
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public String execute(String command, String params) {
		checkControlAccess();
		try {
			return target().execute(command, params);
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public String execute(String command, Map<String, Object> params) {
		checkControlAccess();
		try {
			return target().execute(command, params);
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public void executeDefault(String command) {
		checkControlAccess();
		try {
			target().executeDefault(command);
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public void executeDefault(String command, String params) {
		checkControlAccess();
		try {
			target().executeDefault(command, params);
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public void executeDefault(String command, Map<String, Object> params) {
		checkControlAccess();
		try {
			target().executeDefault(command, params);
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public List<String> getAllCommands() {
		checkMonitorAccess();
		List<String> l = new ArrayList<String>();
		// NotAvailableException is not caught here, so it reaches the caller unwrapped, unlike in
		// the other methods.
		Iterator<?> i = target().getCommands().iterator();
		while (i.hasNext()) {
			com.bea.jvm.DiagnosticCommand.Command c = (com.bea.jvm.DiagnosticCommand.Command) i.next();
			l.add(c.getName());
		}
		return l;
	}

	public String getHelp(String command) {
		checkMonitorAccess();
		try {
			return target().getCommand(command).help();
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public String getDescription(String command) {
		checkMonitorAccess();
		try {
			return target().getCommand(command).getDescription();
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	public Collection<CompositeData> getParameters(String command) {
		checkMonitorAccess();
		try {
			Collection<?> params = target().getCommand(command).getParameters();
			Collection<CompositeData> res = new ArrayList<CompositeData>(params.size());
			Iterator<?> i = params.iterator();
			while (i.hasNext()) {
				com.bea.jvm.DiagnosticCommand.Parameter p = (com.bea.jvm.DiagnosticCommand.Parameter) i.next();
				// Values follow paramOpenNames order. The default value is turned to text with
				// String.valueOf, so a missing default appears as "null", and a type value that
				// does not box to an Integer fails with OpenDataException.
				res.add(new CompositeDataSupport(
					this.paramOpenType,
					paramOpenNames,
					new Object[] {
						command, 
						p.getName(),
						p.getDescription(),
						p.isRequired(),
						p.getType(),
						String.valueOf(p.getDefaultValue()) 
					}
				));
			}
			return res;
		} catch (NotAvailableException e) {
			throw new UnsupportedOperationException(e);
		} catch (OpenDataException e) {
			throw new RuntimeException(e);
		}
	}

}
