/*
 * Holds a thread's identity, state flags, call frames and the monitors it is blocked or waiting
 * on, all set only in the constructor, and renders them as text. describeState turns the state
 * bitmap into a phrase, and toString(StringBuffer) builds a multi-line dump around that phrase,
 * the frames and their monitors. getThreadState first tries a VM conversion method and falls back
 * to describeState. That method is looked up reflectively once, in the static initializer, and is
 * shared by every instance.
 */
package bea.jmapi;

import com.bea.jvm.CallTraceElement;
import com.bea.jvm.ThreadSnapshot;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ThreadSnapshotImpl implements ThreadSnapshot {
    private         String           name;
    /**
     * state is returned raw by getState; every textual description is derived from stateBitmap
     * instead.
     */
    private         int              state;
    private         int              stateBitmap;
    private         long             id;
    private         boolean          daemon;
    private         int              priority;
    /**
     * getStackTrace wraps this array without copying, so the frame order here is the order printed
     * in dumps.
     */
    private         CallTraceElement[] stackTrace;
    private         Monitor blockedOnMonitor;
    private         Monitor waitingOnMonitor;

    /**
     * Null when the VM class has no toThreadState(int) method; getThreadState then falls back
     * to describeState.
     */
    private static final Method toStateMethod;
    /**
     * Set once in the static initializer. integerClass is the primitive int type, so the lookup
     * matches a toThreadState(int) parameter, not toThreadState(Integer).
     */
    static Class integerClass, vmClass;
    static {
        // The VM class is looked up by name instead of referenced directly
        // loadClass throws NoClassDefFoundError, so a missing class fails initialization of this
        // class instead of leaving the field null.
        vmClass = loadClass("jdk.internal.misc.VM");
        integerClass = Integer.TYPE;
        Method m;
        try {
            // getDeclaredMethod finds the method whatever its access modifier but does not make it
            // accessible; an access failure at invoke time is absorbed by getThreadState.
            m = vmClass.getDeclaredMethod("toThreadState", new Class[]{integerClass});
        } catch (NoSuchMethodException e) {
            m = null;
        }
        toStateMethod = m;
    }



    ThreadSnapshotImpl(String name, int state, int stateBitmap, long id, boolean daemon,
    				   int priority, CallTraceElement[] stackTrace, Monitor blockedOnMonitor, Monitor waitingOnMonitor){
        this.name 	           = name;
        this.state				 = state;
        this.stateBitmap          = stateBitmap;
        this.id                  = id;
        this.daemon              = daemon;
        this.priority            = priority;
        this.stackTrace     = stackTrace;
        this.blockedOnMonitor    = blockedOnMonitor;
        this.waitingOnMonitor    = waitingOnMonitor;
    }


    public Monitor getBlockedOnMonitor() {
        return blockedOnMonitor;
    }

    public boolean isDaemon() {
        return daemon;
    }

    public long getID() {
        return id;
    }


    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }

    public List getStackTrace() {
        // Arrays.asList returns a fixed-size view backed by stackTrace, so set on the returned
        // list changes this snapshot's frames, and add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(stackTrace);
    }


    public int getState(){
    	return state;
    }

    public int getStateBitmap() {
        return stateBitmap;
    }


    public Monitor getWaitingOnMonitor() {
        return waitingOnMonitor;
    }


    public String getDescription() {
        return toString();
    }

    public Object getThreadState() {
        if (toStateMethod!=null) {
            try {
                // Any Throwable from the reflective call, such as an access or argument error, is
                // swallowed and the text description is returned instead. Callers therefore get
                // either the VM's object or a String.
                return toStateMethod.invoke(null, new Object[]{new Integer(stateBitmap)});
            } catch (Throwable t) {/* ignore */ }
        }
        return describeState();
    }

    public String describeState() {
        StringBuffer buffer = new StringBuffer();
        int s = stateBitmap;
        // The whole bitmap must equal STATE_NEW, not merely contain it; the terminated bit is
        // checked next and wins over every other flag.
        if (s==STATE_NEW) return "not started";

        // Check if the terminated bit is set,
        // in that case we are done.
        if ((s & STATE_TERMINATED)!=0) {
            return "terminated";
        }

        // Ok, we must be alive so append that...
        buffer.append("alive");

        // Flags are appended in a fixed order after "alive"; for example, a bitmap with only the
        // in-native and suspended bits set gives "alive, in native, suspended".
        if ((s & STATE_IN_NATIVE)!=0) {
            buffer.append(", in native");
        }

        if ((s & STATE_SUSPENDCRITICAL)!=0) {
            buffer.append(", in suspend critical mode");
        }

        if ((s & STATE_SUSPENDED)!=0) {
            buffer.append(", suspended");
        }

        if ((s & STATE_INTERRUPTED)!=0){
            buffer.append(", interrupted");
        }

        // Blocked-on-enter takes precedence over waiting, so a bitmap with both bits reports only
        // ", blocked". The thin-lock note is checked only inside the blocked case.
        if ((s & STATE_BLOCKED_ON_MONITOR_ENTER)!=0) {
            buffer.append(", blocked");
            if ((s & STATE_THIN_LOCK)!=0) {
                buffer.append(" (on thin lock)");
            }

        } else if ((s & STATE_WAITING)!=0) {
            // Need to check sleeping/parked/waiting
            if ((s & STATE_IN_OBJECT_WAIT)!=0) {
                // Object wait wins over sleeping, and a waiting bitmap with neither sub-bit is
                // reported as parked.
                buffer.append(", waiting");
            } else if ((s & STATE_SLEEPING)!=0) {
                buffer.append(", sleeping");
            } else {
                buffer.append(", parked");
            }
        }
        return buffer.toString();
    }

    /**
     * Appends to the caller's buffer and returns it so calls can be chained. Output looks like
     * Thread-7 "worker" <alive, sleeping, priority=5> { followed by one indented line per frame,
     * then a closing brace and a blank line.
     */
    public StringBuffer toString(StringBuffer buf) {
        buf.append("Thread-");
        buf.append(getID());
        buf.append(" \"");
        buf.append(getName());
        buf.append('"');     
        buf.append(" <");
        buf.append(describeState());
        buf.append(", priority=");
        buf.append(getPriority());
        if (isDaemon()) buf.append(", DAEMON");
        buf.append("> {\n");
        if (blockedOnMonitor!=null) {
            buf.append("    -- Blocked trying to get lock: ");
            buf.append(blockedOnMonitor);
            buf.append("\n");
        }
        if (waitingOnMonitor!=null) {
            buf.append("    -- Waiting for notification on: ");
            buf.append(waitingOnMonitor);
            buf.append("\n");
        }

        Iterator i = getStackTrace().iterator();
        while (i.hasNext()) {
            CallTraceElement entry = (CallTraceElement)i.next();
            buf.append("    ");
            buf.append(entry);
            buf.append('\n');

            // A monitor recorded on a frame is labelled as released if it equals waitingOnMonitor,
            // since a waiting thread has given that lock up; otherwise it is labelled as held.
            Monitor[] monitors = entry.getMonitors();
            if (monitors!=null && monitors.length>0) {
                for (int j=0; j<monitors.length; j++) {
                    if (monitors[j].equals(waitingOnMonitor)) {
                        buf.append("    ^-- Lock released while waiting: ");
                        buf.append(monitors[j]);
                        buf.append("\n");
                    } else {
                        buf.append("    ^-- Holding lock: ");
                        buf.append(monitors[j]);
                        buf.append("\n");
                    }
                }
            }
        }
        buf.append("}\n\n");
        return buf;
    }

    public String toString() {
        // The capacity of 40 characters plus 40 per frame is only a starting size, and the buffer
        // grows if the dump is longer.
        return toString(new StringBuffer(40 + (getStackTrace().size()*40))).toString();
    }

    /**
     * ClassNotFoundException is checked and cannot escape a static initializer, so it is wrapped
     * as the cause of an unchecked NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
