/*
 * Stand-in for the original VM's native of jrockit.vm.Reflect.IClassBlock: the class block of an object's class.
 */
package vmstub;

public final class Reflect_IClassBlockNatives {

	private Reflect_IClassBlockNatives() {
	}

	public static int getCB(Object o) {
		return VmClassBlocks.block(o.getClass());
	}
}
