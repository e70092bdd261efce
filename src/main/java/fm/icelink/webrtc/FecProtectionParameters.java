/*
 * Plain holder that FecProducer reads. fecRate feeds FecContext.getNumberOfFecPackets and the
 * early-generation checks. useUepProtection turns on the important-packet masks. maxFecFrames
 * forces generation after that many frames.
 */
package fm.icelink.webrtc;

/**
 * How much FEC a FecProducer adds: the rate in 256ths of the media packet count (0-255), whether
 * the first partition gets unequal (extra) protection, and how many frames one FEC group spans.
 */
public class FecProtectionParameters
{
    private int fecRate;
    private boolean useUepProtection;
    /**
     * A value of 0 never equals the frame count, which is raised before the compare, so groups
     * then end only by the overhead rule.
     */
    private int maxFecFrames;

    public int getFecRate()
    {
        return fecRate;
    }

    public void setFecRate(int fecRate)
    {
        this.fecRate = fecRate;
    }

    public boolean getUseUepProtection()
    {
        return useUepProtection;
    }

    public void setUseUepProtection(boolean useUepProtection)
    {
        this.useUepProtection = useUepProtection;
    }

    public int getMaxFecFrames()
    {
        return maxFecFrames;
    }

    public void setMaxFecFrames(int maxFecFrames)
    {
        this.maxFecFrames = maxFecFrames;
    }
}
