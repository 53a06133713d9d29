/*
 * Receives a store's recording lifecycle events (start, pause, resume, reset and stop) plus time
 * resets that carry the time difference and a time map record.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public abstract void recordingStarted(IDvrStreamStore dvrStreamStore);
	public abstract void recordingPaused(IDvrStreamStore dvrStreamStore);
	public abstract void recordingResumed(IDvrStreamStore dvrStreamStore);
	public abstract void recordingReset(IDvrStreamStore dvrStreamStore);
	public abstract void recordingStopped(IDvrStreamStore dvrStreamStore);
	public abstract void timeReset(IDvrStreamStore dvrStreamStore, long diff, long correlationCode, TimeMapRecord rec);
}
