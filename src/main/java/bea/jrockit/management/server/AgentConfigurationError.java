package bea.jrockit.management.server;

import jdk.internal.agent.Agent;

/**
 * Sub class of jdk.internal.agent.AgentConfigurationError, exists to ensure that text is printed prettily.
 *
 */

class AgentConfigurationError extends jdk.internal.agent.AgentConfigurationError {

	private static final long serialVersionUID = 11199933L;

	/** Constructs a new <code>AgentConfigurationError</code> to the super class
	 *  using the given error key and parameters
	 *
	 * @param err The error key as specified in the resbundle.
	 * @param params Optional parameters for the error.
	 */
	public AgentConfigurationError(String err, String... params) {
		super(err, params);
	}

	@Override
	public String getMessage() {
		// The message is rebuilt from the error key and parameters through Agent.getText, so it
		// always reads "<error text>: <key text>" and, when parameters exist, ": <params>".
		return error(getError(), getParams());
	}
	@Override
	public String toString() {
		// Delegates to getLocalizedMessage so toString shows only the formatted message, with no
		// class name prefix.
		return getLocalizedMessage();
	}

	// private methods

	private static String error(String msgID) {
		return Agent.getText("agent.err.error") + ": " + Agent.getText(msgID);
	}

	/**
	 * Null or empty params fall back to the key-only form; otherwise params are joined with single
	 * spaces, e.g. {"a","b"} gives "a b".
	 */
	private static String error(String msgID, String[] params) {
		if (params == null || params.length == 0)
			return error(msgID);
		StringBuffer message = new StringBuffer(params[0]);
		for (int i = 1; i < params.length; i++) {
			message.append(" " + params[i]);
		}
		return error(msgID, message.toString());
	}

	private static String error(String msgID, String params) {
		return (Agent.getText("agent.err.error") + ": " + Agent.getText(msgID) +
				": " + params);
	}
}
