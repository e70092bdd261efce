/*
 * Converts sender reports between fields and payload. deserialize turns the NTP seconds and
 * fraction into a Date. serialize turns the Date back, sets the report count in the first byte and
 * appends each block's bytes. The report blocks are held in RTCPReportPacket and reached through
 * its getter and setter.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

import java.util.ArrayList;
import java.util.Date;

/**
 * A sender report (RFC 3550 section 6.4.1): sender SSRC, 64-bit NTP time, RTP timestamp, sent
 * packet and octet counts, then the report blocks.
 */
public class RTCPSrPacket extends RTCPReportPacket
{
    // Seconds from 1900-01-01, where NTP time starts, to 1970-01-01.
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    /**
     * Held as a Date, so NTP precision below one millisecond is lost on parsing.
     */
    private Date _timestamp;
    private long _rtpTimestamp;
    private long _packetCount;
    private long _octetCount;

    public RTCPSrPacket(long synchronizationSource, Date timestamp, long rtpTimestamp, long packetCount, long octetCount)
    {
        setSynchronizationSource(synchronizationSource);
        _timestamp = timestamp;
        _rtpTimestamp = rtpTimestamp;
        _packetCount = packetCount;
        _octetCount = octetCount;
    }

    RTCPSrPacket() { }

    /**
     * The wall-clock time of the report, to the millisecond.
     */
    public Date getTimestamp()
    {
        return _timestamp;
    }

    /**
     * Reads as many report blocks as the count says and the payload holds.
     */
    @Override
    protected void deserialize()
    {
        byte[] payload = getPayload();
        setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(payload, 0));
        long seconds = BitAssistant.toLongFromIntegerNetwork(payload, 4);
        long fraction = BitAssistant.toLongFromIntegerNetwork(payload, 8);
        // The fraction is scaled to milliseconds with rounding: 0x80000000 is half a second, and
        // 0x80000000 * 1000 + 2^31 shifted right by 32 gives 500.
        _timestamp = new Date((seconds - NTP_EPOCH_OFFSET) * 1000 + ((fraction * 1000 + 0x80000000L) >>> 32));
        _rtpTimestamp = BitAssistant.toLongFromIntegerNetwork(payload, 12);
        _packetCount = BitAssistant.toLongFromIntegerNetwork(payload, 16);
        _octetCount = BitAssistant.toLongFromIntegerNetwork(payload, 20);
        ArrayList<RTCPReportBlock> reportBlocks = new ArrayList<RTCPReportBlock>();
        // Stops at whichever comes first, the count or the end of the payload, so a short payload
        // gives fewer blocks instead of failing.
        for (int offset = 24; reportBlocks.size() < getFirstByte() && offset + 24 <= payload.length; offset += 24)
        {
            reportBlocks.add(RTCPReportBlock.parseBytes(BitAssistant.subArray(payload, offset, 24)));
        }
        setReportBlocks(reportBlocks.toArray(new RTCPReportBlock[0]));
    }

    @Override
    protected void serialize()
    {
        long milliseconds = _timestamp.getTime();
        ByteCollection bytes = new ByteCollection(BitAssistant.getIntegerBytesFromLongNetwork(getSynchronizationSource()));
        // floorDiv and floorMod keep the fraction non-negative for dates before 1970: -1 ms
        // becomes second -1 plus 999 ms.
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(Math.floorDiv(milliseconds, 1000L) + NTP_EPOCH_OFFSET));
        // A millisecond count becomes a 32-bit fraction: 500 gives 2^31, which parses back as 500.
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork((Math.floorMod(milliseconds, 1000L) << 32) / 1000));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_rtpTimestamp));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_packetCount));
        bytes.addRange(BitAssistant.getIntegerBytesFromLongNetwork(_octetCount));
        RTCPReportBlock[] reportBlocks = (getReportBlocks() == null) ? new RTCPReportBlock[0] : getReportBlocks();
        // The count must be set before getBytes frames the header. Only its low five bits are
        // written, so at most 31 blocks are counted.
        setFirstByte((byte)reportBlocks.length);
        for (RTCPReportBlock reportBlock : reportBlocks)
        {
            bytes.addRange(reportBlock.getBytes());
        }
        setPayload(bytes.toArray());
    }
}
