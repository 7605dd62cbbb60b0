package bea.jmapi;

import java.util.EventObject;

public abstract class EventBase extends EventObject {
    
    public EventBase(Object source)
    {
        super(source);
    }

    /**
     * Sends the event to the listener.
     */
    public abstract void dispatch ();
}
