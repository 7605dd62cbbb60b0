/*
 * Stand-in for the original VM's natives of jrockit.vm.Reflect: the offsets of the VM's class blocks
 * (VmClassBlocks) and the VM offsets of fields in the layout that VmObjectModel computes per class.
 */
package vmstub;

import java.lang.reflect.Field;

public final class ReflectNatives {

	private ReflectNatives() {
	}

	public static int offset(int what) {
		return VmClassBlocks.offset(what);
	}

	public static long getFieldOffset(Field f) {
		return VmObjectModel.fieldOffset(f);
	}
}
