/*
 * Stand-in for the original VM's native library "jmapi". The natives of the management API are linked to Java
 * stand-in methods by the agent in stubs/java/vmstub; this library lets System.loadLibrary("jmapi") succeed, and
 * holds the one call that Java has no way to make: a constructor run on an object already made (Reflect's
 * invokeMethod, in vmstub.ReflectNatives).
 */
#include <string.h>
#include <jni.h>

/* kinds: the first letter of each parameter's descriptor; a primitive argument's bits, a reference from args. */
JNIEXPORT void JNICALL Java_vmstub_ReflectNatives_construct(JNIEnv *env, jclass stub, jclass type, jobject c,
		jobject obj, jstring kinds, jobjectArray args, jlongArray bits)
{
	jsize n = (*env)->GetStringLength(env, kinds);
	jvalue v[n + 1];
	const jchar *k = (*env)->GetStringChars(env, kinds, NULL);
	jlong *b = (*env)->GetLongArrayElements(env, bits, NULL);
	for (jsize i = 0; i < n; i++) {
		jint f = (jint) b[i];
		switch (k[i]) {
		case 'Z': v[i].z = (jboolean) b[i]; break;
		case 'B': v[i].b = (jbyte) b[i]; break;
		case 'C': v[i].c = (jchar) b[i]; break;
		case 'S': v[i].s = (jshort) b[i]; break;
		case 'I': v[i].i = (jint) b[i]; break;
		case 'J': v[i].j = b[i]; break;
		case 'F': memcpy(&v[i].f, &f, sizeof f); break;
		case 'D': memcpy(&v[i].d, &b[i], sizeof b[i]); break;
		default: v[i].l = (*env)->GetObjectArrayElement(env, args, i);
		}
	}
	(*env)->ReleaseLongArrayElements(env, bits, b, JNI_ABORT);
	(*env)->ReleaseStringChars(env, kinds, k);
	(*env)->CallNonvirtualVoidMethodA(env, obj, type, (*env)->FromReflectedMethod(env, c), v);
}
