package bea.jmapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ListenerComponent extends JVMComponentImpl {
	
	/**
	 * Copy-on-write: the list is replaced, never changed in place, so starting from the immutable
	 * empty list works.
	 */
	private List listeners = Collections.EMPTY_LIST;
	private Object listenerLock = new Object();
	
	public ListenerComponent(JVMImpl jvm) {
		super(jvm);
	}
	
	protected void addedFirstListener() {
	}

	protected void removedLastListener() {
	}
	
	public void addListener(Object listener) {
		synchronized (listenerLock) {
			List nList = new ArrayList( listeners.size() + 1 );
			nList.addAll(listeners);
			// Duplicates are kept, so a listener added twice is notified twice.
			nList.add( listener );
			// If its the first one, we need to register with the VM.
			if (listeners.isEmpty()) {
				// This runs under the lock before the new list is published. If it throws, the
				// listener is not added.
				addedFirstListener();
			}
			listeners = nList;
		}
	}

	public boolean removeListener(Object listener) {
		synchronized (listenerLock) {
			if (listeners.isEmpty()) {
				return false;
			} else {
				List nList = new ArrayList(listeners);
				// Removes one occurrence only, the first element that equals the listener by its own
				// equals, so a wrapper that compares equal to the listener it wraps is found.
				for (int i = 0; i < nList.size(); i++) {
					if (nList.get(i).equals(listener)) {
						nList.remove(i);
						break;
					}
				}
				List oList = listeners;
				listeners = nList;
				// if we have no more listeners, we need to unregister with the VM.
				if (nList.isEmpty()) {
					removedLastListener();
				}
				// True only if an element was actually removed.
				return oList.size() != nList.size();
			}
		}
	}
	
	public void sendEvent(Object event) {
		// Reads the current list once without locking. Changes made during delivery affect only
		// the next event.
		List myListeners = listeners;
		int n = myListeners.size();
		for (int i = 0; i < n; i++) {
			try {
				sendEvent( myListeners.get(i), event );
			} catch (Throwable t) {
				// a failing listener must not keep the others from getting the event
			}
		}
	}
	
	public boolean hasListeners() {
		return listeners.size() > 0;
	}

	/**
	 * Lets subclasses synchronize on the same lock used for listener changes.
	 */
	protected Object listenerLock() {
		return listenerLock;
	}
	
	protected abstract void sendEvent(Object listener, Object event);
}
