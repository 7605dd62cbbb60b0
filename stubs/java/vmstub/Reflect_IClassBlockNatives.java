/*
 * Stand-in for the original VM's natives of jrockit.vm.Reflect.IClassBlock: the class block of an object's class, and
 * the class block word (+0) of an object's header that Allocator writes in a thread's allocation area.
 */
package vmstub;

public final class Reflect_IClassBlockNatives {

	private Reflect_IClassBlockNatives() {
	}

	public static int getCB(Object o) {
		return VmClassBlocks.block(o.getClass());
	}

	public static void setCB(int o, int cb) {
		VmObjectModel.write(VmObjectModel.at(o), 4, cb);
	}
}
