package jrockit.vm;

/**
 * Direct control of the VM garbage collector.
 */
public class GC
{
	/**
	 * Force a complete full gc!
	 */
	public native static void runFullGc();
}
