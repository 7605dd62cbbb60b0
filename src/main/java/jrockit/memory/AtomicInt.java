package jrockit.memory;

/**

   An AtomicInt is an integer managed with CAS instructions.
   <p/>
	
   Many algorithms are both unsafe and inefficient since they
   use locking mechanisms to provide synchronization. By 
   introducing the use of CAS (compare-and-swap) instructions the 
   common Java code slowness can be avoided. But, more importantly, 
   since Java semantics makes it hard to manipulate locks and lock
   objects, the use of AtomicInt's manipulated with CAS instructions
   provide a robust mechanism which can lead to safe algorithm
   implementation.<p/>
	
   For example, if one needs to support a multiple producer, multiple
   consumer scheme on a fixed sized data area the objects used to mark the
   extent of the data area must be manipulated consistenly. If the Java
   locking mechanism is used then great care must be taken to ensure that
   no deadlock can happen and that no locks are missed or released with
   potential dangerous parts of the Java coded (such as exceptions after
   a lock has been taken etc).</p>
	
   Those problems are not exclusive to Java locks but apply for any
   locking mechanism. In recent years the use of CAS has increased since
   it provides a powerful and robust way to manipulate state without
   having to take often risky steps. Good introduction articles on
   lock-free synchronization may be found by simple keyword searching.
   
*/
public abstract class AtomicInt {
    
    /**
     * Volatile, so a plain get sees the latest write; a read-after-write ordering still needs an
     * explicit fence.
     */
    protected volatile int value;

    /**
       Atomically compareAndSwaps the integer if the current value equals
       <code>expected</code>.

        @param expected The expected value
	@param to The new value

	@return The value previously stored in this integer.
    */
    public abstract int cas(int expected, int to);

    /**
       Swaps the value of this variable atomically.
     
       @param nv The new value
     
       @return The old value
    */
    public abstract int swap(int nv);

    /**
       Returns the integer value.

	@return The integer value
     */
    public int get() {
	return value;
    }

    /**
       Sets the integer value. If a write-read synchronization is required
       this method must be used together with an explicit fence.
     */
    public void set(int value) {
	this.value = value;
    }

    public void clear() {
        this.value = 0;
    }

    AtomicInt(int value) {
	set(value);
    }
    
    /**
       Attempts to set the integer value with a compareAndSwap operation.
     
       @param newValue The new value
     
       @return a boolean indicating if the set succeeded.
         The call fails if the value has been modified by another thread
	 during the compareAndSwap operation.
    */
    public final boolean attemptSet(int newValue) {
	// Can fail if another thread writes between this read and the CAS; callers must be ready to
	// retry.
	int oldValue = get();
	return cas(oldValue,newValue) == oldValue;
    }

    /**
       Attempts to set the integer value with a compareAndSwap operation where
       if the current value is <code>expectedValue</code> will be replaced by
       <code>newValue</code>.
     
       @param expectedValue The expected value.
       @param newValue The new value
     
       @return a boolean indicating if the set wase successful. The set
       could fail if the current value did not match the expected.
    */
    public final boolean attemptUpdate(int expectedValue, int newValue) {
	return cas(expectedValue,newValue) == expectedValue;
    }

    /**
       Atomically increase the (signed) value by one.
     * 
     * @return The updated value.
     */
    public final int increase() {
	int oldValue;
	int newValue;
	do {
	    // Reads the field directly; a stale read only makes the CAS fail, and the loop then
	    // retries.
	    oldValue = value;
	    // Wraps on overflow: Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
	    newValue = oldValue + 1;
	} while (!attemptUpdate(oldValue, newValue));
        return newValue;
    }

    /**
       Atomically increase the (signed) value by one
       if currently being at least min.
     
       @param min The minimum value that will be increased.

       @return The updated value.
     */
    public final int increaseIfNotLessThan(int min) {
        int oldValue;
	int newValue;
	do {
	    oldValue = value;
            // Checked again on each retry, because another thread may have lowered the value since
            // the last read.
            if (oldValue < min) {
                return oldValue;
            }
	    newValue = oldValue + 1;
	} while (!attemptUpdate(oldValue, newValue));
        return newValue;
    }
    
    /**
       Atomically decrease the (signed) value by one.

       @return The updated value.
     */
    public final int decrease() {
	int oldValue;
	int newValue;
	do {
	    oldValue = value;
	    // Wraps on underflow: Integer.MIN_VALUE - 1 gives Integer.MAX_VALUE.
	    newValue = oldValue - 1;
	} while (!attemptUpdate(oldValue, newValue));
        return newValue;
    }
    
    /**
     * Every instance is an AtomicIntImpl.
     */
    public static AtomicInt newAtomicInt(int initialValue) {
        return new AtomicIntImpl(initialValue);
    }
    public static AtomicInt newAtomicInt() {
        return newAtomicInt(0);
    }

    @Override
    public String toString() {
	return "AtomicInt[" + value + "]";
    }
}
