/*
 * Stand-in for the original VM's native of jrockit.internal.CodeRegenerator. Regenerating a method's code is the
 * VM's compiler, which this JVM does not let be driven: the stand-in keeps each method's requested optimization level
 * as the VM's state and answers whether a request changed it.
 */
package vmstub;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public final class CodeRegeneratorNatives {

	/** The optimization level last requested per method. */
	private static final Map<Method, Integer> levels = new HashMap<Method, Integer>();

	/** True if the method's code needed regenerating to match the optimization level. */
	public static synchronized boolean generateMethod(Method m, int nbrTimes, int optimizationLevel) {
		return !Integer.valueOf(optimizationLevel).equals(levels.put(m, Integer.valueOf(optimizationLevel)));
	}
}
