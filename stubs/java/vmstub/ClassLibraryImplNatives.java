/*
 * Stand-in for the original VM's natives of bea.jmapi.ClassLibraryImpl, through the agent's Instrumentation: the
 * loaded classes, class redefinition, class-load notifications (a transformer notes each class this JVM defines,
 * and a daemon thread hands it to JVMImpl.onClassLoad once defined) and load-time preprocessing (a transformer
 * passes each class's bytes through JVMImpl.onClassFileHook and defines what it returns).
 */
package vmstub;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.bea.jvm.ClassRedefinitionException;

public final class ClassLibraryImplNatives {

	private static volatile ClassFileTransformer loads;

	private static ClassFileTransformer preprocessing;

	/** True while this thread is in JVMImpl.onClassFileHook: classes loaded meanwhile pass unchanged. */
	private static final ThreadLocal<Boolean> inHook = new ThreadLocal<Boolean>();

	public static Class[] getAllClasses0(Object classLibrary, String className) {
		Class[] all = NativeLinker.instrumentation.getAllLoadedClasses();
		if (className == null) {
			return all;
		}
		List<Class> named = new ArrayList<Class>();
		for (Class c : all) {
			if (c.getName().equals(className)) {
				named.add(c);
			}
		}
		return named.toArray(new Class[named.size()]);
	}

	public static Class[] getAllClasses0(Object classLibrary, ClassLoader loader) {
		return NativeLinker.instrumentation.getInitiatedClasses(loader);
	}

	public static void redefineClass(Object classLibrary, Class clazz, byte[] buffer, int offset, int length) {
		try {
			NativeLinker.instrumentation.redefineClasses(
				new ClassDefinition(clazz, Arrays.copyOfRange(buffer, offset, offset + length)));
		} catch (Exception e) {
			throw new ClassRedefinitionException(e.toString());
		} catch (LinkageError e) {
			throw new ClassRedefinitionException(e.toString());
		}
	}

	public static synchronized void setPreprocessing(Object classLibrary, boolean on) {
		if (!on) {
			if (preprocessing != null) {
				NativeLinker.instrumentation.removeTransformer(preprocessing);
				preprocessing = null;
			}
			return;
		}
		if (preprocessing != null) {
			return;
		}
		final Object jvm = ClassApiSupport.jvmOf(classLibrary);
		final Method hook = ClassApiSupport.callback("onClassFileHook", ClassLoader.class, String.class, byte[].class);
		preprocessing = new ClassFileTransformer() {
			public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
					byte[] bytes) {
				if (redefined != null || name == null || inHook.get() != null) {
					return null;
				}
				inHook.set(Boolean.TRUE);
				try {
					byte[] out = (byte[]) hook.invoke(jvm, loader, name.replace('/', '.'), bytes);
					return out == bytes ? null : out;
				} catch (Throwable t) {
					t.printStackTrace();
					return null;
				} finally {
					inHook.remove();
				}
			}
		};
		NativeLinker.instrumentation.addTransformer(preprocessing);
	}

	public static synchronized void addedFirstListener(Object classLibrary) {
		final Object jvm = ClassApiSupport.jvmOf(classLibrary);
		final Method onClassLoad = ClassApiSupport.callback("onClassLoad", Class.class);
		final BlockingQueue<Object[]> defined = new LinkedBlockingQueue<Object[]>();
		loads = new ClassFileTransformer() {
			public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
					byte[] bytes) {
				if (redefined == null && name != null) {
					defined.add(new Object[] { new WeakReference<ClassLoader>(loader), loader == null,
						name.replace('/', '.') });
				}
				return null;
			}
		};
		final ClassFileTransformer mine = loads;
		Thread events = new Thread("class load events") {
			public void run() {
				try {
					while (loads == mine || !defined.isEmpty()) {
						Object[] d = defined.poll(100, TimeUnit.MILLISECONDS);
						Class c = d == null ? null : definedClass((WeakReference<ClassLoader>) d[0], (Boolean) d[1], (String) d[2]);
						if (c != null) {
							onClassLoad.invoke(jvm, c);
						}
					}
				} catch (InterruptedException e) {
					// stopped
				} catch (ReflectiveOperationException e) {
					e.printStackTrace();
				}
			}
		};
		events.setDaemon(true);
		events.start();
		NativeLinker.instrumentation.addTransformer(loads);
	}

	public static synchronized void removedLastListener(Object classLibrary) {
		NativeLinker.instrumentation.removeTransformer(loads);
		loads = null;
	}

	/** The class the loader has defined under the name, waiting for the definition to finish; null if it fails. */
	private static Class definedClass(WeakReference<ClassLoader> ref, boolean boot, String name)
			throws InterruptedException, ReflectiveOperationException {
		Method find = boot
			? ClassLoader.class.getDeclaredMethod("findBootstrapClassOrNull", String.class)
			: ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
		find.setAccessible(true);
		for (int i = 0; i < 2000; i++) {
			ClassLoader loader = ref.get();
			if (loader == null && !boot) {
				return null;
			}
			try {
				Class c = (Class) find.invoke(loader, name);
				if (c != null) {
					return c;
				}
			} catch (InvocationTargetException e) {
				return null;
			}
			Thread.sleep(1);
		}
		return null;
	}
}
