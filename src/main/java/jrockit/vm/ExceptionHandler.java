/*
 * Collects the runtime's exception entry points: native hooks and Java helpers, each marked
 * ThrowCycle, that raise linkage, access and type errors. The helpers take int handles, resolve
 * them to class names or strings through Reflect and Strings, and then throw, so none of them
 * returns normally. The private constructor means the class is used only through its static
 * members.
 */
package jrockit.vm;

import java.io.PrintWriter;
import java.io.StringWriter;

import jrockit.annotations.Internal;
import jrockit.annotations.ThrowCycle;

@Internal
public final class ExceptionHandler
{
	private ExceptionHandler() {}

	// Internal exception reporting
	@ThrowCycle
	private native static void throwPendingType();

	@ThrowCycle
	private native static Throwable enterExceptionHandler();

	@ThrowCycle
	public native static void throwException(Throwable t);

	@ThrowCycle
	private native static void gotoHandler();

	@ThrowCycle
	private native static void throwMissingCDPReference(int a, int b, int c);

	@ThrowCycle
	private static void throwClassCastException(int method, int loc) {
		throw new java.lang.ClassCastException(Reflect.IClassBlock.getClass(method).getName());
	}

	@ThrowCycle
	private static void throwIncompatibleClassChangeError(int method) {
		throw new java.lang.IncompatibleClassChangeError(Reflect.IClass.get(method).getName());
	}

	@ThrowCycle
	private static void throwIllegalAccess(int method) {
		throw new java.lang.IllegalAccessError(Strings.getString(method));
	}

	@ThrowCycle
	private static void throwArrayIndexOutOfBoundsException(int length) {
		// The message is the int rendered as decimal text, e.g. 7 gives "7".
		throw new java.lang.ArrayIndexOutOfBoundsException(""+length);
	}

	@ThrowCycle
	private static void throwClassCastToArrayException() {
		throw new java.lang.ClassCastException("Class cannot be casted to array");
	}

	@ThrowCycle
	private static void throwInstantiationError(int type) {
		throw new java.lang.InstantiationError(Reflect.IClass.get(type).getName());
	}

	@ThrowCycle
	private static void throwFinalFieldAssignedError() {
		throw new java.lang.IncompatibleClassChangeError("Tried to assign final field");
	}

	/**
	 * Renders the full stack trace, not just the message, into a String via a StringWriter.
	 */
	private static String toString(Throwable t) {
		StringWriter sw=new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
