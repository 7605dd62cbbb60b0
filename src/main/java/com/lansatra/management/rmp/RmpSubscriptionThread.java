package com.lansatra.management.rmp;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Polls subscriptions on a 100 ms tick. A subscription with interval N is pushed on every tick
 * whose counter is a multiple of N.
 */
public class RmpSubscriptionThread implements Runnable {
  /**
   * Volatile, so the run loop sees stop() from another thread.
   */
  private volatile boolean m_isAlive = true;
  private int     m_updateCycle = 100;
  private Map     m_subscriptionsMap;
  
  public RmpSubscriptionThread(RmpServer rmpServer) {
    super();
    // Synchronized, as subscriptions are registered from the connection's thread while this one reads.
    m_subscriptionsMap = Collections.synchronizedMap(new HashMap());
    Thread t = new Thread(rmpServer.getSocketListener().getManagementServerThreadGroup(),this,
        "[JRockit] Subscription Update");
    t.setDaemon(true);
    t.start();
  }
  
  public void changeUpdateInterval(RmpSubscription subscription, int newInterval){
    // Removed before the interval changes, because the map is keyed by the old interval.
    unregisterSubscription(subscription);
    subscription.setUpdateInterval(newInterval);
    registerSubscription(subscription);
  }
  
  public void registerSubscription(RmpSubscription subscription){
    // Callback subscriptions push their own values and are never kept here.
    if(subscription.usesCallback()){
      return;
    }
    // Kept as the least common multiple of the intervals, the counter's cycle, which every interval
    // divides. Only grows; unregistering never lowers it.
    int interval = Math.max(100, subscription.getUpdateInterval());
    int cycle = getUpdateCycle();
    setUpdateCycle(cycle / BigInteger.valueOf(cycle).gcd(BigInteger.valueOf(interval)).intValue()
        * interval);
    
    Integer key = new Integer(subscription.getUpdateInterval());
    Vector subscriptions = (Vector) getSubscriptionsMap().get(key);
    if(subscriptions == null){
      subscriptions = new Vector();
      getSubscriptionsMap().put(key, subscriptions);
    }
    subscriptions.add(subscription);
  }
  
  public void run() {
    int time = 0;
    long timeSpentHandlingLoop = 0;
    long rest = 0;
    while(isAlive()){
      try {
        rest = Math.max(0, rest);
        Thread.sleep(rest);
      } catch (InterruptedException e) {}
      long startTime = System.currentTimeMillis();
      // Example: with intervals 200 and 300, time 600 pushes both, because 600 is divisible by
      // each key. Every divisor of time from 100 up is checked.
      time += 100;
      /*
       * for loop handling the subscription data update intervals.
       */
      for(int i = 100; i <= time; i += 100){
        // Intervals that are not multiples of 100 never match any i and are never pushed.
        if (time %  i == 0){
          Integer key = new Integer(i);
          Vector subscriptions = (Vector) getSubscriptionsMap().get(key);
          handleSubscriptions(subscriptions);
        }
      }
      // Resetting at the end of the cycle keeps time bounded. Each interval divides the cycle, so none
      // is cut short.
      if (time >= getUpdateCycle()){
        time = 0;
      }
      /*
       * The while loop tries to adjust the sleep time so that the
       * handle-subscription-loop is executed every 100 milliseconds.
       */
      timeSpentHandlingLoop = System.currentTimeMillis() - startTime;
      // Example: a 30 ms pass sleeps 70 ms. A pass over 100 ms gives a negative rest, which
      // becomes no sleep.
      rest = 100 - timeSpentHandlingLoop;
    }
  }
  
  public void stop(){
    m_isAlive = false;
  }
  
  public void unregisterSubscription(RmpSubscription subscription){
    if(subscription.usesCallback()){
      return;
    }
    Integer key = new Integer(subscription.getUpdateInterval());
    Vector subscriptions = (Vector) getSubscriptionsMap().get(key);
    if(subscriptions != null){
      subscriptions.remove(subscription);
    }else{
      // Thrown only when no list exists for the interval; removing an unknown subscription from an
      // existing list does nothing.
      throw new IllegalStateException("Trying to unregister a subscription" +
      		" that hasn't been registered! " + subscription);
    }
  }
  
  private boolean isAlive(){
    return m_isAlive;
  }
  
  private void setUpdateCycle(int newValue){
    m_updateCycle = newValue;
  }
  
  private int getUpdateCycle() {
    return m_updateCycle;
  }
  
  private Map getSubscriptionsMap() {
    return m_subscriptionsMap;
  }
  
  private void handleSubscriptions(Vector subscriptions){
    if(subscriptions == null){
      return;
    }
    // Locked on the list so registration from other threads cannot change it while the enumeration
    // runs.
    synchronized (subscriptions) {
      for (Enumeration e = subscriptions.elements(); e.hasMoreElements();) {
        RmpSubscription subscription = (RmpSubscription) e.nextElement();
        subscription.pushValue();
      }
    }
  }
}
