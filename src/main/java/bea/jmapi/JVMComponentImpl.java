package bea.jmapi;

import com.bea.jvm.JVM;
import com.bea.jvm.JVMComponent;

public abstract class JVMComponentImpl extends NativeInterfaceClient implements JVMComponent {
	
	/**
	 * Kept as JVMImpl so subclasses can reach implementation members without casting.
	 */
	protected JVMImpl jvm;
	
	protected JVMComponentImpl( JVMImpl jvm ) {
		super( jvm );
		this.jvm = jvm;		
	}
	
	/**
	 * A description of this object. This is usually the same as toString() but
	 * may contain extra information.
	 */	 
	public String getDescription() {
		return toString();
	}
	
	/**
	 * The JVM that this component belongs to.
	 */
	public JVM getJVM() {
		return jvm;
	}
}
