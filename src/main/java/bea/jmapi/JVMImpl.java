/*
 * Builds and holds one instance of each management subsystem for the running VM, and answers JVM
 * queries from these or from native methods. The static initializer loads the native library
 * before any instance exists. Native init runs first, then the components are built; the garbage
 * collector comes before the memory system, which is handed it. Private callbacks turn raw native
 * values into events for the matching component's listeners, and finalization tears down the
 * native side before waiting for the event thread.
 */
package bea.jmapi;

import com.bea.jvm.ClassLibrary;
import com.bea.jvm.CompilationSystem;
import com.bea.jvm.DiagnosticCommand;
import com.bea.jvm.JVM;
import com.bea.jvm.LoggingSystem;
import com.bea.jvm.Machine;
import com.bea.jvm.ManagementPermission;
import com.bea.jvm.MemorySystem;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.OperatingSystem;
import com.bea.jvm.ProfilingSystem;
import com.bea.jvm.ThreadSystem;
import com.bea.jvm.event.ClassLoadEvent;
import com.bea.jvm.event.CompilationEvent;
import com.bea.jvm.event.GarbageCollectionEvent;

import java.lang.reflect.AccessibleObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class JVMImpl extends NativeInterfaceClient implements JVM {
	
	private final Thread eventThread;
	private final String name = System.getProperty( "java.vm.name" );
	private final String version = System.getProperty( "java.vm.version" );
	private final String vendor = System.getProperty( "java.vm.vendor" );
	private final ThreadSystemImpl threadSystemImpl;
	private final MemorySystemImpl memorySystemImpl;
	private final ClassLibraryImpl classLibraryImpl;
	private final OperatingSystemImpl operatingSystemImpl;
	private final CompilationSystemImpl compilationSystemImpl;
	private final ProfilingSystemImpl profilingSystemImpl;
	private final MachineImpl machineImpl;
	private final DiagnosticCommandImpl diagnosticCommandImpl;
	private final GarbageCollectorImpl garbageCollectorImpl;
	private final LoggingSystemImpl loggingSystemImpl;
	
	static {
		System.loadLibrary("jmapi");		
	}
	
	public JVMImpl() {
		// Without a security manager no permission is checked; with one, a denied check throws
		// before any native state is set up.
		if (System.getSecurityManager() != null) {
            System.getSecurityManager().checkPermission(
    	            new ManagementPermission("createInstance"));
		}
			

		eventThread = new Thread( "JMAPI event thread" );
		// Runs before any component is built, so native queries made in component constructors,
		// such as the garbage collector's strategy and heuristic lookups, come after it.
		init();
		diagnosticCommandImpl = new DiagnosticCommandImpl();
		threadSystemImpl = new ThreadSystemImpl( this );
		garbageCollectorImpl = new GarbageCollectorImpl( this );
		// The memory system shares the garbage collector instance.
		memorySystemImpl = new MemorySystemImpl( this, garbageCollectorImpl );
		classLibraryImpl = new ClassLibraryImpl( this );
		operatingSystemImpl = new OperatingSystemImpl( this );
		compilationSystemImpl = new CompilationSystemImpl( this );
		profilingSystemImpl = new ProfilingSystemImpl( this );
		machineImpl = new MachineImpl( this );
		loggingSystemImpl = new LoggingSystemImpl();
	}
	
	public ThreadSystem getThreadSystem() {
		return threadSystemImpl;
	}
	
	public MemorySystem getMemorySystem() {
		return memorySystemImpl;
	}
	
	public ClassLibrary getClassLibrary() {
		return classLibraryImpl;
	}
	
	public OperatingSystem getOperatingSystem() {
		return operatingSystemImpl;
	}
	
	public CompilationSystem getCompilationSystem() {
		return compilationSystemImpl;
	}
	
	public ProfilingSystem getProfilingSystem() {
		return profilingSystemImpl;
	}
	
	public LoggingSystem getLoggingSystem() {
		return loggingSystemImpl;
	}
	
	public Machine getMachine() {
		return machineImpl;
	}
	
	public DiagnosticCommand getDiagnosticCommand() {
		return diagnosticCommandImpl;
	}
	
	public String getVendor() {
		return vendor;
	}
	
	public String getVersion() {
		return version;
	}
	
	public String getName() {
		return name;
	}
	
	public String toString() {
		return new StringBuffer().
			append( vendor ).
			append( " " ).
			append( name ).
			append( " version " ).
			append( version ).toString();
	}

	private native void suggestProcessAffinity0( int[] affinity );
	
	private native int[] getProcessAffinity0();
	
	/**
	 * Converts the collection to CPU indices in iteration order, e.g. CPUs with indices 0 and 2
	 * give {0, 2}, and an empty collection gives an empty array. An element that is not a CPUImpl
	 * throws IllegalArgumentException before the native call, so nothing is applied.
	 */
	public void suggestProcessAffinity(Collection cpuCollection) {
		int[] affinity = new int[cpuCollection.size()];  
		Iterator i = cpuCollection.iterator();
		int n = 0;
		while (i.hasNext()) {
			try {
				affinity[n++] = ((CPUImpl)i.next()).getIndex();
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("Invalid cpu");
			}
		}
		suggestProcessAffinity0(affinity);
	}
	
	/**
	 * Maps each index from native code back to the machine's CPU object, keeping native order, in
	 * a new modifiable list.
	 */
	public Collection getProcessAffinity() throws NotAvailableException {
		int[] affinity = getProcessAffinity0();
		Collection c = new ArrayList();
		for(int i=0; i<affinity.length; i++) {
			c.add(machineImpl.getCPU(affinity[i]));
		}
		return c;
	}
	
	/**
	* The time at which the VM was started.
	*/
	public native long getStartTime();
	
	/**
	* Return the CPU load caused by this JVM.
	*/
	public native double getJVMLoad();
	
	/**
	* A description of this object. This is usually the same as toString() but
	* may contain extra information.
	*/	 
	public String getDescription() {
		return toString();
	}
	
	/**
	* Returns the arguments the VM was initialized with.
	*/
	public native String getJVMInitArgs();
	
	/** 
	* Returns the java command line that was used to start the VM.
	*/
	public native String getJavaCommandLine();
	
	private native void init();
	private native void destroy();
	
	/**
	 * Releases native resources first, then waits for the event thread; an interrupt during the
	 * wait is ignored so the superclass finalizer still runs.
	 */
	protected void finalize() throws Throwable {
		destroy();
		try {
			eventThread.join();
		} catch ( InterruptedException e ) {
			
		}
		super.finalize();
	}
	

    /**
     * Builds an event from the collection type, start and end, and delivers it to the collector's
     * listeners; a listener that throws does not stop delivery to the others.
     */
    private void onGCEnd(int strategy, int type, long start, long end, long pause) {
        this.garbageCollectorImpl.sendEvent(new GarbageCollectionEvent( this.garbageCollectorImpl, type, 
        		start, end));
    }
	
    private void onClassLoad(Class loaded) {
        this.classLibraryImpl.sendEvent(new ClassLoadEvent( loaded, 0));
    }
    
    /**
     * Resolves the code generation strategy for the compilation level and sends it, with the
     * member and time, to the compilation system's listeners.
     */
    private void onCompiled(AccessibleObject member, int level, long time) {
    	CGStrategyImpl codeGenStrategy = 
    		compilationSystemImpl.getCodeGenerationStrategy( level);
    	compilationSystemImpl.sendEvent(new CompilationEvent(member, codeGenStrategy, 
    			codeGenStrategy, time));
    }

	/**
	 * Called from native code to let the class library pre-process class file bytes.
	 */
	private byte[] onClassFileHook( ClassLoader loader, String name, byte[] bytes ) {
		return this.classLibraryImpl.preProcess(loader, name, bytes);
	}

}
