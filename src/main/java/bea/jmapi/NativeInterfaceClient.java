package bea.jmapi;

/**
 * Base class holding a handle used by the native layer. The protected
 * copy constructor creates an instance sharing the handle of another one.
 *
 */
public class NativeInterfaceClient {

    private long handle;

    protected NativeInterfaceClient() { }

    /**
     * Copies only the handle value, so both instances then refer to the same native handle.
     */
    protected NativeInterfaceClient(NativeInterfaceClient other) { handle = other.handle; }

}
