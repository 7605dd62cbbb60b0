package com.lansatra.common.util;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Debug printing utility that can accept a String
 * descriptor of which module is to print Debug information.
 */
public final class Debug {

  /**
   * System property to use for setting using debugging.
   * @default false
   */
  public static final String PROPERTY_KEY_USE_DEBUGGING =
    "jrockit.managementserver.debug";

  /**
   * System property used to define what modules to print debug info for.
   */
  public static final String PROPERTY_KEY_DEBUGGING_MODULES =
    "jrockit.managementserver.debug.modules";

  /**
   * System property used to decide if class names shall be printed.
   * @default false
   */
  public static final String PROPERTY_KEY_DEBUGGING_PRINT_CLASS =
    "jrockit.managementserver.debug.printclass";

  /**
   * System property used to decide if module names shall be printed.
   * @default true
   */
  public static final String PROPERTY_KEY_DEBUGGING_PRINT_MODULE =
    "jrockit.managementserver.debug.printmodule";

  /**
   * The set that will hold the modules to print debug information for.
   * The String keys should be uppercase when inserted into the Set.
   */
  private static final Set ACTIVE_MODULES = new HashSet();

  /**
   * True if debug printing has been requested through the system property.
   */
  public static final boolean USE_DEBUGGING = Boolean.valueOf(System.getProperty(PROPERTY_KEY_USE_DEBUGGING)).booleanValue();

  /**
   * Used for convenience when printing.
   * Set to true if you always want to print class name in debug.
   */
  private static final boolean PRINT_CLASS = Boolean.valueOf(System.getProperty(PROPERTY_KEY_DEBUGGING_PRINT_CLASS, "false")).booleanValue();

  /**
   * Used for convenience when printing.
   * Set to true if you always want to print module name in debug.
   */
  private static final boolean PRINT_MODULE = Boolean.valueOf(System.getProperty(PROPERTY_KEY_DEBUGGING_PRINT_MODULE, "true")).booleanValue();

  /**
   *  If true then we have turned on Management Server module debugging
   *  and we are reasonably sure that the debug printing will not interfere
   *  with normal output of the JRockit.
   */
  public static final boolean DEBUG;

  /**
   *  If we are using debug mode, we default to System.out and System.err
   */
  private static PrintStream m_out;
  /**
   * Both streams are only read and written through the getters and setters; no print method here
   * writes to them, they go straight to System.out and System.err.
   */
  private static PrintStream m_err;

  /**
   *  If we are NOT using debug mode, we default to the ignoring
   *  print stream (m_out and m_err will both be set to this).
   */
  private static PrintStream m_ignoringPrintStream;

  static {
    // The module list is parsed only when debugging was requested, so ACTIVE_MODULES stays empty
    // otherwise and every module-filtered println prints nothing.
    if (USE_DEBUGGING) {
      // This banner is printed even when Print.QUIET later turns DEBUG off, because it comes
      // before that check.
      System.out.println("Debug printing is enabled...");
      // init the ACTIVE_MODULES-set with modules that are allowed
      // to print.
      parseModules(System.getProperty(PROPERTY_KEY_DEBUGGING_MODULES));
    }
    // we don't want to debug if Print.QUIET is true.
    DEBUG = USE_DEBUGGING && !Print.QUIET;
    // DEBUG is final and set once here, so output cannot be switched on after class loading;
    // changing the system properties later has no effect.
    if (DEBUG) {
      m_out = System.out;
      m_err = System.err;
    } else {
      // The discarding stream lets callers of getOut and getErr write without checking DEBUG
      // first.
      m_ignoringPrintStream = new PrintStream(new OutputStream() {
          public void write(int b) {
            // ignore
          }
        });
      m_out = m_ignoringPrintStream;
      m_err = m_ignoringPrintStream;
    }
  }

  // private constructor to avoid instantiation
  private Debug() {

  }

  /**
   * Populates the ACTIVE_MODULES set with Strings.
   * Each string is a description of a module that should print
   * debug data.
   * @param property a comma separated list
   */
  private static void parseModules(final String property) {
    // A null or blank property leaves ACTIVE_MODULES empty, so only the printing methods without a
    // module argument produce output.
    if (property != null && !property.trim().equals("")) {
      StringTokenizer st = new StringTokenizer(property, ",", false);
      System.out.print("Active debug modules : ");
      while (st.hasMoreTokens()) {
        // Names are uppercased when stored, but contains is checked with the caller's string as
        // given, so callers must pass uppercase module names to match. Tokens are not trimmed, so
        // "a, b" stores " B" with a leading space.
        String module = st.nextToken().toUpperCase();
        ACTIVE_MODULES.add(module);
        System.out.print(module + " ");
      }
      System.out.print('\n');
      System.out.flush();
    } else {
      // Unlike the branch above this writes no newline and does not flush.
      System.out.print("No active debug modules. Will only print global debug info.");
    }
  }

  /**
   * Method to return module name and format it in brackets (if
   * PRINT_MODULE is true). It also appends a space after the brackets.
   * @param module the module name
   * @return String the brackets and the module name and an extra space
   */
  private static String getModulePrefix(final String module) {
    // With the default "true", a module "GC" gives the prefix "[GC] ".
    return PRINT_MODULE ? ("[" + module + "] ") : "";
  }

  /**
   * Method to return class name and format it in brackets (if PRINT_CLASS is
   * true). It also appends a space after the brackets.
   * @param c the class
   * @return String the brackets and the class name and an extra space
   */
  private static String getClassPrefix(final Class c) {
    // PRINT_CLASS defaults to "false", so by default the class name is left out.
    return PRINT_CLASS ? ("[" + getClassName(c) + "] ") : "";
  }

  /**
   * Modified method or printing a line. We want printing to go to stdout.
   * @see java.io.PrintStream#println(String)
   * @param s string to print
   */
  public static void println(final String s) {
    // Output goes to System.out and not to m_out, so setOut does not redirect these lines.
    if (DEBUG) {
      System.out.println(s);
      System.out.flush();
    }
  }

  /**
   * Modified method for printing a string without newline. We want printing
   * to go to stdout.
   * @param s string to print
   * @see java.io.PrintStream#print(String)
   */
  public static void print(final String s) {
    if (DEBUG) {
      System.out.print(s);
      System.out.flush();
    }
  }

  /**
   * Prints a string surrounded by brackets that contains the name
   * of the the class field.
   * @param c the class
   * @param  s the String to print
   */
  public static void println(final Class c, final String s) {
    // This overload has no module filter; it prints whenever DEBUG is true.
    println(getClassPrefix(c) + s);
  }



  /**
   * Forwards the call to the <code>Debug.println(Class, String)</code>
   * but with the module prefix before the message.
   * @param module the name of the module that this print occurs in
   * @param c      the class
   * @param s      the String to print
   * @see #println(Class, String)
   */
  public static void println(final String module, final Class c, final String s) {
    // Case-sensitive lookup against uppercased entries; a lowercase module name never prints.
    if (ACTIVE_MODULES.contains(module)) {
      println(c, getModulePrefix(module) + s);
    }
  }

  /**
   * Forwards the call to the <code>Debug.println(Class, String, String)</code>
   * but with the module prefix before the message.
   * @param module    the name of the module that this print occurs in
   * @param c         the class
   * @param s         the String to print
   * @param component the name of the component
   */
    public static void println(final String module, final Class c, final String s, final String component) {
    if (ACTIVE_MODULES.contains(module)) {
      // The component argument is passed on but the three-argument println ignores it.
      println(c, getModulePrefix(module) + s, component);
    }
  }

  /**
   * Prints a string prefixed by the class prefix. The component name
   * is not printed.
   * @param c the class
   * @param  s the String to print
   * @param component the name of the component
   */
  public static void println(final Class c, final String s, final String component) {
    // The component is dropped; the output is the same as println(Class, String).
    println(getClassPrefix(c) + s);
  }

  /**
   * Forwards the call to the <code>Debug.println(Class, String)</code>
   * with the class of the object and the module prefix before the message.
   * @param module the name of the module that this print occurs in
   * @param o the object
   * @param  s the String to print
   * @see #println(Class, String)
   */
  public static void println(final String module, final Object o, final String s) {
    if (ACTIVE_MODULES.contains(module)) {
      // o must not be null, because its class is looked up for the prefix.
      println(o.getClass(), getModulePrefix(module) + s);
    }
  }

  /**
   * Prints a string without brackets. But with the module prefix, like
   * <code>[MODULE_NAME] msg</code>. See <code>getModulePrefix(..)<code>
   * @param module the name of the module that this print occurs in
   * @param s the String to print
   */
  public static void println(final String module, final String s) {
    if (ACTIVE_MODULES.contains(module)) {
      println(getModulePrefix(module) + s);
    }
  }

  /**
   * Print a time stamped string.
   * &lt;current time in milliseconds | hash code of current thread &gt;msg
   * @param s message
   */
  public static void stamp(final String s) {
    // For example, at time 1000 the output is "<1000 | 12345 >msg", where 12345 is the thread's
    // hash code and not its id.
    println("<" + System.currentTimeMillis() + " | " +
            Thread.currentThread().hashCode() + " >" + s);
  }

  /**
   * Get the name of the class (without the package information).
   * @param c the class
   * @return the class name (without package prefix)
   */
  public static String getClassName(final Class c) {
    final String fullName = c.getName();
    // When there is no dot, lastIndexOf returns -1 and the whole name is kept. For nested classes
    // the "$" part stays, so "a.B$C" gives "B$C".
    return fullName.substring(fullName.lastIndexOf(".") + 1);
  }

  /**
   * Print a time stamped string.
   * <<current time in milliseconds> | class name>: <msg>
   * @param c the class
   * @param s message
   */
  public static void stamp(final Class c, final String s) {
    // The leading "" makes the sum a string concatenation instead of adding the long to anything.
    println("" + System.currentTimeMillis() + " | " + getClassName(c) +
            ": " + s);

  }

  /**
   * Forwards the call to <code>stamp(Class, String)</code> but with the
   * module prefix before the message.
   * @param module the name of the module to be traced
   * @param c the class
   * @param s message
   * @see #stamp(Class, String)
   */
  public static void stamp(final String module, final Class c, final String s) {
    if (ACTIVE_MODULES.contains(module)) {
      println(getModulePrefix(module) + System.currentTimeMillis() + " | " +
              getClassName(c) + ": " + s);
    }
  }

  /**
   * Print stack trace of a throwable.
   * @param t the throwable to print stack trace for
   * @see java.lang.Throwable#printStackTrace()
   */
  public static void exception(final Throwable t) {
    if (DEBUG) {
      // Both the header and the trace go to System.err directly, not to m_err.
      System.err.println(
        "[JRockit] DEBUG Stack trace from exception in Management Server.");
      t.printStackTrace();
      System.err.flush();
    }
  }

  /**
   *  Returns the current err PrintStream
   * @return PrintStream the current err
   */
  public static PrintStream getErr() {
    return m_err;
  }

  /**
   *  Returns the current out PrintStream
   * @return PrintStream the current out
   */
  public static PrintStream getOut() {
    return m_out;
  }

  /**
   *  Sets the err print stream
   * @param err the newly set err
   */
  public static void setErr(final PrintStream err) {
    m_err = err;
  }

  /**
   *  Sets the out print stream
   * @param out the newly set out
   */
  public static void setOut(final PrintStream out) {
    m_out = out;
  }

}
