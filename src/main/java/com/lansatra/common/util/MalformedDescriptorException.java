package com.lansatra.common.util;

/**
 * Signals that the descriptor attempted to create was malformed.
 */
public class MalformedDescriptorException extends Exception {

    private static final long serialVersionUID = 3743076295201513949L;

    /**
     * Default constructor.
     */
    public MalformedDescriptorException() {
        // A checked exception, so callers must handle malformed descriptors explicitly.
        super();
    }

    /**
     * Creates a new malformed descriptor exception with the specified message.
     * @param msg message describing the problem
     */
    public MalformedDescriptorException(final String msg) {
        // The message usually includes the offending descriptor text.
        super(msg);
    }

}
