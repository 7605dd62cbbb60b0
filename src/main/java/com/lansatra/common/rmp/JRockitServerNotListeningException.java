/*
 * Reports a connection that a host and port did not accept, as a subtype of
 * JRockitConnectionRefusedException. It keeps the host and port so getHelpfulMessage can name them
 * in its text for the user, while the constructor's message and the wrapped cause go up to the
 * superclass.
 */
package com.lansatra.common.rmp;

/**
 * Thrown when the connection to JRockit is refused on low level, i.e. the server is not listening on
 * the specified host/port.
 */
public class JRockitServerNotListeningException extends JRockitConnectionRefusedException {

    private static final long serialVersionUID = 4253613178489750219L;
    private int m_port;
    private String m_host;

    /**
     * Host and port are stored as given and are not checked; a null host shows as "null" in both
     * messages.
     */
    public JRockitServerNotListeningException(String host, int port, Exception e) {
        super("Can't create connection to JRockit on " + host + " at port " + port, e);

        m_port = port;
        m_host = host;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public String getHelpfulMessage() {
        StringBuffer buff = new StringBuffer();

        // For example, port 7090 and host "srv" give "Connection not accepted on port 7090 at
        // server 'srv'. ", and the fixed advice follows.
        buff.append("Connection not accepted on port ").append(getPort()).append(" at server '");
        buff.append(getHost()).append("'. ");

        buff.append("The most likely cause for this error is that no JRockit Management Server ");
        buff.append("is running on the specified host, or that an incorrect port number was ");
        buff.append("specified. Check that a JRockit Management Sever is running on the host, ");
        buff.append("that the host name is correct and that the port number on the server ");
        buff.append("corresponds to the port number in the Management Console, ");
        buff.append("and try again.");

        return buff.toString();
    }

}
