/*
 * Stream calls play on a timer until it returns false, then closes the provider. seek and
 * setDuration take milliseconds.
 */
package com.lanteza.wms.stream.publish;

/** A source of packets for a server-side Stream: a file or another live stream. */
public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public boolean seek(long timecode);
	public void close();
	public void setDuration(long duration);
	public void setSendOnMetadata(boolean sendOnMetadata);
}
