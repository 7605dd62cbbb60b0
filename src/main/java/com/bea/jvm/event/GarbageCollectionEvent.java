/*
 * Event whose source is the GarbageCollector that ran, tagged with a GC_COLLECTION_* code and
 * optional start and end times.
 */
package com.bea.jvm.event;

import com.bea.jvm.GarbageCollector;

import java.util.EventObject;

public class GarbageCollectionEvent extends EventObject {

  public static final int GC_COLLECTION_MAJOR = 0; // full heap collection
  public static final int GC_COLLECTION_MINOR = 1; // nursery collection
  public static final int GC_COLLECTION_PARTIAL = 2; // partial heap collection

  private int m_eventType;
  private long m_start;
  private long m_end;

  /**
   * Start and end times stay 0 when this constructor is used.
   */
  public GarbageCollectionEvent(GarbageCollector gc, int eventType)
  {
    super(gc);
    m_eventType = eventType;
  }

  public GarbageCollectionEvent(GarbageCollector gc,int type,long start,long end)
  {
    // Delegates so the source and type are set exactly as the two-argument form sets them.
    this(gc,type);
    m_start = start;
    m_end = end;
  }

  public int getEventType() {
    return m_eventType;
  }

  public GarbageCollector getGarbageCollector() {
    return (GarbageCollector)getSource();
  }

  public long getStartTime()
  {
    return m_start;
  }

  public long getEndTime()
  {
    return m_end;
  }
}
