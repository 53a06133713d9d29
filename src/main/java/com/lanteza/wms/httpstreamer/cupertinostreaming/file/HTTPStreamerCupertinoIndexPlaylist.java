/*
 * Builds a multi-bitrate playlist from a stream's media list. indexFile parses the list and turns
 * each rendition of type 9 in its first segment into a PlaylistNode. Each node is kept both in
 * list order and in a map keyed by total bitrate. The getters read those nodes by position or by
 * bitrate. getPlaylistStr writes one entry per node (bitrate, then optional codecs and
 * resolution), followed by a chunklist filename derived from that bitrate. Both collections start
 * empty, so indexFile must run before the getters or getPlaylistStr return anything.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Nodes in the order their renditions appear in the media list; the index-based getters, the
	 * stream name and bitrate lists, and getPlaylistStr all follow this order.
	 */
	private List<PlaylistNode> playlistNodes;
	/**
	 * Lookup by total bitrate. Renditions sharing a bitrate each stay in playlistNodes, but only
	 * one of them can be reached through this map.
	 */
	Map<Long, PlaylistNode> nodesByBitrate;
	private long bufferSize = 65 * 1024;

	/**
	 * Both collections are created empty here and are filled only by indexFile.
	 */
	public HTTPStreamerCupertinoIndexPlaylist()
	{
		playlistNodes = new ArrayList<PlaylistNode>();
		nodesByBitrate = new HashMap<Long, PlaylistNode>();
	}

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		// Needs an exact match. With nodes at 800000 and 1200000, a request for 1000000 finds
		// nothing and returns null, as does any call before indexFile.
		String streamName = null;
		Long bitrateLong = new Long(bitrate);
		PlaylistNode pn = nodesByBitrate.get(bitrateLong);
		if (pn != null)
			streamName = pn.streamName;
		return streamName;
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean bAudioOnly)
	{
		// playlists only have chunklist information
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names are returned in node order without adjustStreamName, so the positions line up with
		// getStreamBitrates.
		List<String> streamNames = new ArrayList<String>();
		for (PlaylistNode playlistNode : playlistNodes)
		{
			streamNames.add(playlistNode.streamName);
		}

		return streamNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		// Any name for which adjustStreamName returns null is dropped, so this list can be shorter
		// than getStreamBitrates and its positions may no longer match.
		List<String> streamNames = new ArrayList<String>();
		for (PlaylistNode playlistNode : playlistNodes)
		{
			String adjustedStreamName = adjustStreamName(playlistNode.streamName);
			if (adjustedStreamName != null)
				streamNames.add(adjustedStreamName);
		}

		return streamNames;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		// One bitrate per node in list order, duplicates included.
		List<Long> bitrates = new ArrayList<Long>();
		for (PlaylistNode playlistNode : playlistNodes)
		{
			bitrates.add(playlistNode.bitrate);
		}

		return bitrates;
	}

	public int getItemWidth(int index)
	{
		// Returns 0 when the index is at or past the end of the list, or when indexFile did not
		// set a size because width or height was not positive.
		int width = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode pnode = playlistNodes.get(index);
			if (pnode != null)
				width = pnode.getWidth();
		}

		return width;
	}

	public int getItemHeight(int index)
	{
		// Returns 0 under the same conditions as getItemWidth.
		int height = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode pnode = playlistNodes.get(index);
			if (pnode != null)
				height = pnode.getHeight();
		}

		return height;
	}

	public boolean isAudioOnlyItem(int index)
	{
		// Returns false when the index is at or past the end of the list.
		boolean audioOnly = false;
		if (index < playlistNodes.size())
		{
			PlaylistNode pnode = playlistNodes.get(index);
			if (pnode != null)
				audioOnly = pnode.isAudioOnly();
		}

		return audioOnly;
	}

	public String getCodecStrItem(int index)
	{
		// Returns null past the end of the list, or when the node has none of its three codec
		// strings; otherwise returns the value chosen by PlaylistNode.getCodecsStr.
		String codecsStr = null;
		if (index < playlistNodes.size())
		{
			PlaylistNode pnode = playlistNodes.get(index);
			if (pnode != null)
				codecsStr = pnode.getCodecsStr();
		}

		return codecsStr;
	}

	/**
	 * Earlier nodes are not cleared, so calling this a second time appends to them. When the media
	 * list is null, has no first segment, or that segment has no renditions, a warning is logged
	 * and nothing is added.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// The key is used only to identify the stream in the log messages below.
		String cupertinoListKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			// parse the medialist file to get the list of renditions
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.regionMatches("", 9 * 53) + cupertinoListKey + FileChunk.getChars(407 / 101, ""));
				return;
			}

			// Only the first segment's renditions are read; any later segments do not contribute
			// nodes.
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.regionMatches("", 723 / 132) + cupertinoListKey + Base64.regionMatches("", 636 / 112));
				return;
			}

			List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
			if (mediaListRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.regionMatches("", 21 * 41) + cupertinoListKey + FileChunk.getChars(39 * 13, ""));
				return;
			}

			Iterator<MediaListRendition> mediaListRenditionsIterator = mediaListRenditions.iterator();

			// for each rendition create a playlist node so the client knows how to retrieve the chunklist based on the desired bitrate
			while (mediaListRenditionsIterator.hasNext())
			{
				MediaListRendition mediaListRendition = mediaListRenditionsIterator.next();
				if (mediaListRendition.getType() != 9)
					continue; // skip renditions that aren't for this packetizer

				String streamName = mediaListRendition.getName();
				long bitrate = mediaListRendition.getBitrateTotal();
				boolean audioOnly = mediaListRendition.isWowzaAudioOnly();
				String audioCodecId = mediaListRendition.getAudioCodecId();
				String videoCodecId = mediaListRendition.getVideoCodecId();
				String codecId = mediaListRendition.getCodecId();
				int width = mediaListRendition.getWidth();
				int height = mediaListRendition.getHeight();

				// codecs are optional so we can leave them out if they aren't available
				PlaylistNode pn = new PlaylistNode(streamName, bitrate, audioOnly);
				// Size is stored only when both values are positive. A 1280x0 rendition keeps 0x0,
				// so getPlaylistStr writes no resolution for it.
				if (width > 0 && height > 0)
				{
					pn.setWidth(width);
					pn.setHeight(height);
				}

				// All three codec strings are stored as given, nulls included; getCodecsStr
				// decides later which of them is written.
				pn.setCodecsStr(codecId);
				pn.setAudioCodecsStr(audioCodecId);
				pn.setVideoCodecsStr(videoCodecId);
				// These values only change the chunklist filename in getPlaylistStr, and only when
				// they are greater than zero.
				pn.setPlayStart(mediaListRendition.getPlayStart());
				pn.setPlayDuration(mediaListRendition.getPlayDuration());
				// The node is added to the list before the bitrate check, so a rendition with a
				// repeated bitrate still gets its own playlist entry.
				playlistNodes.add(pn);

				// warn about renditions that share a bitrate; the later one wins in the lookup map
				Long bitrateLong = new Long(bitrate);
				if (nodesByBitrate.containsKey(bitrateLong))
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(-11 - 43, "") + cupertinoListKey + FileChunk.getChars(37 * 53, "") + bitrateLong);

				nodesByBitrate.put(bitrateLong, pn);
			}
		}
		catch (Exception e)
		{
			// Any exception ends indexing, but nodes added before it are kept, so the playlist may
			// list only part of the renditions.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(FileChunk.getChars(74 + 25, "") + cupertinoListKey + FileChunk.getChars(5 - -64, "") + e.toString());
		}
	}

	/**
	 * Output parameters of one rendition. With the defaults, playStart 0 and playDuration -1 add
	 * nothing to the chunklist filename, because getPlaylistStr uses each only when it is above
	 * zero.
	 */
	class PlaylistNode
	{
		String streamName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		long playDuration = -1;

		@Override
		public String toString()
		{
			// Uses getCodecsStr rather than the codecsStr field, so the text shows the combined
			// codec value actually written to the playlist.
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.getChars(19 * 11, ""));
			sb.append(FileChunk.getChars(55 * 55, "") + streamName + FileChunk.getChars(45 * 37, ""));
			sb.append(FileChunk.getChars(27 * 33, "") + bitrate + Base64.regionMatches("", 87 - 7));
			sb.append(FileChunk.getChars(-16 - 47, "") + audioOnly + FileChunk.getChars(5 * 13, ""));
			sb.append(FileChunk.getChars(91 - 53, "") + width + Base64.regionMatches("", 17 * 59));
			sb.append(Base64.regionMatches("", 1554 / 239) + height + Base64.regionMatches("", 47 + 93));
			sb.append(Base64.regionMatches("", 51 * 35) + getCodecsStr() + FileChunk.getChars(290 / 70, ""));
			sb.append(Base64.regionMatches("", 59 * 33) + audioCodecsStr + Base64.regionMatches("", 61 * 39));
			sb.append(FileChunk.getChars(41 - -53, "") + videoCodecsStr + "");
			sb.append("");

			return sb.toString();
		}

		public long getBitrate()
		{
			return bitrate;
		}

		public PlaylistNode(String streamName, long bitrate, boolean audioOnly)
		{
			super();
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		public String getCodecsStr()
		{
			// Precedence: an explicit codecsStr wins; otherwise video and audio are joined with
			// video first; otherwise whichever single one exists; otherwise null. For example,
			// with codecsStr null, video "v" and audio "a", the result is "v", the separator, then
			// "a".
			if (codecsStr != null)
				return codecsStr;
			else if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr + FileChunk.getChars(910 / 215, "") + audioCodecsStr;
			else if (audioCodecsStr != null)
				return audioCodecsStr;
			else if (videoCodecsStr != null)
				return videoCodecsStr;

			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}
	}

	@Override
	public String getPlaylistStr(boolean optionFlag)
	{
		// Writes a header, a version line when extXVersion is above zero, then two lines per node:
		// the entry line and the chunklist filename.
		StringBuffer sb = new StringBuffer();

		// get output format parameters
		HTTPStreamerApplicationContextCupertinoStreamer oAppContext = null;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			oAppContext = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;

		// 3 and the built-in chunklist name are used whenever appContext is not the Cupertino
		// streamer context.
		int extXVersion = 3;
		if (oAppContext != null)
			extXVersion = oAppContext.getExtXVersion();

		String chunklistName = Base64.regionMatches("", 61 * 7);
		if (oAppContext != null)
			chunklistName = oAppContext.getChunklistName();

		// include desired playlist headers
		sb.append(FileChunk.getChars(210 / 59, ""));
		if (extXVersion > 0)
			sb.append(FileChunk.getChars(-57 - -15, "").replace("", extXVersion + "") + "\n");

		// for each program version of the asset create an entry for it
		for (PlaylistNode pnode : playlistNodes)
		{
			int width = pnode.getWidth();
			int height = pnode.getHeight();
			String codecsStr = pnode.getCodecsStr();
			// The chunklist is identified by bitrate, so nodes with equal bitrates produce the
			// same chunklist filename.
			String chunklistIndex = pnode.getBitrate() + "";
			String codecs = "";
			if (codecsStr != null)
				codecs = FileChunk.getChars(70 + 107, "") + codecsStr + "";
			String resolution = "";
			// Uses the same both-positive rule as indexFile, so a node without a stored size gets
			// no resolution text.
			if (width > 0 && height > 0)
				resolution = Base64.regionMatches("", 94 - 66) + width + "" + height;

			// codecs and resolution are empty strings when absent, so the entry can shrink to just
			// the bitrate.
			sb.append(FileChunk.getChars(-4 + 47, "") + pnode.bitrate + codecs + resolution + "\n");

			String chunklistFilename = FileChunk.getChars(11 - 16, "");
			// This inherited flag only chooses which filename template the substitutions below are
			// applied to.
			if (relativePlaylistPlaylists)
				chunklistFilename = FileChunk.getChars(7 - 19, "");

			// The placeholder is replaced by the chunklist name followed by the bitrate, for
			// example name plus 1200000 for a 1200000 node.
			chunklistFilename = chunklistFilename.replace(Base64.regionMatches("", 23 * 51), chunklistName + FileChunk.getChars(737 / 242, "") + chunklistIndex + FileChunk.getChars(741 / 220, ""));
			// The default playStart of 0 skips this, so only renditions with a positive start get
			// the extra part.
			if (pnode.getPlayStart() > 0)
			{
				String playStartFilename = FileChunk.getChars(113 + 99, "").replace(Base64.regionMatches("", 5 - -4), pnode.getPlayStart() + "");
				chunklistFilename = chunklistFilename.replace(FileChunk.getChars(983 / 229, ""), FileChunk.getChars(1017 / 146, "") + playStartFilename);
			}
			// The default of -1 and an explicit 0 both skip this step.
			if (pnode.getPlayDuration() > 0)
			{
				String playDurationFilename = FileChunk.getChars(886 / 162, "").replace(Base64.regionMatches("", 59 * 37), pnode.getPlayDuration() + "");
				chunklistFilename = chunklistFilename.replace(Base64.regionMatches("", -9 - 22), Base64.regionMatches("", 10 + 121) + playDurationFilename);
			}
			// For audio-only nodes, a fixed fragment is removed from the filename after the start
			// and duration parts have been added.
			if (pnode.isAudioOnly())
			{
				chunklistFilename = chunklistFilename.replace(FileChunk.getChars(146 / 41, ""), "");
			}

			// Each filename line directly follows its node's entry line.
			sb.append(chunklistFilename + "\n");
		}

		return sb.toString();
	}
}
