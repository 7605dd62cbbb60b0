/*
 * Stand-in for the original VM's natives of bea.jmapi.MachineImpl: the CPUs and their load from /proc/stat, the
 * physical memory of this machine from the operating system bean.
 */
package vmstub;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.bea.jvm.NotAvailableException;

public final class MachineImplNatives {

	/** Least time between two load samples, in nanoseconds. */
	static final long INTERVAL = 100000000L;

	/** Rows of /proc/stat: the sum of all CPUs first, then CPU 0, 1, ... */
	private static long[][] previous, last;

	private static long lastTime;

	private static com.sun.management.OperatingSystemMXBean os() {
		return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	}

	public static int getNumCPUS(Object machine) {
		return cpuCount();
	}

	public static long getTotalPhysicalMemory(Object machine) {
		return os().getTotalMemorySize();
	}

	public static long getUsedPhysicalMemory(Object machine) {
		com.sun.management.OperatingSystemMXBean os = os();
		return os.getTotalMemorySize() - os.getFreeMemorySize();
	}

	public static double getCPULoad(Object machine) {
		return load(0);
	}

	/** The number of cpuN lines in /proc/stat. */
	static int cpuCount() {
		return readStat().length - 1;
	}

	static void pause() {
		try {
			Thread.sleep(INTERVAL / 1000000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The busy share of a row of /proc/stat between the last two samples. Samples are at least INTERVAL apart; the
	 * first call takes two.
	 */
	static synchronized double load(int row) {
		long now = System.nanoTime();
		if (last == null || now - lastTime >= INTERVAL) {
			previous = last;
			last = readStat();
			lastTime = now;
		}
		if (previous == null) {
			pause();
			previous = last;
			last = readStat();
			lastTime = System.nanoTime();
		}
		if (row >= last.length || row >= previous.length) {
			throw new NotAvailableException("No such CPU: " + (row - 1));
		}
		long[] a = previous[row];
		long[] b = last[row];
		long total = 0;
		long idle = 0;
		for (int i = 0; i < b.length && i < a.length; i++) {
			total += b[i] - a[i];
			// idle and iowait
			if (i == 3 || i == 4) {
				idle += b[i] - a[i];
			}
		}
		return total <= 0 ? 0.0 : (double) (total - idle) / total;
	}

	private static long[][] readStat() {
		List<long[]> rows = new ArrayList<long[]>();
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/stat"))) {
				if (!line.startsWith("cpu")) {
					continue;
				}
				String[] f = line.trim().split("\\s+");
				long[] row = new long[f.length - 1];
				for (int i = 0; i < row.length; i++) {
					row[i] = Long.parseLong(f[i + 1]);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			throw new NotAvailableException(e.getMessage());
		}
		return rows.toArray(new long[rows.size()][]);
	}
}
