/*
 * Converts recorded DVR stream data into segmented HTTP streaming output: text media playlists
 * that list segment URLs, durations and optional key tags, and binary segments built from stored
 * audio and video chunks. Playlist requests enter through the two request-based builders, which
 * convert the request to the store's time scale, fetch manifest entries and hand them to the
 * entry-list builder. Segment requests go through convertDvrChunks, which merges audio and video
 * packets by timecode, packetizes them and passes each output block through a one-block queue that
 * applies chunk encryption before appending it to the chunk. The packetizer, the pending block and
 * the encryptor are instance fields shared by these private helpers, so one conversion uses them
 * in sequence.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> loggerClass=DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first argument to every log format string in this class.
	 */
	private static final Object logPrefix=FileChunk.getChars(0x9*0x13,"");


	/**
	 * Kept for the adapter's lifetime, so its counters carry over from one converted chunk to the
	 * next unless getChunkHeader resets them.
	 */
	private CupertinoTSPacketizer tsPacketizer=new CupertinoTSPacketizer();

	/**
	 * Holds the most recent block not yet appended; queueTSHolder appends it only when the next
	 * block arrives or a null flush comes in, which is how the chunk encryptor learns which block
	 * is the last.
	 */
	private CupertinoTSHolder currentTSHolder=null;

	/**
	 * Guards the encryptor while it is created and while it encrypts a pending block;
	 * convertDvrChunks replaces it with a fresh object at the start of every conversion.
	 */
	private Object encryptLock=new Object();
	/**
	 * Set per conversion from the chunk's encryption info; a sample encryptor is handed to the
	 * packetizer, a chunk encryptor is applied block by block in queueTSHolder, and null leaves
	 * output unencrypted.
	 */
	private ICupertinoEncryptor encryptor;

	/**
	 * Static, so the limit of eight logged encryptor failures is shared by every instance of this
	 * class; after eight, failures are caught without logging.
	 */
	private static int encryptorErrorCount=0;

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		boolean debug=super.isDebug(appContext);
		if (appContext!=null)
		{
			debug=appContext.getProperties().getPropertyBoolean(FileChunk.getChars(0x65-0x5e,""),debug);
		}
		return debug;
	}

	/**
	 * Builds a single-rendition playlist from a request. Returns null for a null store or request,
	 * when no entries match, or on any exception, which is logged. The request is converted to the
	 * store's time scale only for the entry lookup; the entry-list overload receives the
	 * unconverted request.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext,IDvrStreamStore store,boolean isRelative,DvrPlaylistRequest playlistRequest,IDvrMbrPlaylistAlignment multiBitrateAlignment)
	{
		if (store==null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(-0x2-(-0xc),""),logPrefix,store));
			return null;
		}
		if (isDebug(appContext))
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("",0x39*0x15),logPrefix,store.getContextStr(),playlistRequest));
		}


		if (playlistRequest==null)
			return null;

		// playlist times/chunks need to be aligned to the stream file
		DvrPlaylistRequest playlistRequestConverted=DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(),playlistRequest);

		try
		{
			// The third argument is true here but false in the multi-bitrate builder.
			List<DvrManifestEntry> entries=getEntries(store,playlistRequestConverted,true);
			if (entries==null || entries.isEmpty())
			{
				return null;
			}
			return getAbsolutePlaylist(appContext,store,isRelative,entries,playlistRequest,multiBitrateAlignment);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("",0x1c4/0x7a),logPrefix,store.getContextStr()),e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Multi-bitrate variant of the request-based builder. The debug log runs only for a non-null
	 * store, before the null check. Relative requests fetch entries through the overload with a
	 * leading argument of 8; other requests use the three-argument lookup with false. Both paths
	 * then share the entry-list builder, and any exception is logged and yields null.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext,IDvrStreamStore store,boolean isRelative,DvrPlaylistRequest playlistRequest,IDvrMbrPlaylistAlignment multiBitrateAlignment)
	{
		if (store!=null && isDebug(appContext))
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(0x2c-0x1c,""),logPrefix,store.getContextStr(),playlistRequest));
		}
		if (store==null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("",0x154/0x67),logPrefix,store));
			return null;
		}

		// playlist times/chunks need to be aligned to the stream file
		DvrPlaylistRequest playlistRequestConverted=DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(),playlistRequest);

		try
		{
			if (isRelative)
			{
				List<DvrManifestEntry> entries=getEntries(8,store,playlistRequestConverted,false);
				if (entries==null || entries.isEmpty())
				{
					return null;
				} 
				return getAbsolutePlaylist(appContext,store,isRelative,entries,playlistRequest,multiBitrateAlignment);
			}

			List<DvrManifestEntry> entries=getEntries(store,playlistRequestConverted,false);
			if (entries==null || entries.isEmpty())
			{
				return null;
			}
			return getAbsolutePlaylist(appContext,store,isRelative,entries,playlistRequest,multiBitrateAlignment);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("",0x212/0x62),logPrefix,store.getContextStr()),e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Renders the playlist text and returns it as bytes in the platform default charset. Returns
	 * null for empty entries, a null request, when shifting yields no entries, or on any
	 * exception. Header lines precede the segment lines, and the media sequence is the first
	 * shifted entry's index truncated to int.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext,IDvrStreamStore store,boolean isRelative,List<DvrManifestEntry> entries,DvrPlaylistRequest playlistRequest,IDvrMbrPlaylistAlignment multiBitrateAlignment)
	{
		DvrPlaylistAlignmentEntry alignment=null;
		try
		{
			if (entries==null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("",0xc-0xe),logPrefix));
				return null;
			}

			if (playlistRequest==null)
				return null;

			// A playlist is live only when the request asks for it and, if a store is given, the
			// store is live too; the context flags then override this, with forceLivePlaylist
			// checked first so it wins when both flags are set.
			boolean isLivePlaylist=playlistRequest.isLiveRequest();

			if (store!=null)
			{
				isLivePlaylist=(isLivePlaylist && store.isLive());
				if (multiBitrateAlignment!=null)
				{
					// Looked up by stream name and may be null; it is passed on to both shifting
					// and entry rendering.
					alignment=multiBitrateAlignment.get(store.getStreamName());
				}
			}

			DvrPlayerAdapterContextCupertino ctx=getDvrAdapterContext(appContext);
			if (ctx.forceLivePlaylist)
			{
				isLivePlaylist=true;
			}
			else if (ctx.forceNonLivePlaylist)
			{
				isLivePlaylist=false;
			}
			// Shifted entries carry start, stop and index; these, not the manifest timecodes,
			// drive the target duration, the media sequence and each segment's duration.
			List<DvrMbrShiftedEntry> playlistEntries=dvrEntriesToShiftedEntries(appContext,store,entries,playlistRequest,alignment);

			if (CollectionUtils.isEmpty(playlistEntries))
			{
				return null;
			}

			DvrMbrShiftedEntry firstEntry=playlistEntries.get(0);

			int mediaSequence=0;
			if (firstEntry!=null)
				mediaSequence=(int)firstEntry.index;

			int maxDurationSecs=getMaxSegmentDurationSeconds(playlistEntries);

			// Defaults to 3 and is taken from the streamer context when the application context is
			// of that type; a value of 0 or less omits the version line.
			int extXVersion=3;
			if (appContext!=null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			{
				extXVersion=((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
			}

			StringBuffer mediaPlaylist=new StringBuffer();
			mediaPlaylist.append(Base64.regionMatches("",0x77+0x2e));

			if (extXVersion>0)
			{
				mediaPlaylist.append(FileChunk.getChars(0x15+0x41,"").replace("",extXVersion+"")+"\n");
			}

			// The caching line takes one of two fixed values, chosen by the context's allowCaching
			// flag.
			mediaPlaylist.append(Base64.regionMatches("",0x1a+0x52)+(ctx.allowCaching ? Base64.regionMatches("",0xb*0x19) : FileChunk.getChars(0x11-(-0x1),""))+"\n");
			mediaPlaylist.append(FileChunk.getChars(-0x2e+0x3c,"")+maxDurationSecs+"\n");
			mediaPlaylist.append(Base64.regionMatches("",0x18-0x3e)+mediaSequence+"\n");

			// Non-live playlists get one extra fixed line after the header lines.
			if (isLivePlaylist==false)
				mediaPlaylist.append(FileChunk.getChars(0x3*0x9,""));

			// Non-relative requests render segment URLs with this template; relative requests use
			// the iframe template, which is swapped for another when the codec entry at the
			// playlist start has audio codec id 2.
			String subPlaylistFormat=Base64.regionMatches("",0x59+0x26);
			if (isRelative)
			{
				String iframeFormat=FileChunk.getChars(0x1d*0x5,"");

				if (store!=null)
				{
					IDvrManifest manifest=store.getManifest();
					if (manifest!=null)
					{
						// The codec lookup uses the unconverted playlist start.
						DvrManifestEntry entry=manifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
						if (entry!=null && entry instanceof DvrManifestCodecEntry)
						{
							DvrManifestCodecEntry codecEntry=(DvrManifestCodecEntry)entry;
							// MP3 audio
							if (codecEntry.getAudioCodec().getCodecId()==2)
								iframeFormat=FileChunk.getChars(0x1-0x38,"");
						}
					}
				}

				mediaPlaylist.append(buildMediaPlaylistEntries(iframeFormat,appContext,store,playlistEntries,alignment));
			}
			else
				mediaPlaylist.append(buildMediaPlaylistEntries(subPlaylistFormat,appContext,store,playlistEntries,alignment));

			if (isDebug(appContext))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(0x13*0x13,""),logPrefix,(store==null ? Base64.regionMatches("",0x2c-(-0x9)) : store.getContextStr()),mediaPlaylist.toString()));
			}
			return (mediaPlaylist.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("",-0x2-(-0x27)),logPrefix,(store==null ? Base64.regionMatches("",-0xc-0x3e) : store.getContextStr())),e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the longest shifted-entry span in whole seconds. Adding 0.5 before rounding rounds
	 * any fractional span up and lifts an exact whole number by one: 4000 ms gives round(4.5)=5,
	 * 4200 ms gives round(4.7)=5, and 3999 ms gives round(4.499)=4. An empty list yields 2.
	 */
	private final int getMaxSegmentDurationSeconds(List<DvrMbrShiftedEntry> entries)
	{
		if (entries.isEmpty())
			return 2;

		long maxDurationMs=0;
		for (DvrMbrShiftedEntry entry:entries)
		{
			long entryDurationMs=entry.stop-entry.start;
			if (entryDurationMs>maxDurationMs)
				maxDurationMs=entryDurationMs;
		}
		return (int)Math.round(maxDurationMs/1000D+0.5D);
	}

	/**
	 * Turns one holder into output blocks. Audio holders (type 8) contain a set of grouped packets
	 * converted together in the format picked by streamMode: 2, 3 and 4 select the MP3, AAC and
	 * AC3 converters, anything else TS. Video holders (type 9) are either codec configuration,
	 * which is fed to the packetizer and yields no block, or a frame packetized on its own with
	 * its key flag kept. Type 18 produces nothing.
	 */
	private final void processPacketHolder(LiveStreamPacketizerCupertinoChunk chunk,CupertinoPacketHolder packetHolder,int streamMode)
	{
		CupertinoTSHolder tsHolder=null;
		if (packetHolder.getType()==8)
		{
			byte audioBuffer[]=null;
			List<CupertinoPacketHolder> holders=packetHolder.getHolders();

			if (streamMode==2)
				audioBuffer=tsPacketizer.audioPacketsToMP3(holders);
			else if (streamMode==3)
				audioBuffer=tsPacketizer.audioPacketsToAAC(holders);
			else if (streamMode==4)
				audioBuffer=tsPacketizer.audioPacketsToAC3(holders);
			else
				audioBuffer=tsPacketizer.audioPacketsToTS(holders);

			if (audioBuffer!=null)
			{
				tsHolder=new CupertinoTSHolder(8,packetHolder.getCodec(),audioBuffer,0,audioBuffer.length,packetHolder.getTimecode(),packetHolder.getTimecode90());
				// The recorded data length is the source holder's, not the converted buffer's;
				// addHolderToChunk adds it to the chunk's data size.
				tsHolder.setDataLen(packetHolder.getDataLen());
			}
			queueTSHolder(chunk,tsHolder,false);
		}
		else if (packetHolder.getType()==9)
		{
			if (packetHolder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] videoBuffer=tsPacketizer.videoPacketToTS(packetHolder);
				if (videoBuffer!=null)
				{
					tsHolder=new CupertinoTSHolder(9,packetHolder.getCodec(),videoBuffer,0,videoBuffer.length,packetHolder.getTimecode(),packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					tsHolder.setKey(packetHolder.isKey());
				}
				queueTSHolder(chunk,tsHolder,false);
			}
		}
		else if (packetHolder.getType()==18)
		{
			// data packets are ignored
		}
	}

	/**
	 * Renders one duration line and one URL line per shifted entry. A key tag is inserted before
	 * an entry only when its text differs from the last one written, so a run of segments under
	 * the same key yields a single key tag. Encryption info is requested only for chunk entries
	 * and used only when it is a CupertinoEncInfo reporting itself valid; other info types are
	 * logged and ignored.
	 */
	private final String buildMediaPlaylistEntries(String mediaPlaylistQueryTemplate,IHTTPStreamerApplicationContext appContext,IDvrStreamStore store,List<DvrMbrShiftedEntry> playlistEntries,DvrPlaylistAlignmentEntry alignment)
	{
		StringBuffer mediaPlaylist=new StringBuffer();
		CupertinoEncInfo encInfo;
		
		String currentKeyTag="";
		String encKeyTag;
		
		int playlistCount=0;
		int playlistEntryCount=playlistEntries.size();

		String mediaName=getMediaName(store);

		DvrBaseEncryptionInfoDelegate encryptionInfoDelegate=getChunkEncryptionDelegate(store);

		if (playlistEntryCount>0)
		{
			for(int e=playlistCount;e<playlistEntryCount;e++)
			{
				encInfo=null;
				DvrMbrShiftedEntry shiftedEntry=playlistEntries.get(e);
				DvrManifestEntry entry=shiftedEntry.entry;
				// Segment duration comes from the shifted span, not the manifest entry, and is
				// formatted by millisToSecondsDuration.
				long requestedDuration=shiftedEntry.stop-shiftedEntry.start;

				long chunkIndex=entry.getIndex();

				if (encryptionInfoDelegate!=null)
				{
					if (entry instanceof DvrManifestChunkEntry)
					{
						// The chunk index is narrowed from long to int for the delegate call.
						IDvrEncryptionInfo encryptionInfo=encryptionInfoDelegate.getEncryptionInfo(1,(int)chunkIndex,entry,appContext,store);
						if (encryptionInfo!=null)
						{
							if (encryptionInfo instanceof CupertinoEncInfo)
							{
								encInfo=(CupertinoEncInfo)encryptionInfo;
							}
							else
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("",0x72+0x68),logPrefix,encryptionInfo));
							}
						}
					}
				}

				if (encInfo!=null && encInfo.isValid())
				{
					encKeyTag=buildKeyTag(encInfo);
					if (encKeyTag!=null && encKeyTag.equals(currentKeyTag)==false)
					{
						// reported key changed so add key and update the tag
						mediaPlaylist.append(encKeyTag);
						currentKeyTag=encKeyTag;
					}
				}

				mediaPlaylist.append(FileChunk.getChars(0x466/0xb9,"")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(requestedDuration)+""+"\n");
				// The URL is built from a fixed template by substituting the media name, the
				// shifted entry's index (not the manifest index) and the query template, then
				// placed into a second format before being appended.
				String mediaUrl=FileChunk.getChars(0x7*0x1f,"").replace("",mediaName).replace(Base64.regionMatches("",-0x14-(-0xd)),""+shiftedEntry.index).replace(Base64.regionMatches("",0x10+0x7e),mediaPlaylistQueryTemplate);
				mediaPlaylist.append(String.format(FileChunk.getChars(0x2c-0x27,""),Base64.regionMatches("",0x10+0x77),Base64.regionMatches("",0xd*0x2b)).replace(FileChunk.getChars(-0x39-0x23,""),mediaUrl)).append("\n");
			}
		}

		return(mediaPlaylist.toString());
	}

	/**
	 * Returns the key tag text, or null when the method is not reported in playlists or a
	 * key-header method has no key URL. The key-header line carries the method name plus optional
	 * hex IV, key format and key format version attributes, with the URL substituted in. When the
	 * second header check also passes and getEncPlayReadyHeader returns a value, the IV line plus
	 * that header line replace the key-header result.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo)
	{
		String retValue=null;
		int encMethod=encInfo.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			String keyUrl=null;
			String ivStr="";
			String ivStrTag="";
			String keyFormatStr="";
			String keyFormatVersionStr="";
	
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				keyUrl=encInfo.getEncUrl();
				if (keyUrl==null)
					return(retValue);
	
				byte ivBytes[]=encInfo.getEncIVBytes();
				if (ivBytes!=null)
				{
					// BufferUtils renders the IV bytes as a hex string.
					ivStr=BufferUtils.encodeHexString(ivBytes);
					ivStrTag=Base64.regionMatches("",0x17*0x19)+ivStr;			
				}
	
				if (encInfo.getEncKeyFormat()!=null)
				{
					keyFormatStr=Base64.regionMatches("",0x17*0x27)+encInfo.getEncKeyFormat()+"";
				}
				if (encInfo.getEncKeyFormatVersion()!=null)
				{
					keyFormatVersionStr=Base64.regionMatches("",0x33*0x21)+encInfo.getEncKeyFormatVersion()+"";
				}
	
				String keyTag=(FileChunk.getChars(0x3a-0x4,"").replace("",CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()))+ivStrTag+keyFormatStr+keyFormatVersionStr+"\n");
				String keyUrlJoin="";
				if (keyUrl.indexOf("")>=0)
					keyUrlJoin="";
	
				retValue=keyTag.replace(FileChunk.getChars(0x3b*0x3b,""),keyUrl+keyUrlJoin+Base64.regionMatches("",0x33*0x13));
			}
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String playReadyTag=encInfo.getEncPlayReadyHeader();
				if (playReadyTag!=null)
				{
					byte ivBytes[]=encInfo.getEncIVBytes();
					String ivTag="";
					if (ivBytes!=null)
					{
						ivStr=BufferUtils.encodeHexString(ivBytes);
						ivTag=Base64.regionMatches("",-0x3e-0x2f)+ivStr+"\n";		
					}
					retValue=ivTag+Base64.regionMatches("",-0x26-(-0x16)).replace("",playReadyTag)+"\n";
				}
			}
		}
		return(retValue);
	}

	/**
	 * Falls back to a fixed name when there is no store; a non-null store must be a
	 * DvrStreamStoreBase, otherwise the cast throws ClassCastException, which the playlist builder
	 * catches and logs.
	 */
	private final String getMediaName(IDvrStreamStore store)
	{
		String mediaName=FileChunk.getChars(0x24+0x73,"");
		if (store!=null)
			mediaName=((DvrStreamStoreBase)store).getCupertinoMediaName();
		return(mediaName);
	}

	/**
	 * Builds one segment and returns it as a LiveStreamPacketizerCupertinoChunk, or null when
	 * neither audio nor video is usable or an exception occurs. Video is used only in stream mode
	 * 1, and only when both its entry and chunk are present. The steps must run in this order:
	 * encryptor setup, then the header (which reads the encryptor), then the merged packets, then
	 * a final null flush that appends the last pending block.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext,IDvrStreamStore store,int streamMode,DvrManifestEntry videoEntry,DvrChunk videoChunk,DvrManifestEntry audioEntry,DvrChunk audioChunk,DvrManifestEntry metadataEntry,DvrChunk metadataChunk,long start)
	{
		try
		{
			boolean debug=isDebug(appContext);
	
			if (debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("",0x3b*0x7),logPrefix,store.getContextStr(),streamMode,videoEntry,audioEntry,start));
			}
	
			boolean hasVideo=(videoEntry!=null && videoChunk!=null);
			if (streamMode!=1)
				hasVideo=false;
	
			boolean hasAudio=(audioEntry!=null && audioChunk!=null);
	
			if (hasVideo==false && hasAudio==false)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(0x20-(0xd),""),logPrefix,store.getContextStr(),audioEntry,videoEntry));
				return null;
			}
	
			DvrPlayerAdapterContextCupertino ctx=getDvrAdapterContext(appContext);
	
			// Audio packets are grouped into sets of this many per output block; a store property
			// can override the default of 3.
			int packetSetCount=3;
			if (store!=null)
				packetSetCount=store.getProperties().getPropertyInt(FileChunk.getChars(0x17*0xd,""),packetSetCount);
	
			long chunkStart=0;
			long chunkStop=0;
			int chunkIndex=0;
	
			// Timing and index come from the video entry when video is used, otherwise from the
			// audio entry.
			if (hasVideo)
			{
				if (videoEntry!=null)
				{
					chunkStart=videoEntry.getStartTimecode();
					chunkStop=videoEntry.getStopTimecode();
					chunkIndex=videoEntry.getIndex();
				}
			}
			else
			{
				if (audioEntry!=null)
				{
					chunkStart=audioEntry.getStartTimecode();
					chunkStop=audioEntry.getStopTimecode();
					chunkIndex=audioEntry.getIndex();
				}
			}
	
			// The start offset is added before the duration is taken, so the duration is the stop
			// minus the shifted start: start 10000, stop 14000 and offset 500 give a start of
			// 10500 and a duration of 3500.
			chunkStart+=start;
	
			MediaCodecInfoAudio audioCodecInfo=null;
			MediaCodecInfoVideo videoCodecInfo=null;
			int audioCodecId=-1;
			int videoCodecId=-1;
			int audioFramesPerPacket=-1;
			int audioSampleFrequency=-1;
	
			// Codec ids default to 10 for audio and 7 for video and are replaced from the chunk's
			// codec info when present; without that info, sample rate and samples per frame stay
			// -1.
			if (hasAudio)
			{
				audioCodecId=10;
				audioCodecInfo=audioChunk.getMediaInfoAudio();
				if (audioCodecInfo!=null)
				{
					audioCodecId=audioCodecInfo.getCodecId();
					audioSampleFrequency=audioCodecInfo.getAudioSampleFrequency();
					audioFramesPerPacket=audioCodecInfo.getAudioSamplesPerFrame();
				}
			}
			if (hasVideo)
			{
				videoCodecId=7;
				videoCodecInfo=videoChunk.getMediaInfoVideo();
				if (videoCodecInfo!=null)
				{
					videoCodecId=videoCodecInfo.getCodecId();
				}
			}
	
			long chunkStart90=chunkStart*90L;
	
			// Clears the encryptor left by the previous conversion and gives the lock a fresh
			// object.
			encryptor=null;
			encryptLock=new Object();
	
			CupertinoEncInfo encInfo=null;
	
			DvrBaseEncryptionInfoDelegate encryptionInfoDelegate=getChunkEncryptionDelegate(store);
			if (encryptionInfoDelegate!=null)
			{
				IDvrEncryptionInfo encryptionInfo=null;
				// Info is requested for the video entry when video is used, otherwise for the
				// audio entry, and only for chunk entries.
				if (hasVideo && videoEntry instanceof DvrManifestChunkEntry)
				{
					encryptionInfo=encryptionInfoDelegate.getEncryptionInfo(1,chunkIndex,videoEntry,appContext,store);
				}
				else if (hasAudio && audioEntry instanceof DvrManifestChunkEntry)
				{
					encryptionInfo=encryptionInfoDelegate.getEncryptionInfo(1,chunkIndex,audioEntry,appContext,store);
				}
				if (encryptionInfo!=null)
				{
					if (encryptionInfo instanceof CupertinoEncInfo == false)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("",0x39*0x3),logPrefix,encryptionInfo));
						encryptionInfo=null;
					}
				}
				if (encryptionInfo != null && encryptionInfo instanceof CupertinoEncInfo)
				{
					encInfo=(CupertinoEncInfo)encryptionInfo;
					if (encInfo.isValid())
					{
						synchronized(encryptLock)
						{
							encInfo.setEncMethodIfNotSet();
							try
							{
								encryptor=CupertinoEncryptorFactory.createEncryptor(encInfo);
								// A sample encryptor works inside the packetizer; for any other
								// kind the packetizer gets null, and queueTSHolder encrypts whole
								// blocks if it is a chunk encryptor.
								encryptor.init(encInfo,chunkIndex,streamMode);
								if (encryptor.isSampleEncryptor())
								{
									tsPacketizer.setEncryptor(encryptor);
								}
								else
								{
									tsPacketizer.setEncryptor(null);
								}
							}
							catch(Exception e)
							{
								// Only the first eight failures across all instances are logged;
								// the conversion continues either way.
								if (encryptorErrorCount<8)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(0x36e/0xcd,""),logPrefix,store.getContextStr(),chunkIndex,encInfo,e.getMessage(),videoEntry,audioEntry),e);
									encryptorErrorCount++;
									e.printStackTrace();
								}
							}
						}
					}
					else
						encInfo=null;
				}
			}
	
			LiveStreamPacketizerCupertinoChunk chunk=new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			chunk.setStartTimecode(chunkStart);
			chunk.setCacheable(false);
			chunk.setStreamMode(streamMode);
			chunk.setDuration(chunkStop-chunkStart);
	
			// Copies every encryption parameter onto the chunk; without valid info these stay
			// unset.
			if (encInfo!=null)
			{
				chunk.setEncUrl(encInfo.getEncUrl());
				chunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
				chunk.setEncMethod(encInfo.getEncMethod());
				chunk.setEncIVBytes(encInfo.getEncIVBytes());
				chunk.setEncKeyFormat(encInfo.getEncKeyFormat());
				chunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
				chunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
			}
	
			if (hasAudio)
			{
				chunk.setCodecInfoAudio(audioCodecInfo);
			}
			if (hasVideo)
			{
				chunk.setCodecInfoVideo(videoCodecInfo);
			}
	
			// Must follow the encryptor setup because the header depends on whether a sample
			// encryptor is active. The header block is queued as type 18, so addHolderToChunk
			// counts it as neither audio nor video.
			byte[] header=getChunkHeader(ctx,streamMode,videoCodecId,videoCodecInfo,audioCodecId,audioCodecInfo,chunkStart);
			if (header!=null)
			{
				CupertinoTSHolder headerTSHolder=new CupertinoTSHolder(18,-1,header,0,header.length,chunkStart,chunkStart*90L);
				queueTSHolder(chunk,headerTSHolder,false);
			}
	
			DvrChunkToAMFPacketParser chunkHandler=new DvrChunkToAMFPacketParser();
			List<AMFPacket> videoPackets=null;
			if (hasVideo)
			{
				videoPackets=DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk,start);
			}
	
			List<AMFPacket> aacPackets=null;
	
			long headerPTSOffset90=0;
			if (hasAudio)
			{
				aacPackets=DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk,start);
		
				UUIDDvrHeaderData headerData=chunkHandler.extractHeaderInfo(audioChunk);
				if (headerData!=null)
				{
					// The offset is the header's 90 kHz start minus its millisecond start times
					// 90; packetStart 1000 and packetStart90 90045 give 45. Beyond 180 ticks,
					// which is 2 ms, it is set to 0.
					headerPTSOffset90=headerData.packetStart90-(headerData.packetStart*90L);
					if (Math.abs(headerPTSOffset90)>180L)
					{
						// offset too large to be trusted
						headerPTSOffset90=0;
					}
				}			
			}
	
			if (hasAudio)
			{
				// if codec info is missing, derive it from the first packet
				if (aacPackets!=null && (audioSampleFrequency==-1 || audioFramesPerPacket==-1))
				{
					// Only codec ids 10 and 2 can be decoded here; for other ids the values stay
					// -1 and every audio packet is later skipped.
					MediaCodecInfoAudio packetCodecInfo=extractAudioInfoFromPacket(audioCodecId,aacPackets.get(0));
					if (packetCodecInfo!=null)
					{
						audioSampleFrequency=packetCodecInfo.getAudioSampleFrequency();
						audioFramesPerPacket=packetCodecInfo.getAudioSamplesPerFrame();
					}
				}
			}
	
			long expectedAudioSampleCount=0;
			long previousAudioSampleFrequency=-1;
			int audioPacketSetCount=0;
	
			List<AMFPacket> mixedPacketList=new ArrayList<AMFPacket>();
			if (aacPackets!=null && aacPackets.isEmpty()==false)
			{
				if (audioCodecId==2)
				{
					// remove header from the MP3 packet list
					AMFPacket packet=aacPackets.remove(0);
				}
				mixedPacketList.addAll(aacPackets);
			}
	
			if (videoPackets!=null && videoPackets.isEmpty()==false)
			{
				mixedPacketList.addAll(videoPackets);
			}
	
			// Audio is added before video and Collections.sort is stable, so packets with equal
			// timecodes keep audio ahead of video.
			Collections.sort(mixedPacketList,new PacketTimeComparator());
	
			CupertinoPacketHolder audioPacketHolder=null;
			for(AMFPacket amfPacket:mixedPacketList)
			{
				int packetType=amfPacket.getType();
				// The holder's 90 kHz timecode starts as the millisecond timecode times 90; audio
				// packets get it recomputed below.
				CupertinoPacketHolder packetHolder=packetToHolder(amfPacket);
	
				// store the holder's timecode back into the packet
				amfPacket.setAbsTimecode(packetHolder.getTimecode());
	
				if (packetType==8)
				{
					// Audio packets are dropped entirely when sample rate or samples per frame is
					// unknown.
					if (audioSampleFrequency>0 && audioFramesPerPacket>0)
					{
						long packetTimecodeMs=packetHolder.getTimecode();
						long packetTimecode90=(packetHolder.getTimecode()*90L)+headerPTSOffset90;
	
						// For codec ids 2 and 10, PTS follows a running sample count so frame
						// spacing stays exact. At 44100 Hz and 1024 samples per frame, a first
						// packet at 0 ms sets the count to 0 and keeps 0*90; the next at 23 ms
						// raises the count to 1024, whose time round(1024000/44100)=23 ms is
						// within 1 ms, so its PTS becomes round(1024*90000/44100)=2090 rather than
						// 23*90=2070.
						if (audioCodecId==2 || audioCodecId==10)
						{
							if (previousAudioSampleFrequency!=-1 && previousAudioSampleFrequency==audioSampleFrequency)
							{
								expectedAudioSampleCount=expectedAudioSampleCount+audioFramesPerPacket;
								// More than 1 ms between counted and stated time takes the else
								// branch, which resynchronizes the count from the packet's own
								// PTS; at 44100 Hz with no offset, a packet at 1000 ms resets the
								// count to 44100.
								if ((int)Math.abs(Math.round((expectedAudioSampleCount*1000D)/previousAudioSampleFrequency)-packetTimecodeMs)<=1)
								{
									// use expected count to calc PTS
									packetTimecode90=Math.round((double)(expectedAudioSampleCount*90000L)/previousAudioSampleFrequency);
								}
								else
								{
									// reset expected count and use calc PTS
									expectedAudioSampleCount=Math.round((((packetHolder.getTimecode()*90L)+headerPTSOffset90)*previousAudioSampleFrequency)/(90L*1000D));
									packetTimecode90=(packetHolder.getTimecode()*90L)+headerPTSOffset90;
								}
							}
							else 
							{
								previousAudioSampleFrequency=audioSampleFrequency;
								expectedAudioSampleCount=Math.round((((packetHolder.getTimecode()*90L)+headerPTSOffset90)*previousAudioSampleFrequency)/(90L*1000D));
							}
						}
	
						packetHolder.setTimecode90(packetTimecode90);
	
						// A new set starts at the first audio packet after a flush and takes that
						// packet's timecodes; it is processed once it holds packetSetCount
						// packets.
						if (audioPacketHolder==null)
						{
							audioPacketHolder=new CupertinoPacketHolder();
							audioPacketHolder.setType(8);
							audioPacketHolder.setCodecInfo(audioCodecInfo);
							audioPacketHolder.setTimecode(packetTimecodeMs);
							audioPacketHolder.setTimecode90(packetTimecode90);
						}
						audioPacketHolder.addHolder(packetHolder);
	
						if (audioPacketHolder.getHolders().size()==packetSetCount)
						{
							processPacketHolder(chunk,audioPacketHolder,streamMode);
							
							audioPacketSetCount++;
							audioPacketHolder=null;
						}
					}
				}
				else if (packetType==9)
				{
					// Video packets are processed one at a time in timecode order, interleaved
					// with the audio sets.
					packetHolder.setCodecInfo(videoCodecInfo);
					processPacketHolder(chunk,packetHolder,streamMode);
				}
			}
	
			// A final partial set is processed so trailing audio is not dropped.
			if (audioPacketHolder!=null)
			{
				processPacketHolder(chunk,audioPacketHolder,streamMode);
				audioPacketSetCount++;
			}
	
			// record the number of audio packet sets on the chunk
			chunk.setAudioCount(audioPacketSetCount);
	
			// The null flush appends the last pending block, marks it as final for a chunk
			// encryptor, and leaves no pending block for the next conversion.
			queueTSHolder(chunk,null,true);
	
			if (debug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("",0x37*0x33),logPrefix,(store==null ? Base64.regionMatches("",0x497/0xd0) : store.getContextStr()),chunk.getAudioCount(),chunk.getVideoCount(),chunk.getBlockCount(),chunk.getDataSize()));
			}
	
			return(chunk);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(0x10b/0x39,""),logPrefix,(store==null ? Base64.regionMatches("",0x3d*0x23) : store.getContextStr())),e);
			e.printStackTrace();
		}
		
		return(null);
	}

	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		/**
		 * Compares by the sign of the long difference instead of casting it to int, which would
		 * overflow for timecodes far apart.
		 */
		public int compare(AMFPacket p1,AMFPacket p2)
		{
			long diff=p1.getAbsTimecode()-p2.getAbsTimecode();
			if (diff<0)
				return(-1);
			if (diff>0)
				return(+1);
			return(0);					
		}
	}

	/**
	 * Reads codec parameters from a packet's payload. For id 10 it needs at least 4 bytes, decodes
	 * the codec config after the first 2 bytes and keeps those remaining bytes as the config. For
	 * id 2 it needs at least 5 bytes and syncs a header from bytes 1 to 4. Any other id, or data
	 * that fails to decode, yields null.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId,AMFPacket amfPacket)
	{
		MediaCodecInfoAudio codecInfoAudio=null;
		if (audioCodecId==10)
		{
			AACFrame frame=null;
			if (amfPacket.getSize()>=4)
				frame=AACUtils.decodeAACCodecConfig(amfPacket.getData(),2);

			if (frame!=null)
			{
				byte[] codecConfigBuf=new byte[amfPacket.getSize()-2];
				System.arraycopy(amfPacket.getData(),2,codecConfigBuf,0,codecConfigBuf.length);

				codecInfoAudio=new MediaCodecInfoAudio();
				codecInfoAudio.setCodecId(10);
				codecInfoAudio.setAudioObjectType(frame.getProfileObjectType());
				codecInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
				codecInfoAudio.setAudioChannels(frame.getChannels());
				codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
				codecInfoAudio.setCodecConfig(codecConfigBuf);
			}
		}
		else if (audioCodecId==2)
		{
			if (amfPacket.getSize()>=5) // packet + 4byte mp3 header
			{
				byte[] headerBuf=new byte[4];
				MP3HeaderData headerData=new MP3HeaderData();
				System.arraycopy(amfPacket.getData(),1,headerBuf,0,4);
				int headerInt=MP3BufferedDecoder.syncHeader((byte)0,headerBuf,headerData);
				if (headerInt!=0)
				{
					MP3BufferedDecoder.decodeHeader(headerInt, 0, headerData);

					int channels=2;
					// Mode 3 is the only one mapped to one channel; every other mode, unknown
					// values included, keeps 2.
					switch (headerData.h_mode)
					{
						case 0:
							channels=2;
							break;
						case 1:
							channels=2;
							break;
						case 2:
							channels=2;
							break;
						case 3:
							channels=1;
							break;
						default:
							break;
					}

					codecInfoAudio=new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(2);
					codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					codecInfoAudio.setAudioChannels(channels);
					codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}
			}
		}

		return(codecInfoAudio);
	}



	/**
	 * Wraps a packet with its type, codec id, codec-config flag and timecodes in milliseconds and
	 * 90 kHz units (ms times 90, so 40 ms gives 3600). The key flag is set only for video, and the
	 * codec id stays 0 for types other than 8 and 9.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket amfPacket)
	{
		long absTimecode=amfPacket.getAbsTimecode();
		boolean isCodecConfig=FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);
		int packetType=amfPacket.getType();
		int codecId=0;
		if (packetType==8)
			codecId=FLVUtils.getAudioCodec(amfPacket);
		else if (packetType==9)
			codecId=FLVUtils.getVideoCodec(amfPacket);

		CupertinoPacketHolder packetHolder=new CupertinoPacketHolder(amfPacket,packetType,codecId,isCodecConfig,absTimecode,absTimecode*90L);

		if (packetType==9)
			packetHolder.setKey(FLVUtils.isVideoKeyFrame(amfPacket));

		return(packetHolder);
	}



	/**
	 * Returns the segment's leading block: a TS header for mode 1, after resetting the packetizer
	 * counters when the context asks for it; an ID3 tag header stamped at chunkStart times 90 for
	 * modes 2, 3 and 4; null for any other mode, so no header block is queued.
	 */
	private final byte[] getChunkHeader(DvrPlayerAdapterContextCupertino ctx,int streamMode,int videoCodecId,MediaCodecInfoVideo videoCodecInfo,int audioCodecId,MediaCodecInfoAudio audioCodecInfo, long chunkStart)
	{
		byte[] header=null;

		boolean isAudioEncryption=(encryptor!=null && encryptor.isSampleEncryptor());

		if (streamMode==1)
		{
			if (ctx.onChunkStartResetCounter)
				tsPacketizer.resetCounters();

			header=tsPacketizer.getTSHeader(videoCodecId,videoCodecInfo,audioCodecId,audioCodecInfo,isAudioEncryption);
		}
		else if (streamMode==3 || streamMode==2 || streamMode==4)
		{
			header=CupertinoTSPacketizer.getAudioID3TagHeader(chunkStart*90L,audioCodecId,audioCodecInfo,isAudioEncryption);
		}
		return(header);
	}

	/**
	 * Appends the previously pending block and makes the given one pending. When a chunk encryptor
	 * is active, the pending block is encrypted first, with the final flag set only when the new
	 * block is null, and a non-null result replaces the block's buffer, offset and length.
	 */
	private final void queueTSHolder(LiveStreamPacketizerCupertinoChunk chunk,CupertinoTSHolder tsHolder,boolean forceWrite)
	{
		if (currentTSHolder!=null)
		{
			synchronized(encryptLock)
			{
				if (encryptor!=null && encryptor.isChunkEncryptor())
				{
					byte encryptBuf[]=currentTSHolder.getBlock();
					int encryptOffset=currentTSHolder.getOffset();
					int encryptLen=currentTSHolder.getLen();
					byte encryptedBuf[]=null;
					try
					{
						encryptedBuf=encryptor.encryptChunk(encryptBuf, encryptOffset, encryptLen, (tsHolder==null));
					}
					catch(Exception e)
					{
						if (encryptorErrorCount<8)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(0x64-0xc,""),logPrefix,encryptOffset,encryptLen,e.getMessage()),e);
							encryptorErrorCount++;
							e.printStackTrace();
						}
					}
					if (encryptedBuf!=null)
					{
						currentTSHolder.setBlock(encryptedBuf);
						currentTSHolder.setOffset(0);
						currentTSHolder.setLen(encryptedBuf.length);
					}
				}
			}
			addHolderToChunk(chunk,currentTSHolder);
			currentTSHolder=null;
		}
		currentTSHolder=tsHolder;
	}

	/**
	 * Counts the block as audio or video by type, adding a key count for video key frames, then
	 * appends its bytes and adds its recorded data length; other types such as the header count as
	 * neither. A null chunk is left untouched.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk chunk,CupertinoTSHolder tsHolder)
	{
		if (chunk != null)
		{
			byte tsBuf[]=tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
					chunk.incAudioCount();
					break;
				case 9:
					chunk.incVideoCount();
					if (tsHolder.isKey())
						chunk.incVideoKeyCount();
					break;
				default:
					break;
			}
			chunk.addBlock(tsBuf,tsHolder.getOffset(),tsHolder.getLen());
			chunk.incDataSize(tsHolder.getDataLen());
		}
	}
	

	/**
	 * Builds a new context from the DVR properties on every call; nothing is cached between
	 * requests.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties props=getDvrProperties(appContext);
		return(new DvrPlayerAdapterContextCupertino(props,appContext));
	}
}
