/*
 * Gives each thread its own char array, sized by the capacity fixed at construction and created on
 * that thread's first get.
 */
package jrockit.vm;

public class CharBufferThreadLocal extends ThreadLocal
{
	int capacity;

	public CharBufferThreadLocal(int c) {
		capacity=c;
	}

	@Override
	protected synchronized Object initialValue() {
		return new char[capacity];
	}
	 
}
