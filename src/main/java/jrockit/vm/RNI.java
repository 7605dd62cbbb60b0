/*
 * Declares native entry points for Java/native transitions, trampolines, stubs, markers, class
 * initialization, code generation and profiling hooks, alongside a few static Java helpers. The
 * helpers check type assignability through Reflect.IClassBlock and keep call counts in a raw
 * memory table read and written with Memory.getInt and Memory.setInt.
 */
package jrockit.vm;

import jrockit.annotations.Internal;
import jrockit.annotations.ThrowCycle;

/**
 * Internal class mapped to private internal RNIs.
 *
 */
@Internal
public final class RNI {
    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private RNI() {}

    public static final native void transitToJava(int thread);
    public static final native void transitToJavaFromDbgEvent(int thread);
    public static final native void transitToJava_pd(int thread);
    public static final native void transitFromJava_pd(int thread);

    public static final native void stackBang();

    private static final native void virtualTrampoline();
    private static final native void fixedTrampoline();
    private static final native void virtualStub();
    private static final native void c2java(int first, int second, int third, int fourth, int fifth);

    @ThrowCycle
    private static final native void contextMarker();

    @ThrowCycle
    private static final native void callMarker();

    @ThrowCycle
    private static final native void debuggerEvent();

    private static final native void initializeClass(int clb);

    private static final native int generateVirtualCode(Object o, int isSynch, int signature);
    private static final native int generateFixedCode(int m);

    private static final native void jvmpiMethodEnter(Object obj, int method);
    private static final native void jvmpiMethodExit(int method);

    static final native void jvmtiVMObjectAlloc(Object obj);

    /**
     * Throws ClassCastException naming the class of isMask when
     * Reflect.IClassBlock.isAssignable(onMask, isMask) is false; typeCheckSpecial runs the same
     * check but throws IncompatibleClassChangeError instead.
     */
    private static final void typeCheck(int isMask, int onMask) {
        if (!Reflect.IClassBlock.isAssignable(onMask, isMask)) {
            throw new ClassCastException(Reflect.IClassBlock.getClass(isMask).getName());
        }
    }
    private static final void typeCheckSpecial(int isMask, int onMask) {
        if (!Reflect.IClassBlock.isAssignable(onMask, isMask)) {
            throw new IncompatibleClassChangeError(Reflect.IClassBlock.getClass(isMask).getName());
        }
    }


    private static native void bridgeCall();
    private static native String getConstantString(int ptr, int idx);

    /**
     * The table at hashCodes holds size int keys, then size int counts at ptrs, then one overflow
     * int at len; for example, size 2 and hashCodes 1000 give ptrs 1008 and len 1016.
     */
    private static void callProfilerHelper(int hashCode, int hashCodes, int size) {
        int ptrs = hashCodes + size*4;
        int len = ptrs + size*4;
        for (int i = 0; i < size*4; i+= 4) {
            // A zero key marks a free slot, so the first free slot claims the hash code with count
            // 1; the scan stops at the first match or free slot.
            if (Memory.getInt(hashCodes, i) == 0) {
                Memory.setInt(hashCodes, i, hashCode);
                Memory.setInt(ptrs, i, 1);
                return;
            } else if (Memory.getInt(hashCodes, i) == hashCode) {
                Memory.setInt(ptrs, i, Memory.getInt(ptrs, i) + 1);
                return;
            }
        }
        // table is full: count the overflow
        int myLen = Memory.getInt(len, 0);
        ++myLen;
        Memory.setInt(len, 0, myLen);
    }
}
