package com.lansatra.management.rmp;

import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Class description: Polls the exception count of the classes matching a
 * given exception class name.
 */
public final class RmpExceptionSubscription extends RmpAbstractPollingSubscription
{
    private Collection m_throwableClasses; // Class
    private boolean m_shouldIncludeSubclasses;
    /** Each class once for every open subscription that tracks it. */
    private static final Collection s_trackedClasses = new ArrayList(); // Class

    RmpExceptionSubscription(RmpServer server, long messageID, String aspect,
                             String argument, int updateInterval) throws ClassNotFoundException,
                                                                         ClassCastException
    {
        super(server, messageID, aspect, argument, updateInterval);

        // argument format: <exception class name>#<include subclasses>
        StringTokenizer tokenizer = new StringTokenizer(argument, "#");

        // An argument without a "#" part makes the second nextToken throw NoSuchElementException,
        // which createSubscription answers with null.
        String exceptionClassName = tokenizer.nextToken();
        m_shouldIncludeSubclasses = Boolean.valueOf(tokenizer.nextToken()).booleanValue();

        // Every class the library returns for the name is tracked and summed. An empty result is
        // reported as ClassNotFoundException.
        m_throwableClasses =
        getJVM().getClassLibrary().getAllClasses(exceptionClassName);
        if (m_throwableClasses.isEmpty()) {
            throw new ClassNotFoundException(exceptionClassName);
        }

        // Counting is switched on as soon as the subscription exists and stays on until the last
        // subscription of the class closes.
        setExceptionCountEnabled(true);
    }

    public static boolean canHandle(RmpPacket requestPacket) {
        String aspect = requestPacket.getAspectName();
        // EXCO requests without an argument are left to other handlers, because the class name is
        // required.
        return "EXCO".equals(aspect) &&
               requestPacket.hasArgument();
    }

    public static RmpSubscription createSubscription(RmpServer server,
                                                     RmpPacket requestPacket) {
        try {
            return new RmpExceptionSubscription(server,
                                                requestPacket.getMessageId(),
                                                requestPacket.getAspectName(),
                                                requestPacket.getArgument(),
                                                requestPacket.getUpdateInterval());
        } catch (ClassNotFoundException e)
        {
            Debug.exception(e);
            // Returns null rather than a subscription when no class matches the name.
            return null;
        } catch (RuntimeException e) {
            Debug.exception(e);
            return null;
        }
    }

    public void close() {
        setExceptionCountEnabled(false);
    }

    public void pushValue() {
        sendValue(getExceptionCount() + "", System.currentTimeMillis(), false);
    }

    private long getDataFromJRockit() {
        long count = 0;

        Iterator iter = m_throwableClasses.iterator();
        while (iter.hasNext()) {
            Class throwableClass = (Class)iter.next();
            count += getJVM().getProfilingSystem().getExceptionCount(throwableClass);
        }

        return count;
    }

    private long getExceptionCount() {
        synchronized (this) {
            // Reports 0 once no tracked class has counting enabled, for example after the last
            // subscription of the class closes.
            if (isExceptionCountEnabled()) {
                return getDataFromJRockit();
            }
            else {
                return 0;
            }
        }
    }

    private void setExceptionCountEnabled(boolean enable) {
        Iterator iter = m_throwableClasses.iterator();
        while (iter.hasNext()) {
            Class throwableClass = (Class)iter.next();
            synchronized (s_trackedClasses) {
                if (!enable) {
                    s_trackedClasses.remove(throwableClass);
                }
                // Counting stays on while another open subscription tracks the class.
                if (enable || !s_trackedClasses.contains(throwableClass)) {
                    getJVM().getProfilingSystem().setExceptionCountEnabled(throwableClass,
                                                                           enable,
                                                                           m_shouldIncludeSubclasses);
                }
                if (enable) {
                    s_trackedClasses.add(throwableClass);
                }
            }
        }
    }

    /**
     * True if at least one tracked class has counting enabled.
     */
    private boolean isExceptionCountEnabled() {
        boolean countEnabled = false;

        Iterator iter = m_throwableClasses.iterator();
        while (iter.hasNext()) {
            Class throwableClass = (Class)iter.next();
            countEnabled = getJVM().getProfilingSystem().isExceptionCountEnabled(throwableClass);
            if (countEnabled) {
                return countEnabled;
            }
        }

        return countEnabled;

    }
}
