package bea.jrockit.management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Keeps the registered listeners so subclasses can start producing events when the first listener
 * arrives and stop when the last one leaves.
 */
abstract class NotificationBeanBase extends BeanBase implements NotificationEmitter
{
	private final NotificationBroadcasterSupport notifier = new NotificationBroadcasterSupport();
	private final List<NotificationListener> listeners = new ArrayList<NotificationListener>();
	
	public NotificationBeanBase(JVMManagement mgmt)
	{
		super(mgmt);
	}
	
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
	{
		// The broadcaster is updated first, so if it throws, the list and the hooks stay
		// untouched. Removal below follows the same order.
		notifier.addNotificationListener(listener, filter, handback);
		// The list and the hooks share the object lock, so a first-added transition and a
		// last-removed transition never interleave.
		synchronized(this)
		{
			if(listeners.isEmpty())
			{
				onAddedFirst();
			}
			listeners.add(listener);
		}
	}

	public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) 
		throws ListenerNotFoundException
	{
		notifier.removeNotificationListener(listener, filter, handback);
		synchronized(this)
		{
			listeners.remove(listener);
			if(listeners.isEmpty())
				onRemovedLast();
		}
	}

	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException
	{
		notifier.removeNotificationListener(listener);
		synchronized(this)
		{
			// Every registration of the listener goes, each with its own filter and handback.
			listeners.removeAll(Collections.singleton(listener));
			if(listeners.isEmpty())
				onRemovedLast();
		}
	}
	
	public void sendNotification(Notification notification)
	{
		notifier.sendNotification(notification);
	}
		
	protected abstract void onAddedFirst();
	protected abstract void onRemovedLast();
}
