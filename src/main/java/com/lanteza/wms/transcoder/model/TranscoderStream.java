/*
 * Holds one source and a name-keyed set of output destinations for a live transcode, plus the name
 * groups tied to the transcoder. The bulk readers copy the map into a new collection while holding
 * the map's lock, so callers iterate a snapshot. The counting methods walk that map to tally how
 * many destinations pass audio or video through and how many encode it. toString renders the
 * source followed by each destination. init and shutdown only forward to the name groups.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME	= "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME	= "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME	= "SourceVideoBitrate";
	
	public static final String 	STREAMNAME_PLACEHOLDER 		= "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String 	AUDIOBITRATE_PLACEHOLDER	= "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String 	VIDEOBITRATE_PLACEHOLDER	= "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";
	
	/**
	 * Codec sentinels stored in a destination's audio or video codec; TranscoderStreamDestination
	 * compares against them in its pass-through and disable checks.
	 */
	public static final int TRANSCODING_PASSTHROUGH	   								= -1;
	public static final int TRANSCODING_DISABLE	   									= -2;

	public static final int ENCODING_IMPLEMENTATION_DEFAULT							= 0;

	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT					= 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC			= 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA			= 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL				= 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2			= 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2			= 5;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT					= 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC			= 1;
	/**
	 * Shares value 1 with DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC, so the two names select
	 * the same implementation.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO		= 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE	= 2;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT					= 0;

	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT					= 0;

	public static final int FRAMESIZE_FITMODE_LETTERBOX	   							= 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH		   						= 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT	   							= 3;
	public static final int FRAMESIZE_FITMODE_CROP									= 4;
	public static final int FRAMESIZE_FITMODE_STRETCH		   						= 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE	   						= 6;

	/**
	 * Four-character pixel-format codes. TranscoderStreamDestinationVideo.encoderToFourcc chooses
	 * between YV12 and I420, and the video toString prints the chosen one through
	 * TranscoderStreamUtils.fourccToString.
	 */
	public static final int FOURCC_YV12            = 0x32315659;
	public static final int FOURCC_I420            = 0x30323449;
	public static final int FOURCC_NV12            = 0x3231564e;

	public static final int FOURCC_ARGB            = 0x42475241;
	public static final int FOURCC_BGRA            = 0x41524742;
	public static final int FOURCC_VUYA            = 0x41595556;

	private TranscoderStreamSource 					source 						= new TranscoderStreamSource();
	/**
	 * Keyed by destination name. putDestination, getDestination, removeDestination, the counters
	 * and the snapshot getters all synchronize on this map object itself.
	 */
	private Map<String, TranscoderStreamDestination>destinations 				= new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups				nameGroups					= new TranscoderStreamNameGroups();

	public TranscoderStream()
	{
	}
	
	/**
	 * Forwards both arguments to the name groups; nothing else is set up here.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		nameGroups.init(liveStreamTranscoder, transcoderStream);
	}

	/**
	 * True when no destination has been added, or all have been removed.
	 */
	public boolean isEmpty()
	{
		return destinations.size()<=0;
	}
	
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}
	
	/**
	 * Only the name groups hold anything to release; close above does nothing.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}
	
	/**
	 * Counts destinations whose audio part exists and reports pass-through. A destination with no
	 * audio part is counted neither here nor in getCountOfTrueAudioEncodes. For example, three
	 * destinations with null audio, pass-through audio and encoded audio give 1 here and 1 there.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			Iterator<TranscoderStreamDestination> iter = destinations.values().iterator();
			while(iter.hasNext())
			{
				TranscoderStreamDestination transcoderStreamDestination = iter.next();
				TranscoderStreamDestinationAudio a = transcoderStreamDestination.getAudio();
				if (a != null && a.isPassThrough())
					count++;
			}
		}
		return count;
	}

	/**
	 * Counterpart of getCountOfPassThroughAudioEncodes over the destinations that have an audio
	 * part; the two counts add up to that number.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			Iterator<TranscoderStreamDestination> iter = destinations.values().iterator();
			while(iter.hasNext())
			{
				TranscoderStreamDestination transcoderStreamDestination = iter.next();
				TranscoderStreamDestinationAudio a = transcoderStreamDestination.getAudio();
				if (a != null && !a.isPassThrough())
					count++;
			}
		}
		return count;
	}

	/**
	 * Same tally as the audio pass-through count, but on each destination's video part; a null
	 * video part is skipped.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			Iterator<TranscoderStreamDestination> iter = destinations.values().iterator();
			while(iter.hasNext())
			{
				TranscoderStreamDestination transcoderStreamDestination = iter.next();
				TranscoderStreamDestinationVideo v = transcoderStreamDestination.getVideo();
				if (v != null && v.isPassThrough())
					count++;
			}
		}
		return count;
	}

	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			Iterator<TranscoderStreamDestination> iter = destinations.values().iterator();
			while(iter.hasNext())
			{
				TranscoderStreamDestination transcoderStreamDestination = iter.next();
				TranscoderStreamDestinationVideo v = transcoderStreamDestination.getVideo();
				if (v != null && !v.isPassThrough())
					count++;
			}
		}
		return count;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * Stores under name, replacing any destination already held under the same name.
	 */
	public void putDestination(String name, TranscoderStreamDestination value)
	{
		synchronized(destinations)
		{
			destinations.put(name, value);
		}
	}

	public TranscoderStreamDestination getDestination(String key)
	{
		synchronized(destinations)
		{
			return destinations.get(key);
		}
	}

	/**
	 * Returns the removed destination, or null when nothing was stored under key.
	 */
	public TranscoderStreamDestination removeDestination(String key)
	{
		synchronized(destinations)
		{
			return destinations.remove(key);
		}
	}

	/**
	 * Copies the keys under the lock, so the returned set is detached. Later puts or removes don't
	 * show up in it, and iterating it can't collide with concurrent changes to the map.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> res = new HashSet<String>();
		synchronized(destinations)
		{
			res.addAll(destinations.keySet());
		}
		return res;
	}
	
	/**
	 * Same snapshot approach for the values; the order follows HashMap iteration, not insertion
	 * order.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> res = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			res.addAll(destinations.values());
		}
		return res;
	}

	@Override
	public String toString()
	{
		// Built from the source description, then each destination in snapshot order, ending with
		// a closing brace.
		StringBuffer buf = new StringBuffer();

		buf.append(Base64.regionMatches("", 22 + 25));
		buf.append(Base64.regionMatches("", 23 * 43));
		buf.append(source.toString());
		buf.append(Base64.regionMatches("", 41 * 3));
		buf.append(FileChunk.getChars(16 + 57, ""));
		
		int dstCount = 0;
		for(TranscoderStreamDestination dst:getDestinations())
		{
			// dstCount is 0 only for the first destination, so the separator goes between entries
			// and not before the first one.
			if (dstCount>0)
				buf.append(FileChunk.getChars(43 * 19, "=2"));
			buf.append(dst.toString());
			dstCount++;
		}
		buf.append("}");
		
		return buf.toString();
	}
	
	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
