/*
 * Keeps one cached profile entry per method, constructor or throwable class, created by the first
 * set call and found again by later queries. Both caches are WeakHashMaps keyed by the reflective
 * object or Class and holding SoftReferences, so an entry disappears when its key becomes
 * unreachable or its reference is cleared; queries then answer false or 0 until a setter creates a
 * fresh entry with its counters off. Method and constructor entries are stored raw, exception
 * entries as their resettable view. Cache access goes through synchronized helpers.
 */
package bea.jmapi;

import com.bea.jvm.ConstructorProfileEntry;
import com.bea.jvm.ExceptionProfileEntry;
import com.bea.jvm.MethodProfileEntry;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.ProfilingSystem;
import com.bea.jvm.RunnableMemberProfileEntry;
import com.bea.jvm.UnapplicableMethodException;

import java.lang.ref.SoftReference;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Java interface for accessing the profiling system for the local VM
 *
 */
public class ProfilingSystemImpl extends JVMComponentImpl implements ProfilingSystem {

	/**
	 * Method or Constructor to SoftReference of its entry; keys held weakly.
	 */
	private WeakHashMap memberEntries = new WeakHashMap();
	private WeakHashMap exceptionEntries = new WeakHashMap();
	
	public ProfilingSystemImpl(JVMImpl jvm) {
		super(jvm);
	}
	
	/**
	 * Null both when no entry was made and when the soft reference was cleared; callers treat both
	 * as not profiled.
	 */
	private synchronized RunnableMemberProfileEntry lookup(AccessibleObject obj) {
		SoftReference ref = (SoftReference) memberEntries.get(obj);
		return ref != null ? (MethodProfileEntry) ref.get() : null;
	}

	/**
	 * Get-or-create under the instance lock, so two threads enabling the same method share one
	 * entry; a creation failure throws before anything is cached.
	 */
	private synchronized RunnableMemberProfileEntry getMethodProfileEntry(Method method) throws NotAvailableException, UnapplicableMethodException {
		RunnableMemberProfileEntry res = lookup(method);
		if (res == null) {
			res = newMethodProfileEntry(method);
			memberEntries.put(method, new SoftReference(res));
		}
		return res;
	}
	
	/**
	 * Same get-or-create for constructors, without the abstract/native check that method entries
	 * apply.
	 */
	private synchronized RunnableMemberProfileEntry getMethodProfileEntry(Constructor constructor) throws NotAvailableException {
		RunnableMemberProfileEntry res = lookup(constructor);
		if (res == null) {
			res = newConstructorProfileEntry(constructor);
			memberEntries.put(constructor, new SoftReference(res));
		}
		return res;
	}

	private synchronized ExceptionProfileEntry lookup(Class throwableClass) {
		SoftReference ref = (SoftReference)  exceptionEntries.get(throwableClass);
		return ref != null ? (ExceptionProfileEntry) ref.get() : null;
	}
	
	/**
	 * Caches the resettable view, so later lookups and setters all work on that one wrapper and
	 * its baselines.
	 */
	private synchronized ExceptionProfileEntry getExceptionProfileEntry(Class throwableClass) {
		ExceptionProfileEntry res = lookup(throwableClass);
		if (res == null) {
			res = newExceptionProfileEntry(throwableClass).getResetableInstance();
			exceptionEntries.put(throwableClass, new SoftReference(res));
		}
		return res;
	}

	/**
	 * @inheritDoc
	 */
	public void setInvocationCountEnabled(Method method, boolean enable) throws NotAvailableException, UnapplicableMethodException {
		// Creates the entry if missing, even when enable is false.
		getMethodProfileEntry(method).setInvocationCountEnabled(enable);
	}

	/**
	 * @inheritDoc
	 */
	public void setInvocationCountEnabled(Constructor constructor, boolean enable) throws NotAvailableException {
		getMethodProfileEntry(constructor).setInvocationCountEnabled(enable);
	}

	/**
	 * @inheritDoc
	 */
	public boolean isInvocationCountEnabled(Method method) {
		// Uses lookup only, so querying an unprofiled method creates nothing and returns false.
		RunnableMemberProfileEntry entry = lookup(method);
		return entry != null ? entry.isInvocationCountEnabled() : false;
	}

	/**
	 * @inheritDoc
	 */
	public boolean isInvocationCountEnabled(Constructor constructor) throws NotAvailableException {
		RunnableMemberProfileEntry entry = lookup(constructor);
		return entry != null ? entry.isInvocationCountEnabled() : false;
	}

	/**
	 * @inheritDoc
	 */
	public long getInvocationCount(Method method) {
		// 0 when no entry is cached or counting is off.
		RunnableMemberProfileEntry entry = lookup(method);
		return entry != null ? entry.getInvocations() : 0;
	}

	/**
	 * @inheritDoc
	 */
	public long getInvocationCount(Constructor constructor) throws NotAvailableException {
		RunnableMemberProfileEntry entry = lookup(constructor);
		return entry != null ? entry.getInvocations() : 0;
	}

	/**
	 * @inheritDoc
	 */
	public void setTimingEnabled(Method method, boolean enable) throws UnapplicableMethodException {
		getMethodProfileEntry(method).setTimingEnabled(enable);
	}

	/**
	 * @inheritDoc
	 */
	public void setTimingEnabled(Constructor constructor, boolean enable) {
		getMethodProfileEntry(constructor).setTimingEnabled(enable);
	}

	/**
	 * @inheritDoc
	 */
	public boolean isTimingEnabled(Method method) {
		RunnableMemberProfileEntry entry = lookup(method);
		return entry != null ? entry.isTimingEnabled() : false;
	}

	/**
	 * @inheritDoc
	 */
	public boolean isTimingEnabled(Constructor constructor) throws NotAvailableException {
		RunnableMemberProfileEntry entry = lookup(constructor);
		return entry != null ? entry.isTimingEnabled() : false;
	}

	/**
	 * @inheritDoc
	 */
	public long getTiming(Method method) throws NotAvailableException {
		// Scaled timing from the entry, or 0 when none is cached.
		RunnableMemberProfileEntry entry = lookup(method);
		return entry != null ? entry.getTiming() : 0;
	}

	/**
	 * @inheritDoc
	 */
	public long getTiming(Constructor constructor) throws NotAvailableException {
		RunnableMemberProfileEntry entry = lookup(constructor);
		return entry != null ? entry.getTiming() : 0;
	}

	/**
	 * @inheritDoc
	 */
	public void setExceptionCountEnabled(Class throwableClass, boolean enable, boolean includeAllSubclasses) throws ClassCastException {
		// Single counting follows enable; composite counting is on only when enable and
		// includeAllSubclasses are both true, so enable=false turns both off.
		ExceptionProfileEntry entry = getExceptionProfileEntry(throwableClass);
		entry.setSingleEnabled(enable);
		entry.setCompositeEnabled(enable && includeAllSubclasses);
	}

	/**
	 * @inheritDoc
	 */
	public long getExceptionCount(Class throwableClass) throws ClassCastException {
		ExceptionProfileEntry entry = lookup(throwableClass);
		// Composite count when composite counting is on, otherwise the single count; 0 without a
		// cached entry.
		return entry != null ? entry.isCompositeEnabled() ? entry.getCompositeCount() : entry.getSingleCount() : 0;
	}

	/**
	 * @inheritDoc
	 */
	public boolean isExceptionCountEnabled(Class throwableClass) throws ClassCastException {
		ExceptionProfileEntry entry = lookup(throwableClass);
		// Reflects only the single flag.
		return entry != null ? entry.isSingleEnabled() : false;
	}

	/**
	 * @inheritDoc
	 */
	public synchronized String toString() {
		// Sizes count entries with still-reachable keys, including ones whose soft reference was
		// cleared; the methods figure includes constructors.
		return new StringBuffer().append("ProfilingSystem (")
			.append(memberEntries.size())
			.append(" methods, ")
			.append(exceptionEntries.size())
			.append(" exception types profiled)")
			.toString();
	}

	/**
	 * Construct a profile entry for a specific constructor.
	 * @param constructor
	 * @throws NotAvailableException
	 */
	public ConstructorProfileEntry newConstructorProfileEntry(Constructor constructor) throws NotAvailableException {
		// Always builds a new profile, bypassing the cache, so the result is not seen by the
		// lookup-based queries.
		return new MethodProfileImpl(jvm, constructor);
	}

	/**
	 * Construct a profile entry for a throwable type.
	 * @param throwableClass
	 * @throws NotAvailableException
	 * @throws IllegalArgumentException
	 */
	public ExceptionProfileEntry newExceptionProfileEntry(Class throwableClass) throws NotAvailableException, IllegalArgumentException {
		// Built fresh on each call; getExceptionProfileEntry caches its resettable view.
		return new ExceptionProfileImpl(jvm, throwableClass);
	}

	/**
	 * Construct a profile entry for a specific method.
	 * @param method
	 * @throws NotAvailableException
	 * @throws UnapplicableMethodException
	 */
	public MethodProfileEntry newMethodProfileEntry(Method method) throws NotAvailableException, UnapplicableMethodException {
		// Always builds a new profile, bypassing the cache; abstract or native methods throw
		// UnapplicableMethodException.
		return new MethodProfileImpl(jvm, method);
	}

}
