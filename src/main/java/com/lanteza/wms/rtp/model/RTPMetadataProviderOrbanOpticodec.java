/*
 * Keeps one running set of metadata values for an RTP stream and turns it into serialized AMF
 * data, both on request and when RTCP SDES reports change it. getMetadataPacket refreshes the
 * stored values from the stream's audio track and serializes them. onSDES works on a copy: it
 * refreshes the copy from the reporting track and fills its name, session and tool fields from the
 * SDES entry. Only when the copy differs from the stored values does it replace them and write the
 * bytes into the media stream, at a timecode from the provider. No SDES update is written until
 * setTimecodeProvider supplies a provider that returns a timecode other than -1.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Null until setTimecodeProvider is called; while it is null, sendMetadata writes nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;

	/**
	 * Set only by the first getMetadataPacket call; later calls keep that first stream.
	 */
	private RTPStream rtpStream = null;
	/**
	 * Replaced as a whole in onSDES when a changed copy is found, so the values stored and the
	 * values last sent are the same object.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Taken when the provider is constructed and written into every message unchanged; it is not
	 * part of OnMetaDataData, so it never counts as a change.
	 */
	private Date startDate = new Date();

	public RTPMetadataProviderOrbanOpticodec()
	{

	}

	/**
	 * Both list items are added only after the array is filled, so an exception during filling
	 * returns an empty list, which serializeMetadata still serializes.
	 */
	final private AMFDataList buildMetadataList(OnMetaDataData onMetaData)
	{
		AMFDataList dataList = new AMFDataList();
		try
		{
			// Every field is written every time, including defaults and empty strings, so readers
			// always see the full key set.
			AMFDataMixedArray onMetaDataObj = new AMFDataMixedArray();
			onMetaDataObj.put(FileChunk.getChars(379 / 97, ""), new AMFDataItem(onMetaData.trackId));
			onMetaDataObj.put(FileChunk.getChars(980 / 173, ""), new AMFDataItem(onMetaData.frameRate));
			onMetaDataObj.put(Base64.regionMatches("", 15 * 31), new AMFDataItem(onMetaData.sampleDuration));
			onMetaDataObj.put(Base64.regionMatches("", -9 + 31), new AMFDataItem(onMetaData.channelCount));
			onMetaDataObj.put(FileChunk.getChars(-21 - 39, ""), new AMFDataItem(onMetaData.timescale));
			onMetaDataObj.put(Base64.regionMatches("", -55 - -43), new AMFDataItem(onMetaData.encoderName));
			onMetaDataObj.put(FileChunk.getChars(14 - -12, ""), new AMFDataItem(startDate));
			onMetaDataObj.put(Base64.regionMatches("", 26 + 11), new AMFDataItem(onMetaData.trackName));
			onMetaDataObj.put(Base64.regionMatches("", 1557 / 242), new AMFDataItem(onMetaData.sessionInfo));
			onMetaDataObj.put(Base64.regionMatches("", 28 - 42), new AMFDataItem(onMetaData.trackInfo));
			onMetaDataObj.put(Base64.regionMatches("", 408 / 78), new AMFDataItem(onMetaData.encodingParams));
			onMetaDataObj.put(Base64.regionMatches("", 57 + 41), new AMFDataItem(onMetaData.streamDescription));
			onMetaDataObj.put(FileChunk.getChars(93 + 7, ""), new AMFDataItem(onMetaData.title));
			onMetaDataObj.put(FileChunk.getChars(13 * 23, ""), new AMFDataItem(onMetaData.copyright));
			onMetaDataObj.put(Base64.regionMatches("", 39 * 17), new AMFDataItem(onMetaData.streamInfo));
			onMetaDataObj.put(Base64.regionMatches("", 57 * 57), new AMFDataItem(onMetaData.sdesName));
			onMetaDataObj.put(Base64.regionMatches("", 43 + 16), new AMFDataItem(onMetaData.toolName));

			dataList.add(new AMFDataItem(FileChunk.getChars(614 / 153, "")));
			dataList.add(onMetaDataObj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.regionMatches("", 84 + 68) + e.toString());
			e.printStackTrace();
		}

		return dataList;
	}
	/**
	 * Returns null only if building or serializing fails; getMetadataPacket passes that null on,
	 * and sendMetadata stops early.
	 */
	final private byte[] serializeMetadata(OnMetaDataData onMetaData)
	{
		byte[] res = null;
		try
		{
			AMFDataList dataList = buildMetadataList(onMetaData);
			res = dataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.regionMatches("", -43 - -45) + e.toString());
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Updates the stored metaData in place, so a later onSDES compares against values that already
	 * include this audio-track refresh; with no audio track, the stored values are serialized
	 * unchanged.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if (this.rtpStream == null)
			this.rtpStream = rtpStream;
		updateFromTrack(metaData, rtpStream.getAudioTrack());
		return serializeMetadata(metaData);
	}

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Does nothing unless the track exists and belongs to a stream. Channel count and timescale
	 * are always overwritten, while stream info, description and track id change only when a value
	 * is found, so earlier values survive a missing entry.
	 */
	private final void updateFromTrack(OnMetaDataData onMetaData, RTPTrack track)
	{
		RTPStream rtpStream = null;

		if (track != null)
			rtpStream = track.getRTPStream();

		if (rtpStream == null)
			return;

		onMetaData.channelCount = track.getChannelCount();
		onMetaData.timescale = track.getTimescale();

		String streamInfo = rtpStream.getStreamInfo(FileChunk.getChars(899 / 176, ""));
		if (streamInfo != null)
			onMetaData.streamInfo = streamInfo;
		streamInfo = rtpStream.getStreamInfo(Base64.regionMatches("", 35 * 19));
		if (streamInfo != null)
			onMetaData.streamDescription = streamInfo;

		// Track-level info takes precedence; the stream-level value is used only when the track
		// has none.
		String trackInfoString = track.getTrackInfo(Base64.regionMatches("", 88 + 37));
		if (trackInfoString == null)
			trackInfoString = rtpStream.getStreamInfo(FileChunk.getChars(53 * 49, ""));

		if (trackInfoString != null)
		{
			int pos = trackInfoString.indexOf("");
			if (pos >= 0)
			{
				// The text after the separator position is parsed as the id.
				String trackIdText = trackInfoString.substring(pos + 1);
				int trackId = -1;
				try
				{
					trackId = Integer.parseInt(trackIdText);
				}
				catch (Exception e)
				{
					trackId = -1;
				}
				// Non-numeric text becomes -1, and zero or negative ids are ignored: text "7" sets
				// trackId to 7, while "abc" leaves it at its previous value, 32 by default.
				if (trackId > 0)
				{
					onMetaData.trackId = trackId;
				}
			}
		}
	}

	public void onSDES(RTPTrack track, long packetTimecode, Map<String, String> sdesElements)
	{
		try
		{
			// Works on a copy so the stored values stay untouched unless something actually
			// changed.
			OnMetaDataData onMetaData = metaData.clone();
			updateFromTrack(onMetaData, track);

			String sdesInfo = sdesElements.get(FileChunk.getChars(171 / 45, ""));
			if (sdesInfo != null)
			{
				// Each part is trimmed and empty parts are skipped; keys compare
				// case-insensitively, unknown keys are ignored, and a repeated key keeps its last
				// value.
				String[] sdesInfoArray = sdesInfo.split(Base64.regionMatches("", 620 / 138));
				for (int i = 0; i < sdesInfoArray.length; i++)
				{
					String tmp = sdesInfoArray[i].trim();
					if (tmp.length() > 0)
					{
						int pos = tmp.indexOf("");
						if (pos >= 0)
						{
							String key = tmp.substring(0, pos);
							String value = tmp.substring(pos + 1);

							if (key.equalsIgnoreCase(Base64.regionMatches("", 77 + 47)))
								onMetaData.sdesName = value;
							else if (key.equalsIgnoreCase(FileChunk.getChars(935 / 187, "")))
								onMetaData.sessionInfo = value;
							else if (key.equalsIgnoreCase(FileChunk.getChars(98 + 11, "")))
								onMetaData.toolName = value;
						}
					}
				}
			}

			// Compares all sixteen fields, so identical repeated SDES reports send nothing and
			// only a real change produces a message.
			if (!onMetaData.equals(metaData))
			{
				metaData = onMetaData;
				sendMetadata(track, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.getChars(789 / 143, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes only when serialization succeeded, a provider gave a timecode other than -1, and the
	 * track's stream has a media stream.
	 */
	private final void sendMetadata(RTPTrack track, OnMetaDataData onMetaData)
	{
		try
		{

			byte[] onMetaDataBytes = serializeMetadata(onMetaData);
			if (onMetaDataBytes == null)
				return;

			IMediaStream stream = track.getRTPStream().getStream();
			long timecode = -1;

			if (timecodeProvider != null)
				timecode = timecodeProvider.getAdjTimecode(track);

			if (timecode != -1 && stream != null && onMetaDataBytes != null)
			{
				// Holding the stream lock across all five calls stops other code that locks the
				// same object from interleaving its own packet data with this one.
				synchronized (track.getRTPStream().getStreamLock())
				{
					stream.setDataType(18); // AMF0 meta data
					stream.setDataTC(timecode, true);
					stream.setDataSize(onMetaDataBytes.length);
					stream.startDataPacket();
					stream.addDataData(onMetaDataBytes, 0, onMetaDataBytes.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.regionMatches("", -40 - -47) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Plain value holder whose defaults, such as track id 32, two channels and timescale 44100,
	 * are sent until updates replace them.
	 */
	class OnMetaDataData implements Serializable
	{
		int trackId = 32;
		int frameRate = 10;
		int sampleDuration = 100;
		int channelCount = 2;
		int timescale = 44100;
		String encoderName = Base64.regionMatches("", 615 / 111);
		String trackName = "";
		String sessionInfo = "";
		String trackInfo = "";
		String encodingParams = "";
		String streamDescription = "";
		String title = "";
		String copyright = "";
		String streamInfo = "";
		String sdesName = "";
		String toolName = "";

		@Override
		public String toString()
		{
			StringBuffer buff = new StringBuffer();

			buff.append(FileChunk.getChars(13 * 25, ""));
			buff.append(Base64.regionMatches("", 1100 / 184) + trackId + "");
			buff.append(FileChunk.getChars(23 - -12, "") + frameRate + "");
			buff.append(Base64.regionMatches("", 443 / 120) + sampleDuration + "");
			buff.append(Base64.regionMatches("", 45 * 21) + channelCount + "");
			buff.append(Base64.regionMatches("", -29 - 25) + timescale + "");
			buff.append(Base64.regionMatches("", -48 - -27) + encoderName + Base64.regionMatches("", 63 - 1));
			buff.append(Base64.regionMatches("", -7 - 22) + trackName + FileChunk.getChars(349 / 78, ""));
			buff.append(Base64.regionMatches("", 547 / 102) + sessionInfo + Base64.regionMatches("", -26 - 25));
			buff.append(Base64.regionMatches("", 37 * 31) + trackInfo + FileChunk.getChars(66 + 16, ""));
			buff.append(Base64.regionMatches("", -65 - 43) + encodingParams + FileChunk.getChars(7 * 31, ""));
			buff.append(FileChunk.getChars(49 * 55, "") + streamDescription + Base64.regionMatches("", 638 / 136));
			buff.append(FileChunk.getChars(2 - -51, "") + title + FileChunk.getChars(23 - -52, ""));
			buff.append(Base64.regionMatches("", 35 * 33) + copyright + FileChunk.getChars(26 - 8, ""));
			buff.append(FileChunk.getChars(809 / 253, "") + streamInfo + Base64.regionMatches("", 14 - -4));
			buff.append(Base64.regionMatches("", 931 / 216) + sdesName + FileChunk.getChars(970 / 235, ""));
			buff.append(Base64.regionMatches("", 230 / 33) + toolName + "");
			buff.append("");

			return buff.toString();
		}

		/**
		 * A field-by-field copy; sharing the String references is enough because Strings are
		 * immutable.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData clone = new OnMetaDataData();

			clone.trackId = trackId;
			clone.frameRate = frameRate;
			clone.sampleDuration = sampleDuration;
			clone.channelCount = channelCount;
			clone.timescale = timescale;
			clone.encoderName = encoderName;
			clone.trackName = trackName;
			clone.sessionInfo = sessionInfo;
			clone.trackInfo = trackInfo;
			clone.encodingParams = encodingParams;
			clone.streamDescription = streamDescription;
			clone.title = title;
			clone.copyright = copyright;
			clone.streamInfo = streamInfo;
			clone.sdesName = sdesName;
			clone.toolName = toolName;

			return clone;
		}

		/**
		 * Returns false at the first field that differs, comparing ints by value and strings with
		 * equals.
		 */
		public boolean equals(OnMetaDataData other)
		{
			if (other.trackId != this.trackId)
				return false;

			if (other.frameRate != this.frameRate)
				return false;

			if (other.sampleDuration != this.sampleDuration)
				return false;

			if (other.channelCount != this.channelCount)
				return false;

			if (other.timescale != this.timescale)
				return false;

			if (!other.encoderName.equals(this.encoderName))
				return false;

			if (!other.trackName.equals(this.trackName))
				return false;

			if (!other.sessionInfo.equals(this.sessionInfo))
				return false;

			if (!other.trackInfo.equals(this.trackInfo))
				return false;

			if (!other.encodingParams.equals(this.encodingParams))
				return false;

			if (!other.streamDescription.equals(this.streamDescription))
				return false;

			if (!other.title.equals(this.title))
				return false;

			if (!other.copyright.equals(this.copyright))
				return false;

			if (!other.streamInfo.equals(this.streamInfo))
				return false;

			if (!other.sdesName.equals(this.sdesName))
				return false;

			if (!other.toolName.equals(this.toolName))
				return false;

			return true;
		}
	}
}
