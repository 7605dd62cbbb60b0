package jrockit.vm;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

import jrockit.utils.misc.ProcessException;
import jrockit.utils.misc.ProcessManager;

/**
 * The ProcessHandler interacts with the ProcessManager and JRockit. It is
 * used to control licensing of components as well as interaction with the
 * native parts of JRockit.
 *
 */
public class ProcessHandler {

    /**
     * Deterministic GC component name
     */
    public static final String COMPONENT_DETERMINISTIC = "Deterministic GC";
    /**
     * JRA component name
     */
    public static final String COMPONENT_JRA           = "JRA";
    /**
     * Memory Leak Detector component name
     */
    public static final String COMPONENT_MEMLEAK       = "Memory Leak Detector";
    /**
     * Internal diagnostics component name
     */
    public static final String COMPONENT_INTERNAL       = "JRockit Internal Diagnostics";
    /**
     * Latency Analyzer component name
     */
    public static final String COMPONENT_LATENCY       = "Latency Analyzer";
    
    /**
     * A list of all possible components
     */
    private static String[] components = {
            COMPONENT_DETERMINISTIC,
            COMPONENT_JRA,
            COMPONENT_MEMLEAK,
            COMPONENT_INTERNAL,
            COMPONENT_LATENCY
    };
    
    /**
     * Product name used when looking up licenses
     */
    private static final String product = "JRockit";
    /**
     * Release pattern used when looking up licenses
     */
    private static final String release = "*";
    /**
     * System property naming the directory of the license file
     */
    private static final String JROCKIT_LICENSE_PATH_PROPERTY = "jrockit.license.path";
    /**
     * Forces the license check even when the release number of the build
     * cannot be determined.
     */
    private static final String JROCKIT_LICENSE_CHECK = "jrockit.license.check";
    
    /**
     * The default message informing the customer on how to get new
     * license keys.
     */
    private static final String DEFAULT_MESSAGE = "\nPlease check http://www.vendor.example/license for license updates.";
    
    /**
     * The directory where the license file is located
     */
    private static File licenseDir = new File(System.getProperty("java.home"));

    /**
     * Returns whether licenses need to be checked for this build.
     */
    public static boolean isLicenseCheckNeeded() {
        // A build string without a parsable "R<n>." release gives 0, which skips the check unless
        // the jrockit.license.check system property is "true".
        if (getJRockitRelease() == 0 && !Boolean.getBoolean(JROCKIT_LICENSE_CHECK))
            return false;
        return true;
    }

    /**
     * Returns a String message to be shown in case the license was not
     * valid, otherwise returns null.
     * @param component the constant that states the component's identifier
     */
    public static String checkLicenseForComponent(final String component) {
        // Null means the component may be used, so a build that needs no check allows everything.
        if (!isLicenseCheckNeeded()) return null;
        File licenceFile;
        try {
            licenceFile = getLicenseFile();
        } catch (IllegalArgumentException iae) {
            // A missing license directory or file is reported as the denial message instead of
            // being thrown.
            return iae.getMessage();
        }
        
        try {
            final Properties properties = new Properties();
            properties.put("product", product);
            properties.put("release", release);
            properties.put("component", component);
            // The "ip" entry is set only on this path; the other lookups leave it out.
            properties.put("ip", "");
            Random r = new Random();
            // A fresh random value for each call, so the answer from memCheck cannot be reused
            // from an earlier call.
            long drtBase = r.nextLong();
            jrockit.utils.misc.Process process = ProcessManager.memCheck(drtBase, properties, licenceFile);

            final long id = 0xfbeabeabeabeabeaL;
            // The returned DRT must equal this expression of the same drtBase; any other value is
            // treated as a denial. The arithmetic may overflow and wrap, which is fine because
            // both sides are computed in long.
            long foo = (drtBase ^ id) + 54324596431567550L;
            if (process.getDRT() != foo)
                return "The license file has been tampered with (DRT mismatch).";

            String time = process.getProperty("hours");
            // No "hours" entry is treated the same as "unlimited" and allows the component.
            if (time == null || time.equalsIgnoreCase("unlimited")) {
                return null;
            }
            // A value that is not a number throws NumberFormatException, which the generic handler
            // below turns into a failure message.
            int licenceTimeInHours = Integer.parseInt(time);
            int sinceJRockitStart = getHoursSinceJRockitStart();
            // Uptime is cut down to whole hours, so a limit of 1 allows starting only within the
            // first 59 minutes.
            if (sinceJRockitStart < licenceTimeInHours) {
                return null;
            }
            return "The license only allows this feature to be started when JRockit has been running for less than " + licenceTimeInHours + " hour(s). " +
                    "JRockit has currently been running for " + sinceJRockitStart + " hour(s)." +
                    DEFAULT_MESSAGE;
        } catch (ProcessException e) {
            // A ProcessException with a message is shown as it is; without one, its toString is
            // used.
            String message = e.getMessage();
            if (message != null)
                return message + DEFAULT_MESSAGE;
            else
                return "The license file was invalid: " + e + DEFAULT_MESSAGE;
        } catch (Exception e) {
            return "Failure when checking the license file: " + e + DEFAULT_MESSAGE;
        }

    }

    /**
     * Returns the value of a specific licencse property for a specific 
     * component.
     * @param component the component that the property belongs to
     * @param propertyName the property to return.
     */
    public static String getLicenseProperty(final String component,
                                            final String propertyName) {
        File licenceFile;
        try {
            licenceFile = getLicenseFile();
        } catch (IllegalArgumentException iae) {
            // Unlike checkLicenseForComponent, a missing file here is only printed and gives null,
            // the same as a missing property.
            iae.printStackTrace();
            return null;
        }
        
        Properties properties = new Properties();
        properties.put("product", product);
        properties.put("release", release);
        properties.put("component", component);
        try {
            // This lookup passes no DRT value, so the reply is not checked the way
            // checkLicenseForComponent checks it.
            jrockit.utils.misc.Process p = ProcessManager.memCheck(properties, licenceFile);
            return p.getProperty(propertyName);
        } catch (Exception pe) {
            return null;
        }
    }
    
    /**
     * Prints out a description of what license state has been read in. 
     */
    public static void licenseDescribe()
    {
        File licenceFile;
        try {
            licenceFile = getLicenseFile();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            return;
        }

        Properties properties = new Properties();
        properties.put("product", product);
        properties.put("release", release);

        System.err.println("------------------------------------------------");
        System.err.println("These are the current licenses for JRockit in " +
                licenseDir + ":");
        for (int cindex = 0; cindex < components.length; cindex++) {
            try {
                // The same Properties object is reused; each pass only replaces "component".
                properties.put("component", components[cindex]); 
                jrockit.utils.misc.Process p = ProcessManager.memCheck(properties, licenceFile);
                System.err.println("Component : " + components[cindex]);
                Properties props = p.getProperties();
                Enumeration e = props.keys();
                while (e.hasMoreElements()) {
                    String name = (String)e.nextElement();
                    // The signature, serial and component entries are left out of the listing.
                    if (name.equals("signature") ||
                        name.equals("serial") ||
                        name.equals("component"))
                        continue;
                    String value = (String)props.get(name);
                    System.err.println("   " + name + " : " + value);
                }
                System.err.println();
            } catch (Exception pe) {}
        }
        System.err.println("------------------------------------------------");
    }
    /**
     * Returns the license file to test the information with. 
     */
    private static File getLicenseFile() throws IllegalArgumentException {
        final String path = System.getProperty(JROCKIT_LICENSE_PATH_PROPERTY); 
        // The system property is read again on every call and replaces licenseDir for good;
        // without it, the last directory used (at first java.home) is kept.
        if (path != null)
            licenseDir = new File(path);
        
        if (!licenseDir.exists()) {
            throw new IllegalArgumentException("The license file dir does not exist at: " +
                licenseDir.getAbsolutePath());
        } else {
            // The license file name is fixed; only its directory can be changed.
            File licenceFile = new File(licenseDir, "license.bea");
            
            if (!licenceFile.exists()) {
                throw new IllegalArgumentException("The license file does not exist at: " +
                        licenceFile.getAbsolutePath());
            } 
            return licenceFile;
        }
    }

    /**
     * Sets the licence dir to check against
     */
    private static void setLicenseDir(String dir)
    {
        licenseDir = new File(dir);
    }


    /**
     * @return the elapsed time in hours since JRockit started
     */
    private static int getHoursSinceJRockitStart() {
        // Integer division cuts toward zero at each step, e.g. 7,199,999 ms gives 1 hour.
        return (int)(VM.getUptime() / 1000L/* ms to seconds*/ / 60L /* seconds to minutes */ / 60L /* minutes to hours */);
    }
    
    /**
     * @return the release no of the JRockit
     */
    private static int getJRockitRelease()
    {
        String buildid = getJRockitBuildString();
        if (buildid != null && buildid.length() > 0) {
            // The build string is expected to look like "R<number>.<rest>", e.g. "R27.6" gives 27;
            // any other shape gives 0.
            if (buildid.charAt(0) == 'R') {
                int dot = buildid.indexOf(".");
                if (dot > -1) {
                    String release = buildid.substring(1, dot);
                    try {
                        return Integer.parseInt(release);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
        return 0;
    }

    native private static String getJRockitBuildString();
}
