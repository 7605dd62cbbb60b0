/*
 * Turns a failed host name lookup into a refused connection whose helpful message names the host
 * that could not be resolved.
 */
package com.lansatra.common.rmp;

import java.net.UnknownHostException;

/**
 * Thrown when the connection to JRockit is refused because the specified host name could not be
 * resolved.
 */
public class JRockitUnknownHostException extends JRockitConnectionRefusedException {

    private static final long serialVersionUID = -1382962123495677159L;
    private String m_host;

    public JRockitUnknownHostException(UnknownHostException e) {
        super("Unknown host: " + e.getMessage(), e);
        // The host is taken from the cause's getMessage, so it can be null, and it is then shown
        // as 'null'.
        m_host = e.getMessage();
    }

    public String getHost() {
        return m_host;
    }

    public String getHelpfulMessage() {
        StringBuffer buff = new StringBuffer();

        // For example, a lookup failure for "srv" gives "Unknown host 'srv'. " before the advice
        // text.
        buff.append("Unknown host '").append(getHost()).append("'. ");
        buff.append("The specified host name or IP address was not found. ");
        buff.append("Check that the host name is correctly spelled, or that the IP address ");
        buff.append("is correct, and try again.");

        return buff.toString();
    }
}
