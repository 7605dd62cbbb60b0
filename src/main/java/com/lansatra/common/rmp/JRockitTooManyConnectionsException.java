package com.lansatra.common.rmp;

/**
 * Thrown when the maximum number of connections to the JRockit Management Server is reached.
 */
public class JRockitTooManyConnectionsException extends JRockitConnectionRefusedException {

    private static final long serialVersionUID = -4122175996802935382L;
    private int m_maxNumber;

    /**
     * Constructs a JRockitTooManyConnectionsException with the max number of connections,
     * <code>maxNumber</code>.
     * 
     * @param maxNumber The max number of connections
     */
    public JRockitTooManyConnectionsException(int maxNumber) {
        // The limit appears in the message and is also stored, so getHelpfulMessage can repeat it.
        super("Connection refused. Maximum number (" + maxNumber
                + ") of allowed connections to JRockit exceeded.");

        m_maxNumber = maxNumber;
    }

    /**
     * Returns the max number of allowed connections.
     * 
     * @return The max number of allowed connections
     */
    public int getMaxNumber() {
        return m_maxNumber;
    }

    /**
     * Built on each call. It reports the limit the server sent, not a limit known on the client
     * side.
     */
    public String getHelpfulMessage() {
        StringBuffer buff = new StringBuffer();

        buff.append("Too many concurrent connections to server. The connection to JRockit ");
        buff.append("Management Server was refused, since the maximum number of allowed ");
        buff.append("concurrent connections (currently ").append(getMaxNumber()).append(") ");
        buff.append("on the server is already reached. ");

        buff.append("The maximum number of connections on the server can be changed by passing ");
        // The setting name is given exactly as JRockit expects it, so users can copy it as
        // written.
        buff.append("the setting jrockit.managementserver.maxconnect=<maximum number of connections> ");        
        buff.append("to JRockit. You can also check if there are other instances of the ");
        buff.append("Management Console which you don't need that connects to this server.");

        return buff.toString();
    }
}
