/*
 * Part of the stand-in for the original VM's native layer: the VM's class blocks as the runtime code of jrockit.vm
 * (Reflect.IClass, Reflect.IClassBlock and their callers ArrayCopy, Classes and the Unsafe and Array replacements)
 * reads them, computed from this JVM's classes. A class block, which is also the class id, is a range of the
 * model's address space whose words (at the offsets that Reflect.offset reports) are read from the Class: its
 * kind, supertypes by depth, interface table, component or primitive type, loader, initialization state,
 * instance size, static variables, the lock word of a new object, class flags and package.
 */
package vmstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

final class VmClassBlocks {

	static final int CLASS_ID = 0;
	static final int INNER = 4;
	static final int ITABLE = 8;
	static final int SUPERS = 12;
	static final int INLINE_SUPERS = 8;
	static final int SUPER_LIST = SUPERS + 4 * INLINE_SUPERS;
	static final int HEIGHT = SUPER_LIST + 4;
	static final int SELECTOR = HEIGHT + 4;
	static final int JLC_TYPE = SELECTOR + 4;
	static final int SUPERCLASS = JLC_TYPE + 4;
	static final int LOADER = SUPERCLASS + 4;
	static final int CB = LOADER + 4;
	static final int MIRROR = CB + 4;
	static final int ACCESS = MIRROR + 4;
	static final int STATE = ACCESS + 4;
	static final int INSTANCE_SIZE = STATE + 4;
	static final int STATICS = INSTANCE_SIZE + 4;
	static final int LOCK_INIT = STATICS + 4;
	static final int FLAGS = LOCK_INIT + 4;
	static final int PACKAGE = FLAGS + 4;
	static final int SIZE = PACKAGE + 4;

	/** Interface selectors, an index into every itable. */
	private static final int MAX_SELECTORS = 0x10000;

	private VmClassBlocks() {
	}

	/** The offset in a class block, in a Class object or in a thread's TLA info that Reflect.offset(what) names. */
	static int offset(int what) {
		switch (what) {
		case 256:
			return CLASS_ID;
		case 257:
			return INNER;
		case 258:
			return LOCK_INIT;
		case 259:
			return ITABLE;
		case 261:
			return SUPERS;
		case 262:
			return SUPER_LIST;
		case 264:
			return HEIGHT;
		case 265:
			return SELECTOR;
		case 266:
		case 522:
			return JLC_TYPE;
		case 512:
			return SUPERCLASS;
		case 513:
			return LOADER;
		case 517:
			return CB;
		case 518:
			return MIRROR;
		case 519:
			return ACCESS;
		case 520:
			return STATE;
		case 521:
			return FLAGS;
		case 523:
			return INSTANCE_SIZE;
		case 556:
			return STATICS;
		case 560:
			return PACKAGE;
		case 3075:
			return AllocatorNatives.TLA_TOP;
		case 4097:
			return VmObjectModel.CLASS_ID;
		default:
			throw new InternalError("No VM offset " + what + " on this VM");
		}
	}

	private static final ClassValue<Long> BLOCKS = new ClassValue<Long>() {
		protected Long computeValue(Class<?> c) {
			VmObjectModel.ClassBlock b = new VmObjectModel.ClassBlock();
			b.type = c;
			return VmObjectModel.place(b, SIZE).start;
		}
	};

	private static final ClassValue<Long> STATIC_VARS = new ClassValue<Long>() {
		protected Long computeValue(Class<?> c) {
			VmObjectModel.Statics b = new VmObjectModel.Statics();
			b.type = c;
			return VmObjectModel.place(b, VmObjectModel.layout(c).staticsSize).start;
		}
	};

	private static final ClassValue<Long> ITABLES = new ClassValue<Long>() {
		protected Long computeValue(Class<?> c) {
			return table(c, true, 4 * MAX_SELECTORS);
		}
	};

	private static final ClassValue<Long> SUPER_LISTS = new ClassValue<Long>() {
		protected Long computeValue(Class<?> c) {
			return table(c, false, 4 * Math.max(supers(c).length - INLINE_SUPERS, 0));
		}
	};

	private static final ClassValue<Integer> SELECTORS = new ClassValue<Integer>() {
		protected Integer computeValue(Class<?> c) {
			synchronized (INTERFACES) {
				INTERFACES.add(c);
				return INTERFACES.size();
			}
		}
	};

	private static final List<Class<?>> INTERFACES = new ArrayList<Class<?>>();

	/**
	 * The class flags that Reflect.IClass tests: 1 a class initializer, 2 a finalizer (declared or inherited), 8 a
	 * class loader, 0x800 instances above the large-object limit.
	 */
	private static final ClassValue<Integer> FLAG_BITS = new ClassValue<Integer>() {
		protected Integer computeValue(Class<?> c) {
			final int[] f = new int[1];
			InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class");
			if (in != null) {
				try (InputStream bytes = in) {
					new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
						public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
							if (name.equals("<clinit>")) {
								f[0] |= 1;
							} else if (name.equals("finalize") && desc.equals("()V")
									&& (access & Opcodes.ACC_STATIC) == 0 && c != Object.class && !c.isInterface()) {
								f[0] |= 2;
							}
							return null;
						}
					}, ClassReader.SKIP_CODE);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			if (c.getSuperclass() != null) {
				f[0] |= get(c.getSuperclass()) & 2;
			}
			if (ClassLoader.class.isAssignableFrom(c)) {
				f[0] |= 8;
			}
			if (!c.isArray() && VmObjectModel.layout(c).size > AllocatorNatives.LARGE_OBJECT_LIMIT) {
				f[0] |= 0x800;
			}
			return f[0];
		}
	};

	/** One identity per class loader and package name. */
	private static final Map<ClassLoader, Map<String, Object>> PACKAGES =
		new WeakHashMap<ClassLoader, Map<String, Object>>();

	static synchronized Object packageOf(Class<?> c) {
		Map<String, Object> names = PACKAGES.computeIfAbsent(c.getClassLoader(), l -> new HashMap<String, Object>());
		return names.computeIfAbsent(c.getPackageName(), n -> new Object());
	}

	private static long table(Class<?> c, boolean itable, int size) {
		VmObjectModel.Table t = new VmObjectModel.Table();
		t.type = c;
		t.itable = itable;
		return VmObjectModel.place(t, size).start;
	}

	static int block(Class<?> c) {
		return c == null ? 0 : (int) (long) BLOCKS.get(c);
	}

	/** The supertypes of a class by depth, from Object to the class itself. */
	static Class<?>[] supers(Class<?> c) {
		if (c.isPrimitive()) {
			return new Class<?>[] { c };
		}
		if (c.isInterface() || c.isArray()) {
			return new Class<?>[] { Object.class, c };
		}
		List<Class<?>> chain = new ArrayList<Class<?>>();
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			chain.add(0, k);
		}
		return chain.toArray(new Class<?>[0]);
	}

	/** The kind of a class: 1 class, 2 interface, 3 array, below 0 a primitive type. */
	static int jlcType(Class<?> c) {
		if (c.isArray()) {
			return 3;
		} else if (c.isInterface()) {
			return 2;
		} else if (!c.isPrimitive()) {
			return 1;
		} else if (c == byte.class) {
			return -4;
		} else if (c == char.class) {
			return -5;
		} else if (c == short.class) {
			return -6;
		} else if (c == float.class) {
			return -7;
		} else if (c == int.class) {
			return -8;
		} else if (c == double.class) {
			return -9;
		} else if (c == long.class) {
			return -10;
		} else if (c == boolean.class) {
			return -11;
		}
		return -12;
	}

	static VmObjectModel.Place value(Class<?> c, int offset) {
		long v;
		Object o = null;
		if (offset >= SUPERS && offset < SUPER_LIST) {
			Class<?>[] s = supers(c);
			int h = (offset - SUPERS) / 4;
			v = h < s.length ? block(s[h]) : 0;
		} else {
			switch (offset) {
			case CLASS_ID:
			case CB:
				v = block(c);
				break;
			case INNER:
				v = block(c.isArray() ? c.getComponentType() : VmObjectModel.unboxed(c));
				break;
			case ITABLE:
				v = ITABLES.get(c);
				break;
			case SUPER_LIST:
				v = SUPER_LISTS.get(c);
				break;
			case HEIGHT:
				v = supers(c).length - 1;
				break;
			case SELECTOR:
				v = c.isInterface() ? SELECTORS.get(c) : 0;
				break;
			case JLC_TYPE:
				v = jlcType(c);
				break;
			case SUPERCLASS:
				v = block(c.getSuperclass());
				break;
			case LOADER:
				o = c.getClassLoader();
				v = VmObjectModel.address(o);
				break;
			case MIRROR:
				o = c;
				v = block(c);
				break;
			case ACCESS:
				v = c.getModifiers();
				break;
			case STATE:
				v = VmObjectModel.U.shouldBeInitialized(c) ? 1 : 2;
				break;
			case INSTANCE_SIZE:
				// objects start 8-aligned, as lock tokens tag the low 3 bits of their address
				v = c.isArray() ? VmObjectModel.sizeOf(c.getComponentType()) : (VmObjectModel.layout(c).size + 7) & ~7;
				break;
			case STATICS:
				v = STATIC_VARS.get(c);
				break;
			case LOCK_INIT:
				// the lock word of a new object: unlocked
				v = 0;
				break;
			case FLAGS:
				v = FLAG_BITS.get(c);
				break;
			case PACKAGE:
				o = packageOf(c);
				v = VmObjectModel.address(o);
				break;
			default:
				throw new InternalError("No class block data at offset " + offset);
			}
		}
		return VmObjectModel.value(v, o);
	}

	/** A word of an itable (the interface's class block if the class implements it, else 0) or supertype list. */
	static VmObjectModel.Place value(VmObjectModel.Table t, int offset) {
		long v = 0;
		if (t.itable) {
			int selector = offset / 4;
			Class<?> i = null;
			synchronized (INTERFACES) {
				if (selector >= 1 && selector <= INTERFACES.size()) {
					i = INTERFACES.get(selector - 1);
				}
			}
			if (i != null && i.isAssignableFrom(t.type)) {
				v = block(i);
			}
		} else {
			Class<?>[] s = supers(t.type);
			int h = INLINE_SUPERS + offset / 4;
			if (h < s.length) {
				v = block(s[h]);
			}
		}
		return VmObjectModel.value(v, null);
	}
}
