package com.lansatra.common.util;

/**
 * A runtime exception that indicates an assertion failure.
 */
public class AssertionFailedException extends RuntimeException {

    /**
     * The serial version uid.
     */
    private static final long serialVersionUID = 4083851905482469536L;

    /**
     * Creates an assertion failed exception with no detail message.
     */
    public AssertionFailedException() {
        // Nothing is added beyond RuntimeException, so callers need not declare or catch this
        // failure.
        super();
    }

    /**
     * Creates an assertion failed exception with the given detail message string.
     * @param s the detail message to be used
     */
    public AssertionFailedException(String s) {
        // The message becomes the detail message of the RuntimeException unchanged, including
        // null.
        super(s);
    }
}
