package com.lansatra.management.rmp;

/**
 * Contains the properties used by the Management Server
 */
public final class RmpServerProperties {

    /** The port (7090 by default) used to communicate with the Management
     * Server socket.
     */
    public final static String PORT = "jrockit.managementserver.rmpport";

    /** The address used to bind the Management Server to. Can be either
     * a host name or a IP address.
     */
    public final static String ADDRESS = "jrockit.managementserver.address";

    /** ServerSocket backlog,
     *  see <code>ServerSocket</code> for more details. */
    public final static String BACKLOG = "jrockit.managementserver.backlog";

    /** Default port (7090) for Management Server */
    public final static String DEFAULT_PORT = String.valueOf(7090);

    /** Management Server pre-initialization. Default is true. */
    public final static String PRE_INIT =
            "jrockit.managementserver.preinit";

    /** Default is PRE_INIT = true. */
    public final static String DEFAULT_PRE_INIT = "true";

    /** Can setup the JVM option for how long the socket should wait
     *  for commands from the client. Default is to set the socket to expire and
     *  this is the amount of milliseconds it will wait until it times out.
     */
    public final static String SOCKET_TIMEOUT =
            "jrockit.managementserver.timeout";

    /** Default is to set the socket to expire after 4000 milliseconds. */
    public final static String DEFAULT_SOCKET_TIMEOUT = "4000";

    /** Setup the JVM to a specific number of allowed
     *  connections. If this is set to a value above 0, then no more clients
     *  will be able to connect once the limit is reached.
     */
    public final static String MAX_NUMBER_OF_CONNECTIONS =
            "jrockit.managementserver.maxconnect";

    /** Default maximum number of connections. */
    public final static int DEFAULT_MAX_NUMBER_OF_CONNECTIONS = 4;

    /** Activates the auto discovery mode and the discovery
     *   server.
     */
    public final static String AUTO_DISCOVERY =
            "jrockit.managementserver.autodiscovery";
}
