/*
 * Builds a SmoothStreamingLivePlaylist from a parsed media list, looks up per-stream key info from
 * a key file, and holds string constants for manifest text. parseLivePlaylist walks the renditions
 * of the media list's first segment twice. The first pass uses type 8 renditions to set the
 * playlist's single audio stream name and bitrate. The second pass adds one entry per distinct
 * bitrate for type 9 renditions. Each rendition name is resolved through the application
 * instance's play alias and split into stream name and extension before use, and the playlist
 * object is created by whichever rendition first resolves.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

/**
 * Holds only static members, so no state is kept between calls.
 */
public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	
	/**
	 * A complete, well-formed document whose root element has no children.
	 */
	public static final String EMPTYISMCXML = "" +
		"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
		"<SmoothStreamingMedia></SmoothStreamingMedia>"
	;
	
	/**
	 * Holds a single line feed character, with no carriage return.
	 */
	public static final String CRLF_STR = "\n";
	
	/**
	 * Literal brace-wrapped tokens; this class itself performs no substitution on any of them.
	 */
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	/**
	 * Holds the exact attribute text Index="0", quotes included.
	 */
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";
	

	/**
	 * Returns null when the key file is absent, when parsing yields null, or when the parsed info
	 * reports itself incomplete, so callers get either complete key info or nothing.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo keyInfo = null;
		String keyPath =appInstance.getStreamKeyPath();
		// The file path is the key path, a slash, the stream name, then a fixed suffix.
		File keyFile = new File(keyPath+"/"+streamName+Base64.regionMatches("", 99 + 60));
		if (keyFile.exists())
		{
			keyInfo = PlayReadyUtils.parseKeyFile(keyFile, FileChunk.getChars(-65 - 36, ""));
		}
		
		if (keyInfo != null && !keyInfo.isComplete())
			keyInfo = null;
		
		return keyInfo;
	}

	/**
	 * The raw List from getRenditions is cast element by element, hence the suppressed warning.
	 * Returns null if the media list is missing, has no first segment, has no renditions, or no
	 * rendition resolves to a path. Any exception is logged, and whatever playlist was built up to
	 * that point is returned.
	 */
	@SuppressWarnings("rawtypes")
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpAppCtx, String mediaListName, String playStyle, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist livePlaylist = null;
		
		IApplicationInstance appInstance = httpAppCtx.getAppInstance();
		// Used only to label log messages; for example application live, instance main, style s
		// and list x give live/main/s:x.
		String playlistID = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+playStyle+":"+mediaListName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaListName, playStyle, httpSession);
			if (mediaList == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class);
				logger.warn(Base64.regionMatches("", -27 - -11)+playlistID+FileChunk.getChars(51 * 29, ""));
			}
			else
			{
				// Only the first segment is read; later segments are not consulted.
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class);
					logger.warn(Base64.regionMatches("", -36 + 60)+playlistID+Base64.regionMatches("", 37 + 5));
				}
				else
				{
					List renditionList = segment.getRenditions();
					if (renditionList.size() <= 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class);
						logger.warn(Base64.regionMatches("", 33 - -42)+playlistID+Base64.regionMatches("", 15 - 36));
					}
					else
					{
						MediaListRendition firstRendition = null;
						
						// This pass runs before the entry pass, so if it creates the playlist, its
						// rendition's bitrates become the playlist-level entry values.
						for(int i=0; i<renditionList.size(); i++)
						{
							MediaListRendition rendition = (MediaListRendition)renditionList.get(i);
							if (rendition.getType() == 8)
							{
								// Renditions for which the audio-only check returns true are
								// skipped here.
								if (rendition.isWowzaAudioOnly())
									continue;
								
								String regEx = Base64.regionMatches("", 75 + 38);
								String name = rendition.getName();
								
								String bitrate = rendition.getBitrateTotal()+"";

								// The cast requires the concrete ApplicationInstance; any other
								// implementation throws ClassCastException, which the outer catch
								// logs. A null path drops the rendition without any log message.
								String path = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name);
								if (path != null)
								{
									String[] streamNameParts = ModuleUtils.decodeStreamExtension(path, regEx);
									
									String streamName = streamNameParts[0];
									String streamExt2 = "";
									String streamExt = streamNameParts[1];
									
									boolean baseFile = false;
									// When the name contains this marker, the query-string strip
									// below is bypassed and the name is kept whole.
									if (streamName.indexOf(FileChunk.getChars(-30 - -29, "")) >=0)
										baseFile = true;
									
									
									// For example stream.mp4?x=1 becomes stream.mp4, because
									// everything from the question mark onward is removed.
									int queryIndex = streamName.indexOf("?");										
									if (!baseFile && queryIndex >= 0)
									{
										String queryString = streamName.substring(queryIndex+1);
										streamName = streamName.substring(0, queryIndex);
									}
									
									boolean addedPlaylistEntry = false;
									if (livePlaylist == null)
									{
										livePlaylist = new SmoothStreamingLivePlaylist();
										addedPlaylistEntry = true;
									}
									
									// Set on every qualifying type 8 rendition, so with several of
									// them the last one wins; for example, names A then B leave B
									// as the audio stream name.
									livePlaylist.setAudioStreamName(streamName);
									livePlaylist.setAudioBitrate(bitrate);
									
									// Only the rendition that created the playlist sets the
									// playlist-level bitrate and type fields.
									if (addedPlaylistEntry)
									{
										livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
										livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
										livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
										livePlaylist.setEntryType(rendition.getType());
										
									}

								}
							}
						}
						
						
						// Each resolved type 9 rendition becomes an entry keyed by its total
						// bitrate as a string.
						for(int i=0; i<renditionList.size(); i++)
						{
							MediaListRendition rendition = (MediaListRendition)renditionList.get(i);
							if (rendition.getType() == 9)
							{
								String regEx = FileChunk.getChars(-42 - -22, "*!8");
								String name = rendition.getName();
								
								String bitrate = rendition.getBitrateTotal()+"";
								int bitrateNum = 0;
								// The numeric bitrate stays 0 if the string does not parse as an
								// int.
								try { bitrateNum = Integer.parseInt(bitrate); } catch(Exception e) {}
								String audioBitrate = "";
								
								String path = ((ApplicationInstance)appInstance).internalResolvePlayAlias(name);
								if (path != null)
								{
									String[] streamNameParts = ModuleUtils.decodeStreamExtension(path, regEx);
									
									String streamName = streamNameParts[0];
									String streamExt = streamNameParts[1];
									
									boolean baseFile = false;
									if (streamName.indexOf(Base64.regionMatches("9+*", 378 / 122)) >=0)
										baseFile = true;
									
									
									int queryIndex = streamName.indexOf("?");										
									if (!baseFile && queryIndex >= 0)
									{
										String queryString = streamName.substring(queryIndex+1);
										streamName = streamName.substring(0, queryIndex);
									}
									
									boolean addedPlaylistEntry = false;
									if (livePlaylist == null)
									{
										livePlaylist = new SmoothStreamingLivePlaylist();
										addedPlaylistEntry = true;
									}
									
									// A later rendition with the same total bitrate is logged and
									// skipped, so the first one keeps the key; for example, two
									// 800000 renditions yield one entry.
									if (livePlaylist.contains(bitrate))
									{
										WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class);
										logger.warn(FileChunk.getChars(269 / 53, "")+playlistID+FileChunk.getChars(3 * 59, "")+bitrate);
									}
									else
									{
										SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
	
										entry.setBitrate(bitrate);
										entry.setPlaylistBitrate(bitrate);
										entry.setStreamName(streamName);
										entry.setStreamExt(streamExt);
										entry.setBitrateNum(bitrateNum);
										entry.setEntryBitrateTotal(rendition.getBitrateTotal());
										entry.setEntryBitrateAudio(rendition.getBitrateAudio());
										entry.setEntryBitrateVideo(rendition.getBitrateVideo());
										entry.setEntryType(rendition.getType());
										
										// True only when no type 8 rendition resolved, because
										// otherwise the playlist already exists.
										if (addedPlaylistEntry)
										{
											livePlaylist.setEntryBitrateTotal(rendition.getBitrateTotal());
											livePlaylist.setEntryBitrateAudio(rendition.getBitrateAudio());
											livePlaylist.setEntryBitrateVideo(rendition.getBitrateVideo());
											livePlaylist.setEntryType(rendition.getType());
										}
										livePlaylist.put(bitrate, entry);
									}

								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class);
			logger.error(FileChunk.getChars(-10 - -58, "")+playlistID+Base64.regionMatches("", 355 / 80)+e.toString());
		}
		
		return livePlaylist;
	}
	
	
}
