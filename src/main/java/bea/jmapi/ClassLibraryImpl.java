/*
 * Answers queries about loaded classes and class loaders by calling two native overloads of
 * getAllClasses0, one keyed by class name (null meaning every class) and one keyed by loader. It
 * then filters or wraps the returned arrays as collections. Class-load listeners live in the
 * inherited listener list, and loader-specific listeners are wrapped in a filter first; sendEvent
 * delivers each event by casting. A class pre-processor is kept in a field whose presence also
 * switches native preprocessing on or off, and preProcess applies it to class bytes.
 */
package bea.jmapi;

import com.bea.jvm.ClassLibrary;
import com.bea.jvm.ClassPreProcessor;
import com.bea.jvm.ClassRedefinitionException;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.event.ClassLoadEvent;
import com.bea.jvm.event.ClassLoadListener;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class represents the loaded classes in a VM.
 */
public class ClassLibraryImpl
    extends ListenerComponent
    implements ClassLibrary
{
    public ClassLibraryImpl (JVMImpl jvm) { super(jvm); }

    public Collection getAllClassLoaders ()
        throws NotAvailableException
    {
        // Collects the loader of every loaded class; the HashSet drops duplicates, and classes of
        // the bootstrap loader contribute null, so the result may hold a null entry.
        Set dict = new HashSet();
        Class [] classes = getAllClasses0((String) null);
        int n = classes.length;
        for (int i = 0; i < n; i++) {
            ClassLoader loader = classes[i].getClassLoader();
            dict.add(loader);
        }
        return dict;
    }


    public Class getClass (final String className,
                           final ClassLoader loader,
                           boolean load)
        throws ClassNotFoundException
    {
        // With load set, this resolves through Class.forName without initializing the class,
        // inside a privileged block; otherwise it only searches the classes the loader has already
        // initiated.
        if (load) {
            try {
                return (Class)
                    AccessController.doPrivileged(
                            new PrivilegedExceptionAction() {
                                public Object run () throws Exception {
                                    return Class.forName(className,
                                                         false,
                                                         loader);
                                }
                            });
            }
            catch (PrivilegedActionException e) {
                // Checked exceptions from run arrive wrapped in PrivilegedActionException, and
                // that wrapper becomes the cause of the ClassNotFoundException.
                throw new ClassNotFoundException(className, e);
            }
        }

        // A linear scan by exact name: the first match wins, and no match falls through to
        // ClassNotFoundException.
        Iterator i = getInitiatedClasses(loader).iterator();
        while (i.hasNext()) {
            Class c = (Class)i.next();
            if (c.getName().equals(className)) {
                return c;
            }
        }

        throw new ClassNotFoundException(className);
    }

    /**
     * @see ClassLibrary#getClass(java.lang.String, java.lang.ClassLoader)
     */
    public Class getClass (String className, ClassLoader loader)
        throws ClassNotFoundException
    {
        return getClass(className, loader, false);
    }

    private native Class [] getAllClasses0 (String className);
    private native Class [] getAllClasses0 (ClassLoader loader);

    /**
     * @see ClassLibrary#getAllClasses(java.lang.String)
     */
    public Collection getAllClasses (String className)
        throws ClassNotFoundException
    {
        // A null name is reported as not found rather than passed to the native lookup, where null
        // means all classes.
        if (className == null) {
            throw new ClassNotFoundException();
        }
        Class [] res = getAllClasses0(className);

        // A null array and an empty one both mean no class of that name is loaded.
        if ((res != null) && (res.length != 0)) {
            return Arrays.asList(res);
        }
        throw new ClassNotFoundException(className);
    }

    /**
     * @see ClassLibrary#getAllClasses(java.lang.ClassLoader)
     */
    public Collection getAllClasses (ClassLoader loader)
    {
        // The null check sits here because getDeclaredClasses does none of its own.
        if (loader == null) {
            throw new NullPointerException();
        }
        return getDeclaredClasses(loader);
    }

    /**
     * @see ClassLibrary#getAllClasses()
     */
    public Collection getAllClasses () throws NotAvailableException
    {
        return Arrays.asList(getAllClasses0((String) null));
    }

    /**
     * @see ClassLibrary#getDeclaredClasses(java.lang.ClassLoader)
     */
    public Collection getDeclaredClasses (ClassLoader loader)
        throws NotAvailableException
    {
        // Compacts the native array in place, moving the classes defined by this loader to the
        // front. For example, [A(loader), B(other), C(loader)] becomes [A, C, C] with j = 2, and
        // the returned view covers just A and C.
        Class[]  classes = getAllClasses0(loader);
        int      j = 0;

        for (int i = 0, n = classes.length; i < n; i++) {
            Class c = classes[i];
            if (c.getClassLoader() == loader) {
                classes[j++] = c;
            }
        }

        // The list is a fixed-size view over the reused array.
        return Arrays.asList(classes).subList(0, j);
    }


    public Collection getInitiatedClasses (ClassLoader loader)
        throws NotAvailableException
    {
        // Unlike getDeclaredClasses, no filtering by defining loader is applied.
        return Arrays.asList(getAllClasses0(loader));
    }

    /**
     * @see ClassLibrary#addClassLoadListener(java.lang.ClassLoader, com.bea.jvm.event.ClassLoadListener)
     */
    public void addClassLoadListener (final ClassLoader loader,
                                      final ClassLoadListener listener)
    {
        addListener(
                new ClassLoadListener() {
                    // Forwards only events whose class was defined by the given loader; events for
                    // any other loader are dropped.
                    public void onClassLoad (ClassLoadEvent event) {
                        if (event.getClassObject().getClassLoader() == loader) {
                            listener.onClassLoad(event);
                        }
                    }

                    // Compares equal to the wrapped listener, so removeClassLoadListener(listener)
                    // finds this wrapper. hashCode is not overridden.
                    public boolean equals (Object o) {
                        if (o == this) {
                            return true;
                        }
                        if (o == listener) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                });
    }

    /**
     * @see ClassLibrary#addClassLoadListener(com.bea.jvm.event.ClassLoadListener)
     */
    public void addClassLoadListener (ClassLoadListener listener)
    {
        addListener(listener);
    }

    /**
     * @see ClassLibrary#removeClassLoadListener(com.bea.jvm.event.ClassLoadListener)
     */
    public void removeClassLoadListener (ClassLoadListener listener)
    {
        removeListener(listener);
    }

    /**
     * @see ClassLibrary#redefineClass(java.lang.Class, byte[], int, int)
     */
    public native void redefineClass (Class clazz, byte[] buffer,
                                      int offset, int length)
        throws ClassRedefinitionException;

    private native void setPreprocessing (boolean on);

    /**
     * @see ClassLibrary#setClassPreProcessor(com.bea.jvm.ClassPreProcessor)
     */
    public synchronized void setClassPreProcessor (ClassPreProcessor processor)
    {
        // Native preprocessing is on exactly when a processor is set, so passing null also turns
        // the hook off. Synchronized keeps the field and the native flag in step across concurrent
        // setters.
        this.processor = processor;
        setPreprocessing(this.processor != null);
    }

    /**
     * @see ClassLibrary#getClassPreProcessor()
     */
    public ClassPreProcessor getClassPreProcessor ()
    {
        return processor;
    }

    /**
     * Runs the class bytes through the installed pre-processor, if any.
     * On failure the original bytes are returned.
     */
    byte [] preProcess (ClassLoader loader, String name, byte [] buffer)
    {
        // Reads the field once into a local, so a concurrent setClassPreProcessor(null) can't
        // clear it between the check and the call.
        final ClassPreProcessor processor = this.processor;
        if (processor != null) {
            try {
                buffer = processor.preProcess(loader, name, buffer);
            }
            catch (Exception e) {
                // A failing processor is logged and its exception swallowed, so buffer stays the
                // unmodified input bytes.
                e.printStackTrace();
            }
        }

        return buffer;
    }
    
    public String toString ()
    {
        return "ClassLibrary of " + jvm;
    }

    protected native void addedFirstListener();

    protected native void removedLastListener();

    /**
     * Both arguments are cast unchecked, so only ClassLoadListener objects may be registered and
     * only ClassLoadEvent objects may be sent.
     */
    protected void sendEvent(Object listener, Object o)
    {
        ((ClassLoadListener) listener).onClassLoad((ClassLoadEvent) o);
    }

    private ClassPreProcessor processor;
}
