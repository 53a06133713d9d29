/*
 * Walks Matroska elements recursively inside a byte range of the buffer. Each element's id and
 * size are read, its end is clamped to the enclosing end, and the buffer is moved to that end
 * afterwards whatever was read. A Tracks element only recurses, and each TrackEntry gets a fresh
 * Track that its children, including those inside Video and Audio, fill through readTrackValue.
 * When a TrackEntry ends, the listener gets onTrackVideo and onTrackAudio as flagged, then
 * onTrack. Elements outside a TrackEntry other than Tracks are skipped.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

/** Parses the Tracks / TrackEntry elements of a WebM (Matroska) byte range and tells the context's listener about each track. */
public class WebMReaderParser
{
	static class Track
	{
		/**
		 * These defaults stand when an element is absent, such as one channel and 8000 Hz
		 * sampling.
		 */
		long trackNumber = 0, trackUID = 0, defaultDuration = 0;
		byte[] trackUUID = null, codecPrivate = null;
		String codecID = null, codecName = null;
		boolean isVideo = false, isAudio = false, interlaced = false;
		long pixelWidth = 0, pixelHeight = 0, displayWidth = 0, displayHeight = 0, channels = 1, bitDepth = 0;
		long[] colorSpace = null;
		double frameRate = 0.0, samplingFrequency = 8000.0, outputSamplingFrequency = 0.0;
	}

	public static void parseTracks(WebMRandomAccessReaderBuffer buffer, WebMReaderContext ctx, int length)
	{
		// The range end never passes the buffer end, so a length larger than the buffered data is
		// cut short.
		parseElements(buffer, ctx, Math.min(buffer.getEnd(), buffer.getPosition() + length), null);
	}

	private static void parseElements(WebMRandomAccessReaderBuffer buffer, WebMReaderContext ctx, int end, Track track)
	{
		// At least two bytes are needed for the id and size of another element.
		while (buffer.getPosition() < end && buffer.remaining() >= 2)
		{
			long id = buffer.readId();
			long size = buffer.readSize();
			// A negative size runs to the enclosing end, and other sizes are cut at it: position
			// 100, size 20 and end 110 give dataEnd 110 and len 10.
			int dataEnd = size < 0 ? end : (int)Math.min(end, buffer.getPosition() + size);
			int len = dataEnd - buffer.getPosition();
			// Top-level elements get null as track, so track values outside a TrackEntry are
			// ignored.
			if (id == WebMConstants.MATROSKA_ID_TRACKS)
				parseElements(buffer, ctx, dataEnd, null);
			else if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
			{
				Track entry = new Track();
				parseElements(buffer, ctx, dataEnd, entry);
				WebMReaderParserNotifyBase listener = ctx.getParserListener();
				// Display size falls back to pixel size when it is 0, and output sampling
				// frequency falls back to sampling frequency.
				if (entry.isVideo)
					listener.onTrackVideo(entry.pixelWidth, entry.pixelHeight, entry.displayWidth > 0 ? entry.displayWidth : entry.pixelWidth,
						entry.displayHeight > 0 ? entry.displayHeight : entry.pixelHeight, entry.colorSpace, entry.frameRate, entry.interlaced);
				if (entry.isAudio)
					listener.onTrackAudio(entry.samplingFrequency, entry.outputSamplingFrequency > 0 ? entry.outputSamplingFrequency : entry.samplingFrequency, entry.channels, entry.bitDepth);
				// onTrack comes after the kind-specific calls for every entry, even one with
				// neither Video nor Audio.
				listener.onTrack(entry.trackNumber, entry.trackUID, entry.trackUUID, entry.defaultDuration, entry.codecID, entry.codecName, entry.codecPrivate);
			}
			else if (track != null && id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
			{
				// Video and Audio children are parsed into the same Track, so their values land
				// beside the entry's own.
				track.isVideo = true;
				parseElements(buffer, ctx, dataEnd, track);
			}
			else if (track != null && id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
			{
				track.isAudio = true;
				parseElements(buffer, ctx, dataEnd, track);
			}
			else if (track != null)
				readTrackValue(buffer, track, id, len);
			// Always moves to the element end, so an unread or partly read element cannot shift
			// where the next id is read.
			buffer.setPosition(dataEnd);
		}
	}

	/**
	 * Reads len bytes as the value of a known element id and stores it in the track. Unknown ids
	 * are left unread for the caller's skip.
	 */
	private static void readTrackValue(WebMRandomAccessReaderBuffer buffer, Track track, long id, int len)
	{
		if (id == WebMConstants.MATROSKA_ID_TRACKNUMBER)
			track.trackNumber = buffer.readUnsigned(len);
		else if (id == WebMConstants.MATROSKA_ID_TRACKUID)
		{
			track.trackUUID = buffer.readBytes(len);
			// The long uses only the last eight bytes, big-endian: bytes 01 02 give 258. The full
			// bytes stay in trackUUID.
			for (int i = Math.max(0, len - 8); i < len; i++)
				track.trackUID = (track.trackUID << 8) | (track.trackUUID[i] & 0xff);
		}
		else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
			track.defaultDuration = buffer.readUnsigned(len);
		else if (id == WebMConstants.MATROSKA_ID_CODECID)
			track.codecID = buffer.readString(len);
		else if (id == WebMConstants.MATROSKA_ID_CODECNAME)
			track.codecName = buffer.readString(len);
		else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
			track.codecPrivate = buffer.readBytes(len);
		else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
			track.pixelWidth = buffer.readUnsigned(len);
		else if (id == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
			track.pixelHeight = buffer.readUnsigned(len);
		else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH)
			track.displayWidth = buffer.readUnsigned(len);
		else if (id == WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT)
			track.displayHeight = buffer.readUnsigned(len);
		else if (id == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
			track.frameRate = buffer.readFloat(len);
		else if (id == WebMConstants.MATROSKA_ID_VIDEOFLAGINTERLACED)
			track.interlaced = buffer.readUnsigned(len) != 0;
		else if (id == WebMConstants.MATROSKA_ID_VIDEOCOLORSPACE)
		{
			// Each byte becomes one entry, so a 3-byte value gives three entries.
			track.colorSpace = new long[len];
			for (int i = 0; i < len; i++)
				track.colorSpace[i] = buffer.readUnsigned(1);
		}
		else if (id == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
			track.samplingFrequency = buffer.readFloat(len);
		else if (id == WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ)
			track.outputSamplingFrequency = buffer.readFloat(len);
		else if (id == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
			track.channels = buffer.readUnsigned(len);
		else if (id == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
			track.bitDepth = buffer.readUnsigned(len);
	}
}
