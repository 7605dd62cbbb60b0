/*
 * Stand-in support for the original VM's profiling natives (bea.jmapi.MethodProfileImpl, ExceptionProfileImpl):
 * the VM counted in its own code, this JVM's classes are instrumented instead. A class java.lang.StandInProfileHooks,
 * defined into java.base so that every class can call it, hands member entries and exits and each created Throwable
 * to the stand-ins; a retransforming transformer puts those calls into the profiled members' classes and into the
 * constructors of java.lang.Throwable.
 */
package vmstub;

import java.lang.instrument.ClassFileTransformer;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

final class ProfilingSupport implements ClassFileTransformer {

	private static final String HOOKS = "java/lang/StandInProfileHooks";

	private static ProfilingSupport transformer;

	/** Per class, the id of each profiled member by name and descriptor. */
	private final Map<Class<?>, Map<String, Integer>> profiled = new HashMap<Class<?>, Map<String, Integer>>();

	private boolean throwables;

	private int lastId;

	private ProfilingSupport() {
	}

	/** Profiles a member: its class is instrumented to call the stand-in at its entry and exits. Returns its id. */
	static int profile(AccessibleObject member) throws Exception {
		String[] sig = ClassApiSupport.signature(member);
		Class<?> c = declaring(member);
		ProfilingSupport t = install();
		int id;
		synchronized (t) {
			Map<String, Integer> ids = t.profiled.get(c);
			if (ids == null) {
				t.profiled.put(c, ids = new HashMap<String, Integer>());
			}
			Integer known = ids.get(sig[1] + sig[2]);
			if (known != null) {
				return known;
			}
			ids.put(sig[1] + sig[2], id = ++t.lastId);
		}
		NativeLinker.instrumentation.retransformClasses(c);
		return id;
	}

	/** Stops profiling a member: its class is instrumented again without it. */
	static void unprofile(AccessibleObject member) throws Exception {
		String[] sig = ClassApiSupport.signature(member);
		Class<?> c = declaring(member);
		ProfilingSupport t = install();
		synchronized (t) {
			Map<String, Integer> ids = t.profiled.get(c);
			if (ids == null || ids.remove(sig[1] + sig[2]) == null) {
				return;
			}
		}
		NativeLinker.instrumentation.retransformClasses(c);
	}

	private static Class<?> declaring(AccessibleObject member) {
		return member instanceof Constructor ? ((Constructor<?>) member).getDeclaringClass()
			: ((java.lang.reflect.Method) member).getDeclaringClass();
	}

	/** Instruments the constructors of java.lang.Throwable to report each Throwable created, once. */
	static void countThrowables() throws Exception {
		ProfilingSupport t = install();
		synchronized (t) {
			if (t.throwables) {
				return;
			}
			t.throwables = true;
		}
		NativeLinker.instrumentation.retransformClasses(Throwable.class);
	}

	/** Defines the hooks class into java.base and adds the retransforming transformer, once. */
	private static synchronized ProfilingSupport install() throws Exception {
		if (transformer != null) {
			return transformer;
		}
		// The stand-in's own classes load now, not from within a hook.
		MethodProfileImplNatives.enter(0);
		MethodProfileImplNatives.exit(0);
		ExceptionProfileImplNatives.thrown(new Throwable());
		Class<?> hooks = MethodHandles.privateLookupIn(Object.class, MethodHandles.lookup()).defineClass(hooksClass());
		hooks.getField("enter").set(null, (IntConsumer) MethodProfileImplNatives::enter);
		hooks.getField("exit").set(null, (IntConsumer) MethodProfileImplNatives::exit);
		hooks.getField("thrown").set(null, (Consumer<Throwable>) ExceptionProfileImplNatives::thrown);
		transformer = new ProfilingSupport();
		NativeLinker.instrumentation.addTransformer(transformer, true);
		return transformer;
	}

	/** java.lang.StandInProfileHooks: static methods enter(int), exit(int), thrown(Throwable) calling its fields. */
	private static byte[] hooksClass() {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, HOOKS, null,
			"java/lang/Object", null);
		String[][] hooks = { { "enter", "Ljava/util/function/IntConsumer;", "(I)V", "java/util/function/IntConsumer" },
			{ "exit", "Ljava/util/function/IntConsumer;", "(I)V", "java/util/function/IntConsumer" },
			{ "thrown", "Ljava/util/function/Consumer;", "(Ljava/lang/Throwable;)V", "java/util/function/Consumer" } };
		for (String[] h : hooks) {
			cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_VOLATILE, h[0], h[1], null, null);
			MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, h[0], h[2], null, null);
			mv.visitCode();
			Label none = new Label();
			mv.visitFieldInsn(Opcodes.GETSTATIC, HOOKS, h[0], h[1]);
			mv.visitInsn(Opcodes.DUP);
			mv.visitJumpInsn(Opcodes.IFNULL, none);
			mv.visitVarInsn(h[2].equals("(I)V") ? Opcodes.ILOAD : Opcodes.ALOAD, 0);
			if (h[2].equals("(I)V")) {
				mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, h[3], "accept", "(I)V", true);
			} else {
				mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, h[3], "accept", "(Ljava/lang/Object;)V", true);
			}
			mv.visitInsn(Opcodes.RETURN);
			mv.visitLabel(none);
			mv.visitInsn(Opcodes.POP);
			mv.visitInsn(Opcodes.RETURN);
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
		cw.visitEnd();
		return cw.toByteArray();
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
			byte[] bytes) {
		if (redefined == null) {
			return null;
		}
		final Map<String, Integer> ids;
		final boolean throwable;
		synchronized (this) {
			Map<String, Integer> m = profiled.get(redefined);
			ids = m != null ? new HashMap<String, Integer>(m) : Collections.<String, Integer>emptyMap();
			throwable = throwables && redefined == Throwable.class;
		}
		if (ids.isEmpty() && !throwable) {
			return null;
		}
		try {
			ClassReader reader = new ClassReader(bytes);
			ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
			final boolean frames = (reader.readInt(4) & 0xFFFF) >= Opcodes.V1_6;
			final String owner = reader.getClassName();
			reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
				public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
					MethodVisitor mv = super.visitMethod(access, name, desc, sig, exc);
					if (throwable && name.equals("<init>")) {
						mv = new ThrowableCount(mv);
					}
					Integer id = ids.get(name + desc);
					if (id != null && (access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) == 0) {
						mv = new MemberCount(mv, id, name.equals("<init>"), frames ? handlerLocals(access, owner, desc) : null);
					}
					return mv;
				}
			}, 0);
			return writer.toByteArray();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
	}

	/** The locals of a method at its entry, as a full stack map frame lists them. */
	private static Object[] handlerLocals(int access, String owner, String desc) {
		Type[] args = Type.getArgumentTypes(desc);
		int self = (access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
		Object[] locals = new Object[args.length + self];
		if (self == 1) {
			locals[0] = owner;
		}
		for (int i = 0; i < args.length; i++) {
			switch (args[i].getSort()) {
			case Type.LONG:
				locals[i + self] = Opcodes.LONG;
				break;
			case Type.DOUBLE:
				locals[i + self] = Opcodes.DOUBLE;
				break;
			case Type.FLOAT:
				locals[i + self] = Opcodes.FLOAT;
				break;
			case Type.ARRAY:
			case Type.OBJECT:
				locals[i + self] = args[i].getInternalName();
				break;
			default:
				locals[i + self] = Opcodes.INTEGER;
			}
		}
		return locals;
	}

	/** Reports each Throwable when a constructor of java.lang.Throwable returns. */
	private static final class ThrowableCount extends MethodVisitor {
		ThrowableCount(MethodVisitor mv) {
			super(Opcodes.ASM9, mv);
		}

		public void visitInsn(int opcode) {
			if (opcode == Opcodes.RETURN) {
				super.visitVarInsn(Opcodes.ALOAD, 0);
				super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "thrown", "(Ljava/lang/Throwable;)V", false);
			}
			super.visitInsn(opcode);
		}
	}

	/**
	 * Calls enter(id) at the start of a member and exit(id) at each return; a method also calls exit(id) when an
	 * exception leaves it (a constructor cannot catch around its super call, so there the stand-in drops the entry
	 * at the next exit of a caller).
	 */
	private static final class MemberCount extends MethodVisitor {
		private final int id;
		private final boolean constructor;
		private final Object[] locals;
		private final Label start = new Label();

		MemberCount(MethodVisitor mv, int id, boolean constructor, Object[] locals) {
			super(Opcodes.ASM9, mv);
			this.id = id;
			this.constructor = constructor;
			this.locals = locals;
		}

		private void call(String hook) {
			super.visitLdcInsn(id);
			super.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, hook, "(I)V", false);
		}

		public void visitCode() {
			super.visitCode();
			call("enter");
			super.visitLabel(start);
		}

		public void visitInsn(int opcode) {
			if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
				call("exit");
			}
			super.visitInsn(opcode);
		}

		public void visitMaxs(int maxStack, int maxLocals) {
			if (!constructor) {
				Label end = new Label();
				Label handler = new Label();
				super.visitLabel(end);
				super.visitTryCatchBlock(start, end, handler, null);
				super.visitLabel(handler);
				if (locals != null) {
					super.visitFrame(Opcodes.F_FULL, locals.length, locals, 1, new Object[] { "java/lang/Throwable" });
				}
				call("exit");
				super.visitInsn(Opcodes.ATHROW);
			}
			super.visitMaxs(maxStack, maxLocals);
		}
	}
}
