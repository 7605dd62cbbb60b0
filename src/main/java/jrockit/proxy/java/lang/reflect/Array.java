package jrockit.proxy.java.lang.reflect;

import jrockit.annotations.Internal;
import jrockit.vm.Allocator;
import jrockit.vm.Classes;
import jrockit.vm.Memory;
import jrockit.vm.Reflect;

/**
 * The Array class provides static methods for dynamically creating
 * arrays and accessing array elements.
 * <p/>
 *
 * @see java.lang.reflect.Constructor
 * @see java.lang.reflect.Field
 * @see java.lang.reflect.Method
 */
@Internal
public final class Array {

    /**
     * Decides whether set with a null value throws NullPointerException rather than
     * IllegalArgumentException.
     */
    private final static boolean nullValueIsNullpointer = !jrockit.vm.Runtime.isJDK15OrBetter();

    private Array() {
    }

    /**
     * Builds a class descriptor and loads it with the component type's loader. Example: String
     * with dim 2 gives "[[Ljava.lang.String;", int with dim 1 gives "[I".
     */
    private static Class getArrayClass(Class type, int dim) 
    {
	try {
	    String ty_name = type.getName();
	
	    // Capacity covers the brackets, the name and the L and ; wrapper.
	    StringBuilder nm = new StringBuilder(ty_name.length() + dim + 5);
	    while (dim-- > 0) {
		nm.append('[');
	    }
	    if (type.isPrimitive()) {
		int tag;
		if      (type == Boolean.TYPE) tag = 'Z';
		else if (type == Byte.TYPE)    tag = 'B';
		else if (type == Short.TYPE)   tag = 'S';
		else if (type == Character.TYPE) tag = 'C';
		else if (type == Integer.TYPE) tag = 'I';
		else if (type == Long.TYPE)    tag = 'J';
		else if (type == Float.TYPE)   tag = 'F';
		else if (type == Double.TYPE)  tag = 'D';
		else throw new IllegalArgumentException("cannot create array of " + ty_name + " type");
		nm.append((char)tag);
	    } else if (type.isArray()) {
		// An array class name is already in descriptor form, for example "[I", so it is appended
		// as is.
		nm.append(ty_name);
	    } else {
		nm.append('L').append(ty_name).append(';');
	    }

	    // Passes false so that loading the array class does not initialize it.
	    return Classes.forName(nm.toString(), false, type.getClassLoader());
	} catch (ClassNotFoundException ex) {
	    // Only ClassNotFoundException is turned into InternalError; other failures propagate
	    // unchanged.
	    throw new InternalError(ex.getMessage());
	}
    }

    /**
     * Creates a new array with the specified component type and
     * length. Invoking this method is equivalent to creating an
     * array as follows:
     * <pre>
     *   int[] x = {length};
     *   Array.newInstance(componentType, x);
     * </pre>
     *
     * @param componentType The <code>Class</code> object representing the
     * component type of the new array
     *
     * @param length The length of the new array
     *
     * @return the new array
     *
     * @exception NullPointerException if the specified
     * <code>componentType</code> argument is null
     *
     * @exception IllegalArgumentException if componentType is {@link
     * Void#TYPE} or if the number of dimensions of the requested array
     * instance exceed 255.
     *
     * @exception NegativeArraySizeException if the specified
     * <code>length</code> is negative
     */
    public static Object newInstance(Class<?> componentType, int length)
	throws NegativeArraySizeException {
	return newArray(componentType, length);
    }

    /**
     * Creates a new array with the specified component type and
     * dimensions.  If <code>componentType</code> represents a
     * non-array class or interface, the new array
     * has <code>dimensions.length</code> dimensions and
     * <code>componentType</code> as its component type. If
     * <code>componentType</code> represents an array class, the
     * number of dimensions of the new array is equal to the sum
     * of <code>dimensions.length</code> and the number of
     * dimensions of <code>componentType</code>.  In this case, the
     * component type of the new array is the component type of
     * <code>componentType</code>.
     *
     * <p>The number of dimensions of the new array must not
     * exceed 255.
     *
     * @param componentType the <code>Class</code> object representing the
     * component type of the new array
     *
     * @param dimensions an array of <code>int</code> representing
     * the dimensions of the new array
     *
     * @return the new array
     *
     * @exception NullPointerException if the specified
     * <code>componentType</code> argument is null
     *
     * @exception IllegalArgumentException if the specified
     * <code>dimensions</code> argument is a zero-dimensional
     * array, if componentType is {@link Void#TYPE}, or if the number
     * of dimensions of the requested array instance exceed 255.
     *
     * @exception NegativeArraySizeException if any of the components in
     * the specified <code>dimensions</code> argument is negative.
     */
    public static Object newInstance(Class<?> componentType, int[] dimensions)
	throws IllegalArgumentException, NegativeArraySizeException {
	return multiNewArray(componentType, dimensions);
    }

    private static void check(Object array) throws IllegalArgumentException {
	// A null array throws NullPointerException here, before the array check runs.
	if (array.getClass().isArray() == false) {
	    throw new IllegalArgumentException("object is not an array");
	}
    }

    /**
     * Returns the length of the specified array object, as an <code>int</code>.
     *
     * @param array the array
     *
     * @exception IllegalArgumentException if the object argument is not
     * an array
     */
    public static int getLength(Object array) throws IllegalArgumentException {
	check(array);
	// Reads the length natively, so one path serves every array kind.
	return Memory.getArrayLength(array);
    }

    /**
     * Returns the value of the indexed component in the specified
     * array object. The value is automatically wrapped in an object
     * if it has a primitive type.
     *
     * @param array the array
     * @param index the index
     *
     * @return the (possibly wrapped) value of the indexed component in
     * the specified array
     *
     * @exception NullPointerException If the specified object is null
     *
     * @exception IllegalArgumentException If the specified object is
     * not an array
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static Object get(Object array, int index)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	// The component type is null exactly when the object is not an array; a null array throws
	// NullPointerException here.
	Class    type = array.getClass().getComponentType();
	if (type == null) {
	    throw new IllegalArgumentException();
	} else if (type.isPrimitive() == false) {
	    // Object arrays of any element type can be read through an Object[] cast, by array
	    // covariance.
	    return ((Object[])array)[index];
	} else if (type == Integer.TYPE) {
	    return new Integer(((int[])array)[index]);
	} else if (type == Long.TYPE) {
	    return new Long(((long[])array)[index]);
	} else if (type == Byte.TYPE) {
	    return new Byte(((byte[])array)[index]);
	} else if (type == Boolean.TYPE) {
	    return new Boolean(((boolean[])array)[index]);
	} else if (type == Short.TYPE) {
	    return new Short(((short[])array)[index]);
	} else if (type == Character.TYPE) {
	    return new Character(((char[])array)[index]);
	} else if (type == Float.TYPE) {
	    return new Float(((float[])array)[index]);
	} else if (type == Double.TYPE) {
	    return new Double(((double[])array)[index]);
	}
        throw new IllegalArgumentException();
    }

    /**
     * Returns the value of the indexed component in the specified
     * array object, as a <code>boolean</code>.
     *
     * @param array the array
     *
     * @param index the index
     *
     * @exception NullPointerException If the specified object is null
     *
     * @exception IllegalArgumentException If the specified object is
     * not an array, or if the indexed element cannot be converted to
     * first a wider type and then
     * to <code>boolean</code> type by an identity or widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static boolean getBoolean(Object array, int index)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        if (array.getClass().getComponentType() == Boolean.TYPE) {
            return ((boolean[])array)[index];
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns the value of the indexed component in the specified
     * array object, as a <code>byte</code>.
     *
     * @param array the array
     * @param index the index

     * @return the value of the indexed component in the specified array
     *
     * @exception NullPointerException If the specified object is null
     *
     * @exception IllegalArgumentException If the specified object is
     * not an array, or if the indexed element cannot be converted to
     * first a wider type and then
     * to <code>byte</code> type by an identity or widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static byte getByte(Object array, int index)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        if (array.getClass().getComponentType() == Byte.TYPE) {
            return ((byte[])array)[index];
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns the value of the indexed component in the specified
     * array object, as a <code>char</code>.
     *
     * @param array the array
     * @param index the index
     *
     * @return the value of the indexed component in the specified array
     *
     * @exception NullPointerException If the specified object is null
     *
     * @exception IllegalArgumentException If the specified object is
     * not an array, or if the indexed element cannot be converted to
     * first a wider type and then
     * to <code>char</code> type by an identity or widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static char getChar(Object array, int index)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {

        if (array.getClass().getComponentType() == Character.TYPE) {
            return ((char[])array)[index];
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns the value of the indexed component in the specified
     * array object, as a <code>short</code>.
     *
     * @param array the array
     * @param index the index
     *
     * @return the value of the indexed component in the specified array
     *
     * @exception NullPointerException If the specified object is null
     *
     * @exception IllegalArgumentException If the specified object is
     * not an array, or if the indexed element cannot be converted to
     * first a wider type and then
     * to <code>short</code> type by an identity or widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static short getShort(Object array, int index)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {

	// Follows the widening rules: a short can be read from short or byte arrays only, never from
	// char.
	Class    type = array.getClass().getComponentType();
	if (type == Short.TYPE) {
	    return ((short[])array)[index];
	} else if (type == Byte.TYPE) {
	    return (short)((byte[])array)[index];
	}
	throw new IllegalArgumentException();
    }

    /**
     * Returns the value of the indexed component in the specified
     * array object, as an <code>int</code>.
     *
     * @param array the array
     * @param index the index
     *
     * @return the value of the indexed component in the specified array
     *
     * @exception NullPointerException If the specified object is null
     *
     * @exception IllegalArgumentException If the specified object is
     * not an array, or if the indexed element cannot be converted to
     * first a wider type and then
     * to <code>int</code> type by an identity or widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static int getInt(Object array, int index)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {

	// int may be read from int, short, char and byte arrays.
	Class    type = array.getClass().getComponentType();
	if (type == Integer.TYPE) {
	    return ((int[])array)[index];
	} else if (type == Short.TYPE) {
	    return ((short[])array)[index];
	} else if (type == Character.TYPE) {
	    return ((char[])array)[index];
	} else if (type == Byte.TYPE) {
	    return ((byte[])array)[index];
	}
	throw new IllegalArgumentException();
    }

    /**
     * Returns the value of the indexed component in the specified
     * array object, as a <code>long</code>.
     *
     * @param array the array
     * @param index the index
     *
     * @return the value of the indexed component in the specified array
     *
     * @exception NullPointerException If the specified object is null
     *
     * @exception IllegalArgumentException If the specified object is
     * not an array, or if the indexed element cannot be converted to
     * first a wider type and then
     * to <code>long</code> type by an identity or widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static long getLong(Object array, int index)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {

	Class    type = array.getClass().getComponentType();
	if (type == Long.TYPE) {
	    return ((long[])array)[index];
	} else if (type == Integer.TYPE) {
	    return ((int[])array)[index];
	} else if (type == Short.TYPE) {
	    return ((short[])array)[index];
	} else if (type == Character.TYPE) {
	    return ((char[])array)[index];
	} else if (type == Byte.TYPE) {
	    return ((byte[])array)[index];
	}
	throw new IllegalArgumentException();
    }

    /**
     * Returns the value of the indexed component in the specified
     * array object, as a <code>float</code>.
     *
     * @param array the array
     * @param index the index
     *
     * @return the value of the indexed component in the specified array
     *
     * @exception NullPointerException If the specified object is null
     *
     * @exception IllegalArgumentException If the specified object is
     * not an array, or if the indexed element cannot be converted to
     * first a wider type and then
     * to <code>float</code> type by an identity or widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static float getFloat(Object array, int index)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {

	// Long-to-float widening may lose precision, as Java allows for that conversion.
	Class    type = array.getClass().getComponentType();
	if (type == Float.TYPE) {
	    return ((float[])array)[index];
	} else if (type == Integer.TYPE) {
	    return ((int[])array)[index];
	} else if (type == Long.TYPE) {
	    return ((long[])array)[index];
	} else if (type == Short.TYPE) {
	    return ((short[])array)[index];
	} else if (type == Character.TYPE) {
	    return ((char[])array)[index];
	} else if (type == Byte.TYPE) {
	    return ((byte[])array)[index];
	}
	throw new IllegalArgumentException();
    }

    /**
     * Returns the value of the indexed component in the specified
     * array object, as a <code>double</code>.
     *
     * @param array the array
     * @param index the index
     *
     * @return the value of the indexed component in the specified array
     *
     * @exception NullPointerException If the specified object is null
     *
     * @exception IllegalArgumentException If the specified object is
     * not an array, or if the indexed element cannot be converted to
     * first a wider type and then
     * to <code>double</code> type by an identity or widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static double getDouble(Object array, int index)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {

	Class    type = array.getClass().getComponentType();
	if (type == Double.TYPE) {
	   return ((double[])array)[index];
	} else if (type == Long.TYPE) {
	    return ((long[])array)[index];
	} else if (type == Float.TYPE) {
	    return ((float[])array)[index];
	} else if (type == Integer.TYPE) {
	    return ((int[])array)[index];
	} else if (type == Short.TYPE) {
	    return ((short[])array)[index];
	} else if (type == Character.TYPE) {
	    return ((char[])array)[index];
	} else if (type == Byte.TYPE) {
	    return ((byte[])array)[index];
	}
	throw new IllegalArgumentException();
    }

    /**
     * Sets the value of the indexed component of the specified array
     * object to the specified new value.  The new value is first
     * automatically unwrapped if the array has a primitive component
     * type.
     * @param array the array
     * @param index the index into the array
     * @param value the new value of the indexed component
     *
     * @exception NullPointerException If the specified object argument
     * is null
     *
     * @exception IllegalArgumentException If the specified object
     * argument is not an array, or if the array component type is primitive and
     * an unwrapping conversion fails
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static void set(Object array, int index, Object value)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {

        Class    type = array.getClass().getComponentType();
        // isInvocationAssignable must accept value for type; when it refuses, control falls
        // through to the exception at the end.
        if (type != null && Reflect.IClass.isInvocationAssignable(type, value)) {
            if (type.isPrimitive() == false) {
                ((Object[])array)[index] = value;
                return;
            } else if (value instanceof Number) {
                if (type == Long.TYPE) {
                    ((long[])array)[index] = ((Number)value).longValue();
                    return;
                } else if (type == Integer.TYPE) {
                    ((int[])array)[index] = ((Number)value).intValue();
                    return;
                } else if (type == Double.TYPE) {
                    ((double[])array)[index] = ((Number)value).doubleValue();
                    return;
                } else if (type == Float.TYPE) {
                    ((float[])array)[index] = ((Number)value).floatValue();
                    return;
                } else if (type == Short.TYPE) {
                    ((short[])array)[index] = ((Number)value).shortValue();
                    return;
                } else if (type == Byte.TYPE) {
                    ((byte[])array)[index] = ((Number)value).byteValue();
                    return;
                }
            } else if (value instanceof Character) {
                if (type == Character.TYPE) {
                    ((char[])array)[index] = ((Character)value).charValue();
                    return;
                }
                if (type == Long.TYPE) {
                    ((long[])array)[index] = ((Character)value).charValue();
                    return;
                }
                if (type == Integer.TYPE) {
                    ((int[])array)[index] = ((Character)value).charValue();
                    return;
                }
                if (type == Double.TYPE) {
                    ((double[])array)[index] = ((Character)value).charValue();
                    return;
                }
                if (type == Float.TYPE) {
                    ((float[])array)[index] = ((Character)value).charValue();
                    return;
                }
            } else if (type == Boolean.TYPE) {
		// A null value is rejected here and reaches the exception at the end.
		if (value != null) {
		    ((boolean[])array)[index] = ((Boolean)value).booleanValue();
		    return;
		}
            }
        }
        
	// On older JDK levels a null value gives NullPointerException, otherwise
	// IllegalArgumentException.
	if ((nullValueIsNullpointer) && (value == null)) {
	    throw new NullPointerException();
	} else {
	    throw new IllegalArgumentException();
	}
    }

    /**
     * Sets the value of the indexed component of the specified array
     * object to the specified <code>boolean</code> value.
     * @param array the array
     * @param index the index into the array
     * @param z the new value of the indexed component
     *
     * @exception NullPointerException If the specified object argument
     * is null
     *
     * @exception IllegalArgumentException If the specified object
     * argument is not an array, or if the specified value cannot be
     * converted to the underlying array's component type by an identity
     * or a widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static void setBoolean(Object array, int index, boolean z)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        if (array.getClass().getComponentType() == Boolean.TYPE) {
            ((boolean[])array)[index] = z;
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Sets the value of the indexed component of the specified array
     * object to the specified <code>byte</code> value.
     * @param array the array
     * @param index the index into the array
     * @param b the new value of the indexed component
     *
     * @exception NullPointerException If the specified object argument
     * is null
     *
     * @exception IllegalArgumentException If the specified object argument
     * is not an array, or if the specified value cannot be
     * converted to the underlying array's component type by an identity
     * or a widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static void setByte(Object array, int index, byte b)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {

	// A byte widens to every numeric type except char.
	Class    type = array.getClass().getComponentType();
	if (type == Byte.TYPE) {
	    ((byte[])array)[index] = b;
	    return;
	} else if (type == Short.TYPE) {
	    ((short[])array)[index] = b;
	    return;
	} else if (type == Integer.TYPE) {
	    ((int[])array)[index] = b;
	    return;
	} else if (type == Long.TYPE) {
	    ((long[])array)[index] = b;
	    return;
	} else if (type == Float.TYPE) {
	    ((float[])array)[index] = b;
	    return;
	} else if (type == Double.TYPE) {
	    ((double[])array)[index] = b;
	    return;
	}
	throw new IllegalArgumentException();
    }

    /**
     * Sets the value of the indexed component of the specified array
     * object to the specified <code>char</code> value.
     * @param array the array
     * @param index the index into the array
     * @param c the new value of the indexed component
     *
     * @exception NullPointerException If the specified object argument
     * is null
     *
     * @exception IllegalArgumentException If the specified object argument
     * is not an array, or if the specified value cannot be
     * converted to the underlying array's component type by an identity
     * or a widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static void setChar(Object array, int index, char c)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {

	// A char widens to int, long, float and double, but not to short or byte.
	Class    type = array.getClass().getComponentType();
	if (type == Character.TYPE) {
	    ((char[])array)[index] = c;
	    return;
	} else if (type == Integer.TYPE) {
	    ((int[])array)[index] = c;
	    return;
	} else if (type == Long.TYPE) {
	    ((long[])array)[index] = c;
	    return;
	} else if (type == Float.TYPE) {
	    ((float[])array)[index] = c;
	    return;
	} else if (type == Double.TYPE) {
	    ((double[])array)[index] = c;
	    return;
	}
	throw new IllegalArgumentException();
    }

    /**
     * Sets the value of the indexed component of the specified array
     * object to the specified <code>short</code> value.
     * @param array the array
     * @param index the index into the array
     * @param s the new value of the indexed component
     *
     * @exception NullPointerException If the specified object argument
     * is null
     *
     * @exception IllegalArgumentException If the specified object argument
     * is not an array, or if the specified value cannot be
     * converted to the underlying array's component type by an identity
     * or a widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static void setShort(Object array, int index, short s)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {

	Class    type = array.getClass().getComponentType();
	if (type == Short.TYPE) {
	    ((short[])array)[index] = s;
	    return;
	} else if (type == Integer.TYPE) {
	    ((int[])array)[index] = s;
	    return;
	} else if (type == Long.TYPE) {
	    ((long[])array)[index] = s;
	    return;
	} else if (type == Float.TYPE) {
	    ((float[])array)[index] = s;
	    return;
	} else if (type == Double.TYPE) {
	    ((double[])array)[index] = s;
	    return;
	}
	throw new IllegalArgumentException();
    }

    /**
     * Sets the value of the indexed component of the specified array
     * object to the specified <code>int</code> value.
     * @param array the array
     * @param index the index into the array
     * @param i the new value of the indexed component
     *
     * @exception NullPointerException If the specified object argument
     * is null
     *
     * @exception IllegalArgumentException If the specified object argument
     * is not an array, or if the specified value cannot be
     * converted to the underlying array's component type by an identity
     * or a widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static void setInt(Object array, int index, int i)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	Class    type = array.getClass().getComponentType();
	if (type == Integer.TYPE) {
	    ((int[])array)[index] = i;
	    return;
	} else if (type == Long.TYPE) {
	    ((long[])array)[index] = i;
	    return;
	} else if (type == Float.TYPE) {
	    ((float[])array)[index] = i;
	    return;
	} else if (type == Double.TYPE) {
	    ((double[])array)[index] = i;
	    return;
	}
	throw new IllegalArgumentException();
    }

    /**
     * Sets the value of the indexed component of the specified array
     * object to the specified <code>long</code> value.
     * @param array the array
     * @param index the index into the array
     * @param l the new value of the indexed component
     *
     * @exception NullPointerException If the specified object argument
     * is null
     *
     * @exception IllegalArgumentException If the specified object argument
     * is not an array, or if the specified value cannot be
     * converted to the underlying array's component type by an identity
     * or a widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static void setLong(Object array, int index, long l)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	// A long may also be stored into float or double arrays, possibly losing precision.
	Class    type = array.getClass().getComponentType();
	if (type == Long.TYPE) {
	    ((long[])array)[index] = l;
	    return;
	} else if (type == Double.TYPE) {
	    ((double[])array)[index] = l;
	    return;
	} else if (type == Float.TYPE) {
	    ((float[])array)[index] = l;
	    return;
	}
	throw new IllegalArgumentException();
    }

    /**
     * Sets the value of the indexed component of the specified array
     * object to the specified <code>float</code> value.
     * @param array the array
     * @param index the index into the array
     * @param f the new value of the indexed component
     *
     * @exception NullPointerException If the specified object argument
     * is null
     *
     * @exception IllegalArgumentException If the specified object argument
     * is not an array, or if the specified value cannot be
     * converted to the underlying array's component type by an identity
     * or a widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static void setFloat(Object array, int index, float f)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
	Class    type = array.getClass().getComponentType();
	if (type == Float.TYPE) {
	    ((float[])array)[index] = f;
	    return;
	} else if (type == Double.TYPE) {
	    ((double[])array)[index] = f;
	    return;
	}
	throw new IllegalArgumentException();
    }

    /**
     * Sets the value of the indexed component of the specified array
     * object to the specified <code>double</code> value.
     * @param array the array
     * @param index the index into the array
     * @param d the new value of the indexed component
     *
     * @exception NullPointerException If the specified object argument
     * is null
     *
     * @exception IllegalArgumentException If the specified object argument
     * is not an array, or if the specified value cannot be
     * converted to the underlying array's component type by an identity
     * or a widening conversion
     *
     * @exception ArrayIndexOutOfBoundsException If the specified
     * {@code index} argument is negative, or if it is greater than or
     * equal to the length of the specified array
     */
    public static void setDouble(Object array, int index, double d)
	throws IllegalArgumentException, ArrayIndexOutOfBoundsException {
        if (array.getClass().getComponentType() == Double.TYPE) {
            ((double[])array)[index] = d;
            return;
        }
        throw new IllegalArgumentException();
    }

    private static Object newArray(Class componentType, int length)
	throws NegativeArraySizeException
    {
	// Checked before the class lookup, so a negative length is reported even for a bad component
	// type.
	if (length < 0) {
	    throw new NegativeArraySizeException();
	}
        return Allocator.allocArray(getArrayClass(componentType, 1), length);
    }

    private static Object multiNewArray(Class componentType, int[] dimensions)
	throws IllegalArgumentException, NegativeArraySizeException
    {
	// Every dimension is checked for a negative length before anything is allocated, so no partial
	// array is created.
	if (dimensions == null) {
	    throw new NullPointerException();
	} else if (dimensions.length == 0) {
	    throw new IllegalArgumentException("zero dimensions");
	} else if (dimensions.length > 0xff) {
	    throw new IllegalArgumentException("too many dimensions");
	}
	for (int i = 0; i < dimensions.length; i++) {
	    if (dimensions[i] < 0) {
		throw new NegativeArraySizeException();
	    }
	}
        // The class is built with one bracket per listed dimension; when componentType is itself
        // an array, its own dimensions add to the count.
        return Allocator.allocMultiArray(getArrayClass(componentType, dimensions.length), dimensions);
    }
}
