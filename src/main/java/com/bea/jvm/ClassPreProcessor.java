package com.bea.jvm;

/**
 * A processor that is handed the bytes of each class before the
 * class is defined, and may return altered bytes.
 * See {@link ClassLibrary#setClassPreProcessor(ClassPreProcessor)}.
 */
public interface ClassPreProcessor {

	/**
	 * Processes the bytes of a class.
	 * @param classLoader the class loader that defines the class.
	 * @param className the name of the class.
	 * @param classBytes the bytes of the class file.
	 * @return the bytes to define the class from.
	 */
	public byte[] preProcess(ClassLoader classLoader, String className, byte[] classBytes);
}
