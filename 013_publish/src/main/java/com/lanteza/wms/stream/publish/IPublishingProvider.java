package com.lanteza.wms.stream.publish;

/** A source of packets for a server-side Stream: a file or another live stream. */
public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public boolean seek(long timecode, int mode);
	public void close();
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStart);
	public void setSendOnMetadata(boolean sendOnMetadata);
}
