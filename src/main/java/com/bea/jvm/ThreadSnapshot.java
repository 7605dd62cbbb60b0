package com.bea.jvm;

import java.util.List;

/**
 * Snapshot of one thread's state. getState and getStateBitmap are separate accessors; the STATE_*
 * bit values below suit a combined bitmap.
 */
public interface ThreadSnapshot extends Describable {
	
	/**********************************/
	/*     STATE CONSTANTS            */
	/**********************************/

	public static final int STATE_NEW                        = 0;
	/**
	 * From STATE_ALIVE on, each value has exactly one bit set, so several can be ORed into one int
	 * and tested with a mask. STATE_NEW is 0, so a mask test can never detect it.
	 */
	public static final int STATE_ALIVE                      = 1; 
	public static final int STATE_TERMINATED                 = 2; 
	public static final int STATE_RUNNABLE                   = 4; 
	public static final int STATE_WAITING_INDEFINITELY       = 16; 
	public static final int STATE_WAITING_WITH_TIMEOUT      = 32; 
	public static final int STATE_SLEEPING                   = 64; 
	public static final int STATE_WAITING                    = 128; 
	public static final int STATE_IN_OBJECT_WAIT             = 256;
	public static final int STATE_PARKED                     = 512; 
	public static final int STATE_BLOCKED_ON_MONITOR_ENTER   = 1024;
	public static final int STATE_SUSPENDED                  = 0x100000; 
	public static final int STATE_INTERRUPTED                = 0x200000; 
	public static final int STATE_IN_NATIVE                  = 0x400000; //not within VM	
	public static final int STATE_THIN_LOCK                  = 0x10000000; 
	public static final int STATE_SUSPENDCRITICAL            = 0x20000000; 

	// Synthetic thread states
	public static final int THREAD_STATE_ACTIVE = 0;
	public static final int THREAD_STATE_IO = 1;
	public static final int THREAD_STATE_WAITING = 2;
	public static final int THREAD_STATE_LOCKED = 3;
	public static final int THREAD_STATE_SUSPENDED = 7;
	
	public String getName();

	public String getDescription();
	
	public int getState(); 
	
	public int getStateBitmap(); 
	
	public java.lang.Object getThreadState();
	
	public long getID();
		
	public boolean isDaemon();

	public int getPriority(); 

	public List getStackTrace();

	public interface Monitor extends Describable {
		/**
		 * UNKNOWN is -1 so that it stays distinct from NONE (0), which means there is no lock.
		 */
		public static final int LOCK_TYPE_UNKNOWN   = -1;
		public static final int LOCK_TYPE_NONE      = 0;
		public static final int LOCK_TYPE_THIN      = 1;
		public static final int LOCK_TYPE_FAT       = 2;
		public static final int LOCK_TYPE_RECURSIVE = 3;

		public long getID();
		
		/**
		 * Returns the object type on which this Monitor is waiting or blocked.
		 */ 
		public String getClassName();

		/**
		 * Returns the thin, fat, recursive, or unknown lock type.
		 */
		public int getLockType();
		
		/**
		 * A human-readable string representation of the lock type
		 */
		public String getLockTypeString();
		
		/**
		 * Returns the thread id of the owner of the monitor.
		 */
		public long getOwnerThreadID();
	}

	/**
	 * Returns a Monitor object that describes the monitor on which this thread is
	 * blocked waiting to acquire.
	 * If this thread is not blocked on a monitor, this method returns null.
	 */
	public Monitor getBlockedOnMonitor();

	public Monitor getWaitingOnMonitor();	
}
