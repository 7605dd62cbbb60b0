package bea.jrockit.management;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Method identity, which uniquely identifies a method together with its
 * declaring class.
 * 
 * Instances of this class are returned and consumed by {@link ProfilerMBean}.
 */
public final class MethodID implements Serializable
{
	/**
	 * Not serialized. After deserialization `method` is null, so getMethod looks it up again, and
	 * the other two fields are rebuilt on first use.
	 */
	private static final long serialVersionUID = 662364232346612L;

	private String className;
	private String methodName;
	private String paramTypes;
	private String returnType;
	
	private transient Method method;
	private transient String humanReadable;
	private transient String[] paramTypeNames;
	
	
	/**
	 * Constructs a {@link MethodID} from given reflective method.
	 * 
	 * @param method
	 *            the method to construct a {@link MethodID} from.
	 */
	public MethodID(Method method)
	{
		this.method = method;
		this.className = method.getDeclaringClass ().getName ();
		this.methodName = method.getName();
		this.returnType = method.getReturnType ().getName ();
		this.paramTypes = toParamString (method.getParameterTypes());
	}
	
	/**
	 * Joins Class.getName() results with commas and no spaces, so (int, String[]) gives
	 * "int,[Ljava.lang.String;" and no parameters give "". equals and match compare this exact
	 * form.
	 */
	private static String toParamString(Class<?>[] classes)
	{
		StringBuilder buf = new StringBuilder();
		boolean first = true;
		for (Class<?> c : classes)
		{
			if (!first) buf.append(',');
			buf.append(c.getName());
			first = false;
		}
		
		return buf.toString();
	}
	
	/** @return The class name of the method represented by this object. */
	public String getClassName ()
	{
		return className; 
	}
	
	/** @return The name of the method represented by this object. */
	public String getMethodName()
	{
		return methodName; 
	}
	
	/** @return The name of the return type. */
	public String getReturnTypeName ()
	{
		return returnType;
	}
	
	/** @return the names of the parameter types. */
	public String[] getParamTypeNames ()
	{
		if (null == paramTypeNames)
			paramTypeNames = paramTypes.length () == 0 ? new String[0] : paramTypes.split (",");
		return paramTypeNames;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String toString ()
	{
		if (null == humanReadable)
			humanReadable = returnType + " " + className + "." + methodName + "(" + paramTypes + ")";
		return humanReadable;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean equals (Object obj)
	{
		if (this == obj)
			return true;
		
		if (obj instanceof MethodID == false)
			return false;
		
		MethodID other = (MethodID)obj;
		return other.className.equals (className) && other.methodName.equals (methodName) && other.paramTypes.equals (paramTypes) && other.returnType.equals (returnType);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public int hashCode ()
	{
		return (className.hashCode () | methodName.hashCode () | paramTypes.hashCode () | returnType.hashCode ());
	}
	
	
	/**
	 * Compares only the name and parameter types, not the declaring class or the return type.
	 */
	private boolean match(Method m)
	{
		return methodName.equals(m.getName())
			&& paramTypes.equals(toParamString(m.getParameterTypes()));
	}
	
	Method getMethod(Class<?> c)
		throws NoSuchMethodException
	{
		// Once a method is cached, it is returned without looking at c.
		if(null != method)
			return method;
		
		for(Method m : c.getDeclaredMethods())
			if(match(m))
			{
				method = m;
				return m;
			}
		
		throw new NoSuchMethodException(toString());
	}
}
