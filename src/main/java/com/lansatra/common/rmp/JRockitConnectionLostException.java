package com.lansatra.common.rmp;

/**
 * Thrown when the connection to JRockit is lost for some reason.
 */
public class JRockitConnectionLostException extends JRockitConnectionException {

    /**
     * Fixed serialization id; changing it breaks reading instances serialized with the old value.
     */
    private static final long serialVersionUID = -4996359916435504966L;

    /**
     * Constructs a JRockitConnectionLostException.
     */
    public JRockitConnectionLostException() {
        super();
    }

    /**
     * Constructs a JRockitConnectionLostException with exception message, <code>s</code>.
     * 
     * @param s The exception message
     */
    public JRockitConnectionLostException(String s) {
        super(s);
    }

    /**
     * Constructs a JRockitConnectionLostException with the encapsulated exception, <code>e</code>.
     * 
     * @param e The exception
     */
    public JRockitConnectionLostException(Exception e) {
        super(e);
    }

    /**
     * Constructs a JRockitConnectionLostException with exception message, <code>message</code>, and
     * the encapsulated exception, <code>e</code>.
     * 
     * @param message The exception message
     * @param e The exception
     */
    public JRockitConnectionLostException(String message, Exception e) {
        super(message, e);
    }

    /**
     * Fixed text, independent of the message or cause passed in. JRockitRmpPacketTimeOutException
     * does not override this, so a reply timeout shows this same text.
     */
    public String getHelpfulMessage() {
        return "Connection lost to JRockit Management Server. This situation occurs "
                + "if the JRockit server stops responding to requests from the JRockit "
                + "Management Console. Check that JRockit is still running on the server, "
                + "that the computer is still powered on, and that the network connection "
                + "is not down, and try reconnecting.";
    }
}
