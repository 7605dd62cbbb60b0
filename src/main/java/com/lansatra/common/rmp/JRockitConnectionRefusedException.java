package com.lansatra.common.rmp;

/**
 * Thrown when the connection to JRockit is refused on some level.
 */
public class JRockitConnectionRefusedException extends JRockitConnectionException {

    /**
     * This class does not override getHelpfulMessage, so a plain refusal returns null there. Only
     * the subclasses that override it give helpful text.
     */
    private static final long serialVersionUID = -1085558278051753647L;

    /**
     * Constructs a JRockitConnectionRefusedException.
     */
    public JRockitConnectionRefusedException() {
        super();
    }

    /**
     * Constructs a JRockitConnectionRefusedException with exception message, <code>message</code>.
     * 
     * @param message The exception message
     */
    public JRockitConnectionRefusedException(String message) {
        super(message);
    }

    /**
     * Constructs a JRockitConnectionRefusedException with the encapsulated exception,
     * <code>e</code>.
     * 
     * @param e The exception
     */
    public JRockitConnectionRefusedException(Exception e) {
        super(e);
    }

    /**
     * Constructs a JRockitConnectionRefusedException with exception message, <code>message</code>, and
     * the encapsulated exception, <code>e</code>.
     * 
     * @param message The exception message
     * @param e The exception
     */
    public JRockitConnectionRefusedException(String message, Exception e) {
        super(message, e);
    }

}
