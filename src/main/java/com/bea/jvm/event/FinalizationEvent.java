/*
 * Event whose source is the finalized object; failure is recorded only by passing a non-null
 * Throwable.
 */
package com.bea.jvm.event;

import java.util.EventObject;

public class FinalizationEvent extends EventObject{

   private Throwable m_causeOfFailure;

   public FinalizationEvent(Object finalizedObject) {
      super(finalizedObject);
   }

   public FinalizationEvent(Object finalizedObject, Throwable causeOfFailure) {
      super(finalizedObject);
      m_causeOfFailure = causeOfFailure;
   }

   public Object getObject() {
      return getSource();
   }

   /**
    * A null cause, which the one-argument constructor leaves, reports success.
    */
   public boolean finalizerFailed()
   {
      return m_causeOfFailure != null;
   }

   public Throwable getCauseOfFailure() {
      return m_causeOfFailure;
   }
}
