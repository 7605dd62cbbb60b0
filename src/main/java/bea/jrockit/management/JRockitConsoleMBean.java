package bea.jrockit.management;

/**
 * Root management interface. MBEAN_NAME_NS is the domain shared by every bean in this package.
 */
public interface JRockitConsoleMBean {
    
    String MBEAN_NAME_NS = "bea.jrockit.management";
    
    /** The JRockit Console MBean name. */
    String MBEAN_NAME = MBEAN_NAME_NS + ":type=JRockitConsole";

    int getAPIVersion();

    /**
     * Checks a type name against a subtype name.
     * @param typeName the name of the type you want to check for assignability.           
     * @param subTypeName the name of the type which is supposed to be a subtype of <code>typeName</code> 
     */
    boolean isAssignableFrom(String typeName, String subTypeName) throws ClassNotFoundException;

    long getSystemTimeMillis();

    /**
     * System.nanoTime has an arbitrary origin; only differences between two readings mean
     * anything.
     */
    long getSystemTimeNanos();

    boolean isExitOnOutOfMemory();

    void setExitOnOutOfMemory(boolean exitOnOOM) throws SecurityException;

}
