/*
 * Forwards class load events to a listener that is held only weakly, so the wrapper does not keep
 * that listener reachable. Once the listener is collected, get() returns null and events are
 * silently dropped.
 */
package bea.jmapi;

import com.bea.jvm.event.ClassLoadEvent;
import com.bea.jvm.event.ClassLoadListener;

import java.lang.ref.WeakReference;

class WeakClassListener extends WeakReference implements ClassLoadListener {
    public WeakClassListener(ClassLoadListener referent) {
        super(referent);
    }

    public void onClassLoad(ClassLoadEvent event) {
        ClassLoadListener l = (ClassLoadListener)get();
        if (l!=null) {
            l.onClassLoad(event);
        }
    }

    public String toString() {
        return "Delegate listener to " + get();
    }



}
