/*
 * Answers license requests given as Properties. It finds the product/release group in the license
 * file, picks candidate components, and checks each one against the request's other keys, its
 * expiry and its signature. Parsed groups are cached in ch_process under product+release. Each
 * accepted component is cached in ch under ProcessUtil.sortProps of the query, so a repeated
 * request can skip parsing. All state is static and shared; only memCheck is synchronized, while
 * the other entry points use the same tables without a lock.
 */
package jrockit.utils.misc;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class ProcessManager
{
  /**
   * Parsed on the first vgetProperties call and reused for every later call, whatever product and
   * release those calls name.
   */
  private static ProcessGroup groupInfo = null;
  /**
   * Accepted components, keyed by the sorted query string.
   */
  private static Hashtable ch = new Hashtable();
  /**
   * Parsed groups, keyed by product concatenated with release.
   */
  private static Hashtable ch_process = new Hashtable();
  private static boolean vsi = false;

  static
  {
    // Evaluated once when the class loads. It makes vloadProcess also search for the component
    // name with " - ISV" appended, and makes toDisplay print the company entry instead of the
    // licensee entry.
    vsi = ProcessUtil.testV();
  }

  /**
   * This is a void method named like the class, not a constructor, so the default public
   * constructor stays available.
   */
  private void ProcessManager()
  {
  }

  public static Process memCheck(Properties request)
    throws ProcessException
  {
    return memCheck(0L, request, null);
  }

  public static Process memCheck(Properties request, File licenseFile)
    throws ProcessException
  {
    return memCheck(0L, request, licenseFile);
  }

  public static Process memCheck(long drt, Properties request)
    throws ProcessException
  {
    return memCheck(drt, request, null);
  }

  public static synchronized Process memCheck(long drt, Properties request, File licenseFile)
    throws ProcessException
  {
    String product = request.getProperty("product");
    String release = request.getProperty("release");
    String component = request.getProperty("component");
    // Points ProcessUtil at another license file before any group lookup below.
    if (licenseFile != null) {
      ProcessUtil.setNonDefaultLicLocation(licenseFile);
    }
    // Works on a copy so that the type added below doesn't change the caller's Properties.
    Properties query = new Properties();
    query.putAll(request);
    // When no type is requested, the group's derived type is filled in, so it joins both the cache
    // key and the per-key checks. A group that can't be loaded just leaves type unset.
    if (query.getProperty("type") == null)
    {
      ProcessGroup group = null;
      try {
        group = getProcessGroup(product, release);
      }
      catch (ProcessException e) {
      }
      if (group != null)
      {
        String groupType = group.getGroupType();
        if (groupType != null) {
          query.setProperty("type", groupType);
        }
      }
    }
    boolean validSig = false;
    boolean expired = true;
    String error = null;
    Object found = null;
    String message = null;
    Process process;
    try {
      // A cache hit is checked again non-strictly, comparing only keys that have a non-empty
      // value. A drt of 0 leaves the cached value alone.
      String cacheKey = ProcessUtil.sortProps(query);
      Process cached = (Process)ch.get(cacheKey);
      if (cached != null)
      {
        if (drt != 0L) {
          cached.setDRT(drt);
        }
        if ((error = otherItemCheck_wrapper(query, cached, false)) == null) {
          return cached;
        }
      }
      // Candidates are tried in order. The first one that is unexpired, passes the strict key
      // check and has a valid signature is cached and returned.
      Vector candidates = vloadProcess(product, release, component);
      process = null;
      for (int j = 0; j < candidates.size(); j++)
      {
        process = (Process)candidates.get(j);
        expired = process.isExpired();
        if (!expired)
        {
          error = otherItemCheck_wrapper(query, process, true);
          if (error == null)
          {
            process.setDRT(drt);
            validSig = process.isValidSig();
            if (validSig) {
              ch.put(cacheKey, process);
              return process;
            }
          }
        }
      }
    }
    catch (RuntimeException e)
    {
      // Any runtime failure during lookup or checking is reported with the tampering message.
      throw new ProcessException("Error: License file has been tampered.");
    }
    // expired and process refer to the last candidate examined. An expiry is reported first,
    // worded as an evaluation license when genType is 2; a key-check error comes next and a
    // signature failure last.
    if (expired && (process.getGenType() == 2))
      message = component + ": Your evaluation license has expired !";
    else if (expired && (process.getExpiration() != null))
      message = component + ": license has expired on " + process.getExpiration() + "!";
    else if (expired)
      message = component + ": license has expired!";
    else if (error != null)
      message = component + ": license error, " + error;
    else if (!validSig) {
      message = component + ": license signature validation error!"; } if (expired || (error != null) || (!validSig)) {
      throw new ProcessException(message);
    }
    return process;
  }

  /**
   * Checks every query key except product, component and release, and stops at the first error
   * message; null means all passed. Keys with a value are compared against the component. Keys
   * with a null or empty value are checked only when strict is set. The order follows Hashtable
   * enumeration, so when several keys fail, that order decides which error is reported.
   */
  private static String otherItemCheck_wrapper(Properties query, Process process, boolean strict)
  {
    Enumeration keys = query.keys();
    String error = null;
    while (keys.hasMoreElements())
    {
      String key = (String)keys.nextElement();
      String value = (String)query.get(key);
      if ((!key.equals("product")) && (!key.equals("component")) && (!key.equals("release")))
      {
        if ((value != null) && (!value.equals("")))
        {
          error = otherItemCheck(key, value, process);
        }
        else if (strict)
        {
          error = otherItemCheck(key, process);
        }
      }
      if (error != null) {
        return error;
      }
    }
    return error;
  }

  /**
   * Handles keys requested without a value. ip must pass isValidIP and units must pass with a
   * count of 0; any other key fails outright.
   */
  private static String otherItemCheck(String key, Process process)
  {
    String result = null;
    if (key.equals("ip"))
    {
      if (!process.isValidIP()) return "Invalid host IP"; 
    }
    else
    {
      if (!key.equals("units")) {
        return "license " + key + " validation failed!";
      }
      if (!process.isValidUnits(0)) return "license unit validation failed!";
    }
    return result;
  }

  /**
   * The component must define the key at all. units is compared as an int, and a non-numeric
   * request fails. Other keys are compared as numbers when the request parses as an int, and as
   * strings otherwise; for example units=5 calls isValidUnits(5) and type=EVAL uses the String
   * overload.
   */
  private static String otherItemCheck(String key, String value, Process process)
  {
    if (process.getKeyValue(key) == null) {
      return "license " + key + " validation error!";
    }
    int number = 0;
    String message = "license unit validation failed!";
    if (key.equals("units")) {
      try {
        number = Integer.parseInt(value);
      }
      catch (Exception e) {
        return message;
      }
      if (!process.isValidUnits(number)) return message; 
    }
    else
    {
      message = "license " + key + " validation failed!";
      int parsed = 0;
      try
      {
        number = Integer.parseInt(value);
        parsed = 1;
      } catch (Exception e) {
        parsed = 0;
      }
      if (parsed != 0)
      {
        if (!process.isValidValue(key, number)) return message; 
      } else {
        if (!process.isValidValue(key, value)) return message;
      }
    }
    return null;
  }

  /**
   * The group comes from ch_process or is parsed and cached. Unlike getProcessGroup, a parse
   * failure propagates here.
   */
  private static Vector vloadProcess(String product, String release, String component)
    throws ProcessException
  {
    Vector components = null;
    Vector isvComponents = null;
    String cacheKey = product + release;
    ProcessGroup group = (ProcessGroup)ch_process.get(cacheKey);
    if (group == null)
    {
      group = new ProcessParser().getProcessGroup(product, release);
      ch_process.put(cacheKey, group);
    }
    boolean foundIsv = false;
    boolean foundPlain = false;
    // Plain matches come first and " - ISV" matches are appended to them; when only ISV matches
    // exist, those are used alone. getComponent builds a new Vector on each call, so appending
    // here leaves the group's own list unchanged.
    if (vsi)
    {
      try
      {
        isvComponents = group.getComponent(component + " - ISV");
        foundIsv = true;
      }
      catch (Exception e)
      {
      }
      try {
        components = group.getComponent(component);
        foundPlain = true;
      } catch (Exception e) {
      }
      if (foundIsv && foundPlain)
      {
        for (int i = 0; i < isvComponents.size(); i++) {
          components.addElement(isvComponents.get(i));
        }
      }
      else if (foundIsv)
      {
        components = isvComponents;
      }
      else if (!foundPlain && !foundIsv)
      {
        // Neither exists: this call throws the "not found" error.
        components = group.getComponent(component);
      }
    }
    else
    {
      components = group.getComponent(component);
    }
    return components;
  }

  /**
   * Returns each matching component's own Properties object, not a copy. Later requests for
   * another product or release still search the group parsed first.
   */
  public static Vector vgetProperties(Properties request)
    throws ProcessException
  {
    if (groupInfo == null) {
      groupInfo = new ProcessParser().getProcessGroup(request.getProperty("product"), request.getProperty("release"));
    }
    Vector components = groupInfo.getComponent(request.getProperty("component"));
    Vector result = new Vector();
    for (int i = 0; i < components.size(); i++) {
      result.add(((Process)components.get(i)).getProperties());
    }
    return result;
  }

  /**
   * Returns null instead of throwing when parsing fails, and caches only successful results, so a
   * failed lookup is tried again on the next call.
   */
  public static ProcessGroup getProcessGroup(String product, String release)
    throws ProcessException
  {
    ProcessGroup group = (ProcessGroup)ch_process.get(product + release);
    if (group == null) {
      try
      {
        group = new ProcessParser().getProcessGroup(product, release);
        if (group != null) {
          ch_process.put(product + release, group);
        }
      } catch (ProcessException e) {
        group = null;
      }
    }
    return group;
  }

  public static String toDisplay()
  {
    return toDisplay(false);
  }

  /**
   * Parses the license file afresh on every call, without ch_process, and lists each component;
   * with checkIp set, only components passing isValidIP are listed. An exception while building
   * one component's lines is swallowed and listing moves to the next component. A failure to list
   * the groups returns the tampering message instead.
   */
  public static String toDisplay(boolean checkIp)
  {
    ProcessParser parser = new ProcessParser();
    List groups = null;
    int i = 1;
    String str = "\n";
    try
    {
      groups = parser.getProcessGroupList();
    } catch (Exception e) {
      return "Error: License file has been tampered.";
    }
    for (int j = 0; j < groups.size(); j++)
    {
      ProcessGroup group = (ProcessGroup)groups.get(j);
      List components = group.getComponentList();
      for (int k = 0; k < components.size(); k++)
        try
        {
          Process process = (Process)components.get(k);
          int show = 0;
          if (!checkIp) show = 1; else
            show = process.isValidIP() ? 1 : 0;
          if (show != 0)
          {
            str = str + "Product Name    : " + group.getProduct() + "\n";
            str = str + " Component      : " + process.getComponent() + "\n";
            str = str + " Release        : " + group.getRelease() + "\n";
            str = str + " IP Address     : " + process.getIP() + "\n";
            str = str + " Expiration Date: " + process.getExpiration() + "\n";
            if (vsi) {
              if (process.getKeyValue("company") != null)
                str = str + " Company         : " + process.getKeyValue("company") + "\n";
            }
            else if (process.getKeyValue("licensee") != null) {
              str = str + " Licensee       : " + process.getKeyValue("licensee") + "\n";
            }
            str = str + " Signature      : " + process.getKeyValue("signature") + "\n";
          }
        } catch (Exception e) {  }

    }
    return str;
  }

  public static String netCheckStrength() throws Exception
  {
    return ProcessUtil.getNetCheckStrength();
  }
}
