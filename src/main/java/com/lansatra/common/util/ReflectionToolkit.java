package com.lansatra.common.util;

import java.util.StringTokenizer;

/**
 * Turns arrays of method identifiers into strings and back.
 * <p>
 * Each method is written as <code>class#method#descriptor</code>, the same
 * form a method subscription takes as argument, and the methods are
 * separated by <code>|</code>. The encoding holds no <code>!</code>, which
 * callers use to put a class name in front of it.
 */
public final class ReflectionToolkit {

    /** Separates the parts of one method. */
    private static final String PART_DELIMITER = "#";

    /** Separates the methods. */
    private static final String METHOD_DELIMITER = "|";

    // private constructor to avoid instantiation
    private ReflectionToolkit() {
    }

    /**
     * Encodes method identifiers as a string.
     *
     * @param identifiers the methods
     * @return the string form, empty for an empty array
     * @see #decodeArrayFromString(String)
     */
    public static String encodeArrayToString(final MethodIdentifier[] identifiers) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < identifiers.length; i++) {
            // The delimiter goes only between methods, so an empty array encodes to an empty
            // string.
            if (i > 0) {
                buf.append(METHOD_DELIMITER);
            }
            buf.append(identifiers[i].getClassName());
            buf.append(PART_DELIMITER);
            buf.append(identifiers[i].getMethodName());
            buf.append(PART_DELIMITER);
            // No part may contain "#" or "|". Otherwise decoding would split it into other parts
            // or methods.
            buf.append(identifiers[i].getDescriptor().getFormalDescriptor());
        }
        return buf.toString();
    }

    /**
     * Decodes the string made by {@link #encodeArrayToString(MethodIdentifier[])}.
     *
     * @param s the string form
     * @return the methods
     * @exception MalformedDescriptorException if a method does not have
     * three parts or its descriptor is not well formed
     */
    public static MethodIdentifier[] decodeArrayFromString(final String s)
        throws MalformedDescriptorException {
        // StringTokenizer skips empty tokens: "a||b" gives two methods and the empty string gives
        // an empty array.
        StringTokenizer methods = new StringTokenizer(s, METHOD_DELIMITER);
        MethodIdentifier[] identifiers = new MethodIdentifier[methods.countTokens()];
        for (int i = 0; i < identifiers.length; i++) {
            String method = methods.nextToken();
            StringTokenizer parts = new StringTokenizer(method, PART_DELIMITER);
            // A part holding "#" yields more than three tokens and is rejected here.
            if (parts.countTokens() != 3) {
                throw new MalformedDescriptorException("Not class#method#descriptor: " + method);
            }
            // Java evaluates arguments left to right, so the tokens land as class, method,
            // descriptor.
            identifiers[i] = new MethodIdentifier(parts.nextToken(), parts.nextToken(), parts.nextToken());
        }
        return identifiers;
    }
}
