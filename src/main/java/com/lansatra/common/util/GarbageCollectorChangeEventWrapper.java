package com.lansatra.common.util;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This wrapper class is used by the garbage collection support to
 * represent the event of a changed garbage collector.
 * The wrapper has an encoder/decoder, so that the wrapper
 * object can be transferred as a string.
 * It holds two instances of {@link GarbageCollectorStrategyWrapper}.
 * One for the garbage collector strategy that the JVM is changing from,
 * and one for the garbage collector strategy that the JVM is changing to.
 */
public class   GarbageCollectorChangeEventWrapper {

  /**
   * Property names and values expected in the strategy Properties; the format does not check them.
   */
  public static final String PROPERTY_SWEEP = "sweep";
  public static final String PROPERTY_MARK = "mark";
  public static final String PROPERTY_GENERATIONAL = "generational";
  public static final String VALUE_PARALLEL = "parallel";
  public static final String VALUE_CONCURRENT = "concurrent";
  public static final String VALUE_TRUE = "true";
  public static final String VALUE_FALSE = "false";

  /**
   * The character that is used to delimit the two strategies in the String
   * representation of this wrapper.
   */
  private static final String DELIMITER = "|";

  /**
   * The garbage collector that the JVM is changing from.
   */
  private GarbageCollectorStrategyWrapper m_from;

  /**
   * The garbage collector that the JVM is changing to.
   */
  private GarbageCollectorStrategyWrapper m_to;

  /**
   * Creates a wrapper for the event of changing the garbage collector
   * of a JVM and sets the information of the event using the String
   * representation created from the method
   * {@link GarbageCollectorChangeEventWrapper#exportToString()}.
   * @see GarbageCollectorChangeEventWrapper#importFromString(String)
   * @param export the String representation with information
   *        about the change
   */
  public GarbageCollectorChangeEventWrapper(final String export) {
    // The whole state comes from the string, so a malformed export fails here with the tokenizer's
    // exception.
    importFromString(export);
  }

  /**
   * Creates a wrapper for the event of changing the garbage collector
   * of a JVM and sets the information of the event using
   * String descriptions and Properties from each affected garbage collector.
   * @param fromDescription The String description of the strategy the jvm
   *        is changing from.
   * @param toDescription The String description of the strategy the jvm
   *        is changing to.
   * @param fromProperties The Properties of the strategy the jvm is
   *        changing from.
   * @param toProperties The Properties of the strategy the jvm is
   *        changing to.
   */
  public GarbageCollectorChangeEventWrapper(final String fromDescription,
                                            final String toDescription,
                                            final Properties fromProperties,
                                            final Properties toProperties) {
    // The Properties objects are stored as passed, so later changes by the caller show through.
    m_from = new GarbageCollectorStrategyWrapper(fromDescription,
                                                 fromProperties);
    m_to = new GarbageCollectorStrategyWrapper(toDescription,
                                               toProperties);
  }

  public GarbageCollectorStrategyWrapper getFrom() {
    return m_from;
  }

  public GarbageCollectorStrategyWrapper getTo() {
    return m_to;
  }

  /**
   * Creates a String with information about this object.
   * @see GarbageCollectorChangeEventWrapper#importFromString(String)
   * @return the String representation of this object
   */
  public String exportToString() {
    // The format is "<from export>|<to export>". For example "A#mark#parallel#|B#" holds two
    // strategies.
    StringBuffer buf = new StringBuffer(150);
    buf.append(getFrom().exportToString());
    buf.append(DELIMITER);
    buf.append(getTo().exportToString());
    return buf.toString();
  }


  /**
   * Reads the String generated in method {@link #exportToString()}
   * and initializes the wrapper with information from this String.
   * @see GarbageCollectorChangeEventWrapper#exportToString()
   * @param importStr the String representation with information
   *        about the change
   */
  public void importFromString(final String importStr) {
    StringTokenizer tok = new StringTokenizer(importStr, DELIMITER, false);
    // A string without "|" has only one token, so the second nextToken throws
    // NoSuchElementException. Any third token is silently ignored.
    m_from = new GarbageCollectorStrategyWrapper(tok.nextToken());
    m_to = new GarbageCollectorStrategyWrapper(tok.nextToken());
  }

}
