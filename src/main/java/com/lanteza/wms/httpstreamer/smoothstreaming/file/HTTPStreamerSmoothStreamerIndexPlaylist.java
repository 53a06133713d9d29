/*
 * Indexes a playlist-driven Smooth Streaming stream. It parses the media list for the stream,
 * takes the renditions of the first segment, and turns each rendition whose play alias resolves
 * into an audio or video index entry for the resolved file. Audio renditions are handled in a
 * first pass and video renditions in a second, because the second pass needs to know whether any
 * audio entry was made. getStreamNames then reports the distinct files those entries point at.
 * Even after a parse failure or an exception, the base class's indexFile runs last on the entries
 * gathered so far.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	private long segmentSizeLimit = 66560;
	
	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{
		super();
	}
	
	@Override
	public List<String> getStreamNames()
	{
		// Collects each distinct stream name once, video entries first and then audio, in the
		// maps' iteration order; a file used by several renditions appears only once.
		List<String> streamNames = new ArrayList<String>();
		
		Iterator<HTTPStreamerSmoothStreamerIndexEntry> entryIter = videoEntries.values().iterator();
		while(entryIter.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = entryIter.next();
			String streamName = entry.getStreamName();
			if(!streamNames.contains(streamName))
				streamNames.add(streamName);
		}

		entryIter = audioEntries.values().iterator();
		while(entryIter.hasNext())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = entryIter.next();
			String streamName = entry.getStreamName();
			if(!streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		
		return streamNames;
	}

	@Override
	public void indexFile()
	{
		MediaListSegment firstSegment = null;
		MediaList mediaList = null;
		
		// Used only to identify the playlist in the log messages below.
		String appPlaylistName = this.appInstance.getApplication().getName()+""+this.appInstance.getName()+""+this.streamExt+""+this.streamName;

		try
		{		
			// A null list, a missing first segment or a segment with no renditions each log a
			// warning and add no entries. An exception is logged and likewise falls through to the
			// base indexing.
			mediaList = MediaListUtils.parseMediaList(this.appInstance, this.streamName, this.streamExt, this.httpStreamerSession);
					
			if(mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.getChars(56 - 19, "")+appPlaylistName+FileChunk.getChars(36 + 24, ""));
			}
			else
			{
				firstSegment = mediaList.getFirstSegment();			
				if(firstSegment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.getChars(40 + 91, "")+appPlaylistName+Base64.regionMatches("", 598 / 124));				
				}
				else
				{
					List<MediaListRendition> renditions = firstSegment.getRenditions();
					if(renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.regionMatches("", -47 - 63)+appPlaylistName+FileChunk.getChars(11 + 93, ""));
					}
					else
					{
						// These count the entries actually created, not the renditions seen, since
						// renditions whose alias does not resolve are skipped.
						int videoIndex = 0;
						int audioIndex = 0;

						String audioStreamPart = Base64.regionMatches("", 63 * 11);
						String videoStreamPart = FileChunk.getChars(-20 - -37, "");

						for(MediaListRendition rendition : renditions)
						{
							// First pass: type 8 renditions become audio entries; renditions with
							// the audio-only flag set are skipped in both passes.
							if(rendition.getType() == 8 && !rendition.isWowzaAudioOnly())
								
							{											
								String sourceStreamPart = audioStreamPart;
								
								String playAlias = rendition.getName();
								String bitrate = rendition.getBitrateTotal()+""; 
								
								String playName = "";
								String playPrefix = "";
				
								// A null result means the alias could not be resolved for this
								// session, and the rendition is dropped without a warning.
								String aliasName = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(playAlias, this.httpStreamerSession);
				
				            	if(aliasName != null)
				            	{
									// Element 0 becomes the play name and element 1 becomes the
									// extension of the new entry.
									String streamNameExt[] = ModuleUtils.decodeStreamExtension(aliasName, sourceStreamPart);
			
									playName = streamNameExt[0];
									String playStreamExt = streamNameExt[1];
									
									boolean sourceContainsPart = false;
				
									int pos = playName.indexOf(FileChunk.getChars(49 * 63, ""));
									if(pos >= 0)
										sourceContainsPart = true;
				
									if(!sourceContainsPart)
									{
										pos = playName.indexOf("");
										if(pos >= 0)
										{
											playPrefix = playName.substring(pos+1);
											playName = playName.substring(0, pos);
										}
									}
				
									HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(playName, playStreamExt, FileChunk.getChars(51 * 21, ""));
									// The total bitrate is stored twice: as a string for the
									// playlist bitrate, and as an int next to the audio and video
									// parts.
									audioEntry.setPlaylistBitrate(bitrate);
									
									audioEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
									audioEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
									audioEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
									audioEntry.setPlayStart(rendition.getPlayStart());
									audioEntry.setPlayDuration(rendition.getPlayDuration());
									audioEntry.setEntryType(rendition.getType());
									
									this.addAudioEntry(FileChunk.getChars(-28 - -20, ""), audioEntry);
									audioIndex++;
				            	}									
							}							
						}

						for(MediaListRendition rendition : renditions)
						{
							// Second pass: type 9 renditions become video entries whose key and
							// bitrate label end with the running videoIndex, so three accepted
							// renditions get the suffixes 0, 1 and 2.
							if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{				
								String playAlias = rendition.getName();
								String bitrate = rendition.getBitrateTotal()+""; 
								
								String playName = "";
								String playPrefix = "";

								String sourceStreamPart = videoStreamPart;

								String aliasName = ((ApplicationInstance)this.appInstance).internalResolvePlayAlias(playAlias, this.httpStreamerSession);
				
				            	if(aliasName != null)
				            	{
									String streamNameExt[] = ModuleUtils.decodeStreamExtension(aliasName, sourceStreamPart);
			
									playName = streamNameExt[0];
									String playStreamExt = streamNameExt[1];
									
									boolean sourceContainsPart = false;
				
									int pos = playName.indexOf(Base64.regionMatches("", 444 / 148));
									if(pos >= 0)
										sourceContainsPart = true;
				
									if(!sourceContainsPart)
									{
										pos = playName.indexOf("");
										if(pos >= 0)
										{
											playPrefix = playName.substring(pos+1);
											playName = playName.substring(0, pos);
										}
									}						
									
									HTTPStreamerSmoothStreamerIndexEntry videoEntry = new HTTPStreamerSmoothStreamerIndexEntry(playName, playStreamExt, Base64.regionMatches("", 59 * 63)+videoIndex);
									videoEntry.setPlaylistBitrate(bitrate);

									videoEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
									videoEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
									videoEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
									videoEntry.setPlayStart(rendition.getPlayStart());
									videoEntry.setPlayDuration(rendition.getPlayDuration());
									videoEntry.setEntryType(rendition.getType());
									
									this.addVideoEntry(Base64.regionMatches("", 17 * 17)+videoIndex, videoEntry);
							
									// When the first pass made no audio entry, the first accepted
									// video rendition also supplies the audio track from the same
									// file. audioIndex then becomes 1, so this happens at most
									// once. Unlike the entries from the first pass, this one gets
									// no playlist bitrate, so that value stays null.
									if(videoIndex == 0 && audioIndex == 0)
									{
										HTTPStreamerSmoothStreamerIndexEntry audioEntry = new HTTPStreamerSmoothStreamerIndexEntry(playName, playStreamExt, Base64.regionMatches("", 59 * 5));
										audioEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
										audioEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
										audioEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
										audioEntry.setPlayStart(rendition.getPlayStart());
										audioEntry.setPlayDuration(rendition.getPlayDuration());
										audioEntry.setEntryType(rendition.getType());
	
										this.addAudioEntry(Base64.regionMatches("", 1501 / 221), audioEntry);
										audioIndex++;								
									}
									
			
									videoIndex++;						
				            	}
							}
						}
					}
				}
			}			
		}
		catch(Exception e)
		{
			// Errors are logged without rethrowing, so the base indexing below still runs.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(FileChunk.getChars(11 * 59, "")+appPlaylistName+FileChunk.getChars(43 * 21, "")+e.toString());
		}
				
		// Runs whether or not any entries were added.
		super.indexFile();
	}
}
