/*
 * Lists, counts and snapshots threads through native methods, and produces a full text stack dump
 * through a diagnostic command. The collection and name based queries reduce to an array of Thread
 * objects taken from getAllThreads0, which is passed to the native getThreadSnapshots(Thread[]).
 * initIDs runs once at class load, before any native method of an instance can be called.
 */
package bea.jmapi;

import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.NoSuchThreadException;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.ThreadSnapshot;
import com.bea.jvm.ThreadSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ThreadSystemImpl extends JVMComponentImpl implements ThreadSystem {
    /** Callback used when filtering threads */
    private interface ThreadFilter {
        boolean accept(Thread t);
    }

    /**
     * Resolved once in the constructor; null means the print_threads command was unavailable, and
     * getThreadStackDump then throws.
     */
    private final DiagnosticCommand.Command printThreads;
    
    static {
    	initIDs();
    }

    private static native void initIDs();

    public ThreadSystemImpl(JVMImpl jvm) {
        super(jvm);

        DiagnosticCommand.Command c;
        try {
        	c = DiagnosticCommand.getDiagnosticCommand().getCommand("print_threads");
        } catch (NotAvailableException e) {
        	c = null; // Not available, it seems
        }
        printThreads = c;
    }

    public Collection getThreadSnapshots() throws NotAvailableException {
        return Arrays.asList(getThreadSnapshots(getAllThreads0()));
    }
    
    private native ThreadSnapshot[] getThreadSnapshots(Thread[] threads);

   	private ThreadSnapshot[] getThreadSnapshots(Collection threads) {
        // Each element must be a Thread, or toArray throws ArrayStoreException.
        return  getThreadSnapshots((Thread[])threads.toArray(new Thread[threads.size()])); 
    }

    public ThreadSnapshot getThreadSnapshot(Thread t) {
        // Passes a one-element array and returns the first snapshot.
        return getThreadSnapshots(new Thread[] { t })[0];
    }

    public Collection getThreadSnapshots(String name) {
        return Arrays.asList(getThreadSnapshots(getThreads(name)));
    }

    public ThreadSnapshot getThreadSnapshot(long id) throws NoSuchThreadException{
        return getThreadSnapshots(new Thread[] { getThread(id) } )[0];
    }

    public native int getTotalThreadCount();

    public native int getDaemonThreadCount();


 
    private native Thread[] getAllThreads0();


    public Collection getAllThreads(){
        return Arrays.asList(getAllThreads0());
    }


    /**
     * Filters a single array taken from getAllThreads0, so threads started during the loop are not
     * seen.
     */
    private Collection getThreads(ThreadFilter filter) {
        ArrayList res = new ArrayList();
        Thread[] threads = getAllThreads0();
        int n = threads.length;
        for (int i=0; i<n; i++) {
            if (filter.accept(threads[i])) {
                res.add(threads[i]);
            }
        }
        return res;
    }


    public Collection getThreads(final String name) {
        return getThreads(new ThreadFilter() {
                public boolean accept(Thread t) {
                    // Exact, case-sensitive match; several threads can share a name, so the result
                    // can hold more than one entry.
                    return t.getName().equals(name);
                }
            });
    }

    public native Thread getThread(long id);

    public boolean isUsingThinThreads() {
        return false;
    }

    public String getThreadStackDump() {
        if (printThreads == null) {
        	// NotAvailableException is unchecked, since it is thrown here without a throws clause;
        	// callers see it when print_threads could not be resolved.
        	throw new NotAvailableException();
        }
        return printThreads.execute();
    }
    

    public String toString() {
        return "Thread System";
    }


}
