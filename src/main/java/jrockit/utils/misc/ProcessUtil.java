package jrockit.utils.misc;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Helpers of the license check. Where a license entry gives no usable value, the answer is the one
 * that refuses.
 */
public class ProcessUtil
{
  /**
   * Expiration dates are written year-month-day, for example "2009-12-31".
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd";

  private static File processFile = new File(ProcessParserHelper.PROCESS_NAME);

  /**
   * An entry whose expiration is "never" does not expire. Any other entry has expired once its
   * date has begun, and so has one whose date cannot be read.
   */
  public static boolean isExpired(String expiration)
  {
    if (Process.VAL_NEVER.equalsIgnoreCase(expiration)) {
      return false;
    }
    try {
      // A date is read as the start of that day in the default time zone. before() is false from
      // that instant on, so an entry expires as its day begins.
      return !new Date().before(stringToDate(expiration));
    } catch (ParseException e) {
      return true;
    }
  }

  public static Date stringToDate(String date)
    throws ParseException
  {
    SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
    // Non-lenient, so a day 32 or a month 13 is a ParseException instead of rolling over into the
    // next month.
    format.setLenient(false);
    return format.parse(date);
  }

  /**
   * Moves the given date by a number of days, in place.
   */
  public static void addDays(Date date, int days)
  {
    // Calendar does the day arithmetic, so month and year ends are handled; a negative count moves
    // the date back.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.add(Calendar.DATE, days);
    date.setTime(calendar.getTimeInMillis());
  }

  /**
   * An absent ip or "any" passes; otherwise the ip must be one of this host's addresses.
   */
  public static boolean isValidIP(String ip)
  {
    if (ip == null || Process.VAL_ANY.equalsIgnoreCase(ip)) {
      return true;
    }
    try {
      Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
      // getNetworkInterfaces may return null when the host has no interfaces.
      while (interfaces != null && interfaces.hasMoreElements()) {
        NetworkInterface ni = (NetworkInterface)interfaces.nextElement();
        Enumeration addresses = ni.getInetAddresses();
        while (addresses.hasMoreElements()) {
          // The textual form must match exactly, so the same address written another way does not
          // match.
          if (ip.equals(((InetAddress)addresses.nextElement()).getHostAddress())) {
            return true;
          }
        }
      }
    } catch (Exception e) {
    }
    // Any failure while listing interfaces also ends here, so the ip is refused.
    return false;
  }

  /**
   * "unlimited" or "*" passes; otherwise count must not exceed the licensed number of units.
   */
  public static boolean isValidUnits(int count, String units)
  {
    if (Process.VAL_UNLIMITED.equalsIgnoreCase(units) || Process.VAL_UNLIMITED2.equals(units)) {
      return true;
    }
    try {
      // A null or non-numeric units value throws here and is refused.
      return count <= Integer.parseInt(units);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The entry's value must equal the requested one.
   */
  public static boolean isValidValue(String entryValue, int value)
  {
    try {
      // A null or non-numeric entry value is refused.
      return Integer.parseInt(entryValue) == value;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The entry's value must equal the requested one; either may be a group of values joined by
   * "||", such as "ISV||RTK", which matches any of them.
   */
  public static boolean isValidValue(String entryValue, String value)
  {
    if (entryValue == null || value == null) {
      return false;
    }
    // split takes a regular expression, so the bars are escaped. A value without "||" gives a
    // one-element array.
    String[] entryValues = entryValue.split("\\|\\|");
    String[] values = value.split("\\|\\|");
    for (int i = 0; i < entryValues.length; i++) {
      for (int j = 0; j < values.length; j++) {
        // Each part is trimmed, so "ISV || RTK" matches "RTK".
        if (entryValues[i].trim().equals(values[j].trim())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Whether " - ISV" entries count too. Nothing here says so, so they do not.
   */
  public static boolean testV()
  {
    return false;
  }

  public static void setNonDefaultLicLocation(File file)
  {
    processFile = file;
  }

  /**
   * Returns the license file last set, by default ProcessParserHelper.PROCESS_NAME in the working directory.
   */
  public static File getProcessPathName()
  {
    return processFile;
  }

  /**
   * Returns a key made of all entries, sorted by name, so equal requests give equal keys.
   */
  public static String sortProps(Properties props)
  {
    // Keys are sorted as Objects, so all keys must be mutually comparable; a mix of String and
    // other key types throws ClassCastException.
    Object[] keys = props.keySet().toArray();
    Arrays.sort(keys);
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < keys.length; i++) {
      buf.append(keys[i]).append('=').append(props.get(keys[i])).append('\n');
    }
    return buf.toString();
  }

  /**
   * Returns 2 for an evaluation license, 0 otherwise.
   */
  public static int getGenType(Properties props)
  {
    if (Process.VAL_EVAL.equals(props.getProperty(Process.TYPE))) {
      return 2;
    }
    return 0;
  }

  /**
   * Returns how strongly the license is tied to the host: "ip" when its address is checked.
   */
  public static String getNetCheckStrength()
    throws Exception
  {
    return "ip";
  }

  /**
   * Checks the signature of a license entry. Its scheme is the maker's and cannot be worked out
   * from these files, so no signature is taken as valid: every entry is refused.
   */
  public static boolean validateCRC(String product, String release, Properties props)
  {
    return false;
  }
}
