/*
 * Records or publishes a stream by handing its lifecycle, packet and codec calls to a
 * RecordReceiver that the constructor creates and binds to this stream. init runs the superclass
 * setup first, then reads two boolean properties into the receiver, then calls the receiver's
 * init. Each add*Data method reads the inherited timecode and size for its track under the shared
 * lock, then passes that pair along with the packet. Size, length and logging values come from the
 * superclass when isPlay() holds, and from the receiver otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream {

	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord() {
		recordReceiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap streamMap, int layerId, WMSProperties props) {
		super.init(streamMap, layerId, props);

		// Both flags default to false when the property is absent, and both are applied before
		// recordReceiver.init() runs.
		boolean bVersionFile = getProperties().getPropertyBoolean(FileChunk.getChars(47 + 16, ""), false);
		boolean bWaitForVideoKeyFrame = getProperties().getPropertyBoolean(Base64.regionMatches("", 732 / 175), false);

		recordReceiver.setVersionFile(bVersionFile);
		recordReceiver.setWaitForVideoKeyFrame(bWaitForVideoKeyFrame);
		recordReceiver.init();
	}

	public void resetRecord() {
		recordReceiver.resetRecord();
	}

	/**
	 * Play is never served here: play always returns false, while reset, resetNoLookup and trim do
	 * nothing.
	 */
	public boolean play() {
		return false;
	}

	@Override
	public void reset() {
	}

	public void resetNoLookup() {
	}

	public void trim() {
	}

	// publish
	public void publish() {
		// The receiver publishes first, then the superclass reset runs directly, because this
		// class's own reset override is empty.
		recordReceiver.publish();
		super.reset();
	}

	public void startPublishing() {
		recordReceiver.startPublishing();
	}

	public void stopPublishing() {
		recordReceiver.stopPublishing();
	}

	public void startAudioPacket() {
		recordReceiver.startAudioPacket();
	}

	public void startVideoPacket() {
		recordReceiver.startVideoPacket();
	}

	public void startDataPacket() {
		recordReceiver.startDataPacket();
	}

	public void addVideoData(byte[] data, int dataLength, int rtpMarker) {
		long videoTC = 0;
		int videoSize = 0;

		// The timecode and size are copied together under the lock so they match each other; the
		// receiver call then runs outside the lock.
		synchronized (lock) {
			videoTC = super.videoTC;
			videoSize = super.videoSize;
		}

		recordReceiver.addVideoData(data, dataLength, rtpMarker, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int dataLength, int rtpMarker) {
		long dataTC = 0;
		int dataSize = 0;

		synchronized (lock) {
			dataTC = super.dataTC;
			dataSize = super.dataSize;
		}

		recordReceiver.addDataData(data, dataLength, rtpMarker, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int dataLength, int rtpMarker) {
		long audioTC = 0;
		int audioSize = 0;

		synchronized (lock) {
			audioTC = super.audioTC;
			audioSize = super.audioSize;
		}

		recordReceiver.addAudioData(data, dataLength, rtpMarker, audioSize, audioTC);
	}

	public int getPublishVideoCodecId() {
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId() {
		return recordReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId) {
		recordReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId) {
		recordReceiver.setAudioCodecId(codecId);
	}

	public void setVersionFile(boolean versionFile) {
		recordReceiver.setVersionFile(versionFile);
	}

	// metrics
	@Override
	public long size() {
		long size = 0;
		// A stream in play mode reports the superclass size; otherwise the receiver's recorded
		// size is used, and length follows the same split.
		if (isPlay()) {
			size = super.size();
		} else {
			size = recordReceiver.size();
		}
		return size;
	}

	@Override
	public double length() {
		double length = 0;
		if (isPlay()) {
			length = super.length();
		} else {
			length = recordReceiver.length();
		}

		return length;
	}

	public int getVideoMissing() {
		int dropped = 0;
		synchronized (lock) {
			// The inherited video size is read under the lock and passed to the receiver, which
			// returns the missing count from it.
			dropped = super.videoSize;
		}
		return recordReceiver.getVideoMissing(dropped);
	}

	public int getAudioMissing() {
		int dropped = 0;
		synchronized (lock) {
			dropped = super.audioSize;
		}
		return recordReceiver.getAudioMissing(dropped);
	}

	public int getDataMissing() {
		int dropped = 0;
		synchronized (lock) {
			dropped = super.dataSize;
		}
		return recordReceiver.getDataMissing(dropped);
	}

	@Override
	public void updateLoggingValues() {
		super.updateLoggingValues();
		// Receiver logging values are refreshed only for streams not in play mode, matching how
		// size and length choose their source.
		if (!isPlay())
			recordReceiver.updateLoggingValues();
	}
}
