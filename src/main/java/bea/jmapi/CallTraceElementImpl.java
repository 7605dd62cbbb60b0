package bea.jmapi;

import com.bea.jvm.CallTraceElement;
import com.bea.jvm.ThreadSnapshot;

/**
 * CallTraceElementImpl objects represent a call trace element, i.e. the
 * stack frame as seen from the global view.
 *
 */
class CallTraceElementImpl
    implements CallTraceElement
{
    /**
     * Creates a CallTraceElement from the given parameters.
     *
     * @param className  class name
     * @param methodName method name
     * @param lineNumber source code line number
     * @param monitors   locked monitors
     * @param fileName   source file name
     *
     */
    private CallTraceElementImpl (String className, String methodName,
                                  int lineNumber, ThreadSnapshot.Monitor[] monitors,
                                  String fileName)
    {
        // Class and method names are required because toString concatenates them unconditionally.
        if (className == null) {
            throw new NullPointerException("null class name");
        }
        if (methodName == null) {
            throw new NullPointerException("null method name");
        }

        // A null monitor array becomes a shared empty array, so getMonitors never returns null.
        this.monitors = monitors != null ? monitors : EMPTY_MONITORS;
        this.fileName = fileName;
        this.className = className;
        this.methodName = methodName;
        this.lineNumber = lineNumber;
    }

    /**
     * Gets the name of the file containing the execution point
     * represented by this CallTraceElement.
     *
     * @return name of the source file containing the execution point
     *         represented by this CallTraceElement.
     */
    public String getFileName ()
    {
        return fileName;
    }

    /**
     * Gets the line number of the execution point represented by
     * this CallTraceElement.
     *
     * @return the line number of the execution point represented by
     *         this CallTraceElement.
     */
    public int getLineNumber ()
    {
        return lineNumber;
    }

    /**
     * Gets the fully qualified name of the class containing the
     * execution point represented by this CallTraceElement.
     *
     * @return the fully qualified name of the Class containing the
     *         execution point represented by this CallTraceElement.
     */
    public String getClassName ()
    {
        return className;
    }

    /**
     * Gets the name of the method containing the execution point
     * represented by this CallTraceElement.
     *
     * @return the name of the method containing the execution point
     *         represented by this CallTraceElement.
     */
    public String getMethodName ()
    {
        return methodName;
    }

    /**
     * Determines whether or not the precise execution point represented
     * by this CallTraceElement is a native method.
     *
     * @return true if and only if the execution point represented by
     *         this CallTraceElement is a native method.
     */
    public boolean isNativeMethod ()
    {
        // A line number of NATIVE_METHOD (-2) marks a native frame; any other negative value means
        // the line is unknown.
        return lineNumber == NATIVE_METHOD;
    }

    /**
     * Returns the locked and waiting monitors for the thread that owns
     * this call trace element.
     * @return an array of Monitors currently owned by the thread
     *         that owns this call trace element.
     */
    public ThreadSnapshot.Monitor[] getMonitors ()
    {
        return monitors;
    }

    /**
     * Returns the string that represents the stack element in the
     * style of Throwable.printStackTrace().
     */
    public String toString ()
    {
        String info = className + "." + methodName;

        // The native check must come first, since -2 would otherwise fall into the unknown-line
        // branch below.
        if (isNativeMethod()) {
            info += "(Native Method)";
        }
        else if (fileName != null) {
            if (lineNumber >= 0) {
                info += "(" + fileName + ":" + lineNumber + ")";
            }
            else {
                // The file is known but the line is not, so "???" stands in for the line number.
                info += "(" + fileName + ":???)";
            }
        }
        else {
            // Without a file name the line number is not shown at all, even if it is valid.
            info += "(Unknown Source)";
        }

        return info;
    }

    /**
     * Must match the marker the frame's creator uses for native methods.
     */
    private static final int NATIVE_METHOD = -2;

    private final ThreadSnapshot.Monitor[] monitors;
    private final String fileName;
    private final String className;
    private final String methodName;
    private final int lineNumber;

    private final static ThreadSnapshot.Monitor[] EMPTY_MONITORS = new ThreadSnapshot.Monitor[0];
}
