package com.bea.jvm;

/**
 * Interface for the objects of the management API that can
 * describe themselves in a human-readable form.
 * 
 */
public interface Describable {
	/**
	 * A description of this object.
	 * @return <b>String</b> a human-readable description.
	 **/
	public abstract String getDescription();
}
