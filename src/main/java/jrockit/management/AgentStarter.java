/*
 * Finds, loads, starts and stops agents named either by a class name or by a jar file name.
 * startAgent resolves the class through locateAgent, which first checks agents already recorded,
 * then tries the system class loader, then falls back to the Main-Class of a jar searched along
 * paths. A started agent is recorded in agents and startedAgents. stopAgent only finds classes
 * already recorded, and never loads new ones. Both methods are synchronized on the class, which
 * serializes their use of the two shared collections.
 */
package jrockit.management;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import sun.security.action.GetPropertyAction;

class AgentStarter {
    
    private final static File[] paths;
    static {
        String jhome = AccessController
                .doPrivileged(
                        new GetPropertyAction("java.home"));
        String cp = AccessController.doPrivileged(
                new GetPropertyAction("sun.boot.class.path"));
        ArrayList<File> dirs = new ArrayList<File>();
        // No parent comes first, so names resolve as given (relative ones against the working
        // directory) before boot class path entries (none on JDK 9 and later) and java.home/lib.
        dirs.add(null);
        String[] items = cp == null ? new String[0] : cp.split(File.pathSeparator);
        for (String item : items) {
            File f = new File(item);
            // A boot class path entry that is a jar file contributes its containing directory, so
            // jars lying beside it can be found.
            if (f.isFile()) {
                f = f.getParentFile();
            }
            dirs.add(f);
        }
        dirs.add(new File(jhome, "lib"));
        paths = dirs.toArray(new File[dirs.size()]);
    }
    
    /**
     * Maps each started agent class to the id it was started with; the weak keys let an unused
     * class be collected, which drops its entry.
     */
    private static final WeakHashMap<Class, String> agents = 
        new WeakHashMap<Class, String>();
    
    private static final HashSet<Class> startedAgents = 
        new HashSet<Class>();

    private AgentStarter() {
        
    }

    /**
     * Only ids ending in .jar (any case) are searched; each paths entry is tried in order and the
     * first existing file wins, so "a.jar" is looked up as given before the boot and java.home/lib
     * directories.
     */
    private static File findJar(final String id) throws FileNotFoundException {
        if (id.toLowerCase().endsWith(".jar")) {
            for (File dir : paths) {
                File f = new File(dir, id);
                if (f.exists()) {
                    return f;
                }
            }
        }
        throw new FileNotFoundException(id);
    }
    
    private static Class getJarClass(final String id) 
            throws ClassNotFoundException, IOException {
        final File jarFile = findJar(id);
        JarFile jf = new JarFile(jarFile);
        try {
            // The Main-Class is loaded uninitialized by a loader over just this jar; a missing
            // manifest or attribute surfaces as NullPointerException and is rethrown as
            // ClassNotFoundException.
            return Class.forName(jf.getManifest().getMainAttributes()
                    .getValue(Attributes.Name.MAIN_CLASS), false, 
                    new URLClassLoader(new URL[]{jarFile.toURL()}));
        } catch (NullPointerException npe) {
            throw new ClassNotFoundException(id);
        } finally {
            jf.close();
        }
    }
    
    private static Class loadAgent(String id) 
            throws ClassNotFoundException, IOException {
        try {
            // The id is tried as a class name first, with initialization, and only if that fails
            // is it treated as a jar name.
            return Class.forName(id, true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            //second chance, maybe a jar
            return getJarClass(id);
        }
    }
    
    private static Class locateAgent(String id, boolean load) {
        for (Map.Entry<Class,String> entry : agents.entrySet()) {
            if (entry.getValue().equals(id)) {
                Class clz = entry.getKey();
                if (clz != null) {
                    return clz;
                }
            }
        }
        try {
            // With load false, only recorded agents are found; load failures are swallowed and
            // every miss ends in IllegalArgumentException.
            if (load) {
                return loadAgent(id);
            }
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        throw new IllegalArgumentException("Could not locate agent "+id);
    }
    
    private static synchronized void startAgent(String id, String config) 
            throws Throwable {
        Class clz = locateAgent(id, true);
        
        Method meth = null;
        try {
            // Only declared methods are searched, in the order start(String), premain(String),
            // then the no-argument constructor.
            meth = clz.getDeclaredMethod("start", String.class);        
        } catch (NoSuchMethodException e) {
            try {
                meth = clz.getDeclaredMethod("premain", String.class);
            } catch (NoSuchMethodException ex) {
                try {
                    // For a constructor-only agent, creating the instance is the whole start, and
                    // the return skips recording, so stopAgent cannot later locate it.
                    clz.newInstance();
                    return;
                } catch (InstantiationException e1) {
                    throw new IllegalArgumentException(clz.getName()+
                            " - could not find start," +
                            " premain or default constructor.");
                }
            }
        }
        // invoke is given a null receiver, so the agent's method must be static.
        meth.setAccessible(true);
        try {
            meth.invoke(null, config);
        } catch (InvocationTargetException e) {
            // The agent's own Throwable is rethrown unwrapped, and the agent is then left
            // unrecorded.
            throw e.getTargetException();
        }
        agents.put(clz, id);
        startedAgents.add(clz);
    }

    private static synchronized void stopAgent(String id, String config) 
            throws Throwable {
        
        Class clz = locateAgent(id, false);
        
        Method meth = null;
        try {
            meth = clz.getDeclaredMethod("stop", String.class);        
        } catch (NoSuchMethodException e) {
            try {
                meth = clz.getDeclaredMethod("premain", String.class);
                // The premain fallback signals a stop through the config, e.g. "port=7091" becomes
                // "stop=true,port=7091".
                config = "stop=true,"+config;
            } catch (NoSuchMethodException ex) {
                throw new IllegalArgumentException(clz.getName()+
                        " - could not find stop or" +
                        " premain.");
            }       
        }
        meth.setAccessible(true);
        try {
            meth.invoke(null, config);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
        // The agents entry is kept, so the same id can later be started or stopped again without
        // reloading the class.
        startedAgents.remove(clz);
    }
}
