package jrockit.memory;

/**
   An AtomicBoolean is a boolean value managed with CAS instructions. 
   See {@link AtomicInt} for more detailed discussion and motivation of 
   the use of the CAS instruction. Note that this class is intended 
   mostly for internal VM use. To change the value of a boolean object
   that is in the open use the {@link AtomicInt} object instead.
*/
public abstract class AtomicBoolean {

    /**
     * Stored as an int, 0 for false and 1 for true, so the native CAS and swap can work on a plain
     * word; any nonzero value reads as true.
     */
    protected volatile int value;

    /**
       Atomically compareAndSwaps the boolean if the current value equals
       <code>expected</code>.

        @param expected The expected value
	@param to The new value

	@return The value previously stored in this boolean.
    */
    public abstract boolean cas(boolean expected, boolean to);

    /**
       Swaps the value of this variable atomically.
     
       @param nv The new value
     
       @return The old value
    */
    public abstract boolean swap(boolean nv);
    
    /**
       Returns the boolean value.
    */
    public boolean get() {
	// Tests against zero rather than one, so a word holding any nonzero value still reads as true.
	return value != 0;
    }

    /**
       Sets the boolean value. If a write-read synchronization is required
       this method must be used together with an explicit fence.
     */
    public void set(boolean value) {
	// Only 0 or 1 is ever written, which is what cas compares against.
	this.value = value ? 1 : 0;
    }

    public void clear() {
        this.value = 0;
    }

    /**
     * Package-private, so instances come only from the factory methods below.
     */
    AtomicBoolean(boolean value) {
	set(value);
    }
    
    /**
       Attempts to set the boolean value with a compareAndSwap operation.
     
       @param newValue The new value
     
       @return a boolean indicating if the set succeeded.
         The call fails if the value has been modified by another thread
	 during the compareAndSwap operation.
    */
    public final boolean attemptSet(boolean newValue) {
	// Reads the current value, then tries to CAS it to the new one; if another thread changes it
	// in between, the CAS sees a different value and the call returns false.
	boolean oldValue = get();
	return cas(oldValue,newValue) == oldValue;
    }

    /**
       Attempts to set the boolean value with a compareAndSwap operation where
       if the current value is <code>expectedValue</code> will be replaced by
       <code>newValue</code>.
     
       @param expectedValue The expected value.
       @param newValue The new value
     
       @return a boolean indicating if the set wase successful. The set
       could fail if the current value did not match the expected.
    */
    public final boolean attemptUpdate(boolean expectedValue, 
				       boolean newValue) {
	// cas returns the prior value, so success means the prior value equalled expectedValue.
	return cas(expectedValue,newValue) == expectedValue;
    }

   /**
      Sets the value of this boolean .
      
      @param newValue The new value
      
      @return the previous value
    */
    public final boolean getAndSet(boolean newValue) {
        // Retries until the CAS lands, so the returned value is the one actually replaced, even
        // under contention.
        boolean old;
        do {
            old = get();
        } while (!attemptUpdate(old, newValue));
        return old;
    }

    /**
     * Every instance is an AtomicBooleanImpl, whose cas and swap address the value field directly.
     */
    public static AtomicBoolean newAtomicBoolean(boolean initialValue) {
        return new AtomicBooleanImpl(initialValue);
    }
    public static AtomicBoolean newAtomicBoolean() {
        return newAtomicBoolean(false);
    }

    @Override
    public String toString() {
	return "AtomicBoolean[" + (value != 0) + "]";
    }
}
