/*
 * Plays a stored media file to a Publisher at real-time pace. The constructor splits the stream
 * name into a path and an extension and opens a media reader chosen by that extension. seek()
 * positions the reader and records the seek timecode as the new zero point. Each play() call asks
 * the reader for packets up to seek timecode plus elapsed wall-clock time. It rebases each packet
 * on the seek point, adds timeOffset, and forwards it by type, emitting file metadata once before
 * the first packet.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String streamPath = FileChunk.getChars(40 - 25, "");
	private String streamExtension = Base64.regionMatches("", -59 - 18);
	private long timeOffset = 0;
	private long playStartTime = -1;
	private Publisher publisher = null;
	/**
	 * Zero point for outgoing timecodes and base of the pacing clock; set by a successful seek.
	 */
	private long seekTimecode = 0;

	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private long streamPositions[];
	private boolean debug = false;
	private long duration = 0;

	/**
	 * Cleared after the first packet reaches the metadata step, so metadata is emitted at most
	 * once.
	 */
	private boolean metadataPending = true;

	/**
	 * Any failure is logged rather than thrown, which can leave reader and cursor null.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		try
		{
			String tempParts[] = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(-47 - 26, ""));
			streamName = tempParts[0];
			String detectedType = tempParts[1];

			int colonPos = streamName.indexOf(FileChunk.getChars(24 + 43, ""));
			boolean hasEqualSeperator = colonPos >= 0 ? true : false;
			colonPos = streamName.indexOf("");
			if (!hasEqualSeperator && colonPos >= 0)
			{
				streamName.substring(colonPos+1);
				streamName = streamName.substring(0, colonPos);
			}

			this.streamPath = streamName;
			this.streamExtension = detectedType;

			// Returns null when no reader is registered for the extension.
			reader = openReader(publisher.getAppInstance());

			cursor = new PlaylistCursor();
			// Passed to the reader on every writePackets call in play().
			streamPositions = new long[8];

			debug = (WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.regionMatches("", 25 * 31)+e.toString());
		}
	}

	/**
	 * The reader is looked up by the lowercased extension, initialised with the publisher's stream
	 * and the application's storage path, then opened on streamPath.
	 */
	private final IMediaReader openReader(IApplicationInstance appInstance)
	{
		IMediaReader mediaReader = null;

		String readerName = streamExtension.toLowerCase();

		mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), readerName);

		if (mediaReader != null)
		{
			String storagePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, publisher.getStream(), streamExtension, storagePath, streamPath);
			mediaReader.open(storagePath, streamPath);
		}

		return mediaReader;
	}

	/**
	 * Uses seek mode 3.
	 */
	public boolean seek(long timecode)
	{
		return seek(timecode, 3);
	}

	public boolean seek(long timecode, int mode)
	{
		boolean ret = false;

		if (reader.isOpen())
		{
			// A null result means the seek failed; the reader position and seekTimecode stay
			// unchanged.
			PlaylistSeekResult seekFrameResults = reader.seek(timecode, mode);

			if (seekFrameResults != null)
			{
				long seekTCTemp = 0;
				// The switch value is the constant 1, so the first case always runs whatever mode
				// was passed. It uses the video stream position when that is present and valid,
				// and otherwise the general one.
				switch(1)
				{
					case 1:
						if (seekFrameResults.getVideoStreamPos() != null && seekFrameResults.getVideoStreamPos().isValid())
						{
							seekTCTemp = seekFrameResults.getResultVideoTimecode();
							reader.setStreamPosition(seekFrameResults.getVideoStreamPos());
							break;
						}
						seekTCTemp = seekFrameResults.getResultTimecode();
						reader.setStreamPosition(seekFrameResults.getStreamPos());
						break;
					case 3:
						seekTCTemp = seekFrameResults.getResultTimecode();
						reader.setStreamPosition(seekFrameResults.getStreamPos());
						break;
					case 4:
						seekTCTemp = seekFrameResults.getResultTimecode();
						reader.setStreamPosition(seekFrameResults.getStreamPos());
						break;
				}
				seekTimecode = seekTCTemp;
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Returns false once the reader reports its end, passes the duration, or is not open. An
	 * exception is logged and the current value is returned.
	 */
	public boolean play(Publisher publisher)
	{
		boolean playing = true;

		if (playStartTime == -1)
			playStartTime = System.currentTimeMillis();

		try
		{
			long systemTime = System.currentTimeMillis();
			// Example: after a seek to 10000 and 2500 ms of playback, playTC is 12500, so the
			// reader writes packets only up to 12500 and later ones wait for a later call.
			long playTC = seekTimecode + (systemTime - playStartTime);

			if (reader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();

				writeControl.setMaxTC(playTC);

				List<AMFPacket> packetList = new ArrayList<AMFPacket>();
				reader.writePackets(packetList, cursor, writeControl, writeResults, streamPositions, null);

				// Set before the packets are forwarded, so the final batch is still sent on the
				// call that reaches the end.
				playing = !writeResults.isHitEnd();

				for(AMFPacket packet : packetList)
				{
					// Packets before the seek point, which the reader may return because it
					// positioned on a key frame, are skipped.
					long timecode = packet.getAbsTimecode()-seekTimecode;

					if( timecode < 0 )
						continue;

					long timecode2 = timecode + timeOffset;

					// Duration is compared with the rebased timecode, not wall time; the first
					// packet past it stops playback and is not sent.
					if (duration > 0 && timecode > duration)
					{
						playing = false;
						break;
					}

					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metaDataBuffers = reader.getMetadata();
								for(ByteBuffer metaBuffer : metaDataBuffers)
								{
									// The full backing array of each buffer is sent, using its
									// length rather than the buffer's limit.
									byte data[] = metaBuffer.array();

									if (data == null)
										continue;

									if(debug)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches("", 52 + 41)+timecode2);
									publisher.addDataData(data, data.length, timecode2);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.regionMatches("", 56 - 7)+e.toString());
								e.printStackTrace();
							}
						}
						metadataPending = false;
					}

					switch( packet.getType() )
					{
						case 9: //video

							if(debug)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.getChars(-44 - -51, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+timecode2);

							publisher.addVideoData(packet.getData(), packet.getSize(), timecode2);
							break;
						case 8: //audio

							if(debug)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches("", 1557 / 230)+timecode2);

							publisher.addAudioData(packet.getData(), packet.getSize(), timecode2);
							break;
						case 15: //data
						case 18: //data
							if(debug)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches("", 99 + 109)+timecode2);
							publisher.addDataData(packet.getData(), packet.getSize(), timecode2);
							break;
						default:
							break;
					}
				}
			}
			else
				playing = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.regionMatches("", 351 / 101)+e.toString());
			e.printStackTrace();
		}

		return playing;
	}

	/**
	 * Closing twice is harmless because the reader reference is cleared.
	 */
	public void close()
	{
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.getChars(-38 + 117, "")+e.toString());
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * play() only initialises playStartTime while it is still -1, so a value set here becomes the
	 * base of the pacing clock.
	 */
	public void setRealTimeStartTime(long playStartTime)
	{
		this.playStartTime = playStartTime;
	}

}
