/*
 * Reads native exception counts for one Throwable type in two modes: per-class single counts and a
 * composite count. Each setter asks native code to switch a mode and stores the state it reports
 * back, and the count getters return zero while their mode is off. ResetableEntry, obtained from
 * getResetableInstance, copies an entry's state and subtracts baselines captured when a mode is
 * enabled, so its counts start from zero. For the composite count, it keeps per-class baselines in
 * a weak map, and class-load events for newly loaded subtypes add entries to it.
 */
package bea.jmapi;

import com.bea.jvm.ExceptionProfileEntry;
import com.bea.jvm.event.ClassLoadEvent;
import com.bea.jvm.event.ClassLoadListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

class ExceptionProfileImpl extends JVMComponentImpl
    implements ExceptionProfileEntry
{
    private native void checkAvailable ();

    public ExceptionProfileImpl (JVMImpl jvm, Class clazz)
    {
        super(jvm);
        checkAvailable();

        // Only Throwable and its subclasses are accepted; any other class fails with a
        // ClassCastException naming it.
        if (Throwable.class.isAssignableFrom(clazz)) {
            throwableType = clazz;
        }
        else {
            throw new ClassCastException(clazz.getName());
        }
    }

    protected ExceptionProfileImpl (ExceptionProfileImpl impl)
    {
        super(impl.jvm);

        throwableType = impl.throwableType;
        // The state is re-applied through the setters rather than copied, so native profiling is
        // switched on again and, in ResetableEntry, the overriding setters capture baselines. That
        // subclass's fields have no initializers, so values written during this constructor
        // survive.
        setSingleEnabled(impl.isSingleEnabled());
        setCompositeEnabled(impl.isCompositeEnabled());
    }

    public Class getProfiled ()
    {
        return throwableType;
    }

    public boolean isSingleEnabled ()
    {
        return singleEnabled;
    }

    public void setSingleEnabled (boolean on)
    {
        // Stores the state that native code reports, which can differ from the requested on.
        singleEnabled = setSingleEnabled0(throwableType, on);
    }

    public native boolean setSingleEnabled0 (Class type, boolean on);

    public boolean isCompositeEnabled ()
    {
        return compositeEnabled;
    }

    public void setCompositeEnabled (boolean on)
    {
        compositeEnabled = setCompositeEnabled0(throwableType, on);
    }

    public native boolean setCompositeEnabled0 (Class type, boolean on);

    public long getCompositeCount ()
    {
        return compositeEnabled ? getCompositeCount0(throwableType) : 0L;
    }

    public long getSingleCount ()
    {
        return singleEnabled ? getSingleCount0(throwableType) : 0L;
    }

    private native long getCompositeCount0 (Class type);
    private native long getSingleCount0 (Class type);
    private native Object [] getSingleCounts0 (Class type);

    public Map getSingleCounts ()
    {
        // The per-class map is produced when either mode is on, not only single.
        if (!singleEnabled && !compositeEnabled) {
            return Collections.EMPTY_MAP;
        }

        // The native call returns the classes and their counts as two parallel arrays.
        Object [] res = getSingleCounts0(throwableType);
        Class [] classes = (Class []) res[0];
        long  [] counts = (long []) res[1];

        Map result = new HashMap(counts.length);
        for (int i = 0, n = counts.length; i < n; i++) {
            result.put(classes[i], new Long(counts[i]));
        }

        return result;
    }

    private static String toString (ExceptionProfileEntry entry)
    {
        // Builds, e.g., "class java.io.IOException count=3 composite=5", or the class followed by
        // " - disabled" when both modes are off.
        StringBuffer buf = new StringBuffer();

        buf.append(entry.getProfiled().toString());

        if (!entry.isCompositeEnabled() && !entry.isSingleEnabled()) {
            buf.append(" - disabled");
        }

        if (entry.isSingleEnabled()) {
            buf.append(" count=").append(entry.getSingleCount());
        }
        if (entry.isCompositeEnabled()) {
            buf.append(" composite=").append(entry.getCompositeCount());
        }

        return buf.toString();
    }
    
    public String toString ()
    {
        return toString(this);
    }

    protected void finalize () throws Throwable
    {
        super.finalize();
        // Disables both native modes when the entry is collected; for a ResetableEntry this goes
        // through its overriding setters.
        setSingleEnabled(false);
        setCompositeEnabled(false);
    }

    public ExceptionProfileEntry getResetableInstance ()
    {
        return new ResetableEntry(this);
    }

    private static class ResetableEntry 
            extends ExceptionProfileImpl
            implements ClassLoadListener
    {
        public ResetableEntry (ExceptionProfileImpl other)
        {
            super(other);
        }

        public void setCompositeEnabled (boolean on)
        {
            super.setCompositeEnabled(on);
            compositeReset = initCompositeCount(on);
        }

        public void setSingleEnabled (boolean on)
        {
            super.setSingleEnabled(on);
            // Captures the raw count at enabling time: if it is 10 then and later 14,
            // getSingleCount returns 4.
            singleReset = on ?  super.getSingleCount() : 0L;
        }

        /**
         * Recomputes the composite baseline as the sum of the per-class baselines still in the
         * weak map, so entries dropped for collected classes no longer count; with no map, the
         * baseline is left as is.
         */
        private synchronized void checkDeadSubtypes ()
        {
            if (types == null) {
                return;
            }
            long res = 0L;
            for (Iterator i = types.values().iterator(); i.hasNext();) {
                Long l = (Long) i.next();
                res += l.longValue();
            }

            compositeReset = res;
        }

        public long getCompositeCount ()
        {
            // Retries until the baseline is unchanged across reading the raw count, so each raw
            // count is paired with a consistent baseline. For example, baselines {A:5, B:2} give
            // 7, and a raw count of 12 then yields 5.
            for (;;) {
                long now = this.compositeReset;
                long res = super.getCompositeCount();
                checkDeadSubtypes();
                if (now == this.compositeReset) {
                    res -= now;
                    return res;
                }
            }
        }

        public long getSingleCount ()
        {
            return super.getSingleCount() - singleReset;
        }

        public ExceptionProfileEntry getResetableInstance ()
        {
            return this;
        }

        private synchronized void addClass (Class clazz, Long count)
        {
            if (types == null) {
                types = new WeakHashMap();
                numClasses = 0;
            }

            types.put(clazz, count);

            numClasses++;
        }

        public void onClassLoad (ClassLoadEvent event)
        {
            Class c = event.getClassObject();
            // Newly loaded subtypes of the profiled type join the map with a zero baseline, so all
            // of their counted exceptions show up.
            if (getProfiled().isAssignableFrom(c)) {
                addClass(c, new Long(0L));
            }
        }

        /**
         * When on and the raw count is nonzero, registers the reused listener wrapper, seeds the
         * weak map with each class's current count and returns their sum as the baseline.
         * Otherwise the map is cleared, any registration removed and the baseline is zero.
         */
        private synchronized long initCompositeCount (boolean on)
        {
            long res = on 
                        ? super.getCompositeCount()
                        : 0L;

            types = null;

            if (delegator != null) {
                jvm.getClassLibrary().removeClassLoadListener(delegator);
            }

            if (res == 0L) {
                return 0L;
            }

            if (delegator == null) {
                delegator = new WeakClassListener(this);
            }
            jvm.getClassLibrary().addClassLoadListener(delegator);

            Map m = getSingleCounts();
            res = 0L;

            for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Long l = (Long) e.getValue();
                addClass((Class) e.getKey(), l);
                res += l.longValue();
            }

            return res;
        }
        
        public String toString ()
        {
            return ExceptionProfileImpl.toString(this);
        }

        private long singleReset;
        private long compositeReset;
        private WeakHashMap types;
        private int numClasses;
        private WeakClassListener delegator;
    }

    private Class throwableType;

    private boolean singleEnabled;

    private boolean compositeEnabled;
}
