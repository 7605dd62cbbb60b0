/*
 * Gives the ProfilerMBean operations over the JVM profiling system, keeping one resetable profile
 * entry per method and per exception class name, but only while some counting or timing is
 * switched on for it. The setters check control access, fetch or create the entry through get,
 * change its flags, then call check, which drops the entry once all its flags are off. The getters
 * use lookup only, so they never create entries and report zero or false for anything not in the
 * maps. Each map is guarded by its own monitor, and the setters also hold this object's lock,
 * always taken before a map's.
 */
package bea.jrockit.management;

import com.bea.jvm.ClassLibrary;
import com.bea.jvm.ExceptionProfileEntry;
import com.bea.jvm.MethodProfileEntry;
import com.bea.jvm.NotAvailableException;
import com.bea.jvm.ProfilingSystem;
import com.bea.jvm.UnapplicableMethodException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

public class Profiler extends BeanBase implements ProfilerMBean
{
	/**
	 * Keyed by MethodID equality, so IDs with the same class name, method name, parameter list and
	 * return type share one entry.
	 */
	private final HashMap<MethodID, MethodProfileEntry> methodEntries = new HashMap<MethodID, MethodProfileEntry>();
	private final HashMap<String, ExceptionProfileEntry> exceptionEntries = new HashMap<String, ExceptionProfileEntry>();
	private final ProfilingSystem profilingSystem = jvm.getProfilingSystem();
	private final ClassLibrary classLibrary = jvm.getClassLibrary();	

	public Profiler(JVMManagement mgmt)
	{
		super(mgmt);
	}
	
	private MethodProfileEntry lookup(MethodID m)
	{
		synchronized(methodEntries)
		{
			return methodEntries.get(m);
		}
	}
	
	private ExceptionProfileEntry lookup(String name)
	{
		synchronized(exceptionEntries)
		{
			return exceptionEntries.get(name);
		}
	}
				
	
	/**
	 * Returns the cached entry or builds one: resolves the class by name, finds the declared
	 * method matching the ID (cached inside the MethodID), then asks the profiling system for an
	 * entry. The check and the put run under the map lock, so concurrent callers end up with a
	 * single entry per ID. Refusals from the profiling system surface as
	 * UnsupportedOperationException.
	 */
	private MethodProfileEntry get(MethodID m)
		throws NoSuchMethodException, ClassNotFoundException
	{
		synchronized(methodEntries)
		{
			MethodProfileEntry e;
			if( null == (e = lookup(m)) )
			{
				try
				{
					e = (MethodProfileEntry) profilingSystem.newMethodProfileEntry(m.getMethod(getFirstClass(m.getClassName()))).getResetableInstance();
				}
				catch (UnapplicableMethodException unapplicable)
				{
					throw new UnsupportedOperationException(unapplicable);
				}
				catch (NotAvailableException notAvailable)
				{
					throw new UnsupportedOperationException(notAvailable);
				}
				methodEntries.put(m,e);
			}
			return e;
		}
	}
	
	/**
	 * Same create-on-demand pattern, keyed by the throwable class name, with lookup and insert
	 * under the map lock.
	 */
	private ExceptionProfileEntry get(String name)
		throws ClassCastException, ClassNotFoundException
	{
		synchronized(exceptionEntries)
		{
			ExceptionProfileEntry e;
			if( null == (e = lookup(name)) )
			{
				e = profilingSystem.newExceptionProfileEntry(getFirstClass(name)).getResetableInstance();
				exceptionEntries.put(name,e);
			}
			return e;
		}
	}
	
	// Drops the entry once nothing is being profiled for the method any more.
	private void check(MethodID m, MethodProfileEntry e)
	{
		synchronized(methodEntries)
		{
			if(!e.isInvocationCountEnabled() && !e.isTimingEnabled()) methodEntries.remove(m);
		}
	}
	
	private void check(String name, ExceptionProfileEntry e)
	{
		synchronized(exceptionEntries)
		{
			if(!e.isSingleEnabled() && !e.isCompositeEnabled()) exceptionEntries.remove(name);
		}
	}
	
	/**
	 * Several loaded classes can share one name, and the first one the class library returns is
	 * used. If the returned collection is empty, next() throws NoSuchElementException.
	 */
	private Class<?> getFirstClass(String name)
		throws ClassNotFoundException
	{
		return (Class<?>) classLibrary.getAllClasses(name).iterator().next();
	}

	public long getTiming(MethodID method)
		throws ClassNotFoundException, NoSuchMethodException
	{
		// Reads without creating, so a method never enabled, or one whose entry check removed,
		// yields 0.
		MethodProfileEntry e = lookup(method);
		return e != null ? e.getTiming() : 0;
	}
	
	public long getInvocationCount(MethodID method)
		throws ClassNotFoundException, NoSuchMethodException
	{
		MethodProfileEntry e = lookup(method);
		return e != null ? e.getInvocations() : 0;
	}
	
	public synchronized void setInvocationCountEnabled(MethodID method, boolean enable) 
		throws ClassNotFoundException, NoSuchMethodException, SecurityException
	{
		checkControlAccess();
		// The entry is created even for a disable call, which still resolves the class and method;
		// check then removes the fresh entry at once.
		MethodProfileEntry e = get(method);
		try
		{
			e.setInvocationCountEnabled(enable);
		}
		catch (NotAvailableException x)
		{
			throw new UnsupportedOperationException(x.getMessage());
		}
		check(method,e);
	}

	public boolean isInvocationCountEnabled(MethodID method)
		throws ClassNotFoundException, NoSuchMethodException
	{
		MethodProfileEntry e = lookup(method);
		return e != null ? e.isInvocationCountEnabled() : false;
	}
	
	public synchronized void setTimingEnabled(MethodID method, boolean enable)
		throws ClassNotFoundException, NoSuchMethodException
	{
		checkControlAccess();
		MethodProfileEntry e = get(method);
		try
		{
			e.setTimingEnabled(enable);
		}
		catch (NotAvailableException x)
		{
			throw new UnsupportedOperationException(x.getMessage());
		}
		check(method,e);
	}
	
	public boolean isTimingEnabled(MethodID method) 
			throws NoSuchMethodException, ClassNotFoundException
	{
		MethodProfileEntry e = lookup(method);
		return e != null ? e.isTimingEnabled() : false;
	}
	
	public MethodID[] getMethods(String fullyQualifiedClassName)
			throws ClassNotFoundException
	{
		Class<?> c = getFirstClass(fullyQualifiedClassName);
		ArrayList<MethodID> result = new ArrayList<MethodID>();
		for (Method m : c.getDeclaredMethods())
		{
			int mods = m.getModifiers();
			// getDeclaredMethods lists only methods this class declares, not inherited ones, and
			// native and abstract methods are skipped as well.
			if (Modifier.isNative(mods) || Modifier.isAbstract(mods)) continue;
			result.add(new MethodID(m));			
		}
		return result.toArray(new MethodID[result.size()]);
	}

	public long getExceptionCount(String throwableClass)
		throws ClassNotFoundException, ClassCastException
	{
		ExceptionProfileEntry e = lookup(throwableClass);
		// Reports the subclass-inclusive count while that mode is on, otherwise the count for the
		// exact class.
		return e != null ? ( e.isCompositeEnabled() ? e.getCompositeCount() : e.getSingleCount() ) : 0l;
	}
	
	public boolean isExceptionCountEnabled(String throwableClass)
			throws ClassCastException, ClassNotFoundException
	{
		ExceptionProfileEntry e = lookup(throwableClass);
		return e != null ? ( e.isSingleEnabled() || e.isSingleEnabled() ) : false;
	}
	
	public boolean isExceptionSubclassesCountEnabled(String throwableClass)
			throws ClassCastException, ClassNotFoundException
	{
		ExceptionProfileEntry e = lookup(throwableClass);
		return e != null ? ( e.isCompositeEnabled() || e.isCompositeEnabled() ) : false;
	}

	public synchronized void setExceptionCountEnabled(String throwableClass, boolean enable, boolean includeAllSubclasses)
			throws ClassCastException, ClassNotFoundException, SecurityException
	{
		checkControlAccess();
		ExceptionProfileEntry e = get(throwableClass);
		try
		{
			e.setSingleEnabled(enable);
			// The subclass-inclusive count is on only when both flags are true. With enable false
			// both go off, so check removes the entry and later reads give 0.
			e.setCompositeEnabled(enable && includeAllSubclasses);
		}
		catch (NotAvailableException x)
		{
			throw new UnsupportedOperationException(x.getMessage());
		}
		check(throwableClass, e);
	}
}
