/*
 * Backs the abstract cas and swap of AtomicBoolean by passing Memory the values 1 and 0 at the
 * offset baseObjectSize gives, and reading any nonzero old value as true.
 */
package jrockit.memory;

import jrockit.vm.Memory;

/* package */ class AtomicBooleanImpl extends AtomicBoolean {
    
    AtomicBooleanImpl(boolean value) {
	// constructor must be in this class.
	super(value);
    }
    
    private static final int offset = Memory.baseObjectSize();
    public boolean cas(boolean from, boolean to) {
        int f = from ? 1 : 0;
        int t = to ? 1 : 0;
        return Memory.cas(this,offset,f,t) != 0;
    }
    
    public boolean swap(boolean newValue) {
        return Memory.swap(this,offset, newValue ? 1 : 0) != 0;
    }
    
}
