package com.lansatra.common.rmp;

/**
 * Thrown when the connection to JRockit is considered to be lost due to the
 * fact that a packet has gone unanswered
 */
public class JRockitRmpPacketTimeOutException extends JRockitConnectionLostException {
   
    private static  final long serialVersionUID = 3231908026129338624L;
    private String m_command;

    /**
     * The command is built into the message and also kept on its own, so callers can read it
     * without parsing text. The helpful text is the one inherited from
     * JRockitConnectionLostException.
     */
    public JRockitRmpPacketTimeOutException(String command) {
        super("Connection lost to JRockit. Reason: " + "RMP reply timed out for packet '" + command
                + "'.");
        m_command = command;
    }

    public String getCommand() {
        return m_command;
    }

}
