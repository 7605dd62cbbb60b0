package com.lansatra.common.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Represents a method descriptor in the format used by the class file format.
 * The class also provide methods for converting descriptors to java like method
 * signatures.
 *
 * For more details see "The Java Virtual Machine Specification".
 *
 * Some example descriptors:<br>
 * "()I"<br>
 * "(ZI)Z"<br>
 * "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"<br>
 */
public class MethodDescriptor {

    /** The descriptor used internally. */
    private String m_formalDescriptor;

    /** The parameter types converted to java code. */
    private String m_parameters;

    /** The return type converted to java code. */
    private String m_returnType;

    /**
     * The non-qualified return type. I.e. "java.lang.String" will just
     * be "String". Primitives will be in java format. I.e. "I" will
     * be "int".
     */
    private transient String m_nonQualifiedReturnType;

    /**
     * The non-qualified parameters. I.e. "java.lang.String" will just
     * be "String". Primitives will be in java format. I.e. "I" will
     * be "int".
     */
    private transient String m_nonQualifiedParameters;

    /**
     * Create a new method description from a formal descriptor.
     *
     * @param descriptor internal representation of a method descriptor
     * @exception MalformedDescriptorException if descriptor is not well formed
     */
    public MethodDescriptor(final String descriptor)
        throws MalformedDescriptorException {
        // Only the fully qualified fields are filled here; the non-qualified ones are computed the
        // first time they are asked for.
        initializeFromDescriptor(descriptor);
    }

    /**
     * Create a new method descriptor from a method.
     *
     * @param method the method for which the descriptor will be created
     */
    public MethodDescriptor(final Method method) {
        try {
            initializeFromDescriptor(MethodDescriptor.createFormalDescriptor(
                    method));
        } catch (MalformedDescriptorException e) {
            // On failure the error is reported only through Debug, leaving the object with null
            // fields rather than throwing.
            Debug.exception(e);
        }
    }

    /**
     * Create method descriptor by specifying signature and returntype.
     * The input parameters are expected to be on the java format, i.e. classes
     * are expected to have full name (i.e. java.lang.String).
     *
     * @param parameters method signature. Parameters are to be separated by comma.
     * @param return_type return type
     * @exception MalformedDescriptorException indicates that input was not
     *            well formed
     */
    public MethodDescriptor(final String parameters, final String return_type)
        throws MalformedDescriptorException {
        // The assignment is repeated inside initializeFromDescriptor; it is set before parsing so
        // error messages can include it.
        m_formalDescriptor = createFormalDescriptor(parameters, return_type);
        initializeFromDescriptor(m_formalDescriptor);
    }

    /**
     * Creates a formal descriptor from the given method.
     *
     * @param method the descriptor which will be used to construct the
     * descriptor
     *
     * @return the formal descriptor of the given method
     */
    public static String createFormalDescriptor(final Method method) {
        // For String m(int, String[]) this gives "(I[Ljava/lang/String;)Ljava/lang/String;".
        StringBuffer s = new StringBuffer("(");
        Class[] parameters = method.getParameterTypes();
        for (int i = 0; i < parameters.length; i++) {
            appendDescriptorForClass(parameters[i], s);
        }
        s.append(")");
        appendDescriptorForClass(method.getReturnType(), s);
        return s.toString();
    }

    /**
     * Performs the conversion from the formal descriptor to the more easily
     * readable form as method signature.
     *
     * @param theDescriptor the descriptor to convert
     *
     * @exception MalformedDescriptorException if the descriptor is not well formed
     */
    private void initializeFromDescriptor(final String theDescriptor)
        throws MalformedDescriptorException {
        m_formalDescriptor = theDescriptor;
        // Always parsed with fullyQualified true here.
        initializeFromFormalDescriptor(m_formalDescriptor, true);
    }


    /**
     * Converts the contents at curPosition in source to human readable format
     * and appends it to destination. If a class type (L) is encountered, the
     * fullyQualified parameter determines if the class name should be cut or
     * not.
     *
     * @param curPosition the starting position in source to start reading
     * @param source the buffer holding the formal descriptor
     * @param destination the buffer that will hold the conversion result
     * @param fullyQualified decides if classnames should be fully qualified
     *                       or not
     *
     * @return the position of the next contents in source which should be read
     *
     * @exception MalformedDescriptorException if descriptor format was
     * malformed or if the type designator was unknown
     */
    private int convertOneVariableToHumanReadable(int curPosition,
                                         final StringBuffer source,
                                         final StringBuffer destination,
                                         final boolean fullyQualified)
      throws MalformedDescriptorException {

        char ch;

        // curPosition now points past the type designator, which the branches below rely on.
        ch = source.charAt(curPosition++);
        switch (ch) {
        case 'B':
            destination.append("byte");
            break;
        case 'C':
            destination.append("char");
            break;
        case 'D':
            destination.append("double");
            break;
        case 'F':
            destination.append("float");
            break;
        case 'I':
            destination.append("int");
            break;
        case 'J':
            destination.append("long");
            break;
        case 'L':
            // Read up to the ';' delimiter and continue after it
            int classNameLength = source.substring(curPosition)
                    .indexOf(';');

            if (classNameLength == -1) {
                throw new MalformedDescriptorException(
                        "Class name (L) not terminated by ; in descriptor: " +
                        source);
            }
            String fullyQualifiedName = source.substring(curPosition,
                    curPosition + classNameLength);

            // Skip the class name and its ';'. For "Ljava/lang/String;" starting at the 'L', the
            // position moves by 1 + 16 + 1 = 18.
            curPosition += classNameLength + 1;
            if (fullyQualified) {
                destination.append(fullyQualifiedName);
            }
            else {
                // Shortening is done on '.', so a name written with '/' is kept whole.
                destination.append(
                    fullyQualifiedName.substring(
                        fullyQualifiedName.lastIndexOf('.') + 1));
            }
            break;
        case 'S':
            destination.append("short");
            break;
        case 'V':
            destination.append("void");
            break;
        case 'Z':
            destination.append("boolean");
            break;
        case '[':
            // Array types are copied in their formal form
            String rest = source.substring(curPosition - 1);
            int index = findIndexOfLastConsecutive('[', rest);
            // A descriptor that is only brackets throws StringIndexOutOfBoundsException here,
            // since index is -1 and charAt(0) is read.
            if (rest.charAt(index + 1) == 'L') {
                if (rest.indexOf(';') == -1) {
                    throw new MalformedDescriptorException(
                            "Class name (L) not terminated by ; in descriptor: " +
                            source);
                }
                destination.append(
                    rest.substring(0, rest.indexOf(';') + 1));
                // For "[[Lx;" at the first '[', the position, already past it, moves forward by
                // indexOf(';') = 4 and lands after ';'.
                curPosition += rest.indexOf(';');
            } else {
                destination.append(rest.substring(0, index + 2));
                // For "[[I" index is 1, so "[[I" is copied and the position moves by 2 past the
                // 'I'.
                curPosition += index + 1;
            }
            break;
        default:
            throw new MalformedDescriptorException(
                "Unknown type designator: " + ch);
        }

        return curPosition;
    }

    /**
     * Returns the index of the last c in the leading run of c, or -1 when rest is empty or made up
     * only of c.
     */
    private int findIndexOfLastConsecutive(final char c, final String rest) {
      for (int i = 0; i < rest.length(); i++) {
        if (rest.charAt(i) != c) {
          return i - 1;
        }
      }
      return -1; // no character other than c found
    }

    /**
     * Converts a formal descriptor into a descriptor in the more human readable
     * form.
     *
     * @param formalDescriptor the formal descriptor to convert
     * @param fullyQualified if true, convert to full name, if false use the
     *                       short name of the class.
     *
     * @exception MalformedDescriptorException if the descriptor is not well
     * formed
     */
    private void initializeFromFormalDescriptor(
        final String formalDescriptor,
        final boolean fullyQualified)
        throws MalformedDescriptorException {

        StringBuffer source = new StringBuffer(formalDescriptor);

        // An empty descriptor throws StringIndexOutOfBoundsException here instead of
        // MalformedDescriptorException.
        if (source.charAt(0) != '(') {
            throw new MalformedDescriptorException(
                "Descriptor does not begin with '(': " + this.m_formalDescriptor);
        }

        StringBuffer parameters = new StringBuffer();

        int position;

        // Each step moves the position past exactly one type, so the comma check below is true for
        // every parameter after the first.
        for (position = 1;
             position < source.length() && source.charAt(position) != ')';
             position = convertOneVariableToHumanReadable(
                    position, source, parameters, fullyQualified)) {
            //If not first parameter, separate by comma (,)
            if (position > 1) {
                parameters.append(",");
            }
        }

        // Running off the end of the string without meeting ')' means the parameter list was never
        // closed.
        if (position >= source.length()) {
            throw new MalformedDescriptorException(
                "No ')' found in descriptor: " + this.m_formalDescriptor);
        }
        else if (fullyQualified) {
            this.m_parameters = parameters.toString();
        }
        else {
            this.m_nonQualifiedParameters = parameters.toString();
        }

        // Skip the ')'.
        position++;

        if (position >= source.length()) {
            throw new MalformedDescriptorException(
                "No return type found in descriptor: " + this.m_formalDescriptor);
        }

        StringBuffer return_type = new StringBuffer();

        position = convertOneVariableToHumanReadable(
            position, source, return_type, fullyQualified);
        // Exactly one return type must follow the ')'; anything after it is rejected.
        if (position != source.length()) {
            throw new MalformedDescriptorException(
                "No more input expected after return type in descriptor: " +
                this.m_formalDescriptor);
        }
        else {
            if (fullyQualified) {
                this.m_returnType = return_type.toString();
            }
            else {
                this.m_nonQualifiedReturnType = return_type.toString();
            }
        }
    }


    /**
     * Creates a formal descriptor with the given parameter types and return
     * type. The input parameters are defined the way you usually define
     * method parameters, i.e. "java.lang.String,byte". Array types are
     * given as formal types, i.e. "[I". Empty parameters are skipped.
     *
     * @param methodParameters a comma separated list of parameters on human
     * readable format.
     * @param theReturnType the return type on human readable format.
     *
     * @return the descriptor
     *
     * @exception MalformedDescriptorException if the formal descriptor was
     * malformed.
     */
    private static String createFormalDescriptor(
        final String methodParameters,
        final String theReturnType) throws MalformedDescriptorException {
        // Blank entries from "a,,b" or an empty string are skipped by the length check below.
        // Entries are not trimmed, so "int, long" makes " long" a class named " long".
        final String[] parameters = methodParameters.split(",");
        StringBuffer descriptor = new StringBuffer();

        descriptor.append("(");
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].length() != 0) {
                appendDescriptorForString(parameters[i], descriptor);
            }
        }
        descriptor.append(")");
        appendDescriptorForString(theReturnType, descriptor);
        return descriptor.toString();
    }

    /**
     * Appends the descriptor for a class to the given buffer.
     *
     * @param aClass the class to append descriptor of
     * @param s the stringbuffer to which apped
     */
    private static void appendDescriptorForClass(
        final Class aClass,
        final StringBuffer s) {
        if (!aClass.isPrimitive()) {
            final String className = aClass.getName();
            if (className.charAt(0) == '[') {
                s.append(className);
            }
            else {
                s.append("L");
                s.append(className);
                s.append(";");
            }
        }
        else if (aClass == byte.class) {
            s.append("B");
        }
        else if (aClass == short.class) {
            s.append("S");
        }
        else if (aClass == char.class) {
            s.append("C");
        }
        else if (aClass == int.class) {
            s.append("I");
        }
        else if (aClass == long.class) {
            s.append("J");
        }
        else if (aClass == float.class) {
            s.append("F");
        }
        else if (aClass == double.class) {
            s.append("D");
        }
        else if (aClass == boolean.class) {
            s.append("Z");
        }
        else if (aClass == void.class) {
            s.append("V");
        }
    }

    /**
     * Adds the formal descriptor representation of type to the buffer descriptor
     *
     * @param type type descriptor or class name
     * @param descriptor the buffer containing the descriptor
     */
    private static void appendDescriptorForString(
      final String type,
      final StringBuffer descriptor) {
        // Array types are copied as given, so they must already be in formal form, for example
        // "[I".
        if (type.startsWith("[")) { // the type is already a formal descriptor
            descriptor.append(type);
        }
        else if (type.equals(byte.class.toString())) {
            descriptor.append("B");
        }
        else if (type.equals(short.class.toString())) {
            descriptor.append("S");
        }
        else if (type.equals(char.class.toString())) {
            descriptor.append("C");
        }
        else if (type.equals(int.class.toString())) {
            descriptor.append("I");
        }
        else if (type.equals(long.class.toString())) {
            descriptor.append("J");
        }
        else if (type.equals(float.class.toString())) {
            descriptor.append("F");
        }
        else if (type.equals(double.class.toString())) {
            descriptor.append("D");
        }
        else if (type.equals(boolean.class.toString())) {
            descriptor.append("Z");
        }
        else if (type.equals(void.class.toString())) {
            descriptor.append("V");
        }
        else { // the type is a class
            descriptor.append("L");
            descriptor.append(type);
            descriptor.append(";");
        }

    }

    /**
     * Return the human readable form of this descriptior using the name given as
     * method name.
     *
     * @param methodName the name to use as method name
     * @return the human readable form using the specified methodname
     */
    public String getHumanReadable(final String methodName) {
        // This comes out as, for example, "void m(int,java.lang.String)".
        return getReturnType() + " " + methodName + "(" + getParameters() + ")";
    }

    /**
     * Return non qualified human readable form of this descriptior using
     * the name given as method name (a non qualified form strips away package
     * information of classes).
     *
     * @param methodName the name for it to be the method name.
     * @return the human readable form given the specified methodname.
     */
    public String getNonQualifiedHumanReadable(final String methodName) {
        return getNonQualifiedReturnType() + " " + methodName + "(" +
                                getNonQualifiedParameters() + ")";
    }
    /**
     * @return the internal representation (formal descriptor) of this object
     */
    public String getFormalDescriptor() {
        return m_formalDescriptor;
    }

    /**
     * Returns the parameters of this method separated by commas.
     *
     * @return the parameters of this method
     */
    public String getParameters() {
        return m_parameters;
    }

    /**
     * Returns the parameters of this method as an array of classes.
     *
     * @param cl the classloader to use for looking up parameters
     *
     * @return an array of classes
     *
     * @exception ClassNotFoundException if classloader could not find a class
     */
    public Class[] getParameterTypes(final ClassLoader cl)
            throws ClassNotFoundException {
        ArrayList parameters = new ArrayList();
        // Array parameters come in formal form, such as "[I", which Class.forName accepts.
        StringTokenizer tokenizer = new StringTokenizer(getParameters(), ",");
        while (tokenizer.hasMoreTokens()) {
            final String parameter = tokenizer.nextToken();
            try {
                // Primitive names make forName throw, so they are resolved in the catch block
                // below.
                final Class aClass = Class.forName(parameter, true, cl);
                parameters.add(aClass);
            }
            catch (ClassNotFoundException e) {
                // Is parameter a primitive type?
                final Class primitiveType = getPrimitiveParameterType(parameter);
                if (primitiveType != null) {
                    parameters.add(primitiveType);
                }
                else {
                    throw e;
                }
            }
        }
        Class[] parameterArray = new Class[parameters.size()];
        return (Class[]) parameters.toArray(parameterArray);
    }

    /**
     * @return the return type for this method
     */
    public String getReturnType() {
        return m_returnType;
    }

    /**
     * Returns a non qualified form of the parameters
     * of this method separated by commas (a non qualified form strips away
     * package
     * information of classes).
     *
     * @return the parameters
     */
    public String getNonQualifiedParameters() {
        if (null == m_nonQualifiedParameters) {
            try {
                // One parse fills both non-qualified fields. If it fails they stay null and the
                // parse is retried on every call.
                initializeFromFormalDescriptor(this.m_formalDescriptor, false);
            }
            catch (MalformedDescriptorException e) {
                e.printStackTrace();
            }
        }
        return m_nonQualifiedParameters;
    }

    /**
     * Returns a non qualified (package qualification removed, i.e. java.lang.String
     * will just be String).
     *
     * @return the return type for this method
     */
    public String getNonQualifiedReturnType() {
        if (null == m_nonQualifiedReturnType) {
            try {
                initializeFromFormalDescriptor(this.m_formalDescriptor, false);
            }
            catch (MalformedDescriptorException e) {
                e.printStackTrace();
            }
        }
        return m_nonQualifiedReturnType;
    }

    /**
     * @see java.lang.Object#toString()
     *
     * @return a human readable form of this object using "&lt;method&gt;" as
     * method name.
     */
    public String toString() {
        return getHumanReadable("<method>");
    }

    /**
     *  Implements equals for Method Descripter.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(final Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof MethodDescriptor)) {
            return false;
        }

        final MethodDescriptor other = (MethodDescriptor) obj;

        // Equality depends only on the formal descriptor. A null descriptor left by a failed
        // Method constructor throws NullPointerException here.
        return other.getFormalDescriptor().equals(this.getFormalDescriptor());
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Kept consistent with equals by hashing the same formal descriptor.
        return this.getFormalDescriptor().hashCode();
    }

    /**
     * Returns the class object of a primitive type. I.e. for "byte" it returns
     * byte.class
     *
     * @param parameter the name of a primitive type
     *
     * @return class object for primitive type, null if not primitive type
     */
    private Class getPrimitiveParameterType(final String parameter) {
        // void is not handled, so it returns null.
        if (parameter.equals("int")) {
            return int.class;
        }
        else if (parameter.equals("boolean")) {
            return boolean.class;
        }
        else if (parameter.equals("double")) {
            return double.class;
        }
        else if (parameter.equals("long")) {
            return long.class;
        }
        else if (parameter.equals("float")) {
            return float.class;
        }
        else if (parameter.equals("char")) {
            return char.class;
        }
        else if (parameter.equals("short")) {
            return short.class;
        }
        else if (parameter.equals("byte")) {
            return byte.class;
        }
        return null;
    }

}
