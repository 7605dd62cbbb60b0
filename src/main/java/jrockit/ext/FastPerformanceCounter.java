/*
 * Holds a named long counter in a volatile field and updates it atomically. The static initializer
 * resolves the field's memory offset once. Each update method reads the value, computes the next
 * one, and retries Memory.cas at that offset until the call returns the value that was read. The
 * getAndX methods return the value before the change, and the xAndGet methods return the value
 * after it.
 */
package jrockit.ext;

import com.bea.jvm.PerformanceCounter;

import jrockit.vm.Memory;
import jrockit.vm.Reflect;

public final class FastPerformanceCounter extends com.bea.jvm.PerformanceCounter {
   private final String name;
   private volatile long value;
   private static int offset;
   static {
      int fieldOffset = 0;
      // Any lookup failure is rethrown as Error, which fails class initialization, so no instance
      // ever runs its CAS loops without a resolved offset.
      try { fieldOffset = (int)Reflect.getFieldOffset(FastPerformanceCounter.class.getDeclaredField("value")); } catch (Exception e) { offset = fieldOffset; throw new Error(e); }
      offset = fieldOffset;
   }

   public FastPerformanceCounter(String name, long value) {
      this.name = name;
      this.value = value;
   }

   public final String getName() {
      return this.name;
   }

   public final long get() {
      return this.value;
   }

   public final void set(long value) {
      // This is a plain volatile write with no CAS, so a CAS loop racing with it just sees a
      // changed value and retries.
      this.value = value;
   }

   public final long getAndSet(long newValue) {
      long old;
      do {
         old = get();
      } while (Memory.cas(this, offset, old, newValue) != old);
      return old;
   }

   public final long getAndIncrement() {
      long current, next;
      do {
         current = get();
         next = current + 1;
      } while (Memory.cas(this, offset, current, next) != current);
      return current;
   }

   public final long getAndDecrement() {
      long current, next;
      do {
         current = get();
         next = current - 1;
      } while (Memory.cas(this, offset, current, next) != current);
      return current;
   }

   /**
    * Example: with value 5, getAndAdd(3) returns 5 and leaves 8, while addAndGet(3) would return
    * 8; sums past Long.MAX_VALUE wrap by Java long arithmetic.
    */
   public final long getAndAdd(long delta) {
      long current, next;
      do {
         current = get();
         next = current + delta;
      } while (Memory.cas(this, offset, current, next) != current);
      return current;
   }

   public final long incrementAndGet() {
      long current, next;
      do {
         current = get();
         next = current + 1;
      } while (Memory.cas(this, offset, current, next) != current);
      return next;
   }

   public final long decrementAndGet() {
      long current, next;
      do {
         current = get();
         next = current - 1;
      } while (Memory.cas(this, offset, current, next) != current);
      return next;
   }

   public final long addAndGet(long delta) {
      long current, next;
      do {
         current = get();
         next = current + delta;
      } while (Memory.cas(this, offset, current, next) != current);
      return next;
   }
}
