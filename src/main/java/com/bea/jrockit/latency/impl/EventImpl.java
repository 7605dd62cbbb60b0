package com.bea.jrockit.latency.impl;

import com.bea.jrockit.latency.EventProducer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A recordable event that keeps its start time and serializes its stored values.
 */
class EventImpl extends BasicEventImpl {

    /**
     * Stays -1 until start() succeeds.
     */
    private long startTime = -1;

    /**
     * Values are written to memory, so the IOException catches below are not expected to fire.
     */
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();

    private DataOutputStream dos = new DataOutputStream(baos);

    EventImpl(EventProducer producer, int eventId, short severity) {
        super(producer, eventId, severity);
    }

    /**
     * @see com.bea.jrockit.latency.Event#storeValue(java.lang.String)
     */
    public void storeValue(String value) throws IllegalStateException {
        // The superclass call runs first, so an ended event throws before any bytes are written.
        super.storeValue(value);
        try {
            // Writes a two-byte length and then the encoded chars. For example, "ab" takes 4
            // bytes.
            dos.writeUTF(value);
        } catch (IOException e) {
            // should not happen memory based
        }
    }

    /**
     * @see com.bea.jrockit.latency.Event#storeValue(int)
     */
    public void storeValue(int value) throws IllegalStateException {
        super.storeValue(value);
        try {
            dos.writeInt(value);
        } catch (IOException e) {
            // should not happen memory based
        }
    }

    /**
     * @see com.bea.jrockit.latency.Event#storeValue(long)
     */
    public void storeValue(long value) throws IllegalStateException {
        super.storeValue(value);
        try {
            dos.writeLong(value);
        } catch (IOException e) {
            // should not happen memory based
        }
    }

    /**
     * @see com.bea.jrockit.latency.Event#storeValue(boolean)
     */
    public void storeValue(boolean value) throws IllegalStateException {
        super.storeValue(value);
        try {
            dos.writeBoolean(value);
        } catch (IOException e) {
            // should not happen memory based
        }
    }

    /**
     * Stores the internal name of the class.
     * 
     * @see com.bea.jrockit.latency.Event#storeValue(java.lang.Class)
     */
    public void storeValue(Class clazz) throws IllegalStateException {
        // Goes through the String overload, so a class is counted and written as a string. For
        // example, java.lang.String becomes "java/lang/String".
        storeValue(getInternalName(clazz));
    }

    /**
     * Returns the JVM internal name of a class, or its signature for
     * primitive and array types.
     * 
     * @param clazz
     * @return the internal name
     */
    private static String getInternalName(Class clazz) {

        // int.class gives "I", int[][] gives "[[I", and String[] gives "[Ljava/lang/String;".
        if (clazz.isPrimitive() || clazz.isArray()) {
            return getSignature(clazz);
        }

        // Plain classes get no L...; wrapper, unlike getSignature.
        return clazz.getName().replace('.', '/');
    }

    /**
     * Returns the JVM type signature of a class.
     * 
     * @param clazz
     * @return the signature
     */
    private static String getSignature(Class clazz) {
        if (clazz.isPrimitive()) {
            if (clazz.equals(long.class)) {
                return "J";
            }
            if (clazz.equals(int.class)) {
                return "I";
            }
            if (clazz.equals(short.class)) {
                return "S";
            }
            if (clazz.equals(byte.class)) {
                return "B";
            }
            if (clazz.equals(char.class)) {
                return "C";
            }
            if (clazz.equals(float.class)) {
                return "F";
            }
            if (clazz.equals(double.class)) {
                return "D";
            }
            if (clazz.equals(boolean.class)) {
                return "Z";
            }
            if (clazz.equals(void.class)) {
                return "V";
            }
        }

        if (clazz.isArray()) {
            // Adds one '[' per array dimension, recursing until the component is not an array.
            return "[" + getSignature(clazz.getComponentType());
        } else { // We must be a class
            String name = clazz.getName();

            name = name.replace('.', '/');

            StringBuffer sb = new StringBuffer();

            sb.append('L').append(name).append(';');

            return sb.toString();
        }
    }

    /**
     * @see com.bea.jrockit.latency.Event#start()
     */
    public void start() throws IllegalStateException {
        super.start();
        // Taken after super.start() succeeds, so a rejected second start() leaves the first time
        // in place.
        startTime = JDKSupport.nanoTime();
    }

    long getStartTime() {
        return startTime;
    }

    byte[] getValueBytes() {
        // The bytes are in storeValue call order, so field order equals call order.
        return baos.toByteArray();
    }

}
