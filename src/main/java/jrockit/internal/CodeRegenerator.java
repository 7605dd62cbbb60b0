package jrockit.internal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Utility class for using the code regeneration feature of JRockit.
 * <p>
 * This is an internal class for testing code regeneration.
 * <p>
 * It takes a list of the methods that are candidates for regeneration and
 * recompiles them using the specified optimization level and back up the code
 * regeneration subsystem.
 * 
 * <p>
 * To execute this class, enter the following line at a command prompt: <BR>
 * java CodeRegenerator optfile
 * 
 *  
 */
public final class CodeRegenerator {

	/**
	 * Regenerate the code of the method specified using the optimization level
	 * specified.
	 * 
	 * @param m
	 *            the method to regenerate.
	 * @param nbrTimes
	 *            number of times to regenerate
	 * @param optimizationLevel
	 *            The optimization level to use for regeneration.
	 * @return true if the code of the Method needed to be regenerated to match
	 *         the optimization level
	 */
	public static native boolean generateMethod(Method m, int nbrTimes, int optimizationLevel);

	/**
	 * Find and regenerate the code of the method specified using the optimization level
	 * specified. Regeneration done is done using the system class loader.
	 * 
	 * @param className
	 *            the class containing the method to regenerate.
	 * @param methodName
	 *            the method to regenerate.
	 * @param param
	 *            type of the method to regenerate.
	 * @param optimizationLevel
	 *            The optimization level to use for regeneration.
	 * @return true if the code of the Method needed to be regenerated to match
	 *         the optimization level
	 */
	public static boolean generateMethod(String className, String methodName, String param, int optimizationLevel) throws ClassNotFoundException, NoSuchMethodException {
		// Resolves the class through the system class loader.
		return generateMethod(ClassLoader.getSystemClassLoader(), className, methodName, param, optimizationLevel);
    }


	/**
	 * Find and regenerate the code of the method specified using the optimization level
	 * specified. Regeneration is done using the given class loader.
	 * 
     * @param classLoader
     *            the classLoader to use
	 * @param className
	 *            the class containing the method to regenerate.
	 * @param methodName
	 *            the method to regenerate.
	 * @param param
	 *            type of the method to regenerate.
	 * @param optimizationLevel
	 *            The optimization level to use for regeneration.
	 * @return true if the code of the Method needed to be regenerated to match
	 *         the optimization level
	 */
	public static boolean generateMethod(ClassLoader classLoader, String className, String methodName, String param,
											int optimizationLevel) throws ClassNotFoundException, NoSuchMethodException {
		Class cls;
		Method[] methodArray;

		// Loads and initializes the class, so its static initializers run before any method is
		// regenerated.
		cls = Class.forName(className, true, classLoader);
		methodArray = cls.getDeclaredMethods();
		for (int i = 0; i < methodArray.length; i++) {
			if (methodArray[i].getName().equals(methodName) && MethodType.methodType(methodArray[i].getReturnType(),
					methodArray[i].getParameterTypes()).toMethodDescriptorString().equals(param)) {
				// Regenerates once at the requested level; callers repeat the call for more times.
				return generateMethod(methodArray[i], 1, optimizationLevel);
			}
		}
		throw new NoSuchMethodException(className + "." + methodName + param);
    }
    
    private static void printUsage() {
		System.out.println("Usage: CodeRegenerator <optfile> [-quiet] [-times n]");
		// Exits with -1 so scripts can tell a usage error from an unreadable file (-2) and an
		// unresolved class or method (1).
		System.exit(-1);
    }


	/**
	 * testing code regeneration
	 * 
	 * @param args
	 *            command line arguments.
	 * @param <optfile>
	 *            The name of a file containing the methods to regenerate.
	 */

	public static void main(String[] args) {

		RandomAccessFile optFile = null;
		String line, mode, className, methodName, param;
		long totalTime = 0;
		int methods = 0;
		int nbrTimes = 1;
		int optLevel = 0;
		// printUsage exits the process, so args[0] is always present below.
		if (args.length < 1) {
			printUsage();
		}

		boolean quiet = false;
		// Starts at 1 because args[0] is the option file; unknown options are ignored.
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("-quiet")) {
				quiet = true;
			} else if (args[i].equals("-times")) {
                try {
					// A missing count after -times makes args[i + 1] throw, which is caught and
					// ends in the usage exit; the count itself is not skipped by the loop.
					nbrTimes = Integer.parseInt(args[i + 1]);
				} catch (Exception e) {
					printUsage();
				}
			}
		}

		// Open the file specifying the methods to regenerate

		File file = new File(args[0]);

		try {
			optFile = new RandomAccessFile(file, "r");
		} catch (FileNotFoundException ex) {
			System.out.println("Could not open file: " + args[0]);
			System.exit(-2);
		}

		// Captures mode, class, method name and a parameter list starting at "(". Greedy groups
		// split class and method at the last ':' or '.' before the '(', e.g. "+ a.b.C.run(I)V"
		// gives class "a.b.C", method "run", param "(I)V".
		Pattern linePattern = Pattern.compile("^([-+hp]) (.*)[:.](.*)(\\(.*)$");
		Matcher matcher;

		// Read the specification of each method from the file and regenerate
		// the code of that method.

		try {
			while ((line = optFile.readLine()) != null) {
				line = line.trim();
				matcher = linePattern.matcher(line);
				if (!quiet)
					System.out.println(line);

				// The pattern has exactly four groups, so only a failed match reaches this branch.
				if (!matcher.matches() || matcher.groupCount() != 4) {
					System.out.println("\tIncorrect method specification");
					continue;
				}

				mode = matcher.group(1);
				className = matcher.group(2);
				methodName = matcher.group(3);
				param = matcher.group(4);

				// "-" asks for level 0; every other accepted mode asks for level 2.
				if (mode.equals("-")) {
					optLevel = 0;
				} else {
					optLevel = 2;
				}

				// total name : className + "." + methodName + param

				boolean changed = false;
				// The timer covers all nbrTimes repetitions, including class lookup on each pass.
				long timer = System.currentTimeMillis();
				for (int i = 0; i < nbrTimes; i++) {
					try {
						// ORed, so the line counts as changed if any repetition reported true.
						changed |= generateMethod(className, methodName, param, optLevel);
					} catch (ClassNotFoundException ex) {
						System.out.println("\tFailed to find class");
						ex.printStackTrace();
						System.exit(1);
					} catch (NoSuchMethodException ex) {
						System.out.println("\tFailed to find method");
						ex.printStackTrace();
						System.exit(1);
					}
				}
				timer = System.currentTimeMillis() - timer;

				// Only lines that changed add to the method count and total time, so the average
				// excludes failures.
				if (changed) {
					methods++;
					totalTime += timer;
					if (!quiet)
						System.out.println("\t" + timer + " ms");
				} else {
					System.out.println("\tFailed to find method");
				}
			}
		} catch (IOException ex) {
			System.err.println("Error while reading from file:");
			ex.printStackTrace();
		} finally {
			try {
				optFile.close();
			} catch (IOException ex) {
			}
		}

		System.out.println("\nSummary:");
		System.out.println("Total time   : " + totalTime + " ms");
		System.out.println("Total methods: " + methods);
		// Guards the division when no method changed; the average is truncated to whole
		// milliseconds.
		System.out.println("Average time : " + (methods == 0 ? 0 : totalTime / methods) + " ms");

	}

}
