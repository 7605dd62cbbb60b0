/*
 * Caches the Class found for a (loader, class name) pair in two hashed tables whose entries hold
 * the loader and class only through weak references, so caching keeps neither alive. find probes
 * the first table and, on a mismatch, the second, and returns an FCEEntry that remembers the slot
 * it chose. A caller that gets null from that entry looks the class up elsewhere and then calls
 * set on the same entry to fill the slot. Entries whose referents have been collected are cleared
 * when find comes across them.
 */
package jrockit.vm;

import java.lang.ref.WeakReference;

final class       FCECache
{
	private final FCE[] cacheVec1;
	private final FCE[] cacheVec2;
	private final int cacheSize1;
	private final int cacheSize2;
	/**
	 * Shared by all caches and updated without locking, so the count to every eighteenth miss is
	 * approximate.
	 */
	private static volatile int shouldOverWriteFirstCacheCounter=0;

	public FCECache(int cs1, int cs2) {
		cacheSize1=cs1;
		cacheSize2=cs2;

		cacheVec1=new FCE[cs1];
		cacheVec2=new FCE[cs2];
	}
	public FCECache()
	{
		this(211,113);
	}
	public FCEEntry find(ClassLoader loader, String name) {
		Class rc=null;
		// Clearing the sign bit keeps the modulo non-negative: a sum of -5 becomes 2147483643
		// before % 211.
		int ldHsh=name.hashCode()+(loader==null?0:loader.hashCode());
		ldHsh&= 0x7fffffff;
		int bucket1 = ldHsh% cacheSize1;
		int bucket2=0;
						
		// An empty or collected first slot keeps bucket1, so a later set fills the first table
		// there.
		FCE entry=cacheVec1[bucket1];
		if (entry!=null) { 
			ClassLoader entrL=entry.getLoader();
			Class entrC=entry.getClazz();

			if (!entry.valid) {
				//Collected
				cacheVec1[bucket1]=null;
			} else {
				if(entrL== loader && entrC.getName().equals(name)) {
					rc=entrC;
				} else {
					// Miss1, check vector2.
					bucket2= (ldHsh*2+100)&0x7fffffff;
					bucket2%=cacheSize2;
					entry=cacheVec2[bucket2];
					if(entry!=null) {
						entrL=entry.getLoader();
						entrC=entry.getClazz();
						
						if (!entry.valid) {
							cacheVec2[bucket2]=null;
						} else {
							if(entrL== loader && entrC.getName().equals(name)) 
								rc=entrC;
						}
					}			
					if (rc==null) {
						/*
						 * On a miss in both caches, store the new entry in the
						 * second cache most of the time, and only now and then
						 * overwrite the occupied bucket of the first cache.
						 */
								
						if((shouldOverWriteFirstCacheCounter++)<17) {
							bucket1=-1;
						} else
							shouldOverWriteFirstCacheCounter=0;
					}
				}
			}
		}
		return new FCEEntry(bucket1, bucket2,rc);
					
	}

	/**
	 * valid turns false for good once either getter finds its referent cleared; a null loader is
	 * stored as no reference and still counts as live.
	 */
	private static final class FCE {
		final WeakReference weakClassLoader;
		final WeakReference weakClass;
		boolean valid;

		public FCE(ClassLoader loader, Class clazz) {
			weakClassLoader = loader==null?null:new WeakReference(loader);
			weakClass = new WeakReference(clazz);
			valid=true;
		}

		public ClassLoader getLoader() {
			ClassLoader ldr=(weakClassLoader==null)?null:(ClassLoader)weakClassLoader.get();
			valid=valid&&((weakClassLoader==null)||(ldr!=null));
			return ldr;			
		}

		public Class getClazz() {
			Class clazz = (Class)weakClass.get();
			valid=valid&&clazz!=null;
			return clazz;
		}
	}
	/**
	 * Bound to the cache that made it; bucket1 = -1 tells set to write the second table instead of
	 * the first.
	 */
	public final  class FCEEntry {
		private int bucket1;
		private int bucket2;
		private Class clazz;

		public FCEEntry(int bucket1, int bucket2, Class clazz) {
			this.bucket1=bucket1;
			this.bucket2=bucket2;
			this.clazz=clazz;
		}

		public Class get() {
			return clazz;
		}

		public void set(ClassLoader loader, Class clazz) {
			if(bucket1!=-1) cacheVec1[bucket1]=new FCE(loader,clazz);
			else cacheVec2[bucket2]=new FCE(loader,clazz);
		}
	}
}
