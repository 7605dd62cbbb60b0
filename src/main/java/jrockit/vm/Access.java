package jrockit.vm;

import java.io.UnsupportedEncodingException;
import java.lang.management.ThreadInfo;
import java.lang.ref.SoftReference;
import java.security.PrivilegedExceptionAction;

import jdk.internal.reflect.ConstantPool;

/**
 * Provides access to internal VM and Java methods.
 */
public class Access {
  protected Access() {}
  /**
   * The helper comes from Allocator.allocObject inside doPrivileged, not from a constructor call.
   * Any failure, including a missing class, becomes an Error carrying only the class name.
   */
  protected static Object createHelper(final String className) {
    try {
      return java.security.AccessController.doPrivileged(new PrivilegedExceptionAction() {
          public Object run () throws Exception {
            return Allocator.allocObject(Class.forName(className));
          }
        });
    } catch (Exception e) {
      throw new Error(className);
    }
  }

  /** Get the singleton instance providing access to java.lang internal methods */
  public static Lang lang() { return Lang.get(); }

  /**
   * Provides access to internal Java methods.
   */
  public static abstract class Lang extends Access {
    protected Lang () { }

    /**
     * Built once when Lang is initialised. An Error from createHelper here fails that
     * initialisation, and the cast fails it for a helper of another type.
     */
    private static final Lang langAccess =
      (Lang) Access.createHelper("java.lang.LangAccessImpl");

    /**
     * Get the singleton instance providing access to java.lang internal methods
     */
    public static Lang get () { return langAccess; }

    /**
     * Returns the character array backing the string.
     */
    public final char[] stringGetChars (String s) {
      // Callers must not write to this array, since it backs the string. The string's characters
      // start at stringGetOffset, not at index 0.
      return getStringValue(s);
    }

    /**
     * Returns the offset of the string into its character array.
     */
    public final int stringGetOffset (String s) {
      return getStringOffset(s);
    }

    /**
     * The charset overloads may throw UnsupportedEncodingException. The ones without a charset
     * declare no checked exception.
     */
    public abstract char[] stringCodingDefaultDecode(String charset, byte[] barr, int off,
        int len) throws UnsupportedEncodingException;
    public abstract byte[] stringCodingDefaultEncode(String charset, char[] carr, int off,
        int len) throws UnsupportedEncodingException;
    public abstract char[] stringCodingDefaultDecode(byte[] barr, int off, int len);
    public abstract byte[] stringCodingDefaultEncode(char[] carr, int off, int len);

    /**
     * Creates a string from a range of the given array.
     */
    public abstract String stringNew (char[] value, int offset, int count);

    /**
     * Creates a string from the whole given array.
     */
    public final String stringNew (char[] value) {
      // A null array throws NullPointerException here, before the abstract overload is reached.
      return stringNew(value, 0, value.length);
    }

    /** Returns the constant pool of the specified class. */
    public abstract ConstantPool getConstantPool (Class tc);
  }

  /** Get the singleton instance providing access to java.lang.management internal methods */
  public static jrockit.vm.Access.LangManagement langManagement() { return jrockit.vm.Access.LangManagement.get(); }

  /** Provides access to java.lang.management internal methods. */
  public static abstract class LangManagement extends Access {
    protected LangManagement () { }

    /**
     * Created once when LangManagement is initialised, the same way as the Lang helper.
     */
    private static final LangManagement langManagementAccess =
      (LangManagement) Access.createHelper("java.lang.management.LangManagementAccessImpl");

    /**
     * Get the singleton instance providing access to java.lang.management internal methods
     */
    public static LangManagement get () { return langManagementAccess; }

    /**
     * Creates a new ThreadInfo instance.
     */
    public abstract ThreadInfo newThreadInfo(long threadId,
                                             String threadName,
                                             Thread.State threadState,
                                             long blockedCount,
                                             String waitingForOwner,
                                             String waitingForName,
                                             long blockedTime,
                                             long waitedCount,
                                             long waitedTime,
                                             long cpuTime,
                                             long userTime,
                                             boolean lockInfo,
                                             StackTraceElement[] stackTrace);
  }

  public static native char[] getStringValue(String s);
  public static native int getStringOffset(String s);
  public static native int throwableGetNoBacktrace(Throwable t);
  public static native void throwableSetNoBacktrace(Throwable t, int noBacktrace);
  public static native SoftReference getClassObjectStreamClassRef(Class cl);
  public static native void setClassObjectStreamClassRef(Class cl, SoftReference ref);
  public static native Classes.Placeholder getPlaceholder(ClassLoader cl);
  public static native void setPlaceholder(ClassLoader cl, Classes.Placeholder ph);
}
