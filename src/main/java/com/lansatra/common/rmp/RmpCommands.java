package com.lansatra.common.rmp;

/**
 * Various string constants defining way the JRockit Management Console communicates with the JRockit
 * Management Server through the RMP protocol.
 */
public interface RmpCommands {
	

    /**
     * Each message from the server to the client has a header," at which time the client must query
     * for more data if it is interesting, and the server will send back the information that the
     * client asked for.
     */

    /* HEADER */

	/**
     * Reply from the server after successful handshaking
     */
    public static final String HELLO_JROCKIT = "HELO";

	/**
     * Reply from the server when a ReferencedObjectNotFoundException occurs
     */
    public static final String NO_SUCH_INFO = "BADM";

	/**
     * Reply from the server when an ordinary exception occured while executing a command
     */
    public static final String SIMPLE_EXCEPTION = "EXCP";

	/**
     * Reply from the server when the maximum number of connections have been exceeded
     */
    public static final String MAX_CONNECTIONS_EXCEEDED = "MAXE";

    /**
     * Delimits the exception name and its message in errors and exceptions.
     */
    public static final char ERR_DELIMITER = 0;
    /**
     * String form of ERR_DELIMITER: a single NUL character that separates the exception name from
     * its message. Like the command codes in this interface, it is matched character for character
     * against what the server sends.
     */
    public static final String ERR_DELIMITER_STR = "" + ERR_DELIMITER;

    /* SYSTEM */

	/**
     * Subscribe to changes in a subscription aspect
     */
    public static final String SUBSCRIBE = "SUBS";

	/**
     * Stop subscription to an aspect
     */
    public static final String UNSUBSCRIBE = "UNSU";

	/**
     * Exit from JRockit
     */
    public static final String EXIT = "EXIT";

	/**
     * Start JRA recording
     */
    public static final String START_JRA_RECORDING = "SJRA";

	/**
     * Start JAP recording
     */
    public static final String START_JAP_RECORDING = "SJAP";

	/**
     * End JRA recording
     */
    public static final String END_JRA_RECORDING = "EJRA";

	/**
     * Start Memory Leak detection
     */
    public static final String START_MEMLEAK = "SMEM";

	/**
     * End Memory Leak detection
     */
    public static final String END_MEMLEAK = "EMEM";

	/**
     * Port number for the Memory Leak Server
     */
    public static final String MEMLEAK_PORT = "MPOR";

	/**
     * Get a vector of information about the memory leak capabilities in JRockit.
     */
    public static final String MEMLEAK_VERSIONS = "MVER";

    /* INFORMATION */

	/**
     * Get information about the host the JRockit instance is currently running on
     */
    public static final String OPERATING_SYSTEM = "OSYS";

	/**
     * Get information about the JRockit used for running the JRMS
     */
    public static final String JROCKIT_VERSION = "JVER";

	/**
     * The number of CPUs available on this machine
     */
    public static final String NO_OF_CPUS = "#CPU";

	/**
     * When JRockit launched
     */
    public static final String START_TIME = "STIM";

	/**
     * JRockit threading system
     */
    public static final String THREAD_SYSTEM = "THSY";

	/**
     * Name of running (main) class
     */
    public static final String RUNNING_CLASS = "RUCL";

	/**
     * Physically installed RAM.
     */
    public static final String TOTAL_MEMORY = "METP";

	/**
     * System properties
     */
    public static final String SYSTEM_PROPERTIES = "SYSP";

	/**
     * Current amount of free RAM.
     */
    public static final String FREE_MEMORY = "MEFP";

	/**
     * Current amount of used RAM.
     */
    public static final String USED_MEMORY = "MEUP";

	/**
     * The current application (Virtual) heap size - current and possible.
     */
    public static final String TOTAL_HEAP = "METH";

	/**
     * The currently used application heap - Free + Used = TOTAL.
     */
    public static final String USED_HEAP = "MEUH";

	/**
     * The currently free heap application heap - Free + Used = TOTAL.
     */
    public static final String FREE_HEAP = "MEFH";

	/**
     * Current nursery sizes - both in the Generational and ordinary GC
     */
    public static final String TOTAL_NURSERY = "METN";

	/**
     * Set the absolute size of nursery, i.e. how much memory to reserve for the nursery area.
     */
    public static final String SET_NURSERY_SIZE = "MESN";

	/**
     * The number of GCs made
     */
    public static final String NO_OF_GCS = "#GCS";

	/**
     * The time it took for the last GC to execute
     */
    public static final String LAST_GC_TIME_SPENT = "GCLT";

	/**
     * The start time of the last GC
     */
    public static final String LAST_GC_START_TIME = "GCTE";

	/**
     * The total time spent in GC's during the execution
     */
    public static final String TOTAL_TIME_IN_GC = "GCTT";

	/**
     * A GC has completed
     */
    public static final String GC_COMPLETED = "GCCM";

	/**
     * The current GC System.
     */
    public static final String GC_SYSTEM = "GCSY";

	/**
     * A change of the GC strategy
     */
    public static final String GC_CHANGE = "GCCH";

	/**
     * Suggest the next GC strategy
     */
    public static final String SUGGEST_GC_CHANGE = "SGCC";

	/**
     * Information about the GC pluggability capabilities of the GC
     */
    public static final String GET_GC_STRATEGIES = "GGCS";

	/**
     * Suggest a next heap size
     */
    public static final String SUGGEST_HEAP_SIZE = "MESH";

	/**
     * Should the Heap be locked in size
     */
    public static final String SET_HEAP_SIZE_LOCKED = "MELH";

	/**
     * Is the heap size locked
     */
    public static final String IS_HEAP_SIZE_LOCKED = "MILH";

	/**
     * Is the system is exit mode
     */
    public static final String IS_EXIT_ON_OOM = "IEOO";

	/**
     * Set the exit mode in the system
     */
    public static final String SET_EXIT_ON_OOM = "EXOO";

	/**
     * Number of non-daemon running threads
     */
    public static final String NO_OF_NON_DAEMON_RUNNING_THREADS = "TH#N";

	/**
     * Number of running threads total (daemons and non-daemons)
     */
    public static final String NO_OF_RUNNING_THREADS_TOTAL = "TH#T";

    /**
     * CPU load on the host
     */
    public static final String CPU_LOAD = "CPLD";

	/**
     * VM load, i.e. how much cpu utilization is used by the VM
     */
    public static final String VM_CPU_LOAD = "VMCP";

	/**
     * Get CPU affinity of run time blocks
     */
    public static final String CPU_AFFINITY = "AFFI";

	/**
     * Set CPU affinity of run time blocks
     */
    public static final String SUGGEST_AFFINITY = "SAFF";

	/**
     * Get method identifiers
     */
    public static final String METHOD_ID = "MPID";

    /**
     * Get information about how many method invocations a method has received.
     */
    public static final String METHOD_INVOCATIONS = "MPIN";

    /**
     * Get timing information for a method.
     */
    public static final String METHOD_TIMING = "MPTI";

    /**
     * Enable optimizations for a method.
     */
    public static final String ENABLE_OPTIMIZATIONS = "OPEN";

    /**
     * Remove optimizations from a method.
     */
    public static final String DISABLE_OPTIMIZATIONS = "OPDI";

	/**
     * Number of exception & errors occured in the program.
     */
    public static final String EXCEPTION_COUNT = "EXCO";

	/**
     * Is a class an instance of Throwable
     */
    public static final String IS_THROWABLE = "EXTH";

	/**
     * The current remote time
     */
    public static final String CURRENT_TIME = "CRTM";

	/**
     * Is this method compiled?
     */
    public static final String METHOD_COMPILED = "COMP";

	/**
     * Generate a stack dump of the current threads running in JRockit
     */
    public static final String THREAD_STACK_DUMP = "VMSD";

	/**
     * Trigger a Ctrl-Break invocation in JRockit
     */
    public static final String CTRL_BREAK_INVOCATION = "CTRB";

	/**
     * Get information about the processes which remote reflection is performed every now and then.
     * Currently, GC, Optimization and stack reporting has been labeled 'remote reflection'.
     */
    public static final String PQUERY_REMOTE_REFLECTION_CLASS = "RRCL";    
	
}
