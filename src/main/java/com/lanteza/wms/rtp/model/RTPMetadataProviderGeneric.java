/*
 * Builds one serialized AMF metadata message that describes an RTP stream. getMetadataPacket walks
 * the stream's tracks in the order getTrackNames returns them. For each track it adds a small
 * object, holding the timescale, a fixed value and a one-entry sample-description list, to a
 * tracks array, and it copies the audio or video properties onto the top-level mixed array. It
 * then copies the stream's info and attribute maps, skipping null values, and nests the attributes
 * inside the info object. The bytes are a two-item AMF list, a fixed string followed by the mixed
 * array; if anything throws, the error is logged and null is returned.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Map;

/**
 * Has no fields, so calls for different streams share no state.
 */
public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{
	public RTPMetadataProviderGeneric()
	{
	}

	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		// Stays null if any step throws, so callers get null instead of an exception.
		byte[] res = null;
		try
		{
			AMFDataMixedArray onMetaDataObj = new AMFDataMixedArray();

			AMFDataArray tracks = new AMFDataArray();

			for (String name : rtpStream.getTrackNames())
			{
				RTPTrack track = rtpStream.getTrack(name);

				AMFDataObj objTrack = new AMFDataObj();
				objTrack.put(Base64.regionMatches("", 59 * 27), new AMFDataItem(track.getTimescale()));
				objTrack.put(FileChunk.getChars(-26 + 49, ""), new AMFDataItem(Base64.regionMatches("", 88 - 25)));

				AMFDataArray sampleDescs = new AMFDataArray();
				AMFDataObj codec = new AMFDataObj();

				codec.put(Base64.regionMatches("", 453 / 129), new AMFDataItem(track.getSampleType()));

				sampleDescs.add(codec);

				// Read once per track and used by both the audio and the video branch.
				int bitrate = track.getBitrate();

				objTrack.put(Base64.regionMatches("", 23 * 25), sampleDescs);

				// These values go onto the top-level array, not onto objTrack, so they describe
				// the stream rather than this one track; a track reporting both audio and video
				// writes both sets.
				if (track.isAudio())
				{
					onMetaDataObj.put(FileChunk.getChars(707 / 113, ""), new AMFDataItem(track.getChannelCount()));
					onMetaDataObj.put(FileChunk.getChars(57 * 23, ""), new AMFDataItem(track.getTimescale()));
					onMetaDataObj.put(Base64.regionMatches("", 5 + 53), new AMFDataItem(FileChunk.getChars(-35 - 31, "")));
					// Written only for a positive bitrate, in integer units of 1024: 131072 gives
					// 128, while 1000 gives 0.
					if (bitrate > 0)
						onMetaDataObj.put(FileChunk.getChars(52 - -58, ""), new AMFDataItem(bitrate / 1024));
				}

				if (track.isVideo())
				{
					onMetaDataObj.put(FileChunk.getChars(13 * 13, ""), new AMFDataItem(track.getDisplayWidth()));
					onMetaDataObj.put(Base64.regionMatches("", 23 * 3), new AMFDataItem(track.getDisplayHeight()));

					// Display width and height are written a second time under other keys, so
					// readers that use either key find them.
					onMetaDataObj.put(FileChunk.getChars(17 - 42, ""), new AMFDataItem(track.getDisplayWidth()));
					onMetaDataObj.put(Base64.regionMatches("", -52 - -57), new AMFDataItem(track.getDisplayHeight()));

					// Frame size is kept apart from display size, and the two can differ.
					onMetaDataObj.put(Base64.regionMatches("", 124 + 119), new AMFDataItem(track.getFrameWidth()));
					onMetaDataObj.put(FileChunk.getChars(-52 - -3, ""), new AMFDataItem(track.getFrameHeight()));

					onMetaDataObj.put(FileChunk.getChars(188 / 31, ""), new AMFDataItem(FileChunk.getChars(109 + 37, "")));
					if (bitrate > 0)
						onMetaDataObj.put(FileChunk.getChars(11 * 63, ""), new AMFDataItem(bitrate / 1024));
				}

				tracks.add(objTrack);
			}

			// Attached after the loop, so the array holds every track's object.
			onMetaDataObj.put(FileChunk.getChars(44 - -46, ""), tracks);

			AMFDataObj streamInfo = new AMFDataObj();
			Map<String, String> streamInfoMap = rtpStream.getStreamInfo();
			for (String key : streamInfoMap.keySet())
			{
				String value = streamInfoMap.get(key);
				// Entries with null values are omitted rather than written as empty items.
				if (value == null)
					continue;
				streamInfo.put(key, new AMFDataItem(value));
			}

			AMFDataObj streamAttr = new AMFDataObj();
			Map<String, String> streamAttrMap = rtpStream.getStreamAttributes();
			for (String key : streamAttrMap.keySet())
			{
				String value = streamAttrMap.get(key);
				if (value == null)
					continue;
				streamAttr.put(key, new AMFDataItem(value));
			}

			// Attributes sit under their own key inside the info object, not at the top level.
			streamInfo.put(Base64.regionMatches("", 608 / 111), streamAttr);

			onMetaDataObj.put(FileChunk.getChars(13 + 79, ""), streamInfo);

			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(Base64.regionMatches("", -42 - -38)));
			dataList.add(onMetaDataObj);

			res = dataList.serialize();
		} catch (Exception e)
		{
			// The log line carries only the exception text; the stack trace goes to standard
			// error.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("", 5 * 23) + e.toString());
			e.printStackTrace();
		}

		return res;
	}
}
