/*
 * Event whose source is the Class that was loaded or unloaded, tagged with a CLASS_* type code;
 * getClassObject casts the source back.
 */
package com.bea.jvm.event;

import java.util.EventObject;

public class ClassLoadEvent extends EventObject {

  public static final int CLASS_LOADED    = 0;
  public static final int CLASS_UNLOADED  = 1;

  private int m_eventType;

  public ClassLoadEvent(Class c, int eventType)
  {
    super(c);
    m_eventType = eventType;
  }

  public int getEventType() {
    return m_eventType;
  }
  
  public Class getClassObject() {
    return (Class)getSource();
  }
}
