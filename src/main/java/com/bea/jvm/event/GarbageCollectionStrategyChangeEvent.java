/*
 * Immutable event recording a switch from one garbage collection strategy to another at a
 * caller-supplied time; the source is stored unchanged, and toString renders all three values on
 * one line.
 */
package com.bea.jvm.event;

import com.bea.jvm.GarbageCollectionStrategy;

import java.util.EventObject;

/**
 * Describes an event where a previously set Garbage Collection Strategy
 * is changed to another one. 
 */
public class GarbageCollectionStrategyChangeEvent
   extends
      EventObject
{
   private final long m_time;
   private final GarbageCollectionStrategy m_previous;
   private final GarbageCollectionStrategy m_next;
   
   public GarbageCollectionStrategyChangeEvent( final Object source,
                                                final long time,
                                                final GarbageCollectionStrategy previous,
                                                final GarbageCollectionStrategy next )
   {
      super(source);
      m_time = time;
      m_previous = previous;
      m_next = next;
   }
   
   /**
    * Returns the time this event occured.
    * 
    * @return Time this event occured.
    */
   public long getTime()
   {
      return m_time;
   }
   
   public GarbageCollectionStrategy getNext()
   {
      return m_next;
   }
   
   public GarbageCollectionStrategy getPrevious()
   {
      return m_previous;
   }
   
   public String toString()
   {
      // The capacity of 160 only presizes the buffer; longer text still grows it.
      final StringBuffer buf = new StringBuffer(160);
      
      buf.append( "GarbageCollectionStrategyChangeEvent [time=" );
      // With time 5 the output reads GarbageCollectionStrategyChangeEvent [time=5; previous=(A);
      // next=(B)], where A and B are the strategies' toString text.
      buf.append( getTime() );
      buf.append( "; previous=(" );
      // A null strategy is appended as the text null rather than throwing.
      buf.append( getPrevious() );
      buf.append( "); next=(" );
      buf.append( getNext() );
      buf.append( ")]" );
      
      return buf.toString();
   }
}
