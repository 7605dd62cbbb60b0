package com.lansatra.common.util;

import java.util.Enumeration;
import java.util.Properties;

/**
 * This wrapper class is used by the garbage collection support to
 * represent a garbage collector.
 * The wrapper has an encoder/decoder, so that the wrapper
 * object can be transferred as a string.
 * It will serialize not only the description of the garbage collector strategy,
 * but also the specific properties that may have been set for this strategy,
 * e.g concurrent and parallel.
 */
public class GarbageCollectorStrategyWrapper {

  /**
   * The garbage collector description.
   */
  private String m_description;

  /**
   * The Properties of the garbage collector.
   */
  private Properties m_properties;

  /**
   * The character that is used to delimit the description, the property
   * names and the property values.
   */
  private static final String DELIMITER = "#";

  /**
   * Creates a wrapper for one garbage collector strategy. The wrapper is
   * initialized by the String representation created from the method
   * {@link GarbageCollectorStrategyWrapper#exportToString()}.
   * @param data a String representation of one garbage collector strategy.
   * Should be generated from the export-method of the wrapper.
   * @see GarbageCollectorStrategyWrapper#importFromString(String)
   */
  public GarbageCollectorStrategyWrapper(final String data) {
    importFromString(data);
  }

  /**
   * Creates a wrapper for the garbage collector. The wrapper is initialized
   * with String description of the GarbageCollectorStrategy and a list of
   * properties.
   * @param description The String description of the GarbageCollectorStrategy.
   * @param properties The properties of the GarbageCollectorStrategy.
   */
  public GarbageCollectorStrategyWrapper(final String description,
                                         final Properties properties) {
    // The Properties reference is kept, not copied.
    m_description = description;
    m_properties = properties;
  }

  /**
   * Creates a String with information about this object.
   * @see GarbageCollectorStrategyWrapper#importFromString(String)
   * @return the String representation of this object
   */
  public String exportToString() {
    StringBuffer buf = new StringBuffer(150);
    // For description "X" with mark=parallel this gives "X#mark#parallel#". With empty Properties
    // it gives "X#".
    buf.append(getDescription());
    buf.append(DELIMITER);
    buf.append(encodeProperties(getProperties()));
    return buf.toString();
  }

  /**
   * Reads the String generated in method {@link #exportToString()}
   * and initializes the wrapper with information from this String.
   * @see GarbageCollectorStrategyWrapper#exportToString()
   * @param data the String representation with information
   *        about the garbage collector
   */
  public void importFromString(final String data) {
    // Empty tokens are kept, so an empty description or value keeps its place; the last token,
    // after the closing "#", is empty.
    String[] tok = data.split(DELIMITER, -1);
    m_description = tok[0];
    m_properties = decodeProperties(tok);
  }

  //====================================================
  // private methods.

  private String encodeProperties(final Properties properties) {
    StringBuffer buf = new StringBuffer();
    // propertyNames also lists defaults, and the order follows the hash table, so exports of equal
    // Properties may differ in order.
    Enumeration enumer = properties.propertyNames();
    while(enumer.hasMoreElements()) {
      String nextProp = (String) enumer.nextElement();
      String value = properties.getProperty(nextProp);
      buf.append(nextProp);
      buf.append(DELIMITER);
      // Names and values must not contain "#", or decoding splits them wrongly.
      buf.append(value);
      buf.append(DELIMITER);
    }
    return buf.toString();
  }

  private Properties decodeProperties(final String[] tokens) {
    Properties props = new Properties();

    for (int i = 1; i + 1 < tokens.length; i += 2) {
      props.setProperty(tokens[i], tokens[i + 1]);
    }

    return props;
  }
  //====================================================
  // Attribute methods.

  public String getDescription() {
    return m_description;
  }

  /**
   * Returns a Properties object with all properties relevant to the garbage
   * collector.
   * @return the Properties.
   */
  public Properties getProperties() {
    return m_properties;
  }

  public String toString() {
    return getDescription();
  }
}
