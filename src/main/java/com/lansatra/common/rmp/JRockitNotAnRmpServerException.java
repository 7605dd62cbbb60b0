package com.lansatra.common.rmp;

/**
 * Thrown when the connection to JRockit is refused because a non-RMP server responds during
 * handshaking. This is most likely because no server at all is running on the specified host.
 */
public class JRockitNotAnRmpServerException extends JRockitConnectionRefusedException {

    private static final long serialVersionUID = 5133740761009315050L;

    /**
     * Constructs a JRockitNotAnRmpServerException with the encapsulated exception, <code>e</code>.
     * 
     * @param e The exception
     */
    public JRockitNotAnRmpServerException(Exception e) {
        // The message always speaks of a handshake timeout. The wrapped cause is the only detail
        // of what actually happened.
        super("Handshaking with JRockit failed due to timeout waiting on server reply.", e);
    }

    /**
     * Overrides the inherited null. The text points first at a wrong host or port, not at a broken
     * server.
     */
    public String getHelpfulMessage() {
        return "A timeout occured while waiting for the server to respond. "
                + "The most likely cause for this error is that no JRockit Management Server "
                + "is running on the specified host, or that an incorrect port number was "
                + "specified. Check that a JRockit Management Sever is running on the host, "
                + "and that the port number on the server corresponds to the port number "
                + "in the Management Console, and try again.";
    }

}
