/*
 * Stand-in for the original VM's natives of jrockit.vm.Allocator: each thread has a thread-local area (TLA), a range
 * of raw memory in the address space of VmObjectModel, in which Allocator's own code moves the free pointer and the
 * cleared marker and writes an object's header words (class block, lock word, array length). The object made at
 * such an address is this JVM's object (or array) of that class block, placed at that address, so that Memory's
 * reads and writes of its fields reach it. Objects above the large-object limit and multi-dimensional arrays are
 * made directly. Allocator's settings, which the VM sets when it starts, are set here before its first native
 * returns: the TLA is cleared a chunk at a time ahead of the free pointer, and prefetching (a no-op here) stays off.
 */
package vmstub;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

public final class AllocatorNatives {

	/** The words of a thread's TLA info: its bottom, next free, marker (end of the cleared part) and top. */
	private static final int TLA_BOTTOM = 0;
	private static final int TLA_NEXT_FREE = 4;
	private static final int TLA_MARKER = 8;
	static final int TLA_TOP = 12;

	private static final int TLA_SIZE = 16384;
	static final int LARGE_OBJECT_LIMIT = 2048;
	private static final int CHUNK_SIZE = 512;
	/** Allocator.CLEAR_CHUNKS. */
	private static final int CLEAR_CHUNKS = 1;

	static {
		try {
			Class<?> a = Class.forName("jrockit.vm.Allocator", false, AllocatorNatives.class.getClassLoader());
			set(a, "LARGE_OBJECT_LIMIT", LARGE_OBJECT_LIMIT);
			set(a, "CHUNK_SIZE", CHUNK_SIZE);
			set(a, "CLEAR_TYPE", CLEAR_CHUNKS);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static void set(Class<?> c, String name, int value) throws ReflectiveOperationException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(null, value);
	}

	/** A thread's TLA info, the raw memory under each of its TLAs, and the start of the raw rest of its TLA. */
	private static final class Tla {
		final int info = VmObjectModel.allocate(16);
		final long memory = VmObjectModel.U.allocateMemory(TLA_SIZE);
		int rest;

		Tla() {
			MemoryNatives.setMemory(info, 0, 16);
		}
	}

	private static final ThreadLocal<Tla> TLAS = ThreadLocal.withInitial(Tla::new);

	private AllocatorNatives() {
	}

	public static int getTLAInfo() {
		return TLAS.get().info;
	}

	public static int getTLABottom(int tlaInfo) {
		return MemoryNatives.getInt(tlaInfo, TLA_BOTTOM);
	}

	public static int getTLANextFree(int tlaInfo) {
		return MemoryNatives.getInt(tlaInfo, TLA_NEXT_FREE);
	}

	public static int getTLAMarker(int tlaInfo) {
		return MemoryNatives.getInt(tlaInfo, TLA_MARKER);
	}

	public static void setTLANextFree(int tlaInfo, int nextFree) {
		MemoryNatives.setInt(tlaInfo, TLA_NEXT_FREE, nextFree);
	}

	public static void setTLAMarker(int tlaInfo, int tlaMarker) {
		MemoryNatives.setInt(tlaInfo, TLA_MARKER, tlaMarker);
	}

	/** Gives the current thread a new TLA, nothing of it cleared yet; the rest of its old one is dropped. */
	public static void nativeGetNewTLA() {
		Tla t = TLAS.get();
		if (t.rest != 0) {
			VmObjectModel.free(t.rest);
		}
		VmObjectModel.Raw r = new VmObjectModel.Raw();
		r.memory = t.memory;
		t.rest = (int) VmObjectModel.place(r, TLA_SIZE).start;
		MemoryNatives.setInt(t.info, TLA_BOTTOM, t.rest);
		MemoryNatives.setInt(t.info, TLA_NEXT_FREE, t.rest);
		MemoryNatives.setInt(t.info, TLA_MARKER, t.rest);
		MemoryNatives.setInt(t.info, TLA_TOP, t.rest + TLA_SIZE);
	}

	public static void memclear(int nextFree, int size) {
		MemoryNatives.setMemory(nextFree, 0, size);
	}

	/** The object whose header Allocator wrote at an address of the current thread's TLA, placed there. */
	public static Object addressToObject(int nextFree) throws InstantiationException {
		Class<?> c = (Class<?>) VmObjectModel.objectAt(MemoryNatives.getAddress(nextFree, 0));
		Object o = make(c, c.isArray() ? MemoryNatives.getInt(nextFree, VmObjectModel.ARRAY_LENGTH) : -1);
		TLAS.get().rest = VmObjectModel.placeAt(o, nextFree, MemoryNatives.getInt(nextFree, VmObjectModel.LOCK_WORD));
		return o;
	}

	public static Object allocLargeObjectOrArray(int cb, int size, int arrayLength, boolean init)
			throws InstantiationException {
		return make((Class<?>) VmObjectModel.objectAt(cb), arrayLength);
	}

	public static Object alloc2DimArray(int cb, int length0, int length1) {
		return allocMultiArray0(cb, new int[] { length0, length1 });
	}

	/** The dimensions taken from the class of cb, from the outermost. */
	public static Object allocMultiArray0(int cb, int[] dims) {
		Class<?> c = (Class<?>) VmObjectModel.objectAt(cb);
		for (int i = 0; i < dims.length; i++) {
			c = c.getComponentType();
		}
		return Array.newInstance(c, dims);
	}

	private static Object make(Class<?> c, int arrayLength) throws InstantiationException {
		return c.isArray() ? Array.newInstance(c.getComponentType(), arrayLength) : VmObjectModel.U.allocateInstance(c);
	}
}
