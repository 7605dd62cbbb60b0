package com.bea.jvm;

/**
 * Interface for the components of a JVM, like Operating 
 * System and similar. An object deriving from this interface
 * will have an association to the JVM that deploys the 
 * subinterface.
 * 
 */

public interface JVMComponent extends com.bea.jvm.Describable {
	 /**
	  * The JVM handle that identifies the selected JVM.
	  * @return <b>com.bea.jvm.JVM</b> JVM handle for the vm that this 
	  *    	    component belongs to.
	  **/
	public abstract com.bea.jvm.JVM getJVM();
}
