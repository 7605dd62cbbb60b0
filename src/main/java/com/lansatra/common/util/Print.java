package com.lansatra.common.util;

/**
 * Prints the management server's messages to the user: information on
 * stdout, warnings, errors and exceptions on stderr.
 */
public final class Print {

  /**
   * True if the server should print nothing but errors. Nothing sets it, so
   * messages are printed. Read by {@link Debug} during its own
   * initialization, so it depends on nothing else in this package.
   */
  public static final boolean QUIET = false;

  // private constructor to avoid instantiation
  private Print() {
  }

  /**
   * Prints an information message on stdout.
   * @param s the message
   */
  public static void info(final String s) {
    if (!QUIET) {
      System.out.println(s);
      // Flushed so each information line appears at once.
      System.out.flush();
    }
  }

  /**
   * Prints a warning on stderr.
   * @param s the message
   */
  public static void warning(final String s) {
    if (!QUIET) {
      System.err.println("Warning: " + s);
    }
  }

  /**
   * Prints an error on stderr.
   * @param s the message
   */
  public static void error(final String s) {
    // Errors are printed even when QUIET is true.
    System.err.println("Error: " + s);
  }

  /**
   * Prints the stack trace of a throwable on stderr.
   * @param t the throwable
   */
  public static void exception(final Throwable t) {
    // Stack traces go to stderr whatever QUIET says.
    t.printStackTrace();
  }
}
