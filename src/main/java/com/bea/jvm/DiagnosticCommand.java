package com.bea.jvm;

import bea.jmapi.DiagnosticCommandImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class provides access to the diagnostic commands available within the JVM.
 * <p>
 * A command is executed by its name, with its arguments given either as a
 * preformatted string, as a collection of {@link Parameter} objects or as a
 * map of parameter names to values. Results are returned as an unparsed string
 * or written to an <i>OutputStream</i>.
 * </p>
 */

public abstract class DiagnosticCommand implements Describable {
	/**
	 * @return a new diagnostic command implementation
	 */	
	public static DiagnosticCommand getDiagnosticCommand () {
		// Each call constructs a fresh implementation, which rebuilds the command table from
		// getAvailableCommandNames(). Callers that need one shared table must keep the instance
		// themselves.
		return new DiagnosticCommandImpl();
	}

	/**
	 * Separates the command name from its argument string. command() relies on the name itself
	 * never containing this character.
	 */
	private static final String SEP = " ";
	/**
	 * This calls the abstract getAvailableCommandNames() while the subclass is still being
	 * constructed. That method therefore must not depend on subclass instance fields, which are
	 * not yet initialized. A duplicate name keeps a single entry.
	 */
	protected DiagnosticCommand() {
		final String[] cmds = getAvailableCommandNames();
		final HashMap map = new HashMap();
		for (int i = 0, n = cmds.length; i < n; i++)
			map.put(cmds[i], new Command(cmds[i]));
		// The table is fixed here. Names outside it are reached only through getCommand, as hidden
		// commands.
		this.commands = Collections.synchronizedMap(map);
	}

	/**
	 * A read-only live view of the available commands. Hidden commands from getCommand never
	 * appear in it.
	 */
	public Collection getCommands () {
		return Collections.unmodifiableCollection(commands.values());
	}

	/** Return the diagnostic command object with the given name. A command
	 *  that is not among the available ones is returned as a hidden command
	 *  if a description can be obtained for it.
	 */
	public Command getCommand (String name)
		throws NotAvailableException
	{
		// An unknown name is probed via getDescription. On success a new hidden Command is built
		// on every call and never stored, so two lookups of the same name return distinct objects.
		Command c = (Command)commands.get(name);
		if (c == null) {
			try {
				getDescription(name); // just to test the validity
				c = new Command(name, true);
			} catch (NotAvailableException e) {
				// Replaces the probe's exception with one whose message is just the name, so the
				// original message is dropped.
				throw new NotAvailableException(name);
			}
		}
		return c;
	}

	public abstract String[] getAvailableCommandNames ();

	/**
	 * Builds "name params". The name ends at the first space, so a name containing one is refused.
	 * Example: "cmd" with "a=1 b=2" gives "cmd a=1 b=2". An empty params string leaves a trailing
	 * space.
	 */
	private String command (String command, String params) {
		if (command.indexOf(' ') != -1)
			throw new IllegalArgumentException("Invalid command name: " + command);
		return command + SEP + params;
	}

	/**
	 * Joins each Parameter as name=value, separated by single spaces. Every element must be a
	 * Parameter, or a ClassCastException is thrown. Example: Parameter("n", 5) and Parameter("s",
	 * "a b") give n=5 s="a b". An empty collection yields "".
	 */
	private String params (Collection params) {
		final StringBuffer buf = new StringBuffer();
		final Iterator i = params.iterator();
		while (i.hasNext()) {
			Parameter p = (Parameter)i.next();
			buf.append(p.getName()).append('=').append(p.param()).append(' ');
		}
		// drop the trailing separator, if any
		if (buf.length() > 0)
			buf.setLength(buf.length() - 1);
		return buf.toString();
	}

	/**
	 * Keys must be Strings. Values go through Parameter(String, Object), so their type code comes
	 * from typeFor. Output order follows the map's iteration order.
	 */
	private String params (Map params) {
		final ArrayList res = new ArrayList();
		final Iterator i = params.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry)i.next();
			res.add(new Parameter((String)e.getKey(), e.getValue()));
		}
		return params(res);
	}
	/*===========================================================================*
	 * Methods taking the arguments as a preformatted string, a collection
	 * of parameters or a map of parameter names to values.
	 *===========================================================================*/

	public abstract void execute (String param, OutputStream os)
		throws IllegalArgumentException, RuntimeException, java.io.IOException;

	public void execute (String command, String params, OutputStream os)
		throws IllegalArgumentException, RuntimeException, java.io.IOException
	{
		// These overloads only build the command string. The work is always done by the abstract
		// execute(String, OutputStream) or executeDefault(String).
		execute(command(command, params), os);
	}

	public void execute (String command, java.util.Collection params, OutputStream os)
		throws IllegalArgumentException, RuntimeException, java.io.IOException
	{
		execute(command(command, params(params)), os);
	}

	public void execute (String command, java.util.Map params, OutputStream os)
		throws IllegalArgumentException, RuntimeException, java.io.IOException
	{
		execute(command(command, params(params)), os);
	}

	public abstract void executeDefault (String param)
		throws IllegalArgumentException, RuntimeException;

	public void executeDefault (String command, String params)
		throws IllegalArgumentException, RuntimeException
	{
		executeDefault(command(command, params));
	}

	public void executeDefault (String command, java.util.Collection params)
		throws IllegalArgumentException, RuntimeException
	{
		executeDefault(command(command, params(params)));
	}

	public void executeDefault (String command, java.util.Map params)
		throws IllegalArgumentException, RuntimeException
	{
		executeDefault(command(command, params(params)));
	}

	/**
	 * Buffers all output in memory (2048 bytes at first, growing as needed) and decodes it with
	 * getDefaultEncoding(). An IOException, including one for an unsupported charset name, becomes
	 * a RuntimeException that carries only its message and not the cause.
	 */
	public String execute (String param)
		throws IllegalArgumentException, RuntimeException
	{
		try {
			final ByteArrayOutputStream bos =
				new ByteArrayOutputStream(2048);
			execute(param, bos);

			return bos.toString(getDefaultEncoding());
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public String execute (String command, String params)
		throws IllegalArgumentException, RuntimeException
	{
		return execute(command(command, params));
	}

	public String execute (String command, java.util.Collection params)
		throws IllegalArgumentException, RuntimeException
	{
		return execute(command(command, params(params)));
	}

	public String execute (String command, java.util.Map params)
		throws IllegalArgumentException, RuntimeException
	{
		return execute(command(command, params(params)));
	}

	/**
	 * Overrides must return a charset name that ByteArrayOutputStream.toString(String) accepts.
	 */
	protected String getDefaultEncoding () {
		return "UTF-8"; 
	}

	/**
	 * Describe the parameter of a command.
	 */
	public static class Parameter implements com.bea.jvm.Describable {
		/**
		 * The value starts out equal to the default.
		 */
		Parameter (String name, String description, int type, boolean required, Object defaultValue) {
			this(name, description, type, required, defaultValue, defaultValue);
		}

		/**
		 * real constructor
		 */
		Parameter (String name, String description, int type, boolean required, Object defaultValue, Object value) {
			this.name = name;
			this.description = description;
			this.type = type;
			this.required = required;
			this.defaultValue = defaultValue;
			this.value = value;
		}

		/**
		 * make a parameter with a set default
		 */
		private Parameter (String name, int type, Object value) {
			// Used by the public constructors. These parameters have no description and are not
			// required, and the given value doubles as the default.
			this(name, null, type, false, value, value);
		}

		/**
		 * make an integer parameter
		 */
		public Parameter (String name, int value) {
			this(name, 'I', new Integer(value));
		}

		/**
		 * make a long integer parameter
		 */
		public Parameter (String name, long value) {
			this(name, 'J', new Long(value));
		}
		
		/**
		 * make a real parameter
		 */
		public Parameter (String name, double value) {
			this(name, 'D', new Double(value));
		}

		/**
		 * make a boolean parameter
		 */
		public Parameter (String name, boolean value) {
			this(name, 'Z', new Boolean(value));
		}

		/**
		 * make a parameter whose type is taken from the value
		 */
		public Parameter (String name, Object value) {
			// Boxed Integer, Long, Double and Boolean get the same codes as the primitive
			// constructors. Anything else, null included, is typed 'L' and rendered with
			// String.valueOf.
			this(name, typeFor(value), value);
		}

		/**
		 * make a string parameter
		 */
		public Parameter(String name, String value) {
			this(name, 'L', value);
		}
		
		/**
		 * null fails every instanceof test and falls through to 'L'. So do Float, Short and the
		 * other number types.
		 */
		private static int typeFor(Object value) {
			if (value instanceof Integer)
				return 'I';
			else if (value instanceof Long)
				return 'J';
			else if (value instanceof Double)
				return 'D';
			else if (value instanceof Boolean)
				return 'Z';
			else
				return 'L';
		}
		
		/**
		 * Renders the value for the command line. Only a space triggers quoting, which keeps the
		 * value one token: a b becomes "a b" with quotes. Other characters pass through unchanged,
		 * and a null value renders as null.
		 */
		String param() {
			String s = String.valueOf(value);
			// if it contains space, we need to quote it
			if (s.indexOf(' ') != -1)
				s = '\"' + s + '\"';
			return s;
		}

		/**
		 * @return a <b>String</b> containing the parameter description
		 */
		public String getDescription() {
			// Example: name depth, type 'I', not required, default 5, description max gives "depth
			// - (int, 5) max". The default is left out for required parameters or when it is null.
			final StringBuffer buf = new StringBuffer();			
			buf.append(name);			
			buf.append(" - ");
			buf.append('(').append(typeString());
			if (!required && defaultValue != null)
				buf.append(", ").append(defaultValue);
			buf.append(") ").append(description);
			return buf.toString();
		}

		/**
		 * @return the parameter name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return an <b>int</b> with the parameter type 
		 */
		public int getType() {
			return type;
		}

		/**
		 * @return the default value
		 */
		public Object getDefaultValue() {
			return defaultValue;
		}
		
		/**
		 * @return the set value
		 */
		public Object getValue() {
			return value;
		}
		
		/**
		 * @return whether the parameter is required
		 */
		public boolean isRequired() {
			return required;
		}

		/**
		 * @return the parameter class correspondent to the type
		 */
		public Class getTypeClass() {
			// 'L' maps to String. Any code other than the five listed throws IllegalArgumentException.
			switch (type) {
			case 'I' :
				return int.class;
			case 'J' :
				return long.class;
			case 'L' :
				return String.class;
			case 'D' :
				return double.class;
			case 'Z' : 
				return boolean.class;
			default :
				throw new IllegalArgumentException("bad type " + (char)type);
			}
		}

		private String typeString() {
			switch (type) {
			case 'I' :
				return "int";
			case 'J' :
				return "long";
			case 'L' :
				return "string";
			case 'D' :
				return "double";
			case 'Z' :
				return "boolean";
			default :
				throw new IllegalArgumentException("bad type " + (char)type);
			}
		}

		/** The name of the parameter */
		private final String name;
		/** An optional description */
		private final String description;
		/** The type of the parameter */
		private final int type;
		/** The required status of the parameter */
		private final boolean required;
		/** The default value of the parameter */
		private final Object defaultValue;
		/** The value of the parameter */
		private final Object value;
		/**
		 * Uses the same name=value form that params() emits for this parameter.
		 */
		public String toString() {
			final StringBuffer buf = new StringBuffer();
			buf.append(name).append('=').append(param());
			return buf.toString();
		}
	}

	/** Handle for one of the diagnostic commands. */
	public class Command implements com.bea.jvm.Describable {
		/**
		 * Commands from getAvailableCommandNames are never hidden.
		 */
		Command(String name) {
			this(name, false);
		}

		/**
		 * hidden is true only for commands that getCommand creates for names outside the available
		 * list. toString marks them "(internal)".
		 */
		Command(String name, boolean hidden) {
			this.name = name;
			this.hidden = hidden;
		}

		boolean isHidden() { return hidden; }

		// =========================================================
		/**
		 * Execute this command with some provided params.
		 *
		 * @param params are formated as they should be passed
		 *               either to the command line
		 *               or to the correspondent <i>help</i>
		 *               command.
		 *
		 * @return an unparsed string with the result of the command
		 *
		 * @exception IllegalArgumentException if the parameter is invalid
		 * @throws RuntimeException if some internal error ocurred
		 */
		public String  execute (String params)
			throws IllegalArgumentException, RuntimeException
		{ return DiagnosticCommand.this.execute(name, params); }

		/**
		 * Execute this command with some provided params.
		 *
		 * @param params a collection of {@link Parameter} objects
		 * @return an unparsed string with the result of the command
		 *
		 * @exception IllegalArgumentException if the parameter is invalid
		 * @throws RuntimeException if some internal error ocurred
		 */
		public String execute (java.util.Collection params)
			throws IllegalArgumentException, RuntimeException
		{ return execute(DiagnosticCommand.this.params(params)); }

		/**
		 * Keys are parameter names. Values are formatted as in params(Map).
		 */
		public String execute (java.util.Map params)
			throws IllegalArgumentException, RuntimeException
		{ return execute(DiagnosticCommand.this.params(params)); }

		/**
		 * Execute this command with the default params.
		 *
		 * @return an unparsed string with the result of the command
		 *
		 * @throws RuntimeException if some internal error ocurred
		 */
		public String execute ()
			throws IllegalArgumentException, RuntimeException
		{ return DiagnosticCommand.this.execute(name); }

		/**
		 * Calls the help on this object.
		 *
		 * @return an unparsed string with the documentation and syntax of the command
		 */
		public String help ()
		{ return DiagnosticCommand.this.execute("help", name); }

		// =========================================================
		public void executeDefault (String params)
			throws IllegalArgumentException, RuntimeException
		{ DiagnosticCommand.this.executeDefault(name, params); }

		public void executeDefault (java.util.Collection params)
			throws IllegalArgumentException, RuntimeException
		{ executeDefault(DiagnosticCommand.this.params(params)); }

		public void executeDefault (java.util.Map params)
			throws IllegalArgumentException, RuntimeException
		{ executeDefault(DiagnosticCommand.this.params(params)); }

		/**
		 * Sends just the name, with no trailing space, unlike the overloads that take params.
		 */
		public void executeDefault ()
			throws IllegalArgumentException, RuntimeException
		{ DiagnosticCommand.this.executeDefault(name); }

		/**
		 * Runs the help command with this command's name as its argument, i.e. "help name".
		 */
		public void helpDefault ()
		{ DiagnosticCommand.this.executeDefault("help", name); }

		// =========================================================
		/**
		 * Execute this command with some provided params and
		 * results sent to the OutputStream.
		 *
		 * @param params are formated as they should be passed
		 *               either to the command line
		 *               or to the correspondent <i>help</i>
		 *               command.
		 *
		 * @exception IllegalArgumentException if the parameter is invalid
		 * @throws RuntimeException if some internal error ocurred
		 */
		public void execute (String params, OutputStream os)
			throws  IOException,
				IllegalArgumentException, RuntimeException
		{ DiagnosticCommand.this.execute(name, params, os); }

		/**
		 * Execute this command with some provided params and
		 * results sent to the OutputStream.
		 *
		 * @param params a collection of {@link Parameter} objects
		 *
		 * @exception IllegalArgumentException if the parameter is invalid
		 * @throws RuntimeException if some internal error ocurred
		 */
		public void execute (java.util.Collection params, OutputStream os)
			throws  IOException,
				IllegalArgumentException, RuntimeException
		{ execute(DiagnosticCommand.this.params(params), os); }

		/**
		 * An IOException from the stream passes through unwrapped here, unlike in the
		 * String-returning execute.
		 */
		public void execute (java.util.Map params, OutputStream os)
			throws  IOException,
				IllegalArgumentException, RuntimeException
		{ execute(DiagnosticCommand.this.params(params), os); }

		/**
		 * Execute this command with the default params and
		 * results sent to the OutputStream.
		 *
		 * @throws RuntimeException if some internal error ocurred
		 */
		public void execute (OutputStream os)
			throws  IOException,
				IllegalArgumentException, RuntimeException
		{ DiagnosticCommand.this.execute(name, os); }

		/**
		 * Calls the help on this object to write results
		 * into an OutputStream.
		 */
		public void help (OutputStream os)
			throws  IOException
		{ DiagnosticCommand.this.execute("help", name, os); }

		public String getName() { return name; }

		/**
		 * Fetched on the first call and cached. If the fetch throws, nothing is cached and the
		 * next call tries again.
		 */
		public String getDescription() {
			if (description == null)
				description = DiagnosticCommand.this.getDescription(name);
			return description;
		}
		
		/**
		 * Uses the same lazy caching as getDescription. The collection must hold Parameter
		 * objects, since toString casts each element.
		 */
		public Collection getParameters() {
			if (parameters == null)
				parameters = DiagnosticCommand.this.getParameters(name);
			return parameters;
		}

		private final String name;
		private String description;
		private Collection parameters;
		private final boolean hidden;

		/**
		 * Example output: "name : (internal) desc", followed by one tab-indented name=value line
		 * per parameter. This may throw whatever the lazy fetches throw.
		 */
		public String toString() {
			final StringBuffer buf = new StringBuffer();
			buf.append(name).append(" : ");
			if (hidden)
				buf.append("(internal) ");
			
			buf.append(getDescription());

			final Iterator i = getParameters().iterator();
			while (i.hasNext()) {
				Parameter p = (Parameter)i.next();
				buf.append("\n\t").append(p);
			}
			
			return buf.toString();
		}
		
	}

	/**
	 * Lists only the available commands, since hidden ones are not in the table. Each entry's
	 * toString fetches its description and parameters.
	 */
	public String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append("DiagnosticCommands {\n");

		final Iterator i = commands.values().iterator();
		while (i.hasNext()) {
			buf.append(i.next());
			buf.append('\n');
		}

		buf.append('}');

		return buf.toString();
	}
	
	/**
	 * Returns the full listing, so this triggers a description and parameter fetch for every
	 * available command.
	 */
	public String getDescription() {
		return toString();
	}
	abstract public Collection getParameters(String name);

	/**
	 * @return the description of the command
	 */
	abstract public String getDescription(String name);

	/**
	 * Keyed by command name. It is a synchronized wrapper, filled once in the constructor.
	 */
	private final Map commands;
}
