/*
 * Stand-in for the original VM's natives of bea.jmapi.CPUImpl: a CPU's load from /proc/stat, its clock frequency
 * from cpufreq in /sys or from /proc/cpuinfo.
 */
package vmstub;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class CPUImplNatives {

	public static double getLoad(Object cpu, int idx) {
		return MachineImplNatives.load(idx + 1);
	}

	/** In Hz; 0 when the host tells no frequency. */
	public static long getClockFrequency(Object cpu) {
		int idx;
		try {
			Field f = cpu.getClass().getDeclaredField("index");
			f.setAccessible(true);
			idx = f.getInt(cpu);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		try {
			for (String name : new String[] { "scaling_cur_freq", "cpuinfo_max_freq" }) {
				Path p = Paths.get("/sys/devices/system/cpu/cpu" + idx + "/cpufreq/" + name);
				if (Files.isReadable(p)) {
					return Long.parseLong(new String(Files.readAllBytes(p)).trim()) * 1000L;
				}
			}
			int processor = -1;
			for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
				if (line.startsWith("processor")) {
					processor = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
				} else if (processor == idx && line.startsWith("cpu MHz")) {
					return (long) (Double.parseDouble(line.substring(line.indexOf(':') + 1).trim()) * 1000000.0);
				}
			}
		} catch (Exception e) {
			return 0;
		}
		return 0;
	}
}
