import java.lang.reflect.Method;
import java.util.Arrays;

import jrockit.memory.AtomicInt;
import jrockit.vm.ArrayCopy;
import jrockit.vm.Allocator;
import jrockit.vm.Classes;
import jrockit.vm.Locks;
import jrockit.vm.Memory;
import jrockit.vm.Memset;
import jrockit.vm.ProcessHandler;

/**
 * Does the VM's part for the runtime code: enters and leaves monitors through Locks from two threads, waits and
 * notifies, copies and fills arrays, counts with an atomic, uses raw memory, allocates, looks up a class and checks a
 * licence, the way the VM's generated code calls these entry points; prints the results.
 */
public class VmRuntimeExample {

	/** An action of the VM's code, which may throw anything. */
	interface Action {
		void run() throws Throwable;
	}

	/**
	 * Runs the action on a new started thread and prints anything it throws instead of losing it.
	 * The thread is returned so the caller can join it.
	 */
	static Thread start(Action a) {
		Thread t = new Thread(() -> {
			try {
				a.run();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		});
		t.start();
		return t;
	}

	/** notify and notifyAll are private: the VM calls them. */
	static void notifyAll(Object o) throws Throwable {
		// Locks.notifyAll is private, so it is reached by reflection. It is static, hence the null
		// receiver. Anything it throws comes back wrapped by invoke.
		Method m = Locks.class.getDeclaredMethod("notifyAll", Object.class);
		m.setAccessible(true);
		m.invoke(null, o);
	}

	public static void main(String[] args) throws Throwable {
		// Two threads contending on one object
		Object lock = new Object();
		int[] count = new int[1];
		boolean[] fat = new boolean[1];
		Action work = () -> {
			for (int i = 0; i < 100000; i++) {
				// monitorExit takes the token returned here, not the object.
				Object token = Locks.monitorEnter(lock);
				count[0]++;
				// Once any iteration sees a fat lock, the flag stays true.
				fat[0] |= Locks.hasFatLock(lock);
				Locks.monitorExit(token);
			}
		};
		// Main holds the lock before both workers start, so they must contend for it.
		Object held = Locks.monitorEnter(lock);
		Thread a = start(work);
		Thread b = start(work);
		// both spin on the thin lock, then sleep between polls: whoever gets it next makes it a fat lock
		while (a.getState() != Thread.State.TIMED_WAITING || b.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(1);
		}
		Locks.monitorExit(held);
		a.join();
		b.join();
		// The count is 200000 only if Locks excluded the two threads from each other.
		System.out.println("Monitors: 2 x 100000 increments under Locks gave " + count[0]
			+ (fat[0] ? ", the lock went fat under contention" : ", the lock stayed thin"));

		// A wait and a notify, once the waiter is waiting
		long[] waited = new long[1];
		Thread waiter = start(() -> {
			Object t = Locks.monitorEnter(lock);
			long start = System.nanoTime();
			Locks.wait(lock);
			// Nanoseconds to milliseconds: 5000000 ns gives 5.
			waited[0] = (System.nanoTime() - start) / 1000000;
			Locks.monitorExit(t);
		});
		// The notify must come after the waiter is in WAITING. Sent earlier, it would be lost and
		// join would never return.
		while (waiter.getState() != Thread.State.WAITING) {
			Thread.sleep(1);
		}
		Object token = Locks.monitorEnter(lock);
		notifyAll(lock);
		Locks.monitorExit(token);
		waiter.join();
		System.out.println("Wait/notify: the waiter was notified after " + waited[0] + " ms");

		// An array copy and fill
		int[] ints = { 1, 2, 3, 4, 5, 6 };
		// Source and destination overlap. With System.arraycopy semantics the result is {1, 2, 1,
		// 2, 3, 4}.
		ArrayCopy.copy(ints, 0, ints, 2, 4);
		byte[] bytes = new byte[10];
		Memset.set((byte) 7, bytes, 2, 6);
		Object[] objects = new Object[3];
		ArrayCopy.copy(new String[] { "x", "y" }, 0, objects, 1, 2);
		System.out.println("Array copy: " + Arrays.toString(ints) + " " + Arrays.toString(objects) + ", fill: "
			+ Arrays.toString(bytes));

		// An atomic counter
		AtomicInt counter = AtomicInt.newAtomicInt();
		Action increase = () -> {
			for (int i = 0; i < 100000; i++) {
				// Two threads each call increase 100000 times, so get gives 200000 only if
				// increase is atomic.
				counter.increase();
			}
		};
		a = start(increase);
		b = start(increase);
		a.join();
		b.join();
		System.out.println("Atomic counter: " + counter.get());

		// Raw memory
		int address = Memory.allocateMemory(16);
		// The long fills the first 8 of the 16 allocated bytes.
		Memory.setLong(address, 0x0102030405060708L);
		Memory.copyMemory(address + 8, address, 8);
		System.out.println("Raw memory at 0x" + Integer.toHexString(address) + ": long 0x"
			+ Long.toHexString(Memory.getLong(address, 8)) + ", int 0x" + Integer.toHexString(Memory.getInt(address))
			+ ", byte swapped 0x" + Integer.toHexString(Memory.bswap(Memory.getInt(address))));
		// The address must not be read after this.
		Memory.freeMemory(address);

		// An allocation: an object and an array in this thread's allocation area, next to each other
		Object made = Allocator.allocObject(StringBuilder.class);
		long[] longs = (long[]) Allocator.allocArray(long[].class, 4);
		System.out.println("Allocation: a " + made.getClass().getName() + " at 0x"
			+ Integer.toHexString(Memory.objectAsAddress(made)) + ", a long[" + longs.length + "] at 0x"
			+ Integer.toHexString(Memory.objectAsAddress(longs)));

		// A class lookup
		Class c = Classes.forName("java.util.ArrayList", false, null);
		System.out.println("Class lookup: " + c + ", already loaded by the boot loader: "
			+ (Classes.findLoadedClass(null, "java.util.ArrayList") == c));

		// A licence check
		System.out.println("Licence check needed: " + ProcessHandler.isLicenseCheckNeeded() + "; "
			+ ProcessHandler.COMPONENT_JRA + ": " + ProcessHandler.checkLicenseForComponent(ProcessHandler.COMPONENT_JRA));
	}
}
