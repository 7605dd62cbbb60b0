/*
 * Declares the pin and unpin operations for I/O memory.
 */
package jrockit.io;

public interface IOMemory {
    abstract public void pin();
    abstract void unpin();
}
