/*
 * Profiles one method or constructor through native counters read as LongBuffer views at index 0.
 * Enabling invocation counting or timing always ends in setEnabled, which passes both flags to
 * native code and then records them in Java; getters return 0 for a counter that is off.
 * ResetableEntry wraps a shared instance and subtracts a baseline taken when a counter is switched
 * on, so each wrapper counts from its own enable call.
 */
package bea.jmapi;

import com.bea.jvm.ConstructorProfileEntry;
import com.bea.jvm.MethodProfileEntry;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.RunnableMemberProfileEntry;
import com.bea.jvm.UnapplicableMethodException;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;

/**
 * Java interface for a profile of a method
 */
class MethodProfileImpl extends JVMComponentImpl implements MethodProfileEntry, ConstructorProfileEntry {
	
    private static native void initIDs();
    
    static {
    	// Runs native ID setup once at class initialisation, before any instance reaches its
    	// native init.
    	initIDs();
    }
    
    /**
     * The profiled Method or Constructor; for instances from the public constructors exactly one
     * of method and constructor is true, and the getters cast by that flag.
     */
    private AccessibleObject member;
    private boolean method;
    private boolean constructor;

    /**
     * Java copies of the enable flags, written only by setEnabled after the native call returns.
     */
    private boolean timing;
    private boolean invocations;
    
    /**
     * Never assigned in Java code, so their contents come from the native side.
     */
    private LongBuffer invocationCount;
    private LongBuffer timingCount;
    
    private long entry;
    /**
     * Divisor for raw timing: a raw 5,000,000 with scale 1,000 reads as 5,000.
     */
    private long timingScale;
    
    private native void init();
    
    private LongBuffer createLongBuffer(ByteBuffer buf) {
    	// Native byte order makes a counter written by native code read back with the same value;
    	// Java's default big-endian order would byte-swap it on little-endian hardware.
    	return buf.order(ByteOrder.nativeOrder()).asLongBuffer();
    }
    
	private MethodProfileImpl(JVMImpl jvm, AccessibleObject obj, boolean method, boolean constructor) throws NotAvailableException {
		super(jvm);
		this.member = obj;
		this.method = method;
		this.constructor = constructor;
		// Member and kind flags are set before init() so they are in place when native setup runs;
		// NotAvailableException from init propagates out of the constructor.
		init();
	}
	
	/**
	 * Construct a profile entry for a specific constructor.
	 * @param constructor
	 * @throws NotAvailableException
	 */
	public MethodProfileImpl(JVMImpl jvm, Constructor constructor) throws NotAvailableException {
		this(jvm, constructor, false, true);
	}


	public MethodProfileImpl(JVMImpl jvm, Method method) throws NotAvailableException, UnapplicableMethodException {
		this(jvm, method, true, false);
		// The abstract/native check comes after init(), so a rejected method has already gone
		// through native setup when UnapplicableMethodException is thrown.
		int modifiers = method.getModifiers();
		if (Modifier.isAbstract(modifiers) || Modifier.isNative(modifiers)) {
			throw new UnapplicableMethodException(method.toString());
		}
	}

	/**
	 * @inheritDoc
	 */
	public Method getMethod() {
		return method ? (Method) member : null;
	}

	/**
	 * @inheritDoc
	 */
	public AccessibleObject getProfiled() {
		return member;
	}
	
	/**
	 * @inheritDoc
	 */
	public boolean isInvocationCountEnabled() {
		return invocations;
	}

	/**
	 * @inheritDoc
	 */
	public boolean isTimingEnabled() {
		return timing;
	}

	/**
	 * @inheritDoc
	 */
	public void setInvocationCountEnabled(boolean on) {
		// Passes the current timing flag through unchanged so only invocation counting changes.
		setEnabled(on, isTimingEnabled());
	}

	/**
	 * @inheritDoc
	 */
	public void setTimingEnabled(boolean on) {
		setEnabled(isInvocationCountEnabled(), on);
	}

	/**
	 * @inheritDoc
	 */
	public Constructor getConstructor() {
		return constructor ? (Constructor) member : null;
	}

	/**
	 * @inheritDoc
	 */
	public long getInvocations() {
		// Returns 0 while counting is off, whatever the native counter holds.
		return invocations ? invocationCount.get(0) : 0;
	}

	/**
	 * @inheritDoc
	 */
	public long getTiming() {
		// Integer division truncates: raw 2,999 with scale 1,000 reads as 2.
		return timing ? timingCount.get(0) / timingScale : 0;
	}

	/**
	 * @inheritDoc
	 */
	public void setEnabled(boolean invocations, boolean timing) {
		// Native call first; if it throws, the Java flags keep their old values.
		setEnabled0(invocations, timing);
		this.invocations = invocations;
		this.timing = timing;
	}

	/**
	 * Native backend
	 * @param invocations On or off
	 * @param timing On or off
	 */
	public native void setEnabled0(boolean invocations, boolean timing);

	/**
	 * @inheritDoc
	 */
	public RunnableMemberProfileEntry getResetableInstance() {
		// Each call makes a new wrapper with zero baselines, so wrappers over one profile reset
		// independently.
		return new ResetableEntry(this);
	}

	/**
	 * Cleanup function
	 */
	protected native void finalize();

	/**
	 * Takes a MethodProfileImpl object and provides an alternate view where the counters
	 * are allowed to be reset.
	 */
	private static class ResetableEntry implements MethodProfileEntry, ConstructorProfileEntry {
		private final MethodProfileImpl impl;
		/**
		 * Subtracted from the shared counters; set when this wrapper enables a counter, cleared to
		 * 0 when it disables one.
		 */
		private long invocationReset;
		private long timingReset;
		
		public ResetableEntry(MethodProfileImpl impl) {
			this.impl = impl;
		}

		/**
		 * @inheritDoc
		 */
		public boolean equals(Object obj) {
			// Compares underlying profiles, so two wrappers over the same instance are equal;
			// hashCode delegates to impl to match.
			return impl.equals(obj instanceof ResetableEntry ? ((ResetableEntry) obj).impl : obj);
		}

		/**
		 * @inheritDoc
		 */
		public Constructor getConstructor() {
			return impl.getConstructor();
		}

		/**
		 * @inheritDoc
		 */
		public String getDescription() {
			return impl.getDescription();
		}

		/**
		 * @inheritDoc
		 */
		public long getInvocations() {
			return impl.getInvocations() - invocationReset;
		}

		/**
		 * @inheritDoc
		 */
		public Method getMethod() {
			return impl.getMethod();
		}

		/**
		 * @inheritDoc
		 */
		public AccessibleObject getProfiled() {
			return impl.getProfiled();
		}

		/**
		 * @inheritDoc
		 */
		public long getTiming() {
			return impl.getTiming() - timingReset;
		}

		/**
		 * @inheritDoc
		 */
		public int hashCode() {
			return impl.hashCode();
		}

		/**
		 * @inheritDoc
		 */
		public boolean isInvocationCountEnabled() {
			return impl.isInvocationCountEnabled();
		}

		/**
		 * @inheritDoc
		 */
		public boolean isTimingEnabled() {
			return impl.isTimingEnabled();
		}

		/**
		 * @inheritDoc
		 */
		public void setEnabled(boolean invocations, boolean timing) {
			// Uses the two single setters so both baselines update, which calling impl.setEnabled
			// directly would skip.
			setInvocationCountEnabled(invocations);
			setTimingEnabled(timing);
		}

		/**
		 * @inheritDoc
		 */
		public void setInvocationCountEnabled(boolean on) {
			impl.setInvocationCountEnabled(on);
			// Enables impl first, then takes its current count as baseline: raw 40 at enable and
			// 55 later reads as 15. Disabling clears the baseline, and impl then reports 0.
			invocationReset = on ? impl.getInvocations() : 0;
		}

		/**
		 * @inheritDoc
		 */
		public void setTimingEnabled(boolean on) {
			impl.setTimingEnabled(on);
			// Same scheme as invocations, using the already scaled value from impl.getTiming.
			timingReset = on ? impl.getTiming() : 0;
		}

		/**
		 * @inheritDoc
		 */
		public String toString() {
			return impl.toString();
		}

		/**
		 * @inheritDoc
		 */
		public RunnableMemberProfileEntry getResetableInstance() {
			// Already resettable, so returns itself and its baselines are shared with the caller.
			return this;
		}
		
	}

}
