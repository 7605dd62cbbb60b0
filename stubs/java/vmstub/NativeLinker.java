/*
 * Stand-in for the original VM's native layer: a Java agent that, as each class of this project is first loaded,
 * links each of its native methods to a static method of the same name and parameters (the receiver first for an
 * instance method) in the stand-in class vmstub.<SimpleName>Natives. A parameter or result of a project type may be
 * declared Object there. A native with no stand-in method stays unlinked and throws UnsatisfiedLinkError.
 */
package vmstub;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class NativeLinker implements ClassFileTransformer {

	private static final String[] PROJECT = { "bea/", "com/bea/", "com/lansatra/", "jrockit/" };

	/** The agent's instrumentation, for the stand-in classes. */
	public static volatile Instrumentation instrumentation;

	private final Map<String, List<String[]>> stubMethods = new HashMap<String, List<String[]>>();

	public static void premain(String args, Instrumentation inst) {
		instrumentation = inst;
		// The stand-in reads this JVM's internals (its file and socket natives use sun.nio.ch), whatever the command
		// line exports, and reflects into java.lang.
		Set<Module> self = Collections.singleton(NativeLinker.class.getModule());
		Map<String, Set<Module>> internals = new HashMap<String, Set<Module>>();
		internals.put("jdk.internal.perf", self);
		internals.put("jdk.internal.misc", self);
		internals.put("sun.nio.ch", self);
		internals.put("java.lang", self);
		inst.redefineModule(Object.class.getModule(), Collections.<Module>emptySet(), internals, internals,
			Collections.<Class<?>>emptySet(), Collections.<Class<?>, List<Class<?>>>emptyMap());
		inst.addTransformer(new NativeLinker());
		VmCounters.start();
	}

	static String stubClass(String className) {
		return "vmstub/" + className.substring(className.lastIndexOf('/') + 1).replace('$', '_') + "Natives";
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
			byte[] bytes) {
		if (className == null || redefined != null || !isProject(className)) {
			return null;
		}
		try {
			final List<String[]> stubs = stubMethods(loader, stubClass(className));
			if (stubs.isEmpty()) {
				return null;
			}
			ClassReader reader = new ClassReader(bytes);
			ClassWriter writer = new ClassWriter(reader, 0);
			final boolean[] changed = new boolean[1];
			reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
				public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
					if ((access & Opcodes.ACC_NATIVE) == 0) {
						return super.visitMethod(access, name, desc, sig, exc);
					}
					boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
					String wanted = isStatic ? desc : "(L" + className + ";" + desc.substring(1);
					String[] stub = find(stubs, name, wanted);
					if (stub == null) {
						return super.visitMethod(access, name, desc, sig, exc);
					}
					changed[0] = true;
					MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc, sig, exc);
					mv.visitCode();
					int slot = 0;
					for (Type t : Type.getArgumentTypes(wanted)) {
						mv.visitVarInsn(t.getOpcode(Opcodes.ILOAD), slot);
						slot += t.getSize();
					}
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, stubClass(className), name, stub[1], false);
					Type ret = Type.getReturnType(desc);
					if (ret.getSort() >= Type.ARRAY && !ret.equals(Type.getReturnType(stub[1]))) {
						mv.visitTypeInsn(Opcodes.CHECKCAST, ret.getInternalName());
					}
					mv.visitInsn(ret.getOpcode(Opcodes.IRETURN));
					mv.visitMaxs(Math.max(slot, ret.getSize()), slot);
					mv.visitEnd();
					return null;
				}
			}, 0);
			return changed[0] ? writer.toByteArray() : null;
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	private static boolean isProject(String className) {
		for (String p : PROJECT) {
			if (className.startsWith(p)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The stand-in method for a native of the given name and descriptor: the same descriptor, or one where project
	 * types are declared Object.
	 */
	private static String[] find(List<String[]> stubs, String name, String wanted) {
		Type[] want = Type.getArgumentTypes(wanted);
		for (String[] s : stubs) {
			if (!s[0].equals(name)) {
				continue;
			}
			if (s[1].equals(wanted)) {
				return s;
			}
			Type[] have = Type.getArgumentTypes(s[1]);
			boolean match = have.length == want.length
				&& fits(Type.getReturnType(wanted), Type.getReturnType(s[1]));
			for (int i = 0; match && i < have.length; i++) {
				match = fits(want[i], have[i]);
			}
			if (match) {
				return s;
			}
		}
		return null;
	}

	private static boolean fits(Type want, Type have) {
		return want.equals(have)
			|| (want.getSort() >= Type.ARRAY && have.getDescriptor().equals("Ljava/lang/Object;"));
	}

	/** Names and descriptors of the public static methods of a stand-in class, read without loading it. */
	private synchronized List<String[]> stubMethods(ClassLoader loader, String stubClass) throws Exception {
		List<String[]> methods = stubMethods.get(stubClass);
		if (methods != null) {
			return methods;
		}
		final List<String[]> found = new ArrayList<String[]>();
		InputStream in = NativeLinker.class.getClassLoader().getResourceAsStream(stubClass + ".class");
		if (in != null) {
			try {
				new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
					public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
						if ((access & (Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC)) == (Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC)) {
							found.add(new String[] { name, desc });
						}
						return null;
					}
				}, ClassReader.SKIP_CODE);
			} finally {
				in.close();
			}
		}
		stubMethods.put(stubClass, found);
		return found;
	}
}
