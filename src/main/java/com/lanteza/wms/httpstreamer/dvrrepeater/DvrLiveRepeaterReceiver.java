/*
 * Receives DVR repeater records that arrive as raw bytes on a live stream's video channel, gathers
 * them into blocks of allocationSize bytes, and applies each decoded block to the DVR stream
 * manager behind the stream's live packetizer. init works out the stream and packetizer names. The
 * first addVideoData call recreates the packetizer as a repeater edge, and later calls append
 * bytes to videoBuffer until videoLevel reaches allocationSize. A full buffer is decoded into a
 * DvrRepeaterHolder, whose repeater type picks a manifest, state, reset, purge or message action,
 * and then the buffer is dropped. Audio and data calls only count bytes, and close removes the
 * packetizer registered under the same names.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{

	private final static Class<DvrLiveRepeaterReceiver> loggerClass = DvrLiveRepeaterReceiver.class;
	/**
	 * Read from the DVR properties in init; when true, extra info lines are logged at each step.
	 */
	private boolean debug = false;
	private IMediaStream stream = null;
	/**
	 * Holds the block being assembled; it is null between blocks and is allocated again on the
	 * first call after a full block.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Makes resetPacketizer run once, on the first video call rather than in init.
	 */
	private boolean firstVideo = true;
	/**
	 * Limits the encryption and decode errors to a single logged line; nothing sets it back to
	 * true.
	 */
	private boolean logErrors = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;

		appInstance = stream.getStreams().getAppInstance();
		debug = appInstance.getDvrProperties().getPropertyBoolean(Base64.regionMatches("", 33 + 26), debug);

		streamName = this.stream.getName();
		// The parsed name is used as is when it lacks the marker string; otherwise it is decoded
		// from URL form, and the raw stream name is kept if decoding returns null.
		String sName = MediaCasterItem.parseIdString(streamName).getName();
		if (sName.indexOf(Base64.regionMatches("", 7 + 113)) < 0)
			streamName = sName;
		else
		{
			String tmpName = LiveMediaStreamURL.decodeURLToStreamName(sName);
			if (tmpName != null)
				streamName = tmpName;
		}
		
		packetizerName = this.stream.getLiveStreamPacketizer();
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 676 / 175), FileChunk.getChars(3 - -54, ""), getContextStr(), streamName, packetizerName));
	}

	@Override
	public void close()
	{
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 16 - -14), FileChunk.getChars(44 - 18, ""), getContextStr()));
		super.close();
		// Uses the names resolved in init, so init must have run before close.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
	
	private final void resetPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();
		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(602 / 111, ""), Base64.regionMatches("", 452 / 112), getContextStr(), streamName, packetizerName));
		// Holding the map's packetizer lock makes the remove and re-create one step for other
		// users of the map; passing true makes getLiveStreamPacketizer create a fresh instance
		// after the removal.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			// recreate the packetizer and mark it as a repeater edge
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Returns the shortfall against requiredLevel; for example, 100 required with 40 counted gives
	 * 60, and the result goes negative once the level passes the requirement.
	 */
	public int getAudioMissing(int requiredLevel)
	{
		return requiredLevel - super.audioLevel;
	}
	
	public int getDataMissing(int requiredLevel)
	{
		return requiredLevel - super.dataLevel;
	}
	
	public int getVideoMissing(int requiredLevel)
	{
		return requiredLevel - super.videoLevel;
	}
	
	public void addAudioData(byte[] buf, int offset, int length, int allocationSize, long timecode)
	{
		// Audio bytes are counted but not stored, and the level drops to 0 rather than to the
		// remainder; with allocationSize 100, adding 60 and then 50 reaches 110 and resets to 0.
		super.audioLevel+=length;
		if (super.audioLevel >= allocationSize)
		{
			super.audioLevel=0;
		}
	}
	
	public void addDataData(byte[] buf, int offset, int length, int allocationSize, long timecode)
	{
		super.dataLevel+=length;
		if (super.dataLevel >= allocationSize)
		{
			super.dataLevel=0;
		}
	}
	
	private final void allocateVideoBuffer(int allocationSize)
	{
		// Allocates only when no buffer exists, so the first call of each block fixes its size.
		if (this.videoBuffer == null)
		{
			this.videoBuffer = new byte[allocationSize];
			super.videoLevel=0;
		}
	}

	public void addVideoData(byte[] buf, int offset, int length, int allocationSize, long timecode)
	{
		if (firstVideo)
		{
			resetPacketizer();
			firstVideo = false;
		}
		allocateVideoBuffer(allocationSize);
		try
		{
			// Copies at the current fill level; if the copy throws, the error is logged but the
			// level below still advances by length.
			System.arraycopy(buf, offset, videoBuffer, super.videoLevel, length);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", -30 - 5), FileChunk.getChars(99 + 71, ""), getContextStr(), e.toString()));
		}
		super.videoLevel+=length;
		try
		{
			// A block is decoded only once the level reaches allocationSize; for example, with
			// allocationSize 1000, calls of 600 and 400 bytes reach 1000 on the second call.
			if (super.videoLevel >= allocationSize && this.videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				// Blocks are discarded unless the packetizer is a DvrStreamManagerBase.
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof DvrStreamManagerBase)
				{
					IDvrStreamManager streamManager = (DvrStreamManagerBase)liveStreamPacketizer;
					streamManager.touch(System.currentTimeMillis());

					String sharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
					// An encrypted-looking buffer with no shared secret configured is skipped, and
					// the error is logged at most once.
					if (DvrRepeaterHolder.sniffForEncryption(this.videoBuffer, 0, this.videoBuffer.length) && StringUtils.isEmpty(sharedSecret))
					{
						if (logErrors)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 7 * 5), FileChunk.getChars(-19 - 7, ""), getContextStr(), Base64.regionMatches("", 53 + 35)));
							logErrors = false;
						}
					}
					else
					{
						DvrRepeaterHolder rawDataHolder = DvrRepeaterHolder.deserialize(this.videoBuffer, 0, this.videoBuffer.length, sharedSecret);
						// A null result means the buffer could not be decoded; this is logged only
						// when a secret was set.
						if (rawDataHolder == null)
						{
							if (logErrors && !StringUtils.isEmpty(sharedSecret))
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 15 * 45), Base64.regionMatches("", 33 + 16), getContextStr(), FileChunk.getChars(763 / 135, "")));
								logErrors = false;
							}
						}
						else
						{
							String streamTimeName = rawDataHolder.getVersionedStreamName();
							
							if (debug)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-60 + 72, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(rawDataHolder.getRepeaterType()), rawDataHolder));

							// The repeater type code selects the stream-manager call, and unknown
							// codes are ignored.
							switch(rawDataHolder.getRepeaterType())
							{
								default:
									break;
								case 8:
									streamManager.initialManifestEnd(streamTimeName);
									break;
								case 4:
									streamManager.initialManifest(streamTimeName, rawDataHolder.getManifest());
									break;
								case 5:
									streamManager.addManifestEntries(streamTimeName, rawDataHolder.getManifestEntries());
									break;
								case 7:
									streamManager.stateChange(streamTimeName, rawDataHolder.getState());
									break;
								case 3:
									streamManager.resetStream();
									break;
								case 6:
								{
									DvrManifestEntryRangeGroup manifestRanges = rawDataHolder.getEntryRanges();
									if (debug)
										WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 287 / 85), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(rawDataHolder.getRepeaterType()), manifestRanges));
									streamManager.purgeManifestEntries(streamTimeName, manifestRanges);
									break;
								}
								case 100:
									String message = rawDataHolder.getRepeaterMessage();
									// One message constant re-creates the packetizer under the
									// lock, as resetPacketizer does, and rebinds the local
									// streamManager; another adds a heartbeat item.
									if(message.equals(FileChunk.getChars(11 + 89, "")))
									{
										synchronized(streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName, packetizerName);
											// recreate the packetizer and mark it as a repeater edge
											liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
											liveStreamPacketizer.setRepeaterEdge(true);
											streamManager = (IDvrStreamManager) liveStreamPacketizer;
										}
									}
									else if(message.equals(Base64.regionMatches("", 35 + 7)))
									{
										streamManager.addRepeaterHeartBeatItem();
									}
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(35 * 55, "") + e.toString());
			e.printStackTrace();
		}
		// Runs even after an exception above, so a full block is always dropped and the next call
		// starts a new buffer at level 0.
		if (super.videoLevel >= allocationSize)
		{
			super.videoLevel=0;
			this.videoBuffer = null;
		}
	}

	
	/**
	 * Builds the prefix used in log lines from the application, instance and stream names, or from
	 * a constant plus the stream name when init has not set appInstance.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		else
			contextStr = FileChunk.getChars(37 * 25, "")+streamName;
		return contextStr;
	}	

}
