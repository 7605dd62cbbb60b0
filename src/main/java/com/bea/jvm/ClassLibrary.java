package com.bea.jvm;

import com.bea.jvm.event.ClassLoadListener;

import java.util.Collection;

/**
 * Access interface for the class library subsection of the <tt>JVMSpy</tt>
 * hierarchy.
 */
public interface ClassLibrary extends JVMComponent {
	

	/**
	 * Returns a <tt>ClassLoader</tt> collection containing all class loaders.
<p><b>NOTE:</b> We rarely have complete control over our <tt>ClassLoader</tt>s. In particular system
class loaders, the bootclass loaders and the like might not exactly be able to
return all <tt>Class</tt>es it loads, or all <tt>Class</tt>es it appears to load.
See output from -verbose: class for the exact values used for each JVM, because different
JVMs treat these loaders differently.</p>
<p>In Java, each <tt>Class</tt> must always be associated with a <tt>ClassLoader</tt>. In native optimised
JVMs, each <tt>Class</tt> often have two <tt>ClassLoader</tt>s. The loader initiating the loading
of a class, and the loader that have defined the class in its namespace. These two
might differ in JVMs using CVM class sharing, for instance.</p>
	 * @return A <tt>ClassLoader<tt> collection.
	 * @throws NotAvailableException if the JVM does not allow
	 * enumeration of class loaders.
	 */
	public Collection getAllClassLoaders() throws NotAvailableException;
	
	/**
	 * Looks up a class with a class name and class loader, with an initialization
	 * flag.
	 * @param classname The name of the class, in the same form as
	 * Class.forName().
	 * @param classLoader What class loader to use for resoltion of the class.
	 * @param doInit If the class is not initialized, then this flag controls
	 * whether static initializers should be run in the class
	 * @return Returns the class.
	 * @throws NotAvailableException If the JVM has no support for resolving
	 * classes through JVMSpy.
	 * @throws ClassNotFoundException If the JVM failed to find the class, or if
	 * running the static initializers failed.
	 */
	public Class getClass(String classname, ClassLoader classLoader, boolean doInit) throws NotAvailableException, ClassNotFoundException;
	
	/**
	 * Looks up a class with a class name and class loader. This method is
	 * equivalent to calling 
	 * {@link #getClass(String, ClassLoader, boolean) } with the initialization
	 * flag set to true.
	 * 
	 * @param classname The name of the class, in the same form as Class.forName()
	 * @param classLoader What class loader to use for resoltion of the class.
	 * @return Returns the class.
	 * @throws NotAvailableException If the JVM has no support for resolving
	 * classes through JVMSpy.
	 * @throws ClassNotFoundException If the JVM failed to find the class, or if
	 * running the static initializers failed.
	 */
	public Class getClass(String classname, ClassLoader classLoader) throws NotAvailableException, ClassNotFoundException;
	
	/**
	 * Returns a Collection of all <tt>Class</tt>es.
	 * <p>The number of classes in this collection might also be limited by whether the JVM
	 * supports class redefinition. If so,
	 * there might be no way um JVMSpy to ge access to a <tt>Class</tt>
	 * that were loaded through a ClassLoader that cannot be accessed externally
	 * (e.g. java.lang.reflect.Proxy.ProxyGenerator). Since a dynamic compilation process
	 * might produce <tt>Class</tt>es with ClassLoaders that cannot be accessed this
	 * scenario is entirely possible.</p>
	 * 
	 * @return A <tt>Class</tt> collection.
	 * @throws NotAvailableException if the JVM does not allow enumeration of classes.
	 */
	public Collection getAllClasses() throws NotAvailableException;

	/**
	 * Returns a <tt>Class</tt> collection of all <tt>Class</tt>es that have
	 * loaded and not necessarily defined a named class.
	 * 
	 * @param className className of a named class
	 * @return A <tt>Class</tt> collection
	 * @throws NotAvailableException if the JVM does not allow enumeration of classes
	 * @throws ClassNotFoundException If the class name was not found.
	 */
	public Collection getAllClasses(String className) throws NotAvailableException, ClassNotFoundException;
	
	
	/**
	 * Returns a <tt>Class</tt> collection of all <tt>Class</tt>es that
	 * originate from, or have been initiated by a given <tt>ClassLoader</tt>.
	 * See {@link #getAllClassLoaders() } for a discussion on the difference.
	 * 
	 * @param classLoader
	 *            The ancestor classloader.
	 * @return A <tt>Class</tt> collection.
	 * @throws NotAvailableException if the JVM does not allow enumeration of classes.
	 */
	public Collection getAllClasses(ClassLoader classLoader) throws NotAvailableException;
	
	/**
	 * Returns a collection of <tt>Class</tt> objects loaded directly by the given
	 * <tt>ClassLoader</tt>. Note the difference form 
	 * {@link #getInitiatedClasses(ClassLoader) }, for example:
	 * <code>
		<pre>
		TClassLoader:
			java.lang.Object
			java.lang.String
			java.lang.Integer
			
		TClassLoaderA:
			com.foo.A
			
		TClassLoaderB:
			com.foo.B
			com.foo.C
		</pre>
	</code>
	 * Then:
	 * <table border=1><tr><th align="left">Method</th><th align="left">Result</th></tr>
		<tr><td>getDeclaredClasses(TClassLoader);</td><td>java.lang.Object, java.lang.String, java.lang.Integer</td></tr>
		<tr><td>getInitiatedClasses(TClassLoader);</td><td>java.lang.Object, java.lang.String, java.lang.Integer, com.foo.A, com.foo.B, com.foo.C</td></tr>
		<tr><td>getDeclaredClasses(TClassLoaderA);</td><td>com.foo.A</td></tr>
		<tr><td>getInitiatedClasses(TClassLoaderA);</td><td>java.lang.Object, java.lang.String, java.lang.Integer, com.foo.A</td></tr>
		<tr><td>getDeclaredClasses(TClassLoaderB);</td><td>com.foo.B, com.foo.C</td></tr>
		<tr><td>getInitiatedClasses(TClassLoaderB);</td><td>java.lang.Object, java.lang.String, java.lang.Integer, com.foo.B, com.foo.C</td></tr>
	   </table>
	 * 
	 * @param loader A <tt>ClassLoader</tt>
	 * 
	 * @return A <tt>Class</tt> collection.
	 * @throws NotAvailableException if the JVM does not allow enumeration of class loaders.
	 */
	public Collection getDeclaredClasses(ClassLoader loader) throws NotAvailableException;
	
	/**
	 * Returns all <tt>Class</tt> objects that have been initiated by the
	 * <tt>ClassLoader</tt>.
	 * See {@link #getDeclaredClasses(ClassLoader) }
	 * 
	 * @param loader A <tt>ClassLoader</tt>
	 * 
	 * @return A <tt>Class</tt> collection.
	 * @throws NotAvailableException if the JVM does not allow enumeration of class loaders.
	 */
	public Collection getInitiatedClasses(ClassLoader loader) throws NotAvailableException;
	
	/**
	 * Event listener for classloading events, linking and initializing
	 * are not included here.
	 * 
	 * @param classLoader class loader to register for.
	 * @param listener A ClassLoadListener implementation. If identical
	 * apply on multiple class loaders notifications will be duplicated
	 * for each call
	 * @throws NotAvailableException Thrown when a class load listener
	 * is not support on the JVM at all.
	 */
	public void addClassLoadListener(ClassLoader classLoader, ClassLoadListener listener) throws NotAvailableException;
	
	/**
	 * Event listener for class loading. See  {@link #addClassLoadListener(ClassLoader, ClassLoadListener) }
	 *
	 * @param listener A ClassLoadListener implementation. If identical
	 * apply on multiple class loaders notifications will be duplicated
	 * for each call
	 * @throws NotAvailableException Thrown when a class load listener
	 * is not support on the JVM at all.
	 */
	public void addClassLoadListener(ClassLoadListener listener) throws NotAvailableException;

	/**
	 * Removes a <tt>ClassLoadListener<tt>
	 * 
	 * @param listener
	 *            A A ClassLoadListener implementation that should be removed
	 * @throws NotAvailableException
	 *             Thrown when it is not possible to remove
	 *             <tt>ClassLoadListener</tt> from a JVM because the underlying
	 *             implementation lacks support for <tt>ClassLoadListener</tt>.
	 */
	public void removeClassLoadListener(ClassLoadListener listener)
			throws NotAvailableException;

	/**
	 * Redefines a class with the given class bytes.
	 * @param classToRedefine the base <tt>Class</tt>.
	 * @param classBytes the byte array containing the class.
	 * @param offset the offset within the <tt>classBytes</tt>.
	 * @param length the number of bytes to read.
	 * @throws NotAvailableException If the JVM fails due to some other reason. Additional error information
	 * will be returned by the VM to the underlying, optional, exception {@link NotAvailableException#getCause() }.
	 * @throws ClassRedefinitionException If the JVM fails due to an illegal class. Additional error information
	 * will be returned by the VM to the underlying, optional, exception {@link ClassRedefinitionException#getCause() }.
	 * @see #setClassPreProcessor(ClassPreProcessor) 
	 */
	public void redefineClass(Class classToRedefine, byte[] classBytes,
			int offset, int length) throws NotAvailableException,ClassRedefinitionException;
	
	/**
	 * Sets a class processor which will be run on all classes before
	 * redefinition. The processor can be <code>null<code>.
	 * See {@link ClassPreProcessor} for details.
	 */
	public void setClassPreProcessor(ClassPreProcessor processor) throws NotAvailableException;
	
	/**
	 * Returnes the current class pre-processor. 
	 * @return the current class pre processor or <code>null<code> if the there is processor.
	 */
	
	public ClassPreProcessor getClassPreProcessor() throws NotAvailableException;
}
