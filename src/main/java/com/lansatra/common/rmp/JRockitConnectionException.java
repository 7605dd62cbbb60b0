package com.lansatra.common.rmp;

/**
 * Superclass for exceptions thrown from the RmpClient
 */
public class JRockitConnectionException extends Exception {

    /**
     * Fixed so that serialized instances stay readable across builds; changing it breaks
     * deserialization of instances written with the old value.
     */
    private static final long serialVersionUID = 420271241682255515L;

    /**
     * Constructs a JRockitConnectionException.
     */
    public JRockitConnectionException() {
        super();
    }

    /**
     * Constructs a JRockitConnectionException with exception message, <code>message</code>.
     * 
     * @param message The exception message
     */
    public JRockitConnectionException(String message) {
        super(message);
    }

    /**
     * Constructs a JRockitConnectionException with the encapsulated exception, <code>e</code>.
     * 
     * @param e The exception
     */
    public JRockitConnectionException(Exception e) {
        super(e);
    }

    /**
     * Constructs a JRockitConnectionException with exception message, <code>message</code>, and the
     * encapsulated exception, <code>e</code>.
     * 
     * @param message The exception message
     * @param e The exception
     */
    public JRockitConnectionException(String message, Exception e) {
        super(message, e);
    }

    /**
     * Returns a more user-friendly message for the exception, if such a message exists. If not,
     * <CODE>null</CODE> is returned. Currently, only certain subclasses of this class
     * contains helpful messages.
     * 
     * @return A more user-friendly message for the exception
     */
    public String getHelpfulMessage() {
        // The base class has no helpful text, so callers must fall back to getMessage() when this
        // returns null. The subclasses that override this supply their own text.
        return null;
    }

}
