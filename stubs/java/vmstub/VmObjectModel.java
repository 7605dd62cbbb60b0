/*
 * Part of the stand-in for the original VM's native layer: the VM's object model as the runtime code of
 * jrockit.vm (Memory, Locks, ArrayCopy, Memset, Reflect) sees it, laid over the objects of this JVM. It hands out
 * int addresses from an address space of its own, in which objects, raw memory, the static variables of a class,
 * class blocks and their tables get ranges; keeps each object's lock word (+4) in a side table keyed by identity;
 * hands out lock tokens as objects (address of the object plus a tag in the low 3 bits); and maps the offsets of
 * the VM layout (8-byte header, fields from +8 in a layout computed per class, array length at +8 and data at +16,
 * 4-byte references) onto the real fields and elements with sun.misc.Unsafe. A daemon thread clears each fat monitor
 * (jrockit.vm.ObjectMonitor) whose object was collected, as the VM did, which hands its slot back to Locks.
 * An object made in a thread's allocation area (Allocator) takes its range from that area's raw memory.
 */
package vmstub;

import java.lang.invoke.MethodType;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jrockit.vm.ObjectMonitor;
import sun.misc.Unsafe;

final class VmObjectModel {

	static final Unsafe U;

	static {
		try {
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			U = (Unsafe) f.get(null);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static final int LOCK_WORD = 4;
	static final int HEADER = 8;
	static final int ARRAY_LENGTH = 8;
	static final int ARRAY_DATA = 16;
	static final int REF = 4;

	/** Offset of the class id in a Class object (Reflect.offset(4097)); Class shows no fields to reflection. */
	static final int CLASS_ID = 8;

	private static final long ADDRESS_LIMIT = 1L << 32;

	private VmObjectModel() {
	}

	/*
	 * Lock tokens
	 */

	/** A lock token: an object and a tag, the token's address being the object's plus the tag. */
	static final class Token {
		final Object object;
		volatile int tag;

		Token(Object object, int tag) {
			this.object = object;
			this.tag = tag;
		}
	}

	/** Per thread, the thin token of its outermost lock of each object, re-tagged when the lock is inflated. */
	private static final ThreadLocal<Map<Object, Token>> OUTERMOST = ThreadLocal.withInitial(IdentityHashMap::new);

	static Object lockToken(Object o, int tag) {
		if (tag == 0) {
			return o;
		}
		Token t = new Token(o, tag);
		if (tag == 1 || tag == 3) {
			Map<Object, Token> m = OUTERMOST.get();
			Token held = m.get(o);
			// A token converted to fat while its frame still holds it stays the outermost one
			if (held == null || held.tag != 6) {
				m.put(o, t);
			}
		}
		return t;
	}

	/** The current thread's outermost token for o, or null. */
	static Token outermost(Object o) {
		return OUTERMOST.get().get(o);
	}

	/** Forgets the token once the current thread has released it. */
	static void released(Token t) {
		Map<Object, Token> m = OUTERMOST.get();
		if (m.get(t.object) == t) {
			m.remove(t.object);
		}
	}

	/*
	 * Side table keyed by identity
	 */

	/** What the model keeps for one object: its lock word and its address (0 until asked for). */
	static final class State {
		final AtomicInteger lockWord = new AtomicInteger();
		volatile long address;
	}

	private static final class Key extends WeakReference<Object> {
		final int hash;

		Key(Object o, ReferenceQueue<Object> q) {
			super(o, q);
			hash = System.identityHashCode(o);
		}

		public int hashCode() {
			return hash;
		}

		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			Object o = get();
			return other instanceof Key && o != null && o == ((Key) other).get();
		}
	}

	private static final ConcurrentHashMap<Key, State> STATES = new ConcurrentHashMap<Key, State>();
	private static final ReferenceQueue<Object> COLLECTED = new ReferenceQueue<Object>();

	static State state(Object o) {
		Key k;
		while ((k = (Key) COLLECTED.poll()) != null) {
			State gone = STATES.remove(k);
			if (gone != null && gone.address != 0) {
				free(gone.address);
			}
		}
		State s = STATES.get(new Key(o, null));
		if (s == null) {
			State created = new State();
			s = STATES.putIfAbsent(new Key(o, COLLECTED), created);
			if (s == null) {
				s = created;
			}
		}
		return s;
	}

	static {
		Thread clearer = new Thread(VmObjectModel::clearMonitors, "VM monitor clearer");
		clearer.setDaemon(true);
		clearer.start();
	}

	/** Clears each monitor that ObjectMonitor's queue hands over, its object having been collected. */
	private static void clearMonitors() {
		try {
			Field f = ObjectMonitor.class.getDeclaredField("myQueue");
			f.setAccessible(true);
			ReferenceQueue<?> queue = (ReferenceQueue<?>) f.get(null);
			for (;;) {
				queue.remove().clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Address space
	 */

	/** A range of the address space. */
	abstract static class Block {
		long start;
		int size;
	}

	/** Raw memory of this process. */
	static final class Raw extends Block {
		long memory;
	}

	/** The storage of an object. */
	static final class Obj extends Block {
		WeakReference<Object> object;
	}

	/** The static variables of a class. */
	static final class Statics extends Block {
		Class<?> type;
	}

	/** A class block, which is also the class id. */
	static final class ClassBlock extends Block {
		Class<?> type;
	}

	/** The interface table (itable) or the supertype list beyond the inline ones of a class block. */
	static final class Table extends Block {
		Class<?> type;
		boolean itable;
	}

	private static final TreeMap<Long, Block> BLOCKS = new TreeMap<Long, Block>();
	private static long next = 0x10000;

	static synchronized <B extends Block> B place(B b, int size) {
		long end = next + Math.max(size, 1);
		if (end >= ADDRESS_LIMIT) {
			throw new OutOfMemoryError("Address space of the VM used up");
		}
		b.start = next;
		b.size = size;
		BLOCKS.put(b.start, b);
		// next only grows, so a freed range is never handed out again. Once 4 GB of placing has
		// been done in all, freed or not, place throws OutOfMemoryError.
		next = (end + 15) & ~7L;
		return b;
	}

	static synchronized void free(long start) {
		BLOCKS.remove(start);
	}

	static synchronized Block block(long address) {
		Map.Entry<Long, Block> e = BLOCKS.floorEntry(address);
		if (e == null || address >= e.getKey() + Math.max(e.getValue().size, 1)) {
			throw new InternalError("No memory at address 0x" + Long.toHexString(address));
		}
		return e.getValue();
	}

	static synchronized Raw raw(int address) {
		Block b = BLOCKS.get(address & 0xffffffffL);
		if (!(b instanceof Raw)) {
			throw new InternalError("No allocated memory at address 0x" + Integer.toHexString(address));
		}
		return (Raw) b;
	}

	/** The address of an object, of a token (the object's plus the tag), 0 for null. */
	static int address(Object o) {
		if (o == null) {
			return 0;
		}
		if (o instanceof Token) {
			Token t = (Token) o;
			return address(t.object) + t.tag;
		}
		State s = state(o);
		if (s.address == 0) {
			synchronized (s) {
				if (s.address == 0) {
					Obj b = new Obj();
					b.object = new WeakReference<Object>(o);
					s.address = place(b, sizeOf(o)).start;
				}
			}
		}
		return (int) s.address;
	}

	/**
	 * Places an object made at an address of raw memory (a thread's allocation area), with the lock word written
	 * there: its storage takes the place of the raw memory from there on. Returns the start of the raw memory left
	 * after it, 0 for none.
	 */
	static synchronized int placeAt(Object o, int address, int lockWord) {
		long a = address & 0xffffffffL;
		Raw r = (Raw) block(a);
		int before = (int) (a - r.start);
		int size = (sizeOf(o) + 7) & ~7;
		int after = r.size - before - size;
		if (before > 0) {
			r.size = before;
		} else {
			BLOCKS.remove(r.start);
		}
		Obj b = new Obj();
		b.object = new WeakReference<Object>(o);
		b.start = a;
		b.size = size;
		BLOCKS.put(a, b);
		State s = state(o);
		s.address = a;
		s.lockWord.set(lockWord);
		if (after <= 0) {
			return 0;
		}
		Raw rest = new Raw();
		rest.memory = r.memory + before + size;
		rest.start = a + size;
		rest.size = after;
		BLOCKS.put(rest.start, rest);
		return (int) rest.start;
	}

	/** The object at an address, null for 0. */
	static Object objectAt(int address) {
		if (address == 0) {
			return null;
		}
		Block b = block(address & 0xffffffffL);
		if (b instanceof Obj && b.start == (address & 0xffffffffL)) {
			return ((Obj) b).object.get();
		}
		if (b instanceof ClassBlock && b.start == (address & 0xffffffffL)) {
			return ((ClassBlock) b).type;
		}
		throw new InternalError("No object at address 0x" + Integer.toHexString(address));
	}

	/*
	 * Layout
	 */

	/** A field in the VM layout. */
	static final class Slot {
		final int offset;
		final int size;
		final boolean ref;
		final Object base;
		final long real;

		Slot(int offset, int size, boolean ref, Object base, long real) {
			this.offset = offset;
			this.size = size;
			this.ref = ref;
			this.base = base;
			this.real = real;
		}
	}

	/** The VM layout of a class: its instance fields from +8, its static variables from 0. */
	static final class Layout {
		final Slot[] fields;
		final int size;
		final Slot[] statics;
		final int staticsSize;
		final Map<Field, Integer> offsets;

		Layout(Slot[] fields, int size, Slot[] statics, int staticsSize, Map<Field, Integer> offsets) {
			this.fields = fields;
			this.size = size;
			this.statics = statics;
			this.staticsSize = staticsSize;
			this.offsets = offsets;
		}
	}

	static int sizeOf(Class<?> t) {
		if (t == long.class || t == double.class) {
			return 8;
		} else if (t == int.class || t == float.class || !t.isPrimitive()) {
			return 4;
		} else if (t == short.class || t == char.class) {
			return 2;
		}
		return 1;
	}

	private static final ClassValue<Layout> LAYOUTS = new ClassValue<Layout>() {
		protected Layout computeValue(Class<?> c) {
			List<Slot> fields = new ArrayList<Slot>();
			List<Slot> statics = new ArrayList<Slot>();
			Map<Field, Integer> offsets = new ConcurrentHashMap<Field, Integer>();
			int size = HEADER;
			if (c.getSuperclass() != null) {
				Layout sup = get(c.getSuperclass());
				fields.addAll(Arrays.asList(sup.fields));
				size = sup.size;
			}
			int staticsSize = 0;
			for (Field f : c.getDeclaredFields()) {
				int n = sizeOf(f.getType());
				boolean isStatic = Modifier.isStatic(f.getModifiers());
				int at = ((isStatic ? staticsSize : size) + n - 1) & -n;
				Object base = null;
				long real = -1;
				try {
					if (isStatic) {
						base = U.staticFieldBase(f);
						real = U.staticFieldOffset(f);
					} else {
						real = U.objectFieldOffset(f);
					}
				} catch (UnsupportedOperationException e) {
					// a field of a hidden class or a record: no access
				}
				Slot s = new Slot(at, n, !f.getType().isPrimitive(), base, real);
				(isStatic ? statics : fields).add(s);
				offsets.put(f, at);
				if (isStatic) {
					staticsSize = at + n;
				} else {
					size = at + n;
				}
			}
			return new Layout(fields.toArray(new Slot[0]), size, statics.toArray(new Slot[0]), staticsSize, offsets);
		}
	};

	static Layout layout(Class<?> c) {
		return LAYOUTS.get(c);
	}

	/** The VM offset of a field, instance or static, in its class's layout. */
	static int fieldOffset(Field f) {
		return layout(f.getDeclaringClass()).offsets.get(f);
	}

	private static Slot find(Slot[] slots, int offset) {
		for (Slot s : slots) {
			if (offset >= s.offset && offset < s.offset + s.size) {
				return s;
			}
		}
		return null;
	}

	static int sizeOf(Object o) {
		Class<?> c = o.getClass();
		if (c.isArray()) {
			return ARRAY_DATA + java.lang.reflect.Array.getLength(o) * sizeOf(c.getComponentType());
		}
		return layout(c).size;
	}

	/*
	 * Places: where an access lands
	 */

	static final int LOCK = 0, MEM = 1, OREF = 2, VALUE = 3;

	/** Where a VM address or offset lands: the lock word, memory or a reference for Unsafe, or a VM value. */
	static final class Place {
		final int kind;
		final Object base;
		final long real;
		final State state;
		final Object object;

		Place(int kind, Object base, long real, State state, Object object) {
			this.kind = kind;
			this.base = base;
			this.real = real;
			this.state = state;
			this.object = object;
		}
	}

	static Place value(long value, Object object) {
		return new Place(VALUE, null, value, null, object);
	}

	/** The place of an offset in an object; a null object makes the offset an address. */
	static Place at(Object o, int offset) {
		if (o == null) {
			return at(offset);
		}
		if (o instanceof Token) {
			Token t = (Token) o;
			return at(t.object, offset + t.tag);
		}
		if (offset >= LOCK_WORD && offset < LOCK_WORD + 4) {
			return new Place(LOCK, null, offset - LOCK_WORD, state(o), null);
		}
		Class<?> c = o.getClass();
		if (offset >= 0 && offset < LOCK_WORD) {
			return value(VmClassBlocks.block(c) >>> (8 * offset), null);
		}
		if (c.isArray()) {
			if (offset >= ARRAY_LENGTH && offset < ARRAY_LENGTH + 4) {
				return value(java.lang.reflect.Array.getLength(o) >>> (8 * (offset - ARRAY_LENGTH)), null);
			}
			if (offset >= ARRAY_DATA) {
				long base = U.arrayBaseOffset(c);
				if (c.getComponentType().isPrimitive()) {
					return new Place(MEM, o, base + offset - ARRAY_DATA, null, null);
				}
				return new Place(OREF, o, base + (long) ((offset - ARRAY_DATA) / REF) * U.arrayIndexScale(c), null, null);
			}
		} else if (o instanceof Class && offset == CLASS_ID) {
			return value(VmClassBlocks.block((Class<?>) o), null);
		} else {
			Slot s = find(layout(c).fields, offset);
			if (s != null) {
				return slot(o, s, offset);
			}
		}
		throw new InternalError("No field at offset " + offset + " of " + c.getName());
	}

	private static Place slot(Object base, Slot s, int offset) {
		if (s.real < 0) {
			throw new InternalError("Field at offset " + offset + " not reachable");
		}
		if (s.ref) {
			return new Place(OREF, base, s.real, null, null);
		}
		return new Place(MEM, base, s.real + offset - s.offset, null, null);
	}

	/** The place of an address. */
	static Place at(int address) {
		long a = address & 0xffffffffL;
		Block b = block(a);
		int d = (int) (a - b.start);
		if (b instanceof Raw) {
			return new Place(MEM, null, ((Raw) b).memory + d, null, null);
		} else if (b instanceof Obj) {
			Object o = ((Obj) b).object.get();
			if (o != null) {
				return at(o, d);
			}
		} else if (b instanceof Statics) {
			Slot s = find(layout(((Statics) b).type).statics, d);
			if (s != null) {
				return slot(s.base, s, d);
			}
		} else if (b instanceof ClassBlock) {
			return VmClassBlocks.value(((ClassBlock) b).type, d);
		} else if (b instanceof Table) {
			return VmClassBlocks.value((Table) b, d);
		}
		throw new InternalError("Nothing at address 0x" + Integer.toHexString(address));
	}

	/*
	 * Access
	 */

	private static long mask(int size) {
		return size == 8 ? -1L : (1L << (8 * size)) - 1;
	}

	/** Reads size bytes, zero-extended; a reference reads as its address. */
	static long read(Place p, int size) {
		switch (p.kind) {
		case LOCK:
			return (p.state.lockWord.get() >>> (8 * p.real)) & mask(size);
		case MEM:
			switch (size) {
			case 1:
				return U.getByte(p.base, p.real) & 0xffL;
			case 2:
				return U.getShort(p.base, p.real) & 0xffffL;
			case 4:
				return U.getInt(p.base, p.real) & 0xffffffffL;
			default:
				return U.getLong(p.base, p.real);
			}
		case OREF:
			return address(U.getObject(p.base, p.real)) & mask(size);
		default:
			return p.real & mask(size);
		}
	}

	static long readVolatile(Place p) {
		if (p.kind == MEM) {
			return U.getLongVolatile(p.base, p.real);
		}
		return read(p, 8);
	}

	/** Writes the low size bytes of bits; into a reference, the object at that address. */
	static void write(Place p, int size, long bits) {
		switch (p.kind) {
		case LOCK:
			int shift = (int) (8 * p.real);
			int m = (int) (mask(size) << shift);
			int old;
			do {
				old = p.state.lockWord.get();
			} while (!p.state.lockWord.compareAndSet(old, (old & ~m) | (((int) bits << shift) & m)));
			return;
		case MEM:
			switch (size) {
			case 1:
				U.putByte(p.base, p.real, (byte) bits);
				return;
			case 2:
				U.putShort(p.base, p.real, (short) bits);
				return;
			case 4:
				U.putInt(p.base, p.real, (int) bits);
				return;
			default:
				U.putLong(p.base, p.real, bits);
				return;
			}
		case OREF:
			U.putObject(p.base, p.real, objectAt((int) bits));
			return;
		default:
			throw new InternalError("Read-only VM data");
		}
	}

	static void writeVolatile(Place p, long bits) {
		if (p.kind == MEM) {
			U.putLongVolatile(p.base, p.real, bits);
		} else {
			write(p, 8, bits);
		}
	}

	static Object readRef(Place p) {
		if (p.kind == OREF) {
			return U.getObject(p.base, p.real);
		}
		if (p.kind == VALUE && p.object != null) {
			return p.object;
		}
		return objectAt((int) read(p, 4));
	}

	static void writeRef(Place p, Object value) {
		if (p.kind == OREF) {
			U.putObject(p.base, p.real, value);
		} else {
			write(p, 4, address(value));
		}
	}

	/** Compare and swap of size bytes; returns the bytes found. */
	static long cas(Place p, int size, long expected, long bits) {
		expected &= mask(size);
		bits &= mask(size);
		if (p.kind == LOCK && size == 4) {
			return p.state.lockWord.compareAndExchange((int) expected, (int) bits) & 0xffffffffL;
		}
		if (p.kind == MEM && size == 8) {
			for (;;) {
				long cur = U.getLongVolatile(p.base, p.real);
				if (cur != expected || U.compareAndSwapLong(p.base, p.real, expected, bits)) {
					return cur;
				}
			}
		}
		if (p.kind == MEM) {
			// narrower than 8 bytes: on the aligned int that holds them
			long aligned = p.real & ~3L;
			int shift = (int) (8 * (p.real - aligned));
			int m = (int) (mask(size) << shift);
			for (;;) {
				int word = U.getIntVolatile(p.base, aligned);
				long cur = ((word & m) >>> shift) & mask(size);
				if (cur != expected
						|| U.compareAndSwapInt(p.base, aligned, word, (word & ~m) | (((int) bits << shift) & m))) {
					return cur;
				}
			}
		}
		if (p.kind == LOCK) {
			for (;;) {
				long cur = read(p, size);
				if (cur != expected) {
					return cur;
				}
				int word = p.state.lockWord.get();
				int shift = (int) (8 * p.real);
				int m = (int) (mask(size) << shift);
				if (((word & m) >>> shift & mask(size)) == expected
						&& p.state.lockWord.compareAndSet(word, (word & ~m) | (((int) bits << shift) & m))) {
					return expected;
				}
			}
		}
		throw new InternalError("No compare and swap on this VM data");
	}

	static Object casRef(Place p, Object expected, Object value) {
		if (p.kind == OREF) {
			for (;;) {
				Object cur = U.getObjectVolatile(p.base, p.real);
				if (cur != expected || U.compareAndSwapObject(p.base, p.real, expected, value)) {
					return cur;
				}
			}
		}
		return objectAt((int) cas(p, 4, address(expected), address(value)));
	}

	/*
	 * Raw memory
	 */

	static int allocate(int size) {
		Raw b = new Raw();
		b.memory = U.allocateMemory(Math.max(size, 1));
		return (int) place(b, size).start;
	}

	static int reallocate(int address, int size) {
		if (address == 0) {
			return allocate(size);
		}
		Raw old = raw(address);
		Raw b = new Raw();
		b.memory = U.reallocateMemory(old.memory, Math.max(size, 1));
		free(old.start);
		return (int) place(b, size).start;
	}

	static void freeMemory(int address) {
		if (address != 0) {
			Raw b = raw(address);
			free(b.start);
			U.freeMemory(b.memory);
		}
	}

	/** Copies bytes between places in the address space, overlapping ranges as by memmove. */
	static void copy(Place src, Place dest, int bytes) {
		if (src.kind == MEM && dest.kind == MEM) {
			U.copyMemory(src.base, src.real, dest.base, dest.real, bytes);
			return;
		}
		throw new InternalError("Not a memory range");
	}

	/** Element index of an offset in an object array. */
	static int index(int offset) {
		return (offset - ARRAY_DATA) / REF;
	}

	/** The primitive type behind a box class, or null. */
	static Class<?> unboxed(Class<?> c) {
		Class<?> p = MethodType.methodType(c).unwrap().returnType();
		return p == c || p == void.class ? null : p;
	}
}
