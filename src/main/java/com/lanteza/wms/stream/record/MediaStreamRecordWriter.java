/*
 * Queues batches of audio, video and data packets with their time lists, an audio/video list and
 * two flags, then drains them in FIFO order to an IMediaWriter when run executes. add wraps each
 * batch in a map and appends it; run takes the head under this object's monitor and writes it
 * after releasing the monitor. When the queue is empty, run clears running, calls notify and
 * returns. After writing a batch flagged lastChunk, run stores the writer's duration.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable {
	/**
	 * Set false by run inside the monitor when the queue empties; the only other writer is
	 * setRunning.
	 */
	boolean running = false;

	private IMediaStream stream = null;

	private List pending = null;

	private long duration = 0;

	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer) {
		this.stream = stream;
		pending = new ArrayList();
		this.writer = writer;
	}

	public void run() {

		try {
			while (true) {
				List audioPackets = null;
				List audioTimes = null;
				List videoPackets = null;
				List videoTimes = null;
				List dataPackets = null;
				List dataTimes = null;
				List audioVideoList = null;
				boolean keyFrame = false;
				boolean lastChunk = false;
				synchronized (this) {
					// An empty queue ends the loop: running becomes false and notify wakes one
					// thread waiting on this object.
					if (pending.size() <= 0) {
						running = false;
						notify();
						return;
					}
					Map map = (Map) pending.get(0);
					audioPackets = (List) map.get(Base64.regionMatches("", 72 + 42));
					audioTimes = (List) map.get(Base64.regionMatches("", 609 / 144));
					videoPackets = (List) map.get(Base64.regionMatches("", 104 + 106));
					videoTimes = (List) map.get(Base64.regionMatches("", 17 * 51));
					dataPackets = (List) map.get(FileChunk.getChars(21 - -54, ""));
					dataTimes = (List) map.get(Base64.regionMatches("", 55 - -24));
					audioVideoList = (List) map.get(Base64.regionMatches("", 25 * 55));
					keyFrame = ((Boolean) map.get(Base64.regionMatches("", -33 - -30))).booleanValue();
					lastChunk = ((Boolean) map.get(FileChunk.getChars(-22 - 40, ""))).booleanValue();
					// The head is removed before the monitor is released, so run writes each taken
					// batch once.
					pending.remove(0);
				}
				// The write happens outside the monitor.
				writer.writePackets(audioPackets, audioTimes, videoPackets, videoTimes, dataPackets, dataTimes, audioVideoList, keyFrame, lastChunk);
				// Only a batch marked lastChunk updates duration; earlier batches leave the
				// previous value unchanged.
				if (lastChunk)
					duration = writer.getDuration();
			}
		} catch (Exception e) {
			// Any exception ends the loop; the message is logged with the exception text and the
			// stack trace is printed.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.getChars(1130 / 193, "") + e.toString());
			e.printStackTrace();
		}
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void add(List audioPackets, List audioTimes, List videoPackets, List videoTimes, List dataPackets, List dataTimes, List audioVideoList, boolean keyFrame, boolean lastChunk) {
		// Each batch gets its own map holding the caller's list references, and the flags are
		// boxed as Boolean because run unboxes them with booleanValue.
		Map map = new HashMap();
		map.put(Base64.regionMatches("", 4 - 26), audioPackets);
		map.put(FileChunk.getChars(234 / 37, ""), audioTimes);
		map.put(Base64.regionMatches("", 1077 / 158), videoPackets);
		map.put(FileChunk.getChars(-17 - 16, ""), videoTimes);
		map.put(Base64.regionMatches("", 49 * 33), dataPackets);
		map.put(FileChunk.getChars(446 / 80, ""), dataTimes);
		map.put(FileChunk.getChars(-28 - 31, ""), audioVideoList);
		map.put(Base64.regionMatches("", 115 + 57), new Boolean(keyFrame));
		map.put(FileChunk.getChars(129 / 34, ""), new Boolean(lastChunk));
		pending.add(map);
	}

}
