/*
 * Management interface for starting, stopping and querying a memory leak server, named under the
 * console namespace with type=MemLeak.
 */
package bea.jrockit.management;

public interface MemLeakMBean {

    /** The MemLeak MBean name. */
    String MBEAN_NAME = JRockitConsoleMBean.MBEAN_NAME_NS + ":type=MemLeak";

    int startServer(int version, int port)
            throws IllegalAccessException, Exception;

    int[] getProtocolVersions();

    void shutDownServer();

    int getServerPort();

}
