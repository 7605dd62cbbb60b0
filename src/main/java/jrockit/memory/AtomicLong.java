/*
 * Holds a volatile long that is changed through Memory's compare-and-swap and swap at the offset
 * objectHeaderSize gives. attemptSet, attemptUpdate, increase and decrease all go through cas,
 * which returns the old value, so an update succeeded exactly when that old value equals the
 * expected one. increase and decrease retry until no other write lands between their read and the
 * swap.
 */
package jrockit.memory;

import jrockit.vm.Memory;

//strongly related to AtomicInt:
public final class AtomicLong {
    protected volatile long value;
    
    public boolean attemptSet(long newValue) {
        long oldValue = get();
        return cas(oldValue,newValue) == oldValue;
    }
    
    public boolean attemptUpdate(long expectedValue, long newValue) {
	return cas(expectedValue,newValue) == expectedValue;
    }

    public final long increase() {
	long oldValue;
	long newValue;
	do {
	    oldValue = value;
	    // Overflow wraps, so increasing Long.MAX_VALUE yields Long.MIN_VALUE.
	    newValue = oldValue + 1;
	} while (!attemptUpdate(oldValue, newValue));
        return newValue;
    }

    public final long decrease() {
	long oldValue;
	long newValue;
	do {
	    oldValue = value;
	    newValue = oldValue - 1;
	} while (!attemptUpdate(oldValue, newValue));
        return newValue;
    }
    
    /**
     * Package-private, so outside callers get instances through newAtomicLong.
     */
    AtomicLong(long value) {
	set(value);
    }
    
    public static AtomicLong newAtomicLong(long initialValue) {
        return new AtomicLong(initialValue);
    }
    public static AtomicLong newAtomicLong() {
        return newAtomicLong(0);
    }
    
    @Override
    public String toString() {
	return "AtomicLong[" + value + "]";
    }

    //the impl of AtomicLong:


    private static final int offset = Memory.objectHeaderSize();

    public long cas(long from, long to) {
        return Memory.cas(this,offset, from,to);
    }

    public long swap(long newValue) {
        return Memory.swap(this,offset,newValue);
    }

    public long get() {
        return value;
    }

    public void set(long value) {
        this.value = value;
    }

    public void clear() {
        this.value = 0;
    }
}
