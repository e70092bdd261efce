/*
 * Abstract base for RTCP report packets, holding the synchronization source and an array of report
 * blocks that subclasses read and write in their serialize and deserialize methods.
 */
package fm.icelink;

public abstract class RTCPReportPacket extends RTCPPacket {

	/**
	 * Gets the report blocks.
	 */
	public RTCPReportBlock[] getReportBlocks() {
		return _reportBlocks;
	}
	private RTCPReportBlock[] _reportBlocks;

	/**
	 * Gets the synchronization source.
	 */
	public long getSynchronizationSource() {
		return _synchronizationSource;
	}
	private long _synchronizationSource;

	protected RTCPReportPacket() {
	}

	public void setReportBlocks(RTCPReportBlock[] value) {
		_reportBlocks = value;
	}

	public void setSynchronizationSource(long value) {
		_synchronizationSource = value;
	}
}
