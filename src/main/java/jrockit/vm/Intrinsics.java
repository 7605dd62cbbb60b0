/*
 * Declares native static operations for low-level processor work: pausing, reading a timestamp,
 * unsigned comparison, prefetching, memory barriers and no-op padding. They have no Java bodies,
 * so their behaviour comes from the runtime, and the private constructor prevents instances. The
 * PREFETCH_ constants run from 0 to 3 and the MEMBAR_ constants from 0 to 2, for use as int codes.
 */
package jrockit.vm;

public final class Intrinsics
{
	public static final int PREFETCH_HIGHEST = 0;
	public static final int PREFETCH_HIGHER  = 1;
	public static final int PREFETCH_HIGH    = 2;
	public static final int PREFETCH_BASIC   = 3;
	
	public static final int MEMBAR_RELEASE = 0;
	public static final int MEMBAR_ACQUIRE = 1;
	public static final int MEMBAR_TOTAL = 2;
	
    private Intrinsics() {}

    public native static void microPause();
    public native static long getCPUTimeStamp();

	/**
	 * Unsigned, -1 counts as 4294967295, so by this comparison it is greater than 1 even though it
	 * is less as a signed int.
	 */
	public static native boolean cmpugt(int val1, int val2); // Compare unsigned GT

    public native static void prefetch(Object obj);
    public native static void prefetch(Object obj, int hint);
    public native static void prefetch(Object obj, int off, int hint);
    public native static void prefetch(int addr);
    public native static void prefetch(int addr, int hint);
    public native static void prefetch(int addr, int off, int hint);

    public native static void membar(int type);

    public native static void nop(int count);	
}
