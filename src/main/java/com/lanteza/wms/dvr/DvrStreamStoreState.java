/*
 * Holds five flags for a DVR stream store and converts them to and from a two-byte form: a version
 * byte of 1 followed by one bitfield byte. serialize and deserialize share bit positions: 0x01
 * recording, 0x02 recording paused, 0x04 live, 0x08 can record, 0x10 can play. Both directions
 * catch any exception, log it and print the stack trace; deserialize then returns null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;

	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecord;
	private boolean canPlay;

	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	/**
	 * @param recording the recording to set
	 */
	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	/**
	 * @param recordingPaused the recordingPaused to set
	 */
	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	/**
	 * @param live the live to set
	 */
	public void setLive(boolean live)
	{
		this.live = live;
	}

	/**
	 * @return the recording
	 */
	public boolean isRecording()
	{
		return recording;
	}

	/**
	 * @return the recordingPaused
	 */
	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	/**
	 * @return the live
	 */
	public boolean isLive()
	{
		return live;
	}

	/**
	 * Returns the same field as isCanRecord.
	 */
	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}

	/**
	 * Yields exactly two bytes; for example recording with canPlay gives 0x01 then 0x11.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(new DataOutputStream(out));
		return out.toByteArray();
	}

	/**
	 * Writes to the caller's stream without flushing or closing it, and reports failures only
	 * through the log.
	 */
	public void serialize(DataOutputStream out)
	{
		try
		{
			// version 1
			out.writeByte(1);

			// one bit per flag
			byte bitfield = 0;
			// Each flag owns a distinct bit, so adding equals OR; recording, live and canPlay give
			// 0x01 + 0x04 + 0x10 = 0x15, and the maximum 0x1F fits in a byte.
			bitfield += recording ? 0x01 : 0x0;
			bitfield += recordingPaused ? 0x02 : 0x0;
			bitfield += live ? 0x04 : 0x0;
			bitfield += canRecord ? 0x08 : 0x0;
			bitfield += canPlay ? 0x10 : 0x0;
			out.writeByte(bitfield);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(74 + 32, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static DvrStreamStoreState deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}

	/**
	 * Reads two bytes from the buffer's current position and advances it; fewer than two remaining
	 * raises an underflow that is caught and turns into null.
	 */
	public static DvrStreamStoreState deserialize(ByteBuffer bb)
	{

		try
		{
			// The version is read only to step past it, so every input is decoded with the version
			// 1 layout.
			@SuppressWarnings("unused")
			byte version = bb.get();

			boolean recording;
			boolean recordingPaused;
			boolean live;
			boolean canRecord;
			boolean canPlay;

			// Bits above 0x10 are ignored; 0x15 decodes to recording, live and canPlay true, the
			// other two false.
			byte bitField = bb.get();
			recording = (bitField & 0x01) != 0;
			recordingPaused = (bitField & 0x02) != 0;
			live = (bitField & 0x04) != 0;
			canRecord = (bitField & 0x08) != 0;
			canPlay = (bitField & 0x10) != 0;

			return new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(1108 / 187, "") + e.toString());
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches("", 37 * 57), recording, recordingPaused, live, canRecord, canPlay);
	}
}
