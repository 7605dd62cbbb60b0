package jrockit.vm;

import jrockit.annotations.Internal;
import jrockit.annotations.NoSafePoint;
import jrockit.memory.Finalizer;

/**
 * This class provides methods for allocating objects and arrays.
 */
public class Allocator {
    /** CLEAR_ON_ALLOC TLA */
    static final int CLEAR_ON_ALLOC = 0;
    /** CLEAR_CHUNKS TLA */
    static final int CLEAR_CHUNKS = 1;
    /** CLEAR_TLAS TLA */
    static final int CLEAR_TLAS = 2;

    /** Objects larger than this size are allocated as large objects instead of within the TLA.*/
    static int LARGE_OBJECT_LIMIT;
    /** Prefetch size in bytes. */
    static int PREFETCH_SIZE;
    /** Prefetch distance in bytes. */
    static int PREFETCH_DISTANCE;
    /** If set, and prefetching is turned on, prefetching restarts at the old TLA marker. */
    static boolean REDO_SOME_PREFETCHING;
    /** If set, software prefetching is enabled. */
    static boolean USE_PREFETCHING;
    /** The size of the TLA chunks. */
    static int CHUNK_SIZE;
    /** TLA technique being used. */
    static int CLEAR_TYPE;

    /**
     * Boolean maintained by JVMTI framework.
     * True if JVMTI Allocation Callback notification must be triggered.
     */
    static boolean jvmtiVMObjectAllocs;

    private static boolean memleakObjectAllocs;
    private static long    memleakCounterAddress;
    private static long    memleakClassName;
    private static int     memleakFrequency;

    private Allocator() {
    }

    private static Object dummyObject1;
    private static Object dummyObject2;

    /**
     * Keeps a reference to the class of an allocated object.
     */
    private static void dummyUsage (Class cls) {
        if (cls == dummyObject1)
            dummyObject2 = cls;
    }

    /** Create a full back trace. */
    @Internal
    private static void memleakBacktrace (Object obj) {
        // The counter at memleakCounterAddress samples allocations. A backtrace is taken when it
        // reads 0, and it resets once its old value reaches memleakFrequency. With
        // memleakFrequency 2 it reads 0, 1, 2, 0, so one call in three is traced.
        int counter = Memory.getInt((int) memleakCounterAddress);
        if (counter == 0) {
            memleakBacktrace0();
        }
        if (counter++ >= memleakFrequency)
            counter = 0;
        Memory.setInt((int) memleakCounterAddress, counter);
    }

    /** Check that classname is equal to memleakClassName. */
    @Internal
    private static void checkedMemleakBacktrace(long classId) {
        // Only classes whose name id equals memleakClassName are sampled.
        if (Reflect.IClass.getIName((int) classId)
            == (int)memleakClassName) {
            memleakBacktrace(null);
        }
    }

    // Entry points.

    /**
     * Allocate an initialized object with the specified class.
     *
     * @param c the class of the created object
     * @return the new object
     */
    public static Object allocObject(Class c) {
        // The hooks run after allocation, in this order: JVMTI event, memleak sampling, then
        // finalizer registration for classes that have a finalizer.
        int id = Reflect.IClass.getID(c);
        Object obj = allocObject(id);
        dummyUsage(c);
        if (jvmtiVMObjectAllocs)
            jvmtiVMObjectAlloc(obj);
        if (memleakObjectAllocs)
            checkedMemleakBacktrace(id);
        if (Reflect.IClass.hasFinalizer(id)) {
            Finalizer.register(obj);
        }
        return obj;
    }

    /**
     * Allocate an array of the specified class with the specified length.
     *
     * @param c the class of the array
     * @param numberOfElems the length of the array
     * @return the new array
     */
    public static Object allocArray(Class c, int numberOfElems) {
        int id = Reflect.IClass.getID(c);
        // Unlike allocObject, arrays are never registered with Finalizer.
        Object obj = allocArray(id, numberOfElems, true);
        dummyUsage(c);
        if (jvmtiVMObjectAllocs)
            jvmtiVMObjectAlloc(obj);
        if (memleakObjectAllocs)
            checkedMemleakBacktrace(id);
        return obj;
    }

    /**
     * Allocate a multi dimensional array of the specified class with lengths according to the dimension descriptor.
     *
     * @param c the class of the array
     * @param dims a representation of the lengths of the dimensions of the array
     * @return the new array
     */
    public static Object allocMultiArray(Class c, int[] dims) {
        int id = Reflect.IClass.getID(c);
        Object obj = allocMultiArray0(id, dims);
        dummyUsage(c);
        if (jvmtiVMObjectAllocs)
            jvmtiVMObjectAlloc(obj);
        if (memleakObjectAllocs)
            checkedMemleakBacktrace(id);
        return obj;
    }

    public static Object allocObject(int classId) {
        // Array length -1 marks a plain object, so allocInCurrentTLA stores no length word.
        return allocObjectOrArray(Reflect.IClassBlock.getCB(classId),
                                  Memory.getInt(classId, Reflect.offset(523)),
                                  -1, // array len
                                  true);
    }

    public static Object allocArray(int classId, int length, boolean isInit) {
        if (length < 0) {
            throw new NegativeArraySizeException("allocArray");
        } else if (length >= 268435431) {
            return allocLargeObjectOrArray(Reflect.IClassBlock.getCB(classId),
                                           -1, length, isInit);
        } else {
            // The value read from the class is multiplied by length, then 16 is added and the sum
            // rounded up to a multiple of 8. A value of 4 and length 3 gives (12 + 23) & ~7 = 32.
            return allocObjectOrArray(
                                      Reflect.IClassBlock.getCB(classId),
                                      (Memory.getInt(classId, Reflect.offset(523)) *
                                       length + 23) & ~7, // object size
                                      length, isInit);
        }
    }

    @NoSafePoint
    public static Object allocSlowCase(int cb, int size, int arrayLength, boolean
            init) {
        int tlaInfo, tlaMarker, nextFree;
        tlaInfo = getTLAInfo();
        tlaMarker = getTLAMarker(tlaInfo);
        nextFree = getTLANextFree(tlaInfo);
        // Callees take the object's end (nextFree + size) before its start; see allocInCurrentTLA.
        return allocSlowCaseInner(cb, size, arrayLength, init, tlaInfo,
                               tlaMarker, nextFree + size, nextFree);
    }

    /**
     * Get a new TLA chunk.
     * Retry until a TLA is available, then prefetch its start if enabled.
     */
    @NoSafePoint
    private static void getNewTLA(int tlaAddr) {
        int nextFree;
        // Spins with no bound until the native call leaves a non-zero free pointer.
        do {
            nativeGetNewTLA();
            nextFree = getTLANextFree(tlaAddr);
        } while (nextFree == 0);
        if (USE_PREFETCHING) {
            /* new TLA, initiate prefetching */
            for (int i = 0; i < CHUNK_SIZE + PREFETCH_DISTANCE;
                 i += PREFETCH_SIZE) {
                Intrinsics.prefetch(nextFree, i);
            }
        }
    }

    /**
     * Allocate an object larger than the current region in the TLA.
     * Allocated an object that is larger than what fits in the current TLA.
     * Determine if the object should be allocated in the TLA or as a large
     * object. If necessary get a new TLA and allocate the object in the region.
     */
    @NoSafePoint
    private static Object allocLargerThanFreeTLA(int cb, int size,
                                                 int arrayLength, boolean init, int tlaInfo) {
        // Objects above LARGE_OBJECT_LIMIT never enter a TLA. Smaller ones get a fresh TLA and
        // retry through allocObjectOrArray.
        if (size > LARGE_OBJECT_LIMIT) {
            return allocLargeObjectOrArray(cb, size, arrayLength, init);
        }
        getNewTLA(tlaInfo);
        return allocObjectOrArray(cb, size, arrayLength, init);
    }

    /**
     * Allocate an object in the current TLA region.
     * Allocation happened inside the TLA region. Clearing
     * is needed for tla-techniques that perform clearing on allocation.
     * Update TLA next free pointer. Store the array length if
     * needed.
     */
    @NoSafePoint
    private static Object allocInCurrentTLA(int cb, int size, int arrayLength,
                                            boolean init, int tlaInfo, int nextFree, int nextFreeTmp) {
        // Here nextFree is the object's end, stored as the new free pointer, and nextFreeTmp is
        // its start. Callers pass their own variables the other way round.
        setTLANextFree(tlaInfo, nextFree);
        // Only CLEAR_ON_ALLOC clears per object. With CLEAR_CHUNKS the bytes were already cleared
        // when allocSlowCaseInner moved the marker.
        if (CLEAR_TYPE == CLEAR_ON_ALLOC) {
            if (init) {
                memclear(nextFreeTmp, size);
            }
        }
        /* install class pointer and size */
        Reflect.IClassBlock.setCB(nextFreeTmp, cb);
        // Header layout: class block at offset 0, a word copied from the class block at offset 4,
        // and for arrays the length at offset 8.
        Memory.setInt(nextFreeTmp, 4,
                      Memory.getInt(cb, Reflect.offset(258)));
        if (arrayLength >= 0) {
            Memory.setInt(nextFreeTmp, 8, arrayLength);
        }
        return addressToObject(nextFreeTmp);
    }

    /**
     * Allocate a small object in the TLA.
     * Try to get speculative TLA chunks and prefetch them according.
     * If the TLA is empty get a new.
     */
    @NoSafePoint
    private static Object allocSlowCaseInner(int cb, int size, int arrayLength,
                                             boolean init, int tlaInfo, int tlaMarker, int nextFree,
                                             int nextFreeTmp) {
        int nextFreeTla;
        // With prefetching and chunk clearing both off, every slow case goes to
        // allocLargerThanFreeTLA.
        if (USE_PREFETCHING || CLEAR_TYPE == CLEAR_CHUNKS) {
            /* load local free pointer and do limit test */
            nextFreeTla = Memory.getAddress(tlaInfo, Reflect.offset(3075));
            if (!Intrinsics.cmpugt(nextFree, nextFreeTla)) {
                /* find new position ptr */
                int localFreeTop;
                int newTlaMarker = tlaMarker;
                if (Intrinsics.cmpugt(localFreeTop = getTLABottom(tlaInfo),
                                      nextFree)) {
                    /* local free is too small */
                    return allocLargerThanFreeTLA(cb, size, arrayLength,
                                                  init, tlaInfo);
                }
                // The marker moves in CHUNK_SIZE steps until it covers the object's end, capped at
                // nextFreeTla. Marker 1000, chunk 256, end 1300 and limit 2000 give 1512.
                do {
                    newTlaMarker += CHUNK_SIZE;
                    if (Intrinsics.cmpugt(localFreeTop, newTlaMarker)) {
                        newTlaMarker = nextFreeTla;
                    }
                } while (Intrinsics.cmpugt(nextFree, newTlaMarker));
                if (Intrinsics.cmpugt(newTlaMarker, nextFreeTla)) {
                    newTlaMarker = nextFreeTla;
                }

                if (USE_PREFETCHING) {
                    int prefetchAddr = REDO_SOME_PREFETCHING ? tlaMarker : tlaMarker + PREFETCH_DISTANCE;
                    // From here on, nextFreeTla holds the prefetch limit, not the TLA limit.
                    nextFreeTla = newTlaMarker + PREFETCH_DISTANCE;
                    /* do prefetching */
                    while (Intrinsics.cmpugt(nextFreeTla, prefetchAddr)) {
                        Intrinsics.prefetch(prefetchAddr);
                        prefetchAddr += PREFETCH_SIZE;
                    }
                }

                if (CLEAR_TYPE == CLEAR_CHUNKS) {
                    // Clears exactly the bytes the marker just passed, from the old marker up to
                    // the new one.
                    memclear(tlaMarker, newTlaMarker - tlaMarker);
                }
                setTLAMarker(tlaInfo, newTlaMarker);
                /* install class pointer etc */
                return allocInCurrentTLA(cb, size, arrayLength, init,
                                               tlaInfo, nextFree,
                                               nextFreeTmp);
            }
        }
        return allocLargerThanFreeTLA(cb, size, arrayLength, init, tlaInfo);
    }

    /**
     * Allocate object.
     * Try to determine where to in the TLA to find free space.
     */
    @NoSafePoint
    private static Object allocObjectOrArray(int cb, int size, int arrayLength,
                                             boolean init) {
        /* load thread local allocation free */
        int info = getTLAInfo();
        // Fast path: the object fits when its end does not pass tlaMarker and does not fall below
        // the TLA bottom. Otherwise the slow path moves the marker or gets a new TLA.
        int tlaMarker = getTLAMarker(info);
        int nextFree = getTLANextFree(info);
        /* find new next free */
        int nextFreeTmp = nextFree + size;
        /* check if there is room in the current TLA */
        if (!Intrinsics.cmpugt(nextFreeTmp, tlaMarker)) {
            /* check that the new free position is not below the TLA bottom */
            if (Intrinsics.cmpugt(getTLABottom(info), nextFreeTmp)) {
                /* local free is too small */
                return allocLargerThanFreeTLA(cb, size, arrayLength, init, info);
            }
            /* allocate in the current TLA */
            return allocInCurrentTLA(cb, size, arrayLength, init, info,
                                     nextFreeTmp, nextFree);
        } else {
            /* slow case in the TLA */
            return allocSlowCaseInner(cb, size, arrayLength, init, info,
                                      tlaMarker, nextFreeTmp, nextFree);
        }
    }

    private static native void nativeGetNewTLA();

    private static native Object addressToObject(int nextFree);

    private static native int getTLAInfo();

    private static native int getTLABottom(int tlaInfo);

    private static native int getTLANextFree(int tlaInfo);

    private static native int getTLAMarker(int tlaInfo);

    private static native void setTLANextFree(int tlaInfo, int nextFree);

    private static native void setTLAMarker(int tlaInfo, int tlaMarker);

    private static native void memclear(int nextFree, int size);

    /**
     * Allocate a large object.
     */
    private static native Object allocLargeObjectOrArray(int cb, int size, int arrayLength, boolean init);

    public static native Object alloc2DimArray(int cb, int length0, int length1);

    public static native Object allocMultiArray(int cb, int dims, int array);

    private static native Object allocMultiArray0(int cb, int[] dims);

    @Internal
    private static final native void jvmtiVMObjectAlloc(Object o);

    @Internal
    private static final native void memleakBacktrace0();
}
