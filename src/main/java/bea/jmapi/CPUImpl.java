package bea.jmapi;

import com.bea.jvm.CPU;

/**
 * Each CPUImpl object represents a processor.
 *
 */
public class CPUImpl extends JVMComponentImpl implements CPU
{
    public CPUImpl (JVMImpl jvm, String desc, int idx)
    {
        super (jvm);
        this.index = idx;
        this.desc = desc;
    }

    int getIndex ()
    {
        return index;
    }

    /**
     * The index selects which processor the native side reports on.
     */
    private native double getLoad (int idx);

    /**
     * Returns the load for the represented CPU.
     *
     * @return CPU load
     */
    public double getLoad ()  { return getLoad (index); }

    /**
     * Returns the clock frequency for the represented CPU.
     *
     * @return clock frequency of this CPU in Hz
     */
    public native long getClockFrequency ();

    public String toString ()
    {
        return desc + "@" + (getClockFrequency() / 1000000) + "Mhz";
    }

    private final int index;
    private final String desc;
}
