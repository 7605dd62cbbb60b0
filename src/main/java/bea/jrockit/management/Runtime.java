/*
 * Reports per-CPU descriptions and loads, overall and JVM-generated CPU load, and reads or
 * suggests the process's CPU affinity through the JVM's machine model. Affinity travels as an int
 * array used as a bitmask: bit i of element k stands for the CPU at index 32*k+i in the machine's
 * CPU list, so both affinity methods rely on that list's order.
 */
package bea.jrockit.management;

import com.bea.jvm.CPU;
import com.bea.jvm.Machine;
import com.bea.jvm.NotAvailableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Runtime extends BeanBase implements RuntimeMBean
{
	private final Machine machine = jvm.getMachine();
	
	public Runtime(JVMManagement mgmt)
	{
		super(mgmt);
	}
	
	public String[] getCPUDescriptions()
	{
	    List<?> cpus = machine.getCPUs(); 
	    String[] descs = new String[cpus.size()];
    	int n = 0;
	    for (Iterator<?> i = cpus.iterator();i.hasNext();)
	    {
	    	CPU cpu = (CPU)i.next();
	    	descs[n++] = cpu.getDescription();
	    }
	    return descs;
	}
	
	public double[] getCPULoads()
	{
	    List<?> cpus = machine.getCPUs();
	    double[] res = new double[cpus.size()];
	    int n = 0;
	    for (Iterator<?> i = cpus.iterator();i.hasNext();)
	    {
	    	CPU cpu = (CPU)i.next();
	    	res[n++] = cpu.getLoad();
	    }
	    return res;
	}
	
	public double getCPULoad()
	{
		// The overall CPU load and the system load average both return the same machine value.
		return getSystemLoadAverage();
	}
	
	public double getVMGeneratedCPULoad()
	{
		return jvm.getJVMLoad();
	}
	
	public double getSystemLoadAverage()
	{
		return machine.getCPULoad();
	}	
	
	public void setProcessAffinity(int[] bitmask)
	{
		checkControlAccess();

		List<?> cpus = machine.getCPUs();
		int noOfProcessors = cpus.size();

		// The mask must cover every CPU: 40 CPUs need (40+31)/32 = 2 ints, so a one-int array is
		// rejected.
		if (bitmask.length * 32 <  noOfProcessors)
			throw new IllegalArgumentException(
			"Minimum required array length: " + ((noOfProcessors + 31) / 32));

		List<CPU> cpusToUse = 
			new ArrayList<CPU>(32 * bitmask.length + 16);

		for (int maskPos = 0; maskPos < bitmask.length; maskPos++) 
		{
			for (int i = 0;i < 32; i++)			
			{
				// Widening to long keeps bit 31 positive: for i = 31 and an element with its sign
				// bit set, the AND is 2147483648 rather than a negative int, so the > 0 test still
				// picks that CPU.
				long currentBitValue = 
					(long) Math.pow(2, i) & bitmask[maskPos];

				if (currentBitValue > 0) {
					int cpuPos = 32 * maskPos + i;
					// A set bit past the last CPU is rejected; e.g. bit 8 of element 1 names CPU
					// 40, which a 40-CPU machine lacks.
					if (cpus.size() <= cpuPos)
						throw new IllegalArgumentException(
						"invalid cpu " + cpuPos);

					cpusToUse.add((CPU)cpus.get(cpuPos));
				}
			}
		}
		// An all-zero mask suggests nothing and returns without error.
		if (cpusToUse.size() > 0)
			try 
			{
				jvm.suggestProcessAffinity(cpusToUse);
			}
			catch (NotAvailableException e)
			{
				throw new UnsupportedOperationException(e.getMessage());
			}
	}

	public int[] getProcessAffinity()
	{
		List<?> cpus = machine.getCPUs();
		int noOfProcessors = cpus.size();
		int[] bitMask = new int[(noOfProcessors + 31) / 32];

		try 
		{
			Collection<?> activeCpus = jvm.getProcessAffinity();
			for (int i = 0; i < cpus.size(); i++)
			{
				// Each CPU in the current affinity sets its bit; e.g. CPU 33 sets bit 1 of element
				// 1, and CPU 31 makes element 0 negative.
				bitMask[i/32] |= activeCpus.contains(cpus.get(i)) ? 
						1 << (i % 32) : 0;
			}

			return bitMask;
		}
		catch (NotAvailableException e)
		{
			throw new UnsupportedOperationException(e.getMessage());
		}
	}
}
