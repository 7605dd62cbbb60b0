package jrockit.vm;

import java.nio.ByteBuffer;
import java.security.ProtectionDomain;

import sun.nio.ch.DirectBuffer;

/**
 * Low level class lookup, loading and definition support.
 */
public final class Classes
{
	private Classes() {}

	/**
	 * The loader argument is ignored; the lookup always passes a null loader and does not
	 * initialize the class.
	 */
	public static Class findBootstrapClass(ClassLoader loader, String name) throws ClassNotFoundException {
		return forName(name, false, null);
	}
	
	/**
	 * flcCache backs both findLoadedClass and forName, so they share entries; fnCache is not read
	 * here.
	 */
	static FCECache fnCache=new FCECache();
	static FCECache flcCache=new FCECache();
	
	/**
	 * One in-progress load on a loader, chained per loader so other threads can wait for the same
	 * name.
	 */
	static class Placeholder{
		String name;
		public Placeholder(java.lang.Thread thread, java.lang.String name,	Placeholder next) {
			super();
			this.thread = thread;
			this.name = name;
			this.next = next;
		}
		Thread thread;
		Placeholder next;
		Class result;
		boolean contend;
	}
		
	private static Class loadClassInternal(java.lang.ClassLoader loader,
			java.lang.String name) {
		// All placeholder reads and changes happen under the loader's monitor, which also serves
		// for wait and notifyAll.
		synchronized (loader) {
			Thread my = Thread.currentThread();
			Placeholder top = null;
			Placeholder pl = Access.getPlaceholder(loader);
			Placeholder nw = null;
			// Rescans while the chain head changed, since a finished load may have unlinked
			// entries during the wait.
			while (top != pl) {
				top = pl;
				nw = pl;
				// Skips the calling thread's own entries so a recursive load of the same name does
				// not wait on itself.
				while (nw != null && (nw.thread == my || !name.equals(nw.name)))
					nw = nw.next;
				if (nw != null) {
					nw.contend = true;
					// Name is cleared in the finally block when the other load ends, either way.
					while (nw.name != null)
						try {loader.wait();}catch (InterruptedException ex){}
					// A failed load on the other thread leaves result null, so this thread retries
					// itself.
					if (nw.result != null)
						return nw.result;
					pl = Access.getPlaceholder(loader);
					nw = null;
				}
			}
			nw = new Placeholder(my, name, pl);
			try {
				Access.setPlaceholder(loader, nw);
				nw.result = loader.loadClass(name);
				return nw.result;
			} catch (ClassNotFoundException ex) {
				return null;
			} finally {
				// Clearing name before notifyAll releases waiters looping on nw.name.
				nw.name = null;
				// Loads must finish in reverse order of starting, so this placeholder must still
				// head the chain; any other unlinking state is an internal error.
				if (Access.getPlaceholder(loader) != nw)
					throw new InternalError("ClassLoader placeholder breakdown.");
				Access.setPlaceholder(loader, nw.next);
				if (nw.contend)
					loader.notifyAll();
			}
		}		
	}
	
	/**
	 * Looks up a class already loaded by the given loader, caching the result.
	 * @param name the name of the class to search for.
 	 * @return NULL if the class is not loaded, otherwise a reference to the class.
	 */
	public static Class findLoadedClass(ClassLoader loader, String name) {
		// A null name returns null without touching the cache.
		if( name==null) return null;
		
		FCECache.FCEEntry fce=flcCache.find(loader, name);
		Class c;
		if( (c=fce.get())==null ) {
			if( (c=findLoadedClass0(loader, name))!=null) fce.set(loader, c);
		}
		return c;
	}
	private native static Class findLoadedClass0(ClassLoader loader, String name);
	/**
	 * Class.forName(String) implemented on java internal level.<BR>
	 */
	public static Class forName(String name, boolean initialize, ClassLoader loader)
		throws ClassNotFoundException {

		// Names with slashes are rejected; binary names use dots.
		if( name.indexOf('/')!=-1 ) throw new ClassNotFoundException(name);
		FCECache.FCEEntry fce=flcCache.find(loader, name);
		Class c = fce.get();
		if( c==null) {
			if( (c=forName0(name, initialize, loader))==null ) 
				throw new ClassNotFoundException(name);
			fce.set(loader, c);
		}
		// Ensure that we run the initializer of the class.
		if (initialize)
			Reflect.IClass.ensureInitialized( c );
		return c;
	}
	private native static Class forName0(String name, boolean initialize, ClassLoader loader);

	public static Class defineClass(ClassLoader loader, String name, byte[] data, int base, int length, ProtectionDomain protDom, String un)
		throws ClassFormatError {
			// The sum test catches overflow, as with a huge length making base+length negative.
			if (base<0||base>data.length||length<0||base+length>data.length||base+length<0) throw new ArrayIndexOutOfBoundsException();
			// An empty class definition is reported as a format error without calling the native
			// define.
			if (length==0) throw new ClassFormatError(name);
			Class ret=defineClass0(loader, name, data, base, length, protDom, un);
			if (ret==null) throw new ClassFormatError(name);
			return ret;
		}

	public static Class defineClass(ClassLoader loader, String name, ByteBuffer data, int base, int length, ProtectionDomain protectionDomain, String hm)
		throws ClassFormatError {
			// The native define reads from a raw address, so only direct buffers can be used.
			if(!data.isDirect()) throw new InternalError();
			Class ret=defineClass1(loader, name, ((DirectBuffer)data).address(), base, length, protectionDomain, hm);
			if (ret==null) throw new ClassFormatError(name);
			return ret; 
		}
	private native static Class defineClass0(ClassLoader loader, String name, byte[] data,int base, int length, ProtectionDomain protectionDomain, String hm);
	private native static Class defineClass1(ClassLoader loader, String name, long data,	int base, int length, ProtectionDomain protectionDomain, String hm);
}
