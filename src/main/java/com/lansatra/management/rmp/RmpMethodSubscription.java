package com.lansatra.management.rmp;

import com.bea.jvm.UnapplicableMethodException;
import com.lansatra.common.rmp.RmpPacket;
import com.lansatra.common.util.Debug;
import com.lansatra.common.util.MalformedDescriptorException;
import com.lansatra.common.util.MethodIdentifier;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A subscription used to count method invocations or to time methods.
 *
 */
public final class RmpMethodSubscription extends RmpAbstractPollingSubscription {

    /**
     * The methods this subscription refers to. Can be more than one, if we use
     * wild cards in the method definition.
     */
    private Collection m_methods = new ArrayList(0);

    /**
     * The aspect and method of each open subscription, once for every
     * subscription that collects data for them.
     */
    private static final Collection s_collected = new ArrayList();

    /**
     * Constructor.
     * @param server Management Server
     * @param messageID For the creation
     * @param aspect The aspect for this event
     * @param argument Arguments
     * @param updateInterval The update interval
     * @throws ClassNotFoundException Class for a method not found
     * @throws NoSuchMethodException Method specified not found
     * @throws UnapplicableMethodException Thrown when method signature gives
     * indication that we shouldn't bother.
     */
    RmpMethodSubscription(RmpServer server, long messageID, String aspect,
                          String argument, int updateInterval)
            throws ClassNotFoundException, NoSuchMethodException,
                    UnapplicableMethodException {

        super(server, messageID, aspect, argument, updateInterval);

        // Throws if the class or method cannot be found. Fewer than three '#'-separated parts
        // raise NoSuchElementException, which createSubscription catches as a RuntimeException.
        m_methods = getMethods(argument);

        // getMethods swallows a malformed descriptor, so the collection can come back empty or
        // only partly filled instead of throwing.
        if (m_methods.size() > 0) {
            setDataCollectingEnabled(true);
        } else {
            // Not valid, so close us down and exit
            close();
        }
    }

    /**
     * Returns true if the given packet is one that this subscription can
     * handle, else false.
     * @param requestPacket A subscription request packet
     * @return True if valid, otherwise false.
     */
    public static boolean canHandle(RmpPacket requestPacket) {

        // MPIN selects invocation counting and MPTI selects timing, as setDataCollectingEnabled
        // shows.
        String aspect = requestPacket.getAspectName();
        return ( (aspect.equals("MPIN") || aspect.equals("MPTI"))
                && requestPacket.hasArgument() );
    }

    /**
     * Creates a subscription.
     * @param server The management Server we're running in
     * @param requestPacket The RMP request packet
     * @return The new subscription
     */
    public static RmpSubscription createSubscription(RmpServer server,
                                                     RmpPacket requestPacket) {

        // If the arguments do not describe method, then get out
        if ( ! canBeProfiled(requestPacket.getArgument()) ) {
            // canBeProfiled already resolves the methods once, and the constructor resolves them
            // again.
            return null;
        }
        // Create the data subscription thread - error handling is done here
        try {
            // Every failure below is logged and turned into null, so callers only ever see "no
            // subscription".
            return new RmpMethodSubscription(
                    server,
                    requestPacket.getMessageId(),
                    requestPacket.getAspectName(),
                    requestPacket.getArgument(),
                    requestPacket.getUpdateInterval());
        } catch (ClassNotFoundException ex) {
            Debug.exception(ex);
            return null;
        } catch (NoSuchMethodException ex) {
            Debug.exception(ex);
            return null;
        } catch (UnapplicableMethodException ex) {
            Debug.exception(ex);
            return null;
        } catch (RuntimeException ex) {
            Debug.exception(ex);
            return null;
        }
    }

    /**
     * Overridden to assure that the data collecting gets turned off, once no
     * other subscription uses it.
     */
    public void close() {

        try {
            // Only this subscription's claim is dropped. Profiling of a method stays on while
            // another open subscription still holds the same aspect and method.
            setDataCollectingEnabled(false);
        } catch (UnapplicableMethodException e) {  // Can't happen really, we would not have gotten here in
            // that case.
            throw new InternalError("This should never happen!");
        }
    }

    /**
     * @see com.lansatra.management.rmp.RmpSubscription#pushValue()
     */
    public void pushValue() {

        // Sent without forcing, so the server only pushes the sum when it differs from the last
        // value sent.
        sendValue(getValue() + "", System.currentTimeMillis(), false);
    }

    /**
     * @param argument The method description, as class#method#descriptor
     * @return a collection of methods
     * @throws ClassNotFoundException if class for method invocation not found
     * @throws NoSuchMethodException if method not found
     */
    private static Collection getMethods(String argument)
            throws ClassNotFoundException, NoSuchMethodException {

        Collection methods = new LinkedList();
        // StringTokenizer treats adjacent '#' as one separator, and parts after the third are
        // ignored. For "java.lang.String#length#()I" the class is java.lang.String, the method is
        // length and the descriptor is ()I.
        StringTokenizer tokenizer = new StringTokenizer(argument, "#");
        String className = tokenizer.nextToken();
        String methodName = tokenizer.nextToken();
        String descriptor = tokenizer.nextToken();

        try {
            MethodIdentifier identifier = new MethodIdentifier(
                    className, methodName, descriptor);
            // Several classes may share the name, and one Method is resolved from each of them.
            Collection classes =
                    RmpServer.getJVM().getClassLibrary().getAllClasses(className);

            // A name that matches no class is reported as a missing class, not as an empty result.
            if ( classes.isEmpty() ) {
                throw new ClassNotFoundException(className);
            }

            for (Iterator classIterator = classes.iterator();
                    classIterator.hasNext();) {

                Class aClass = (Class) classIterator.next();
                methods.add(RmpToolkit.getMethod(aClass, identifier));
            }
        } catch (MalformedDescriptorException e) {
            // Logged, not rethrown. Methods found before the failure are still returned, possibly
            // none.
            Debug.exception(e);
        }

        return methods;
    }

    /**
     * Will return true if the method signature indicates that we can profile,
     * else false.
     * @param methodDescription A method signature
     * @return True, if we can profile this
     */
    private static boolean canBeProfiled(String methodDescription) {

        try {
            // An empty result counts as not profilable, just like the exceptions below.
            return (getMethods(methodDescription).size() > 0);
        } catch (ClassNotFoundException e) {
            // Do nothing, we just return false
            return false;
        } catch (NoSuchMethodException e) {
            // Do nothing, we just return false
            return false;
        } catch (NoSuchElementException e) {
            // Fewer than three parts, so no method is described
            return false;
        }
    }

    /**
     * Enables or disabled dataCollecting for the methods for this subscription.
     * @param enabled Whether data collecting should be enabled
     * @throws UnapplicableMethodException Thrown when the method simply can't be
     * profiled.
     */
    private void setDataCollectingEnabled(boolean enabled)
            throws UnapplicableMethodException {

        for (Iterator iter = m_methods.iterator(); iter.hasNext();) {
            Method method = (Method) iter.next();
            // A List from Arrays.asList compares by its elements, so equal aspect/method pairs
            // from different subscriptions match in contains and remove. s_collected holds one
            // such entry per subscription, so it acts as a reference count.
            List collected = Arrays.asList(new Object[] {getAspect(), method});

            // The lock keeps the remove, the check and the profiling toggle atomic against other
            // subscriptions doing the same.
            synchronized (s_collected) {
                if ( !enabled ) {
                    // Removes a single occurrence, which is this subscription's claim.
                    s_collected.remove(collected);
                }
                // Collecting stays on while another open subscription uses it.
                if ( enabled || !s_collected.contains(collected) ) {
                    // Enabling always calls the profiling system, even when another subscription
                    // already turned it on. Any other aspect toggles nothing but is still counted.
                    if ( getAspect().equals("MPIN") ) {
                        getJVM().getProfilingSystem().setInvocationCountEnabled(method,
                                enabled);
                    } else if ( getAspect().equals("MPTI") ) {
                        getJVM().getProfilingSystem().setTimingEnabled(method, enabled);
                    }
                }
                if ( enabled ) {
                    // Added only after the profiling call returned, so a throw leaves no claim for
                    // this method.
                    s_collected.add(collected);
                }
            }
        }
    }

    /**
     * Returns true if the information needed to get information is enabled,
     * false otherwise.
     * @return Enabled or not.
     * @throws UnapplicableMethodException If the method is not applicable for
     * profiling.
     */
    private boolean isDataCollectingEnabled() throws
            UnapplicableMethodException {

        boolean isEnabled = false;
        Iterator iter = m_methods.iterator();

        // True as soon as any one method has collection on, and false for an empty collection.
        if ( getAspect().equals("MPIN") ) {
            while ( iter.hasNext() ) {
                Method method = (Method) iter.next();
                isEnabled = getJVM().getProfilingSystem().isInvocationCountEnabled(
                        method);
                if ( isEnabled ) {
                    break;
                }
            }
        } else if ( getAspect().equals("MPTI") ) {
            while ( iter.hasNext() ) {
                Method method = (Method) iter.next();
                isEnabled = getJVM().getProfilingSystem().isTimingEnabled(method);
                if ( isEnabled ) {
                    break;
                }
            }
        } else {
            throw new IllegalStateException("Invalid aspect type");
        }
        return isEnabled;
    }

    /**
     * Gets the data we require directly from JRockit.
     * @return The summed invocation count or timing.
     * @throws UnapplicableMethodException If the method is not applicable for
     * profiling.
     */
    private long getDataFromJRockit() throws UnapplicableMethodException {

        long count = 0;
        Iterator iter = m_methods.iterator();

        // Values of all matched methods are summed. For example, counts 3 and 5 from two classes
        // with the same name give 8.
        if ( getAspect().equals("MPIN") ) {
            while ( iter.hasNext() ) {
                Method method = (Method) iter.next();
                count += getJVM().getProfilingSystem().getInvocationCount(method);
            }
        } else if ( getAspect().equals("MPTI") ) {
            while ( iter.hasNext() ) {
                Method method = (Method) iter.next();
                count += getJVM().getProfilingSystem().getTiming(method);
            }
        } else {
            throw new IllegalStateException("Invalid aspect type");
        }
        return count;
    }

    /**
     * Returns the value for the information we are after.
     * @return The value
     */
    private long getValue() {

        // Holds the subscription's monitor across both the enabled check and the read.
        synchronized (this) {
            try {
                if ( isDataCollectingEnabled() ) {
                    return getDataFromJRockit();
                } else {
                    // Zero is reported while no method has collection on.
                    return 0;
                }
            } catch (UnapplicableMethodException e) {
                // This should really never happen, but just in case
                Debug.println("Method suddenly turned unapplicable. Strange.");
                Debug.exception(e);
                // Releases this subscription's claims so that collection can be turned off.
                close();
                return 0;
            }
        }
    }
}
