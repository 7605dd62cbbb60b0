package com.bea.jvm;

/**
 * A named counter holding a long value that can be read and
 * updated atomically.
 */
public abstract class PerformanceCounter {

	/**
	 * Holds no state. Subclasses provide the storage and the atomic updates.
	 */
	public PerformanceCounter() {
	}

	/**
	 * @return the name of the counter.
	 */
	public abstract String getName();

	/**
	 * @return the current value.
	 */
	public abstract long get();

	/**
	 * Sets the value.
	 */
	public abstract void set(long value);

	/**
	 * Sets the value and returns the old value.
	 */
	public abstract long getAndSet(long newValue);

	/**
	 * Adds one and returns the old value.
	 */
	public abstract long getAndIncrement();

	/**
	 * Subtracts one and returns the old value.
	 */
	public abstract long getAndDecrement();

	/**
	 * Adds delta and returns the old value.
	 */
	public abstract long getAndAdd(long delta);

	/**
	 * Adds one and returns the new value.
	 */
	public abstract long incrementAndGet();

	/**
	 * Subtracts one and returns the new value.
	 */
	public abstract long decrementAndGet();

	/**
	 * Adds delta and returns the new value.
	 */
	public abstract long addAndGet(long delta);
}
