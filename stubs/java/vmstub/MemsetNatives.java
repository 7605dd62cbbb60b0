/*
 * Stand-in for the original VM's native of jrockit.vm.Memset: fills n ints of an array with a pattern from a VM
 * byte offset (data at +16).
 */
package vmstub;

public final class MemsetNatives {

	private MemsetNatives() {
	}

	public static void memset(int pattern, Object dst, int offset, int n_ints) {
		for (int i = 0; i < n_ints; i++) {
			VmObjectModel.write(VmObjectModel.at(dst, offset + 4 * i), 4, pattern);
		}
	}
}
