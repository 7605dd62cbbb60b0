/*
 * Holds one component entry of a license group: the group's product and release plus the
 * component's Properties. setProperties copies the component, expiration, ip, type and units
 * entries into fields. The validity checks hand either those fields or raw Properties lookups to
 * ProcessUtil. getKeyValue, getProperty, the isValidValue overloads and toString read the
 * Properties directly, so setProperties must run before any of them.
 */
package jrockit.utils.misc;

import java.util.Date;
import java.util.Properties;

public class Process
{
  /**
   * Keys of a component entry; setProperties looks up the first five of these through the same
   * literal strings.
   */
  public static final String COMPONENT = "component";
  public static final String EXPIRATION = "expiration";
  public static final String IP = "ip";
  public static final String TYPE = "type";
  public static final String UNITS = "units";
  public static final String COMPANY = "company";
  public static final String LICENSEE = "licensee";
  public static final String SERIAL = "serial";
  public static final String SIGNATURE = "signature";
  public static final String VAL_UNLIMITED = "unlimited";
  public static final String VAL_UNLIMITED2 = "*";
  public static final String VAL_ANY = "any";
  public static final String VAL_EVAL = "EVAL";
  public static final String VAL_SDK = "SDK";
  public static final String VAL_NEVER = "never";
  public static final String VAL_NO_TURN_CLOCK_SERIAL_ID = "I";
  /**
   * Same suffix that ProcessManager.vloadProcess appends to a component name when it looks for the
   * ISV variant.
   */
  public static final String VAL_ISVEND = " - ISV";
  private String product = null;
  private String release = null;
  private Properties compProp = null;
  private String component = null;
  private String ip = null;
  private String expiration = null;
  private String units = null;
  private String type = null;
  private long drt = 0L;
  /**
   * ProcessParser sets this from ProcessUtil.getGenType. ProcessManager treats 2 as an evaluation
   * license when it words its expiry message.
   */
  private int genType = 0;

  public Process()
  {
  }

  public Process(String product, String release)
  {
    this.product = product;
    this.release = release;
  }

  public String getProduct()
  {
    return this.product;
  }

  public void setProduct(String product)
  {
    this.product = product;
  }

  public String getRelease()
  {
    return this.release;
  }

  public void setRelease(String release)
  {
    this.release = release;
  }

  public String getComponent()
  {
    return this.component;
  }

  public void setComponent(String component)
  {
    this.component = component;
  }

  public String getIP()
  {
    return this.ip;
  }

  public void setIp(String ip)
  {
    this.ip = ip;
  }

  public String getType()
  {
    return this.type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getExpiration()
  {
    return this.expiration;
  }

  public void setExpiration(String expiration)
  {
    this.expiration = expiration;
  }

  public String getKeyValue(String key)
  {
    return this.compProp.getProperty(key);
  }

  /**
   * Keeps the whole Properties for later key lookups and caches five entries as fields. A key that
   * is absent leaves its field null, and for expiration that means isExpired reports true.
   */
  public void setProperties(Properties properties)
  {
    this.compProp = properties;
    this.component = properties.getProperty("component");
    this.expiration = properties.getProperty("expiration");
    this.ip = properties.getProperty("ip");
    this.type = properties.getProperty("type");
    this.units = properties.getProperty("units");
  }

  public Properties getProperties()
  {
    return this.compProp;
  }

  public String getProperty(String key)
  {
    return getKeyValue(key);
  }

  /**
   * A component with no expiration entry counts as expired. Otherwise ProcessUtil decides from the
   * stored string.
   */
  public boolean isExpired()
  {
    if (this.expiration == null) {
      return true;
    }
    return ProcessUtil.isExpired(this.expiration);
  }

  /**
   * Gives null instead of an exception whenever ProcessUtil.stringToDate throws for the stored
   * string.
   */
  public final Date getExpiry()
  {
    try
    {
      return ProcessUtil.stringToDate(this.expiration);
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Passes today's date and days to ProcessUtil.addDays, then asks whether that date falls after
   * the expiry. An expiry that can't be read also yields true.
   */
  public final boolean willExpire(int days)
  {
    Date expiry = getExpiry();
    if (expiry == null) {
      return true;
    }
    Date future = new Date();
    ProcessUtil.addDays(future, days);
    return future.after(expiry);
  }

  /**
   * Any exception from the signature check is replaced by a ProcessException with a fixed message,
   * so callers never see the cause.
   */
  public boolean isValidSig()
    throws ProcessException
  {
    try
    {
      return ProcessUtil.validateCRC(this.product, this.release, this.compProp);
    }
    catch (Exception e) {
      throw new ProcessException("Error: license signature validation error.");
    }
  }

  public boolean isValidIP()
  {
    return ProcessUtil.isValidIP(this.ip);
  }

  public boolean isValidUnits(int count)
  {
    return ProcessUtil.isValidUnits(count, this.units);
  }

  /**
   * ProcessManager picks this overload when the requested value parses as an int, and the String
   * one below otherwise.
   */
  public boolean isValidValue(String key, int value)
  {
    return ProcessUtil.isValidValue(this.compProp.getProperty(key), value);
  }

  public boolean isValidValue(String key, String value)
  {
    return ProcessUtil.isValidValue(this.compProp.getProperty(key), value);
  }

  // The value is kept in scrambled form.
  public void setDRT(long value)
  {
    this.drt = ((value ^ 0xFBEABEABEABEABEAL) + 54324596431567550L);
  }

  /**
   * Returns the transformed value stored by setDRT, not the argument that was passed to it.
   */
  public long getDRT()
  {
    return this.drt;
  }

  public int getGenType()
  {
    return this.genType;
  }

  public void setGenType(int genType)
  {
    this.genType = genType;
  }

  public String toString()
  {
    String str = "product=" + getProduct() + "\n";
    str = str + "release=" + getRelease() + "\n";
    str = str + this.compProp.toString() + "\n";
    return str;
  }
}
