/*
 * Captures a lock object's class name and identity hash at construction, with an owner thread ID
 * and lock type, and keeps no reference to the object. Equality and hashing use only class name
 * and identity hash, so two snapshots of the same object match whatever their owner or lock type.
 */
package bea.jmapi;

import com.bea.jvm.ThreadSnapshot;

/**
 * An implementation of a {@link ThreadSnapshot.Monitor} object.
 *
 */
class MonitorImpl implements ThreadSnapshot.Monitor {

	final String className;
	private final long owner;
	private final int id;
	private final int type;
	
	public MonitorImpl(Object obj, long owner, int type) {
		className = obj.getClass().getName();
		// Identity hash ignores any overridden hashCode on the locked object; getID widens it to
		// long.
		id = System.identityHashCode(obj);
		this.owner = owner;
		this.type = type;
	}
	
	/**
	 * @inheritDoc
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @inheritDoc
	 */
	public long getID() {
		return id;
	}

	/**
	 * @inheritDoc
	 */
	public int getLockType() {
		return type;
	}

	/**
	 * @inheritDoc
	 */
	public String getLockTypeString() {
		// Types outside the four listed constants, including LOCK_TYPE_UNKNOWN if it differs from
		// them, read as unknown.
		switch (type) {
		case LOCK_TYPE_NONE:
			return "not locked";
		case LOCK_TYPE_THIN:
			return "thin lock";
		case LOCK_TYPE_FAT:
			return "fat lock";
		case LOCK_TYPE_RECURSIVE:
			return "recursive lock";
		default:
			return "unknown";
		}
	}

	/**
	 * @inheritDoc
	 */
	public long getOwnerThreadID() {
		return owner;
	}

	/**
	 * @inheritDoc
	 */
	public String getDescription() {
		return toString();
	}
	
	/**
	 * @inheritDoc
	 */
	public String toString() {
		// Unknown lock type prints just name@hex, such as Foo@2a; others append the text in
		// brackets, such as Foo@2a[thin lock].
		if (getLockType() == LOCK_TYPE_UNKNOWN) {
			return new StringBuffer().append(className).append('@').append(Long.toHexString(id)).toString();
		}
		return new StringBuffer().append(className)
			.append('@')
			.append(Long.toHexString(id))
			.append("[")
			.append(getLockTypeString())
			.append("]")
			.toString();
	}
	
	/**
	 * @inheritDoc
	 */
	public boolean equals(Object o) {
		if (o instanceof ThreadSnapshot.Monitor) {
			ThreadSnapshot.Monitor m = (ThreadSnapshot.Monitor) o;
			// Accepts any ThreadSnapshot.Monitor, comparing by class name and ID only.
			return className.equals(m.getClassName()) && id == m.getID(); 
		}
		return false;
	}

	/**
	 * @inheritDoc
	 */
	public int hashCode() {
		return className.hashCode() + id;
	}

}
