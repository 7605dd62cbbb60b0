/*
 * Runs a privileged action with the current thread's access control context and privileged-caller
 * class id replaced, then restores both. Overloads without an id find the caller's class id by
 * walking the stack, and those without a context pass null; every overload ends in one of the two
 * that take an id. The exception-action variant rethrows runtime exceptions as they are and wraps
 * checked ones in PrivilegedActionException.
 */
package jrockit.vm;

import java.security.AccessControlContext;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import jrockit.annotations.ForceInline;


@ForceInline
class AccessController
{
    /**
     * The old values are read before the new ones are set so the finally block can put them back
     * even if run throws; nested calls thus unwind to the outer caller's context and id.
     */
    private static Object doPrivileged (PrivilegedAction a, AccessControlContext acc, int id) {
        Thread t = Thread.currentThread();
        int thid = Threads.getCurrentVMThread();
        AccessControlContext ctx = Threads.getAccessControlContext(t);
        int pcls = Threads.getPrivilegedCallerClass(thid);
        Threads.setAccessControlContext(t, acc);
        Threads.setPrivilegedCallerClass(thid, id);
        try {
            return a.run();
        } finally {
            Threads.setAccessControlContext(t, ctx);
            Threads.setPrivilegedCallerClass(thid, pcls);
        }
    }

    private static Object doPrivileged (PrivilegedAction a, int id) {
        return doPrivileged(a, null, id);
    }

    private static Object doPrivileged (PrivilegedExceptionAction a, AccessControlContext acc, int id)
    throws PrivilegedActionException {
        Thread t = Thread.currentThread();
        int thid = Threads.getCurrentVMThread();
        AccessControlContext ctx = Threads.getAccessControlContext(t);
        int pcls = Threads.getPrivilegedCallerClass(thid);
        Threads.setAccessControlContext(t, acc);
        Threads.setPrivilegedCallerClass(thid, id);
        try {
            return a.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PrivilegedActionException(e);
        } finally {
            Threads.setAccessControlContext(t, ctx);
            Threads.setPrivilegedCallerClass(thid, pcls);
        }
    }

    private static Object doPrivileged (PrivilegedExceptionAction a, int id)
    throws PrivilegedActionException {
        return doPrivileged(a, null, id);
    }


    private static int getCallerID () {
        // Skipping this method and the doPrivileged overload (depth 3) names the
        // class that called doPrivileged. It must be called directly from those overloads.
        return Reflect.IClass.getID(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(s -> s.skip(2).findFirst()).get().getDeclaringClass());
    }


    /**
     * These overloads call getCallerID themselves so its fixed skip lands on their caller; calling
     * it through another helper would shift the result by one frame.
     */
    private static Object doPrivileged (PrivilegedAction a)
    throws PrivilegedActionException {
        return doPrivileged(a, getCallerID());
    }

    private static Object doPrivileged (PrivilegedAction a, AccessControlContext acc)
    throws PrivilegedActionException {
        return doPrivileged(a, acc, getCallerID());
    }

    private static Object doPrivileged (PrivilegedExceptionAction a)
    throws PrivilegedActionException {
        return doPrivileged(a, getCallerID());
    }

    private static Object doPrivileged (PrivilegedExceptionAction a, AccessControlContext acc)
    throws PrivilegedActionException {
        return doPrivileged(a, acc, getCallerID());
    }


}
