package jrockit.memory;

import jrockit.vm.Memory;

/* package */ class AtomicIntImpl extends AtomicInt {

    /**
     * The superclass constructor is package-private, so the subclass must call it from inside this
     * package.
     */
    AtomicIntImpl(int value) {
	super(value);
    }

    /**
     * Byte offset of the value field, directly after the base object data.
     */
    private static final int offset = Memory.baseObjectSize();
    /**
     * Both operations go through Memory and act on the value at offset within this very object.
     */
    public int cas(int expected, int to) {
        return Memory.cas(this,offset,expected,to);
    }

    public int swap(int newValue) {
        return Memory.swap(this,offset,newValue);
    }

}
