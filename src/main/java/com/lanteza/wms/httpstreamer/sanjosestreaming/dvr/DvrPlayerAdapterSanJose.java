/*
 * Turns DVR stream-store recordings into the HTTP pieces a San Jose style player requests: the
 * bootstrap box that describes fragments, the media fragment bytes, and single- and multi-bitrate
 * XML manifests. The bootstrap path goes from getPlaylistAbst or getMultiBitratePlaylistAbst,
 * through time-scale normalisation and getEntries, into buildAbst, which uses buildFragmentEntries
 * to collapse runs of similar durations. convertDvrChunks rebuilds one fragment from video, audio
 * and data chunks. It does this through toPacketHolder, the codec-config generators,
 * addPacketHolder, encryptAndAddHolder and addHolderToChunk, in that order. The manifest builders
 * read codec and onMetaData entries for width, height and an encoded metadata block, and they
 * share createContext for paths, names and the time scale. The instance holds two pieces of shared
 * state: the optional encryptor and sequenceCounter, which every bootstrap build increments.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	/**
	 * Class handed to WMSLoggerFactory for every log and error line this adapter emits.
	 */
	private static final Class<DvrPlayerAdapterSanJose> loggerClass = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

	/**
	 * When non-null, encryptAndAddHolder runs every fragment block through it before the block
	 * joins the chunk; when null, blocks are added as they are.
	 */
	private SanJoseEncryptor encryptor 		= null;

	// bootstrap info version, incremented per bootstrap built
	private int sequenceCounter 			= 0;

	/**
	 * Returns the debug flag computed by the base adapter for the given context; every builder
	 * below calls this once and uses the result only to gate info logging.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContextIn)
	{
		boolean debug = super.isDebug(httpContextIn);
		if (httpContextIn != null)
		{
			httpContextIn.getProperties().getPropertyBoolean(Base64.regionMatches("", 19 * 23),debug);
		}
		return debug;
	}
	
	// conversion utilities
	
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunkIn,SanJosePacketHolder holderIn)
	{
		// Routes one packet holder into the fragment by FLV tag type: 8 is audio, 9 is video, and
		// anything else (such as 18 for script data) is always passed through. Audio and video
		// holders flagged as codec config add nothing here. The generated config holders from
		// convertDvrChunks are built with that flag false, so they still get in.
		SanJoseTSHolder tsHolder = null;
		
		// don't send codec configuration packets
		if (holderIn.getType() == 8)
		{
			// Audio codec-config packets are dropped on purpose, so only the config holder that
			// generateAudioConfigHolder builds with its flag cleared reaches the chunk.
			if (holderIn.isCodecConfig())
			{
				
			}
			else
			{
				// A null block from holderToRTMPBlock means nothing is added for this packet, and
				// no counters change.
				byte[] blockin = SanJoseUtilities.holderToRTMPBlock(holderIn);	
				
				if (blockin != null)
				{
					// The holder records the payload length separately from the block length, so
					// the chunk's data size counts payload bytes rather than tag bytes.
					tsHolder = new SanJoseTSHolder(holderIn.getType(),holderIn.getCodec(),blockin,0,blockin.length,holderIn.getTimecode());
					tsHolder.setDataLen(holderIn.getDataLen());
					encryptAndAddHolder(chunkIn,tsHolder);
				}
			}
		}
		else if (holderIn.getType() == 9)
		{
			if (holderIn.isCodecConfig())
			{
				
			}
			else
			{
				byte[] blockin = SanJoseUtilities.holderToRTMPBlock(holderIn);
				
				if (blockin != null)
				{
					tsHolder = new SanJoseTSHolder(holderIn.getType(),holderIn.getCodec(),blockin,0,blockin.length,holderIn.getTimecode());
					tsHolder.setDataLen(holderIn.getDataLen());
					// Only video holders carry the key-frame flag; addHolderToChunk reads it to
					// bump the key-frame count.
					if (holderIn.getType() == 9)
						tsHolder.setKey(holderIn.isKey());
					encryptAndAddHolder(chunkIn,tsHolder);
				}
			}
		}
		else
		{
			byte[] blockin = SanJoseUtilities.holderToRTMPBlock(holderIn);
			
			if (blockin != null)
			{
				tsHolder = new SanJoseTSHolder(holderIn.getType(),holderIn.getCodec(),blockin,0,blockin.length,holderIn.getTimecode());
				tsHolder.setDataLen(holderIn.getDataLen());
				encryptAndAddHolder(chunkIn,tsHolder);
			}
		}
		
	}
	
	/**
	 * Swaps the holder's block for its encrypted form when an encryptor is set and returns output.
	 * A null result from encryptChunk leaves the plain block in place, so the packet is still
	 * added unencrypted.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunkIn,SanJoseTSHolder holderIn)
	{
		if (holderIn != null)
		{
			if (encryptor != null)
			{
				byte[] blockIn = holderIn.getBlock();
				int offsetIn = holderIn.getOffset();
				int inRead = holderIn.getLen();
				
				// The encrypted copy replaces the block, and the offset is reset to 0 and the
				// length to the new array's size, because the output is a fresh array that may
				// differ in length from the input range.
				byte[] blockOut = encryptor.encryptChunk(blockIn,offsetIn,inRead,true);
				if (blockOut != null)
				{
					holderIn.setBlock(blockOut);
					holderIn.setOffset(0);
					holderIn.setLen(blockOut.length);
				}
			}
			
			// Adding happens whether or not encryption ran, so the chunk counters stay the same
			// with or without an encryptor.
			addHolderToChunk(chunkIn,holderIn);
		}
	}
	
	/**
	 * Updates the per-type counters, then appends the block range. A null chunk makes this a
	 * no-op.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunkIn,SanJoseTSHolder holderIn)
	{
		if (chunkIn != null)
		{
			byte[] blockOut = holderIn.getBlock();
			
			// Type 8 counts audio, type 9 counts video plus key frames, and every other type, such
			// as the box header (18), only adds bytes.
			switch (holderIn.getType())
			{
				case 8:
				{
					chunkIn.incAudioCount();
					break;
				}
				case 9:
				{
					chunkIn.incVideoCount();
					if (holderIn.isKey())
					{
						chunkIn.incVideoKeyCount();
					}
					break;
				}
				default:
				{
					break;
				}
			}
			
			// add the block
			chunkIn.addBlock(blockOut,holderIn.getOffset(),holderIn.getLen());
			// dataLen is the payload length set by the caller, not the block length. For the box
			// header holder it is whatever SanJoseTSHolder defaults to.
			chunkIn.incDataSize(holderIn.getDataLen());
		}
	}

	/**
	 * Holder for a built bootstrap box with its time range; both times start at -1 as "not set".
	 */
	class ABSTData
	{
		byte[] bytes 				= null;
		long startTime 				= -1L;
		long endTime 				= -1L;
	}

	/**
	 * Builds the bootstrap box for one rendition of a multi-bitrate set. It looks up that stream's
	 * alignment entry by stream name, so the fragments can be shifted to line up with the other
	 * renditions. A null store, a missing manifest or no entries gives null. Any exception is
	 * logged with the store context and also gives null.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpContextIn,IDvrStreamStore storeIn, DvrPlaylistRequest requestIn,IDvrMbrPlaylistAlignment alignmentIn)
	{
		try
		{
			// get the store
			if (storeIn == null)
			{
				return null;
			}


			// get any alignment entry
			DvrPlaylistAlignmentEntry alignmentEntry = null;
			// A null alignment object, or no entry for this stream name, leaves alignmentEntry
			// null, and dvrEntriesToShiftedEntries then gets no alignment.
			if (alignmentIn != null)
			{
				alignmentEntry = alignmentIn.get(storeIn.getStreamName());
			}

			// get the manifest
			IDvrManifest manifest = storeIn.getManifest();
			// Entries are fetched with the request converted into the manifest's time map.
			// buildAbst, however, receives the original requestIn, because it needs the caller's
			// live flag.
			if (manifest != null)
			{
				// needs to be live worthy request
				DvrPlaylistRequest normalizedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(),requestIn);

				// get entries
				List<DvrManifestEntry> entriesList = getEntries(storeIn,normalizedRequest,false);

				// This path passes false as getEntries' third argument, where the single-bitrate
				// getPlaylistAbst passes true.
				if ((entriesList != null) && (entriesList.isEmpty() == false))
				{
					// build the box
					byte[] abstBytes = buildAbst(httpContextIn,storeIn,entriesList,storeIn.getStreamName(),requestIn,alignmentEntry);
					return abstBytes;
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 78 + 37), Base64.regionMatches("", 17 * 43),storeIn.getContextStr()),e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Single-bitrate bootstrap: same flow as the multi-bitrate version, but with true as
	 * getEntries' third argument and no alignment entry. Nulls and exceptions give null.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpContextIn,IDvrStreamStore storeIn, DvrPlaylistRequest requestIn)
	{
		try
		{
			if (storeIn == null)
			{
				return null;
			}

			IDvrManifest manifest = storeIn.getManifest();
			if (manifest == null)
			{
				return null;
			}

			// needs to be live worthy request
			DvrPlaylistRequest normalizedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(),requestIn);

			// Entries come from the normalised request, so their times are in the store's own time
			// space.
			List<DvrManifestEntry> entriesList = getEntries(storeIn,normalizedRequest,true);

			if ((entriesList != null) && (entriesList.isEmpty() == false))
			{
				// build the box
				byte[] abstBytes = buildAbst(httpContextIn,storeIn,entriesList,storeIn.getStreamName(),requestIn,null);
				
				return abstBytes;
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 41 - 37), FileChunk.getChars(6 - -12, ""), storeIn.getContextStr()),e);
			e.printStackTrace();
			return null;
		}
	}

	// builds Adobe bootstrap descriptor atom
	private final byte[] buildAbst(
			IHTTPStreamerApplicationContext httpContextIn,
			IDvrStreamStore storeIn,
			List<DvrManifestEntry> entriesList,
			String streamNameIn,
			DvrPlaylistRequest requestIn,
			DvrPlaylistAlignmentEntry alignmentEntryIn)
	{
		// Writes the bootstrap box into a buffer sized from the known field widths. It writes a
		// root atom and two nested atoms, each starting with a reserved size that is patched once
		// its contents are written. The root's body holds the version, counters, flags, time
		// scale, current time, names and the first nested atom, which carries the track list. The
		// second nested atom carries the time scale and the fragment run list from
		// buildFragmentEntries. Empty entries, a null store, no shifted entries or any write
		// exception give null.
		boolean isDebug = isDebug(httpContextIn);

		// check params
		if (CollectionUtils.isEmpty(entriesList))
		{
			return null;
		}
		if (storeIn == null)
		{
			return null;
		}

		String streamName = streamNameIn;

		// get context
		DvrPlayerAdapterContextSanJose sanJoseDVRContext = createContext(httpContextIn);

		// factor applied to entry timecodes before they are written
		double timeoutSeconds = sanJoseDVRContext.timeoutMs * 1.0 / (double)1000.0;

		// convert entries to shifted entries in the live worthy timecode space
		List<DvrMbrShiftedEntry> alignedEntries = dvrEntriesToShiftedEntries(httpContextIn,storeIn,entriesList, requestIn, alignmentEntryIn);

		// Track ids start at 1, and trackCount (the number of shifted entries) is written as each
		// listed track's second field.
		int trackId = 1;
		int trackCount = alignedEntries.size();
		if (trackCount <= 0)
		{
			return null;
		}

		// The box is flagged live only when both the request asks for live and the store reports
		// itself live.
		boolean liveRequest = requestIn.isLiveRequest();
		if (storeIn != null)
		{
			liveRequest = liveRequest && storeIn.isLive();
		}

		int codec = 0;

		SanJoseRandomAccessBuffer abstBuffer = null;

		// keep track of atoms
		long atomStart1 = -1L;
		long atomStart2 = -1L;

		// build atom
		try
		{
			// Only one track is ever listed; the sizing below uses this count for the track list.
			int trackCountOut = 1;

			String profile 				= FileChunk.getChars(127 - 126, "");
			String drm 					= "";
			String metaData 			= "";
			String serverInfo 			= "";
			String dvrInfo 				= "";

			// The last entry's start becomes the box's current time, and the first is used only
			// for debug logging.
			DvrMbrShiftedEntry alignedEntryFirst = alignedEntries.get(0);
			DvrMbrShiftedEntry alignedEntryLast = alignedEntries.get(trackCount - 1);

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 47 - 54),alignedEntryFirst));
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 1371 / 214),alignedEntryLast));
			}

			// start at root box
			//CHECKSTYLE:IGNORE MagicNumber FOR 5 LINES
			int boxSize = 1 * Long.SIZE / 8; // size and atom
			// Each line adds the exact width of a field written later, so the buffer matches the
			// write sequence: 8 for size plus type, 4 for version plus flags, 4 for the bootstrap
			// info version.
			boxSize += 1 * Integer.SIZE / 8; // version and flags
			boxSize += 1 * Integer.SIZE / 8; // bootstrap info version
			// One byte for the bsData flags byte written after the sequence counter.
			boxSize += 1; 
			boxSize += 1 * Integer.SIZE / 8; // timescale 
			boxSize += 8; // current time
			boxSize += 8; // presentation time

			boxSize += SanJoseUtilities.getABSTStringLength(streamName); // stream name

			boxSize += 1; // hardcoded
			boxSize += 1; // hardcoded
			boxSize += 1; // hardcoded
			boxSize += SanJoseUtilities.getABSTStringLength(profile);
			boxSize += SanJoseUtilities.getABSTStringLength(drm);
			boxSize += SanJoseUtilities.getABSTStringLength(metaData);
			boxSize += 1; // 1
			boxSize += 1 * Long.SIZE / 8; // size and atom
			boxSize += 1 * Integer.SIZE / 8; // version and flags
			boxSize += 1; // 1
			boxSize += SanJoseUtilities.getABSTStringLength(serverInfo); // server info
			boxSize += 1 * Integer.SIZE / 8; // track count

			// Eight bytes per listed track: a four-byte track id and a four-byte count.
			boxSize += (trackCountOut * 8); // track list

			boxSize += 1; // 1
			boxSize += 1 * Long.SIZE / 8; // size and atom
			boxSize += 1 * Integer.SIZE / 8; // version and flags
			boxSize += 1 * Integer.SIZE / 8; // timescale

			boxSize += 1; // 1

			boxSize += SanJoseUtilities.getABSTStringLength(dvrInfo);

			// estimate the fragment list size
			boxSize += 1 * Integer.SIZE / 8; // number of fragments

			// Sixteen bytes per possible fragment: a 4-byte id, an 8-byte start and a 4-byte
			// duration. buildFragmentEntries yields at most one fragment per entry, so trackCount
			// * 16 is an upper bound.
			boxSize += (trackCount * 16);

			// allocate a buffer for the movie atom (used for qualifying and writing movie atom)
			abstBuffer = new SanJoseRandomAccessBuffer(boxSize);

			// build the atom!

			//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
			byte[] intFourBytes = new byte[4];
			//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
			byte[] longEightBytes = new byte[8];

			// Remembers where the root atom starts, so its size can be written there after
			// everything else.
			atomStart1 = abstBuffer.getFilePointer();

			// 8
			abstBuffer.write(intFourBytes);
			// The four zero bytes just written reserve the size field; the atom type string
			// follows.
			abstBuffer.write(Base64.regionMatches("", 39 - 6).getBytes());

			// version
			BufferUtils.longToByteArray(1, intFourBytes, 0, 1);
			abstBuffer.write(intFourBytes,0,1);

			// flags
			BufferUtils.longToByteArray(0, intFourBytes, 0, 3);
			abstBuffer.write(intFourBytes,0,3);

			// send bootstrapinfo version
			BufferUtils.intToByteArray(sequenceCounter++, intFourBytes, 0, 4);
			// Each bootstrap built gets the next counter value, so two consecutive boxes from the
			// same adapter carry different versions. The post-increment means the first box
			// carries 0.
			abstBuffer.write(intFourBytes);

			// Always true here, so the dynamic bit in bsData and the flags of both nested atoms
			// are always set.
			boolean dynamic = true;

			// The flags byte packs codec into the top two bits, 0x20 for live and 0x01 for
			// dynamic. With codec 0 a live request gives 0x21 (33) and a non-live one gives 0x01.
			int bsData = 0;
			bsData = (codec << 6) + 
					(liveRequest ? 0x20 : 0x0) +
					(dynamic ? 0x01 : 0x0);

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(32 - -41, ""),codec,liveRequest,dynamic,bsData));
			}

			// Only the low byte is written, so values above 255 are cut to one byte.
			BufferUtils.intToByteArray(bsData, intFourBytes, 0, 1);
			abstBuffer.write(intFourBytes,0,1);

			// time scale
			//CHECKSTYLE:IGNORE MagicNumber FOR 2 LINES
			BufferUtils.longToByteArray(sanJoseDVRContext.timeoutMs, longEightBytes, 0, 4);
			// The context's timeoutMs value is written as the four-byte time scale; timeoutSeconds
			// above is this value divided by 1000.
			abstBuffer.write(longEightBytes,0,4);

			// get current timecode
			//CHECKSTYLE:IGNORE MagicNumber FOR 2 LINES
			long currentTimecode = (long)Math.round((timeoutSeconds * (double)alignedEntryLast.start));
			// Current time is the last entry's start multiplied by timeoutSeconds. With timeoutMs
			// 1000 the factor is 1.0, so a start of 90000 stays 90000; with 90000 the factor is
			// 90.0, so 2000 becomes 180000.
			BufferUtils.longToByteArray(currentTimecode, longEightBytes, 0, 8);
			abstBuffer.write(longEightBytes);

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-22 - -40, ""),currentTimecode));
			}

			// presentation time
			//CHECKSTYLE:IGNORE MagicNumber FOR 2 LINES
			long presentationTimecode = 0;
			// Presentation time is always written as zero.
			BufferUtils.longToByteArray(presentationTimecode, longEightBytes, 0, 8);
			abstBuffer.write(longEightBytes);

			// write stream to profile name
			abstBuffer.write(streamName.getBytes());
			// Strings in the box are NUL-terminated, and getABSTStringLength above accounts for
			// each one in the size estimate.
			abstBuffer.write(0);

			//CHECKSTYLE:IGNORE MagicNumber FOR 3 LINES
			abstBuffer.write(1);
			// These three bytes match the three one-byte "hardcoded" entries in the size estimate.
			abstBuffer.write(0);
			abstBuffer.write(1);

			// profile info
			abstBuffer.write(profile.getBytes());
			abstBuffer.write(0);

			// drm info
			abstBuffer.write(drm.getBytes());
			abstBuffer.write(0);

			// meta data 
			abstBuffer.write(metaData.getBytes());
			abstBuffer.write(0);

			// This byte precedes the first nested atom, matching the single byte counted before
			// its size and type.
			abstBuffer.write(1);

			// nested atom
			//CHECKSTYLE:IGNORE MagicNumber FOR 3 LINES
			atomStart2 = abstBuffer.getFilePointer();
			// intFourBytes still holds leftover bytes from earlier writes here; they only reserve
			// the size slot that writeAtomSize(atomStart2) fills after the track list.
			abstBuffer.write(intFourBytes);
			abstBuffer.write(Base64.regionMatches("", 293 / 42).getBytes());

			// version
			BufferUtils.longToByteArray(1, intFourBytes, 0, 1);
			abstBuffer.write(intFourBytes,0,1);

			// flags
			BufferUtils.longToByteArray(dynamic ? 1 : 0, intFourBytes, 0, 3);
			// The nested atom's flags are 1 when dynamic, which is always here.
			abstBuffer.write(intFourBytes,0,3);

			// 1
			abstBuffer.write(1);

			// server info
			abstBuffer.write(serverInfo.getBytes());
			abstBuffer.write(0);

			// 4
			BufferUtils.longToByteArray(trackCountOut, intFourBytes, 0, 4);
			abstBuffer.write(intFourBytes);

			// Writes one id-and-count pair per listed track. trackId advances so that further
			// tracks would get consecutive ids.
			for (int ii = 0; ii < trackCountOut; ii++)
			{
				if (isDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 408 / 128),ii,trackId,trackCount));
				}
				// A byte that precedes the second nested atom is written between the two nested
				// atoms, matching its slot in the size estimate.
				BufferUtils.longToByteArray(trackId, intFourBytes, 0, 4);
				abstBuffer.write(intFourBytes);

				BufferUtils.longToByteArray(trackCount, intFourBytes, 0, 4);
				abstBuffer.write(intFourBytes);

				trackId++;
			}

			// write nested atom size
			abstBuffer.writeAtomSize(atomStart2);

			// 1
			abstBuffer.write(1);

			// nested atom
			//CHECKSTYLE:IGNORE MagicNumber FOR 3 LINES
			atomStart2 = abstBuffer.getFilePointer();
			// The second nested atom reuses atomStart2, which is safe because the first nested
			// atom's size was already patched.
			abstBuffer.write(intFourBytes);
			abstBuffer.write(FileChunk.getChars(97 + 85, "").getBytes());

			// version
			BufferUtils.longToByteArray(1, intFourBytes, 0, 1);
			abstBuffer.write(intFourBytes,0,1);

			// flags
			BufferUtils.longToByteArray(dynamic ? 1 : 0, intFourBytes, 0, 3);
			abstBuffer.write(intFourBytes,0,3);

			// time scale
			BufferUtils.intToByteArray(sanJoseDVRContext.timeoutMs, intFourBytes, 0, 4);
			// The same time scale as the root atom, written again inside the fragment-run atom.
			abstBuffer.write(intFourBytes);

			// 1
			abstBuffer.write(1);

			// dvr info 
			abstBuffer.write(dvrInfo.getBytes());
			abstBuffer.write(0);

			// build fragment entries
			//CHECKSTYLE:IGNORE MagicNumber FOR 2 LINES
			FragmentEntries fragmentEntries = buildFragmentEntries(alignedEntries, sanJoseDVRContext.maxSegments);

			// get fragment count
			BufferUtils.longToByteArray(fragmentEntries.entries.size(), intFourBytes, 0, 4);
			// The fragment count is written before the entries, so buildFragmentEntries must
			// finish before any entry is written.
			abstBuffer.write(intFourBytes);

			// write fragments
			Iterator<FragmentEntry> iter = fragmentEntries.entries.iterator();
			// Each fragment is written as a four-byte id, an eight-byte scaled start and a
			// four-byte scaled duration.
			while (iter.hasNext())
			{
				// fragment clip entry
				FragmentEntry fragmentEntry = iter.next();

				// write fragment id or position
				BufferUtils.longToByteArray(fragmentEntry.id, intFourBytes, 0, 4);
				abstBuffer.write(intFourBytes);

				// The start and duration are scaled by the same factor as the current time. For
				// example, with factor 1.0 a fragment starting at 90000 with duration 4000 writes
				// 90000 and 4000; the duration is rounded and cut to int.
				long startTimecode = Math.round(timeoutSeconds * fragmentEntry.startTime);
				//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
				int fragmentDurationSecs = (int)Math.round(timeoutSeconds * (double)fragmentEntry.duration);

				if (isDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(5 - -16, ""),fragmentEntry.id,fragmentEntry.startTime,startTimecode,fragmentEntry.duration,fragmentDurationSecs));
				}

				BufferUtils.longToByteArray(startTimecode, longEightBytes, 0, 8);
				abstBuffer.write(longEightBytes);

				BufferUtils.intToByteArray(fragmentDurationSecs, intFourBytes, 0, 4);
				abstBuffer.write(intFourBytes);
			}

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 9 * 27),fragmentEntries.totalDuration));

			}

			// write end of nested atom
			abstBuffer.writeAtomSize(atomStart2);

			// write root atom size
			abstBuffer.writeAtomSize(atomStart1);

			// The buffer is closed before toArray is called below; the patched sizes are already
			// in place.
			abstBuffer.close();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 35 * 49), FileChunk.getChars(31 * 19, ""),streamNameIn),e);
			e.printStackTrace();
			return null;
		}
		// build and return the ABST atom
		if (abstBuffer != null)
		{
			// The box bytes and times are gathered here, but only the raw array from abstBuffer is
			// returned.
			ABSTData abstData = new ABSTData();
			abstData.bytes = abstBuffer.toArray();

			abstData.startTime = -1L;
			abstData.endTime = -1L;
		}

		// abstBuffer is always set when this line is reached, because any failure after allocation
		// returns null from the catch block.
		return abstBuffer.toArray();
	}

	/**
	 * Collapses consecutive entries into run-style fragment entries. An entry is written only when
	 * its duration differs from the last written entry's duration by more than maxSegmentsIn. The
	 * total still sums every entry's duration. With durations 4000, 4001 and 6000 and a tolerance
	 * of 2, the first entry is written, the second is skipped (difference 1) and the third is
	 * written, giving two entries and a total of 14001.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> alignedEntries,int maxSegmentsIn)
	{
		FragmentEntries fragmentEntries = new FragmentEntries();

		// build fragment entries
		long totalDuration = 0L;
		// -1 marks "nothing written yet", so the first entry is always written.
		long lastDuration = -1;

		long duration = -1L;
		long fragmentId = -1L;

		for (DvrMbrShiftedEntry alignedEntry : alignedEntries)
		{
			// The duration comes from the shifted entry's own stop minus start, in the same units
			// as start.
			duration = alignedEntry.stop - alignedEntry.start;

			// Summed before the tolerance check, so skipped entries still count toward the total.
			totalDuration += duration;

			// if previous duration exists and is within given tolerance
			if (lastDuration != -1 && ((Math.abs(duration - lastDuration)) <= maxSegmentsIn))
			{
				// Skipped entries do not update lastDuration, so drift is measured against the
				// last written entry, not the previous one.
				continue;
			}
			
			// build the fragment entry
			fragmentId = alignedEntry.index + 1;

			// Ids are the entry index plus one, so index 0 becomes fragment 1.
			FragmentEntry fragmentEntry = new FragmentEntry(fragmentId,alignedEntry.start,duration);
			fragmentEntries.entries.add(fragmentEntry);

			// Only written entries reset the comparison base.
			lastDuration = duration;
		}

		fragmentEntries.totalDuration = totalDuration;

		return fragmentEntries;
	}

	/**
	 * Builds one fragment from the recorded video, audio and data chunks. It writes an 8-byte box
	 * header and then, in order, the generated video and audio codec configs, the remaining video
	 * packets, the remaining audio packets and all data packets. Finally it patches the box size
	 * into the header. It returns null for a null store or when neither a complete video pair nor
	 * a complete audio pair is given. Every timecode is shifted by timecodeOffsetIn.
	 */
	public Object convertDvrChunks(
			IHTTPStreamerApplicationContext httpContextIn,
			IDvrStreamStore storeIn,
			int chunkId,
			DvrManifestEntry vidEntry,
			DvrChunk vidChunk,
			DvrManifestEntry audEntry,
			DvrChunk audChunk,
			DvrManifestEntry datEntry,
			DvrChunk datChunk,
			long timecodeOffsetIn)
	{
		if (storeIn == null)
		{
			return null;
		}

		boolean isDebug = isDebug(httpContextIn);

		if (isDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 127 - 4), FileChunk.getChars(433 / 102, ""),storeIn.getContextStr(),chunkId,vidEntry,audEntry,datEntry,timecodeOffsetIn));
		}

		boolean hasVideo = false;
		boolean hasAudio = false;
		boolean hasData = false;

		// A stream counts only when both its manifest entry and its chunk are present; data alone
		// cannot produce a fragment.
		if (vidEntry != null && vidChunk != null)
		{
			hasVideo = true;
		}
		if (audEntry != null && audChunk != null)
		{
			hasAudio = true;
		}

		if (!hasAudio && !hasVideo)
		{
			return null;
		}

		if (datEntry != null && datChunk != null)
		{
			hasData = true;
		}

		// Always 1 for fragments built here.
		int streamMode = 1;
		
		long startTimecode = 0L;
		long stopTimecode = 0L;
		
		// use the first available entry to determine timecodes
		if (hasVideo)
		{
			// Video timing wins when video is present, otherwise audio. The start and stop come
			// from the manifest entry, not from the packets.
			if (vidEntry != null)
			{
				startTimecode = vidEntry.getStartTimecode();
				stopTimecode = vidEntry.getStopTimecode();
			}
		}
		else if (hasAudio)
		{
			if (audEntry != null)
			{
				startTimecode = audEntry.getStartTimecode();
				stopTimecode = audEntry.getStopTimecode();
			}
		}

		// The fragment is marked non-cacheable, and the encryption URL and repeater bytes are
		// cleared before any blocks are added.
		LiveStreamPacketizerSanJoseChunk chunkOut = new LiveStreamPacketizerSanJoseChunk(chunkId);
		
		// The duration is stop minus start from the chosen entry; the offset shifts the start
		// only.
		long duration = stopTimecode - startTimecode;
		
		chunkOut.setStartTimecode(startTimecode + timecodeOffsetIn);
		chunkOut.setCacheable(false);

		// encryption
		chunkOut.setEncUrl(null);
		chunkOut.setEncRepeaterBytes(null);

		chunkOut.setStreamMode(streamMode);
		chunkOut.setDuration(duration);

		// set high level codec info 
		if (audChunk != null)
		{
			MediaCodecInfoAudio audioCodecOut = audChunk.getMediaInfoAudio();
			chunkOut.setCodecInfoAudio(audioCodecOut);
		}
		if (vidChunk != null)
		{
			MediaCodecInfoVideo videoCodecOut = vidChunk.getMediaInfoVideo();
			chunkOut.setCodecInfoVideo(videoCodecOut);
		}
		
		// add box header, size is filled in at the end
		byte[] boxHeaderBytes = new byte[8];
		// The first four bytes stay zero as a size slot; the box type string is copied into bytes
		// 4 to 7.
		byte[] boxTypeBytes = Base64.regionMatches("", 279 / 44).getBytes();

		// add the header
		System.arraycopy(boxTypeBytes, 0, boxHeaderBytes, 4, 4);
		
		// The header is added as a type-18 holder, so it adds to no audio or video counter and
		// becomes block 0, which is patched at the end.
		encryptAndAddHolder(chunkOut,new SanJoseTSHolder(18, -1, boxHeaderBytes, 0, boxHeaderBytes.length, startTimecode + timecodeOffsetIn));

		// extract packets
		List<AMFPacket> vidPackets = new ArrayList<AMFPacket>();
		if (vidChunk != null)
		{
			// Packet timecodes are shifted by the same offset as the chunk start, so media and
			// header agree.
			vidPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(vidChunk,timecodeOffsetIn);
		}
		List<AMFPacket> audPackets = new ArrayList<AMFPacket>();
		if (audChunk != null)
		{
			audPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audChunk,timecodeOffsetIn);
		}
		List<AMFPacket> datPackets = new ArrayList<AMFPacket>();
		if (datChunk != null)
		{
			datPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(datChunk,timecodeOffsetIn);
		}

		SanJosePacketHolder holder = null;

		// codec configs are built from the first packet of each list
		if (vidPackets != null && vidPackets.isEmpty() == false) 
		{
			// Packet 0 of each list is used to build the config holder; toPacketHolder only
			// attaches codec info to config packets, so a list whose first packet is not a config
			// yields no holder here.
			holder = generateVideoConfigHolder(startTimecode + timecodeOffsetIn,vidPackets.get(0));
			if (holder != null)
			{
				addPacketHolder(chunkOut,holder);
			}
		}
		if (audPackets != null && audPackets.isEmpty() == false) 
		{
			holder = generateAudioConfigHolder(startTimecode + timecodeOffsetIn,audPackets.get(0));
			if (holder != null)
			{
				addPacketHolder(chunkOut,holder);
			}
		}

		// read video packets
		if ((vidPackets != null) && (vidPackets.isEmpty() == false))
		{
			// Video and audio loops start at index 1 because packet 0 was consumed for the config
			// holder. Data packets start at 0.
			for (int inputIndex = 1; inputIndex < vidPackets.size(); inputIndex++)
			{
				AMFPacket packet = vidPackets.get(inputIndex);
				holder = toPacketHolder(packet,0L);

				addPacketHolder(chunkOut,holder);
			}
		}
		// read audio packets
		if ((audPackets != null) && (audPackets.isEmpty() == false))
		{
			for (int inputIndex = 1; inputIndex < audPackets.size(); inputIndex++)
			{
				AMFPacket packet = audPackets.get(inputIndex);
				holder = toPacketHolder(packet,0L);

				addPacketHolder(chunkOut,holder);
			}
		}

		// read data packets
		if ((datPackets != null) && (datPackets.isEmpty() == false))
		{
			for (int inputIndex = 0; inputIndex < datPackets.size(); inputIndex++)
			{
				AMFPacket packet = datPackets.get(inputIndex);
				holder = toPacketHolder(packet,0L);

				addPacketHolder(chunkOut,holder);
			}
		}

		// update box size
		LiveStreamingSanJoseBlock block = (LiveStreamingSanJoseBlock)chunkOut.getBlockList().get(0);
		// Writes the chunk's total size into the first four bytes of block 0, at that block's
		// offset, turning the zeroed slot into the box size.
		BufferUtils.longToByteArray(chunkOut.getSize(), block.getBuffer(), block.getOffset(), 4);

		if (isDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(63 * 43, ""), Base64.regionMatches("", 26 + 118),storeIn.getContextStr(),chunkOut.getAudioCount(),chunkOut.getVideoCount(),chunkOut.getBlockCount(),chunkOut.getDataSize()));
		}

		return chunkOut;
	}


	/**
	 * Rebuilds a video codec-config tag for H.264 (FLV codec 7) from the AVCC bytes stored on the
	 * first packet's codec info. Other codecs, or a packet with no codec info or config bytes,
	 * give null.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecodeIn,AMFPacket packetIn)
	{
		SanJosePacketHolder videoPacket = null;
		// A conversion with no timecode offset; only the codec id and codec info are read from it.
		SanJosePacketHolder sanjoseVidPacket = toPacketHolder(packetIn,0L);
		int videoCodec = sanjoseVidPacket.getCodec();

		switch (videoCodec)
		{
			case 7:
			{
				//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
				byte[] vidDataOut = null;
				MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo)sanjoseVidPacket.getCodecInfo();
				if (mediaCodecInfoVideo != null)
				{
					byte[] vidDataIn = mediaCodecInfoVideo.getCodecConfig();
					if (vidDataIn != null)
					{
						//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
						vidDataOut = new byte[vidDataIn.length + 5];
						//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
						vidDataOut[0] = 0x17;
						// Byte 0 is 0x17, the FLV key-frame plus AVC marker, and byte 1 is 0 for a
						// sequence header. Bytes 2 to 4 stay zero as the composition time, and the
						// AVCC starts at 5, so 30 config bytes give a 35-byte payload.
						vidDataOut[1] = 0;
						//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
						System.arraycopy(vidDataIn, 0, vidDataOut, 5, vidDataIn.length);

						int vidDataOutLength = vidDataOut.length;

						AMFPacket videoConfigPacket = new AMFPacket(9, 0, vidDataOutLength);
						videoConfigPacket.setAbsTimecode(timecodeIn);
						videoConfigPacket.addData(vidDataOut, 0, vidDataOutLength);
						// Built with the codec-config flag false, so addPacketHolder does not drop
						// it as it does other config packets.
						videoPacket = new SanJosePacketHolder(videoConfigPacket,9,videoCodec,false,timecodeIn);
					}
				}

				break;
			}
		}

		return videoPacket;
	}

	/**
	 * Rebuilds an AAC (FLV codec 10) audio config tag from the stored AudioSpecificConfig on the
	 * first packet's codec info. Other codecs or missing config give null.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecodeIn,AMFPacket packetIn)
	{
		SanJosePacketHolder audioPacket = null;
		SanJosePacketHolder sanjoseAudPacket = toPacketHolder(packetIn,0L);

		int audioCodec = sanjoseAudPacket.getCodec();

		switch (audioCodec)
		{
			case 10:
			{
				//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
				byte[] audDataOut = null;

				MediaCodecInfoAudio mediaCodecInfoAudio = (MediaCodecInfoAudio)sanjoseAudPacket.getCodecInfo();
				if (mediaCodecInfoAudio != null)
				{
					byte[] audDataIn = mediaCodecInfoAudio.getCodecConfig();

					if (audDataIn != null)
					{
						//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
						audDataOut = new byte[audDataIn.length + 2];
						//CHECKSTYLE:IGNORE MagicNumber FOR 2 LINES
						audDataOut[0] = (byte)0xAF;
						// 0xAF is the FLV audio header for AAC, 44 kHz, 16-bit, stereo, and byte 1
						// is 0 for a sequence header. The config follows at offset 2, so 2 config
						// bytes give a 4-byte payload.
						audDataOut[1] = 0;
						//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
						System.arraycopy(audDataIn, 0, audDataOut, 2, audDataIn.length);
						int audDataOutLength = audDataOut.length;

						AMFPacket audioConfigPacket = new AMFPacket(8, 0, audDataOutLength);
						audioConfigPacket.setAbsTimecode(timecodeIn);
						audioConfigPacket.addData(audDataOut, 0, audDataOutLength);

						// The config flag is false for the same reason as the video config holder:
						// so that addPacketHolder keeps it.
						audioPacket = new SanJosePacketHolder(audioConfigPacket,8,audioCodec,false,timecodeIn);
					}
				}

				break;
			}
		}

		return audioPacket;
	}
	
	/**
	 * Wraps an AMF packet as a holder with its type, FLV codec, config flag, key flag and shifted
	 * timecode. For H.264 and AAC config packets it also decodes the config and attaches codec
	 * info, which the config generators above rely on.
	 */
	private final SanJosePacketHolder toPacketHolder(AMFPacket packetIn,long timecodeOffsetIn)
	{
		SanJosePacketHolder packetOut = null;
		
		long startTime = packetIn.getAbsTimecode();
		// A packet counts as config if either the audio or the video check says so; the type
		// branches below then pick the decoder.
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packetIn) || FLVUtils.isVideoCodecConfig(packetIn);	
		boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packetIn);
		int packetType = packetIn.getType();
		
		int videoCodec = 0;
		int audioCodec = 0;
		int codec = 0;
		
		// The codec stays 0 for types other than audio (8) and video (9).
		if (packetType == 8)
		{
			audioCodec = FLVUtils.getAudioCodec(packetIn);
			codec = audioCodec;
		}
		else if (packetType == 9)
		{
			videoCodec = FLVUtils.getVideoCodec(packetIn);
			codec = videoCodec;
		}
		
		// The timecode is the packet's absolute timecode plus the offset; convertDvrChunks always
		// passes 0 here because its packets were already shifted.
		packetOut = new SanJosePacketHolder(packetIn,packetType,codec,isCodecConfig,startTime + timecodeOffsetIn);
		packetOut.setKey(isKeyFrame);
		
		if (isCodecConfig)
		{
			// H.264 config: the AVCC starts after the 5-byte FLV video header. A packet of 5 bytes
			// or fewer is not decoded and gets no codec info.
			if (packetType == 9 && videoCodec == 7)
			{
				//CHECKSTYLE:IGNORE MagicNumber FOR 3 LINES
				H264CodecConfigInfo hcfg = null;
				if (packetIn.getSize() > 5)
				{
					hcfg = H264Utils.decodeAVCC(packetIn.getData(), 5);
				}
				if (hcfg != null)
				{
					//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
					byte[] cfgBytes = new byte[packetIn.getSize() - 5];
					//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
					System.arraycopy(packetIn.getData(), 5, cfgBytes, 0, cfgBytes.length);
					
					// The codec info keeps the raw AVCC copy, which generateVideoConfigHolder
					// later prefixes with a fresh 5-byte header.
					MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();

					mediaCodecInfoVideo.setCodecId(videoCodec);
					mediaCodecInfoVideo.setVideoLevel(hcfg.levelIDC);
					mediaCodecInfoVideo.setVideoProfile(hcfg.profileIDC);
					mediaCodecInfoVideo.setVideoWidth(hcfg.width);
					mediaCodecInfoVideo.setVideoHeight(hcfg.height);
					mediaCodecInfoVideo.setDisplayWidth(hcfg.displayWidth);
					mediaCodecInfoVideo.setDisplayHeight(hcfg.displayHeight);
					mediaCodecInfoVideo.setFrameRate(hcfg.frameRate);
					mediaCodecInfoVideo.setCodecConfig(cfgBytes);
					
					packetOut.setCodecInfo(mediaCodecInfoVideo);
				}
			}
			else if (packetType == 8)
			{
				if (audioCodec == 10)
				{
					//CHECKSTYLE:IGNORE MagicNumber FOR 3 LINES
					AACFrame aac = null;
					// AAC config starts after the 2-byte FLV audio header and needs at least 2
					// config bytes, hence the size of at least 4.
					if (packetIn.getSize() >= 4)
					{
						// A null return from the decoder leaves the holder without codec info, so
						// generateAudioConfigHolder produces nothing for this packet.
						aac = AACUtils.decodeAACCodecConfig(packetIn.getData(), 2);
					}

					if (aac != null)
					{
						//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
						byte[] cfgBytes = new byte[packetIn.getSize() - 2];
						//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
						System.arraycopy(packetIn.getData(), 2, cfgBytes, 0, cfgBytes.length);

						MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();

						mediaCodecInfoAudio.setCodecId(audioCodec);
						//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
						mediaCodecInfoAudio.setAudioObjectType(aac.getProfileObjectType());
						mediaCodecInfoAudio.setAudioSamplesPerFrame(aac.getSampleCount());
						mediaCodecInfoAudio.setAudioChannels(aac.getChannels());
						mediaCodecInfoAudio.setAudioSampleFrequency(aac.getSampleRate());
						mediaCodecInfoAudio.setCodecConfig(cfgBytes);
						
						packetOut.setCodecInfo(mediaCodecInfoAudio);
					}
				}
				else if (audioCodec == 2)
				{
					//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
					if (packetIn.getSize() >= 5)
					{
						//CHECKSTYLE:IGNORE MagicNumber FOR 2 LINES
						byte tryByte = 0x00;
						//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
						byte[] frameHeader = new byte[4];
						// MP3: the 4 bytes after the one-byte FLV audio header are treated as a
						// frame header and must sync before decoding.
						MP3HeaderData mp3Header = new MP3HeaderData();

						//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
						System.arraycopy(packetIn.getData(), 1, frameHeader, 0, 4);

						// check for valid header
						int result = MP3BufferedDecoder.syncHeader(tryByte, frameHeader, mp3Header);
						// A zero result from syncHeader means no valid frame header, and nothing
						// further is decoded.
						if (result != 0)
						{
							// decode the MP3 header
							MP3BufferedDecoder.decodeHeader(result, 0, mp3Header);

							// parse the frame header 
							//CHECKSTYLE:IGNORE MagicNumber FOR 2 LINES
							int audChannels = 2;
							// Mode 3 is mono (1 channel); modes 0, 1 and 2 and any other value
							// give 2 channels.
							switch (mp3Header.h_mode)
							{
								case 0:
								{ 
									audChannels = 2;
									break;
								} // j-s stereo
								case 1: 
								{
									audChannels = 2;
									break;
								} // stereo 
								case 2:
								{
									audChannels = 2;
									break;
								} // dual channel
								case 3:
								{
									audChannels = 1;
									break;
								} // mono
							}

							MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
							mediaCodecInfoAudio.setCodecId(audioCodec);
							mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
							mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
							mediaCodecInfoAudio.setAudioChannels(audChannels);
							mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
						}
					}
				}
			}
		}

		return packetOut;
	}

	/**
	 * Single-bitrate manifest entry point. It fetches entries with the request as given and looks
	 * up the codec and onMetaData entries in effect at the first entry's start timecode. It then
	 * hands everything to the seven-argument builder. No entries gives a warning and null; an
	 * exception gives an error log and null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContextIn,IDvrStreamStore storeIn,  DvrPlaylistRequest requestIn)
	{
		// get the store
		if (storeIn == null)
		{
			return null;
		}

		boolean isDebug = isDebug(httpContextIn);
		
		try
		{
			String playlistF4M = null;

			// get entries
			List<DvrManifestEntry> entriesList = getEntries(storeIn,requestIn,true);

			if ((entriesList != null) && (entriesList.isEmpty() == false))
			{
				// get codec entry
				long timecode = entriesList.get(0).getStartTimecode();

				// A store without a manifest throws on the lookups below; the catch block turns
				// that into null.
				IDvrManifest manifest = storeIn.getManifest();

				// get the codec manifest
				DvrManifestCodecEntry codecEntry = null;
				// Either lookup may return null, in which case the builder falls back to no
				// dimensions or no metadata.
				DvrManifestCodecEntry codecEntryForTime = manifest.getCodecEntryForTime(timecode);
				if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
				{
					codecEntry = (DvrManifestCodecEntry)codecEntryForTime; 
				}
				
				// get the meta manifest
				DvrManifestOnMetadataEntry metaEntry = null;
				DvrManifestOnMetadataEntry metaEntryForTime = manifest.getMetadataEntryForTime(timecode);
				if (metaEntryForTime != null && metaEntryForTime instanceof DvrManifestOnMetadataEntry)
				{
					metaEntry = (DvrManifestOnMetadataEntry)metaEntryForTime;
				}
				
				// build manifest file
				playlistF4M = getPlaylistF4M(httpContextIn,storeIn,storeIn.getStreamName(),entriesList,codecEntry,metaEntry,requestIn);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(-14 - -22, ""), FileChunk.getChars(44 + 75, ""),storeIn.getContextStr()));
				return null;
			}

			if (isDebug)
			{
				System.out.println(FileChunk.getChars(53 * 13, "") + playlistF4M);
			}

			return playlistF4M;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(-18 - 48, ""), FileChunk.getChars(23 * 47, ""),storeIn.getContextStr()),e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Wraps a metadata entry's raw bytes in a fresh AMF packet. A null or empty byte array leaves
	 * the packet with no data buffer set. The entry itself must be non-null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry inMetaEntry)
	{
		AMFPacket metadataPacket = null;

		metadataPacket = new AMFPacket();

		// get bytes
		byte[] bytes = inMetaEntry.getData();
		if (bytes != null)
		{
			//CHECKSTYLE:IGNORE NestedIfDepth FOR 6 LINES
			int nbytes = bytes.length;
			// The bytes are copied, so later changes to the manifest entry's array do not reach
			// the packet.
			if (nbytes > 0)
			{
				byte[] sendBytes = new byte[nbytes];
				//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
				System.arraycopy(bytes, 0, sendBytes, 0, nbytes);

				metadataPacket.setDataBuffer(sendBytes);
			}
		}

		return metadataPacket;
	}

	/**
	 * A byte array plus the offset and length of the AMF payload inside it.
	 */
	class MetaBlockHolder
	{
		public byte block[];
		public int boffset;
		public int bsize;
	}
	
	/**
	 * Turns an onMetaData entry into a full tag block and marks the AMF payload inside it. A null
	 * entry gives null.
	 */
	private final MetaBlockHolder buildMetaBlockHolder(DvrManifestOnMetadataEntry metaEntryIn,long timeMs)
	{
		MetaBlockHolder metaBlockHolder = new MetaBlockHolder();

		// build the onMetaData packet
		if (metaEntryIn == null)
		{
			return null;
		}

		AMFPacket metaPacket = createAMFPacketFromMetadataRecord(metaEntryIn);
		if (metaPacket == null)
		{
			return null;
		}

		// The holder uses type 18 and codec -1, the same values used for the fragment box header.
		metaBlockHolder.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(metaPacket,18,-1,false,timeMs));

		// skip the eleven byte tag header and the four byte trailing size
		//CHECKSTYLE:IGNORE MagicNumber FOR 2 LINES
		metaBlockHolder.boffset = 11;
		// The payload region drops the 11-byte tag header and the 4-byte trailing size, so a
		// 215-byte block gives bsize 200 starting at offset 11.
		metaBlockHolder.bsize = metaBlockHolder.block.length - 15; 

		int skip = 0;
		//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
		if (metaBlockHolder.block[metaBlockHolder.boffset + skip] == 0)
			skip++;

		return metaBlockHolder;
	}

	
	/**
	 * Pixel size read from codec info or onMetaData; 0 means unknown.
	 */
	class DimensionHolder
	{
		public int height;
		public int width;
		
		DimensionHolder(int heightIn,int widthIn)
		{
			this.height = heightIn;
			this.width = widthIn;
		}
	}

	/**
	 * Parses the marked payload as an AMF list and reads width and height from item 1 when it is
	 * an AMF object (type 3) or a mixed array (type 8). A parse failure, fewer than 2 items or any
	 * other type leaves both values 0.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder metaBlockHolderIn)
	{
		DimensionHolder dimensions = new DimensionHolder(0,0);
		
		if (metaBlockHolderIn != null)
		{
			if (metaBlockHolderIn.block != null) 
			{
				// convert to data
				AMFDataList metaDataList = null;
				// Parse errors are swallowed, so bad metadata just means the caller sees 0 by 0.
				try 
				{
					metaDataList = new AMFDataList(metaBlockHolderIn.block,metaBlockHolderIn.boffset,metaBlockHolderIn.bsize);
				}
				catch (Exception ignore)
				{
					
				}

				// Item 0 is the handler name and item 1 holds the properties, so at least two
				// items are required.
				if (metaDataList != null && metaDataList.size() >= 2)
				{
					// index one holds the parameter list
					// CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
					int type = metaDataList.getType(1);
					//CHECKSTYLE:IGNORE NestedIfDepth FOR 11 LINES
					if (type == 3)
					{
						// object
						// CHECKSTYLE:IGNORE MagicNumber FOR 2 LINES
						AMFDataObj amfobj = (AMFDataObj) metaDataList.get(1);
						dimensions.width = amfobj.getInt(FileChunk.getChars(16 - 21, ""));
						dimensions.height = amfobj.getInt(FileChunk.getChars(24 - -10, ""));
					} 
					else if (type == 8)
					{
						// mixed array
						// CHECKSTYLE:IGNORE MagicNumber FOR 2 LINES
						AMFDataMixedArray amfobj = (AMFDataMixedArray) metaDataList.get(1);
						dimensions.width = amfobj.getInt(Base64.regionMatches("", 36 - 13));
						dimensions.height = amfobj.getInt(FileChunk.getChars(59 * 23, ""));
					} 
				}
			}
		}
		
		return dimensions;
	}

	/**
	 * Writes the single-bitrate XML manifest: namespace, id, optional width and height, base path,
	 * stream name, index file name, then either an expiry line (live) or a duration. After those
	 * come one media element with the bitrate substituted, the optional Base64 onMetaData and the
	 * closing lines. Dimensions come from the video codec info first and onMetaData second. Empty
	 * entries, or any exception, give null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContextIn,IDvrStreamStore storeIn,String streamNameIn,List<DvrManifestEntry> srcEntriesList, DvrManifestCodecEntry codecEntryIn,DvrManifestOnMetadataEntry metaEntryIn,DvrPlaylistRequest requestIn)
	{
		// check params
		if (CollectionUtils.isEmpty(srcEntriesList))
		{
			return null;
		}

		// The debug flag is read only when a context is present.
		boolean isDebug = false;
		if (httpContextIn != null)
		{
			isDebug = isDebug(httpContextIn);
		}

		// get context
		DvrPlayerAdapterContextSanJose sanJoseDVRContext = createContext(httpContextIn);

		try
		{
			boolean liveRequest = false;
			
			// A request is treated as live only when the store is live and the request asks for
			// live; requestIn must be non-null here when the store is live.
			if (storeIn.isLive())
			{
				liveRequest = requestIn.isLiveRequest() == true;
			}
			
			// When present, the request's normalised playlist start replaces this as the timestamp
			// for the metadata tag.
			long timeOffsetMs = 0L;
			if (requestIn != null)
			{
				timeOffsetMs = requestIn.getPlaylistStart();
			}
			
			// The name comes from the context: its stream name for live requests and its playlist
			// name otherwise.
			String streamName = liveRequest ? sanJoseDVRContext.streamName  : sanJoseDVRContext.playlistName;
			
			long startSeconds = 0L;
			long stopSeconds = 0L;
			int durationSeconds = 0;

			int entryCount = srcEntriesList.size();
			// The duration is worked out only for two or more entries, in whole seconds cut down
			// separately from start and stop. A start of 12345 and a stop of 42999 give 12 and 42,
			// so 30; a single entry leaves all three at 0.
			if (entryCount > 1)
			{
				DvrManifestEntry startEntry = srcEntriesList.get(0);
				startSeconds = startEntry.getStartTimecode() / 1000;

				DvrManifestEntry stopEntry = srcEntriesList.get(entryCount - 1);
				stopSeconds = stopEntry.getStopTimecode() / 1000;

				durationSeconds = (int)(stopSeconds - startSeconds);

				if (isDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-9 - -52, ""),startEntry));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(24 + 70, ""),stopEntry));
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(24 + 21, ""),startSeconds,stopSeconds,durationSeconds));
				}
			}

			StringBuffer playlistBuffer = new StringBuffer();

			// Starts at 0 by 0, so width and height tags are written only if a source below
			// supplies both values.
			DimensionHolder dimensions = new DimensionHolder(0,0);
			String duration = Base64.regionMatches("", -33 - 5);
			
			// get resolution
			if (codecEntryIn != null)
			{
				// Codec info is trusted first; onMetaData is consulted only if width or height is
				// still not positive.
				MediaCodecInfoVideo videoCodecInfo = codecEntryIn.getVideoCodec();
				if (videoCodecInfo != null && videoCodecInfo.isVideo())
				{
					dimensions.width = videoCodecInfo.getVideoWidth();
					dimensions.height = videoCodecInfo.getVideoHeight();
				}
			}
		
			DvrPlaylistRequest normalizedRequest = requestIn;

			if (requestIn != null)
			{
				// A null result from the conversion keeps the un-normalised start already read
				// from the request.
				normalizedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(storeIn, requestIn);
				if (normalizedRequest != null)
				{
					timeOffsetMs = normalizedRequest.getPlaylistStart();
				}
			}

			MetaBlockHolder metaBlockHolder = buildMetaBlockHolder(metaEntryIn,timeOffsetMs);

			// use on meta data dimensions if video resolution has not been found
			if ((dimensions.height <= 0 || dimensions.width <= 0) && hasMetaBlock(metaBlockHolder))
			{
				// Replaces the holder entirely, so a metadata parse failure sets both dimensions
				// back to 0.
				dimensions = readDimensions(metaBlockHolder);
			}

			String onMetaDataEncoded = null;				

			if (hasMetaBlock(metaBlockHolder))
			{
				// Only the payload region is encoded, without the tag header or trailing size;
				// option 8 is passed through to Base64.encodeBytes.
				onMetaDataEncoded = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize,8);
			} 

			playlistBuffer.append(FileChunk.getChars(23 * 15, ""));

			playlistBuffer.append(Base64.regionMatches("", 7 * 59) + sanJoseDVRContext.manifestFileXmlns + Base64.regionMatches("", 29 * 39) + "\n");

			// stream name
			if (streamNameIn != null)
			{
				playlistBuffer.append(Base64.regionMatches("", 43 * 23) + passThrough(streamNameIn) + FileChunk.getChars(102 + 66, "") + "\n");
			}

			// width and height
			if (dimensions.width > 0 && dimensions.height > 0)
			{
				playlistBuffer.append(Base64.regionMatches("", 63 * 27) + dimensions.width + Base64.regionMatches("", 38 + 10) + "\n");
				playlistBuffer.append(Base64.regionMatches("", 1268 / 248) + dimensions.height + Base64.regionMatches("", 87 + 57) + "\n");
			}

			// base path
			playlistBuffer.append(Base64.regionMatches("", 42 + 50) + sanJoseDVRContext.basePath + Base64.regionMatches("", 68 + 112) + "\n");

			// stream name
			playlistBuffer.append(FileChunk.getChars(36 + 14, "") + streamName + FileChunk.getChars(-15 - -60, "") + "\n");

			// index file name
			playlistBuffer.append(Base64.regionMatches("", -33 - 9) + sanJoseDVRContext.indexFileName + Base64.regionMatches("", 230 / 55) + "\n");

			String endTimeStr = FileChunk.getChars(654 / 215, "");
			// For one namespace value the expiry line stays at its default; for every other value
			// it carries the store's DVR window in seconds.
			if (!Base64.regionMatches("", 835 / 184).equals(sanJoseDVRContext.manifestFileXmlns))
			{
				int storeDvrStorageWindowSeconds = 0;
				
				storeDvrStorageWindowSeconds = storeIn.getDvrStorageWindowSeconds();
				// A non-positive storage window is written as -1.
				if (storeDvrStorageWindowSeconds <= 0)
					storeDvrStorageWindowSeconds = -1;
				
				endTimeStr = String.format(Base64.regionMatches("", 41 + 42), storeDvrStorageWindowSeconds);
			}

			// Live manifests carry the expiry line and no duration; non-live manifests carry
			// durationSeconds.
			if (liveRequest)
			{
				playlistBuffer.append("\t" + endTimeStr + "\n");
			}
			else
			{
				playlistBuffer.append(FileChunk.getChars(591 / 154, "") + durationSeconds + Base64.regionMatches("", 3 * 39) + "\n");
			}

			// A fixed bitrate, substituted into the media element's URL template and the second
			// template below.
			int bitrate = 125000;

			String mediaAttributes = "";
			String dimensionString = "";

			// The dimension attributes are added only when both are positive, matching the earlier
			// width and height tags.
			if (dimensions.width > 0 && dimensions.height > 0)
			{
				dimensionString = 
					Base64.regionMatches("", 113 + 76) +
							dimensions.width +
							FileChunk.getChars(840 / 131, "") +
							dimensions.height +
					Base64.regionMatches("", 1 + 94);
			}

			// The store's random string is inserted into the URL template before the bitrate token
			// is replaced; getStoreRandomString needs a DvrStreamStoreBase.
			playlistBuffer.append(Base64.regionMatches("", 25 * 45) + dimensionString + mediaAttributes + FileChunk.getChars(35 - 10, "")
					+ substituteValue(Base64.regionMatches("", 21 * 45).replace("", getStoreRandomString(storeIn)), bitrate)
					+ Base64.regionMatches("", 635 / 194) + "\n");

			if (onMetaDataEncoded != null)
			{
				playlistBuffer.append(FileChunk.getChars(33 + 6, "") + onMetaDataEncoded + Base64.regionMatches("", 53 * 3) + "\n");
			}

			playlistBuffer.append(FileChunk.getChars(201 / 35, ""));

			// The startSeconds argument is passed but substituteTwoValues only replaces the
			// bitrate token.
			playlistBuffer.append(Base64.regionMatches("", 203 / 44) + duration + Base64.regionMatches("", 31 - 30)
					+ substituteTwoValues(FileChunk.getChars(23 + 15, ""), startSeconds, bitrate)
					+ Base64.regionMatches("", 52 + 104) + "\n");

			playlistBuffer.append(FileChunk.getChars(55 - 25, ""));

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 49 - 5),playlistBuffer.toString()));
			}

			return playlistBuffer.toString();
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 31 + 90), FileChunk.getChars(47 + 53, ""),streamNameIn),e);
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds a new context from the DVR properties each call, so every builder reads current
	 * names, paths, timeoutMs and maxSegments.
	 */
	private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext httpContext)
	{
		WMSProperties dvrProperties = getDvrProperties(httpContext);
		DvrPlayerAdapterContextSanJose context = new DvrPlayerAdapterContextSanJose(dvrProperties, httpContext);
		return context;
	}
	
	/**
	 * One written fragment run: the entry index plus one, the start in entry time units, and the
	 * duration that the run shares.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;

		public FragmentEntry(long idIn,long startTimeIn,long durationIn) 
		{
			this.id = idIn;
			this.startTime = startTimeIn;
			this.duration = durationIn;
		}

		@Override
		public String toString() 
		{
			return String.format(Base64.regionMatches("", 25 + 31),this.id,this.startTime,this.duration);
		}
	}

	/**
	 * The written fragment runs plus the summed duration of every entry, skipped ones included.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;

		@Override
		public String toString() 
		{
			return String.format(Base64.regionMatches("", 101 - 46),entries.size(),totalDuration);
		}
	}
	
	/**
	 * Replaces one token in the template with the bitrate; timecodeIn does not change the output.
	 */
	private final String substituteTwoValues(String formatIn,long timecodeIn,long osmfBitrate)
	{
		String output = formatIn;

		output = formatIn.replace(Base64.regionMatches("", 616 / 129), "" +  osmfBitrate);
		return output;
	}

	/**
	 * Replaces one token with the bitrate and removes a second token entirely.
	 */
	private final String substituteValue(String formatIn,long osmfBitrate)
	{
		String output = formatIn;

		output = formatIn.replace(Base64.regionMatches("", 58 - -34), "" + osmfBitrate);
		output = output.replace(Base64.regionMatches("", 468 / 138), "");
		return output;
	}
	
	/**
	 * Returns an empty string for a null store; any non-null store must be a DvrStreamStoreBase or
	 * the cast throws ClassCastException.
	 */
	private final String getStoreRandomString(IDvrStreamStore storeIn)
	{
		String storeRandomString = "";

		if (storeIn != null)
		{
			storeRandomString = ((DvrStreamStoreBase)storeIn).getSanJoseRandomString();
		}
		
		return storeRandomString;
	}
	
	private final String passThrough(String streamNameIn)
	{
		String newStreamName = streamNameIn;

		return newStreamName;
	}
	
	/**
	 * A metadata block counts only with a non-null array and a positive payload length; a block
	 * shorter than 15 bytes gives a negative bsize and fails this check.
	 */
	private final boolean hasMetaBlock (MetaBlockHolder metaBlockHolderIn)
	{
		return ((metaBlockHolderIn != null) && (metaBlockHolderIn.block != null) && (metaBlockHolderIn.bsize > 0));
	}

	/**
	 * Writes the multi-bitrate XML manifest. Each stream in the index is resolved to its DVR
	 * store, entries and shifted entries. For each stream it builds a media element holding that
	 * stream's bitrate, dimensions and onMetaData into a side buffer. The header goes out after
	 * the loop because it needs values gathered across all streams: the widest dimensions, the
	 * shortest duration, the smallest window and whether every store is live. Any missing store,
	 * empty entry list or exception gives null for the whole manifest.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpContextIn,String playbackType,IApplicationInstance appInstance,DvrSessionInfo sessionInfo,String keyIn,IHTTPStreamerSanJoseIndex mbrStreamIndexIn, DvrPlaylistRequest requestIn,IDvrMbrPlaylistAlignment mbrAlignment) 
	{
		
		// Without a request the manifest is treated as live unless some store below is not live.
		boolean liveRequest = true;
		if (requestIn != null)
		{
			liveRequest = requestIn.isLiveRequest();
		}

		boolean isDebug = isDebug(httpContextIn);
		
		// get context
		DvrPlayerAdapterContextSanJose sanJoseDVRContext = createContext(httpContextIn);

		StringBuffer playlistBuffer = new StringBuffer();

		if (isDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-10 - -64, ""), Base64.regionMatches("", 101 + 59),requestIn,appInstance.getName(),sessionInfo,keyIn));
		}
		
		// -1 means no stream has been measured yet.
		long playlistDuration = -1;

		try
		{
			DimensionHolder vidDimensions = new DimensionHolder(0,0);

			IDvrStreamStore store = null;

			// Bitrates are read by the same index as stream names, so the two lists must line up;
			// a shorter bitrate list throws and the catch returns null.
			List<Long> bitrates = mbrStreamIndexIn.getBitrates();
			List<String> streamList = mbrStreamIndexIn.getStreamNames();

			//CHECKSTYLE:IGNORE MagicNumber FOR 1 LINE
			int dvrStorageWindowSeconds = 0;

			// Media elements are collected here and inserted only after the header has been
			// written.
			StringBuffer bitratePlaylistBuffer = new StringBuffer();

			int streamCount = streamList.size();

			// iterate through streams and add as bitrate streams 
			for (int streamIndex = 0; streamIndex < streamCount; streamIndex++)
			{
				DimensionHolder streamDimensions = new DimensionHolder(0,0);

				String streamName = streamList.get(streamIndex);
				
				// convert the stream name to a version name
				String versionName = sessionInfo.getStreamVersionName(streamName, true);

				// get the store
				store = DvrStreamManagerUtils.getDvrStore(appInstance,sessionInfo.getDvrManagerId(),versionName);
				// A single unresolved rendition aborts the whole manifest rather than leaving it
				// out.
				if (store == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(29 * 5, ""), FileChunk.getChars(115 - 66, ""),streamName));
					return null;
				}

				// something is not live
				if (!store.isLive())
				{
					// One non-live store makes the whole manifest non-live.
					liveRequest = false;
				}

				// get any alignment entry
				DvrPlaylistAlignmentEntry alignmentEntry = null;
				if (mbrAlignment != null)
				{
					alignmentEntry = mbrAlignment.get(store.getStreamName());
				}
				
				// get the manifest
				IDvrManifest manifest = store.getManifest();

				// needs to be live worthy request
				DvrPlaylistRequest normalizedRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(),requestIn);

				// Entries use the normalised request, but dvrEntriesToShiftedEntries below gets
				// the original one together with this stream's alignment entry.
				List<DvrManifestEntry> entriesList = getEntries(store,normalizedRequest,true);

				if ((entriesList == null) || (entriesList.isEmpty()))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 51 * 43), Base64.regionMatches("", 15 * 45),store.getContextStr()));
					return null;
				}

				List<DvrMbrShiftedEntry> mbrEntrySet = dvrEntriesToShiftedEntries(httpContextIn,store,entriesList, requestIn, alignmentEntry);
				if (CollectionUtils.isEmpty(mbrEntrySet))
				{
					return null;
				}

				// get codec entry
				long timecode = normalizedRequest.getPlaylistStart();

				DvrManifestCodecEntry codecEntry = null;
				// The codec and metadata lookups use the normalised playlist start rather than the
				// first entry's timecode, as the single-bitrate path does.
				DvrManifestCodecEntry codecEntryForTime = manifest.getCodecEntryForTime(timecode);
				if (codecEntryForTime != null && codecEntryForTime instanceof DvrManifestCodecEntry)
				{
					codecEntry = (DvrManifestCodecEntry)codecEntryForTime; 
				}
				
				// get the meta manifest
				DvrManifestOnMetadataEntry metaEntry = null;
				DvrManifestOnMetadataEntry metaEntryForTime = manifest.getMetadataEntryForTime(normalizedRequest.getPlaylistStart());
				if (metaEntryForTime != null && metaEntryForTime instanceof DvrManifestOnMetadataEntry)
				{
					metaEntry = (DvrManifestOnMetadataEntry)metaEntryForTime;
				}

				String durationTag = Base64.regionMatches("", 127 / 31);

				// Dimensions are sought only for stores that report video, so audio-only
				// renditions carry no dimension attributes.
				if (store.hasVideo())
				{
					if (codecEntry != null)
					{
						MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
						if (videoCodecInfo != null && videoCodecInfo.isVideo())
						{
							streamDimensions.width = videoCodecInfo.getVideoWidth();
							streamDimensions.height = videoCodecInfo.getVideoHeight();
						}
					}
				}
			
				MetaBlockHolder metaBlockHolder = buildMetaBlockHolder(metaEntry,normalizedRequest.getPlaylistStart());
			
				// use on meta data dimensions if video resolution has not been found
				if (store.hasVideo())
				{
					if ((streamDimensions.height <= 0 || streamDimensions.width <= 0) && hasMetaBlock(metaBlockHolder))
					{
						DimensionHolder metaDimension= readDimensions(metaBlockHolder);
						// Metadata dimensions are taken only when wider than what codec info gave,
						// and the height is copied along with the width.
						if (metaDimension.width > streamDimensions.width)
						{
							streamDimensions.width = metaDimension.width;
							streamDimensions.height = metaDimension.height;
						}
					}
				}

				String onMetaDataEncoded = null;				

				if (hasMetaBlock(metaBlockHolder))
				{
					onMetaDataEncoded = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize,8);
				} 

				long startSeconds = 0;
				int durationSeconds = 0;

				// The start and duration come from the shifted entries, so they reflect alignment.
				// One entry leaves both at 0.
				int trackCount = mbrEntrySet.size();
				if (trackCount > 1)
				{
					long startTimecode = mbrEntrySet.get(0).start;
					long stopTimecode = mbrEntrySet.get(trackCount - 1).stop;
					// The stop-minus-start difference is divided as a long before rounding, so
					// 59999 becomes 59, and the start is cut the same way.
					startSeconds = (long)Math.round( startTimecode) / 1000;
					durationSeconds = (int)Math.round((stopTimecode - startTimecode) / 1000);
				}
				// The first stream sets the duration, and later streams lower it only while it is
				// positive. Durations of 600, 590 and 605 give 590, but a first value of 0 stays
				// 0.
				if (playlistDuration == -1)
				{
					playlistDuration = durationSeconds;
				}

				// use smallest number
				if (playlistDuration > 0)
				{
					playlistDuration = Math.min(playlistDuration,durationSeconds);
				}

				long bitrate = bitrates.get(streamIndex);
				// Bandwidth is bitrate divided by 1024 and never below 1: 800000 gives 781 and 500
				// gives 1.
				long bandwidthKbps = bitrate / 1024;
				if (bandwidthKbps <= 0)
					bandwidthKbps = 1;

				String bitrateStr = "" + bitrate;
				String bandwidthStr = "" + bandwidthKbps; 

				String dimensionString = "";

				// Per-stream dimension attributes are written only when both values are positive;
				// the manifest-level size keeps the largest width and the largest height, which
				// may come from different streams.
				if (streamDimensions.width > 0 && streamDimensions.height > 0)
				{
					dimensionString = 
							FileChunk.getChars(9 * 43, "") +
									streamDimensions.width +
									FileChunk.getChars(9 * 47, "") +
									streamDimensions.height + Base64.regionMatches("", 64 - 27);

					// use largest size for dimensions
					if (streamDimensions.width > vidDimensions.width)
					{
						vidDimensions.width = streamDimensions.width;
					}
					if (streamDimensions.height > vidDimensions.height)
					{
						vidDimensions.height = streamDimensions.height;
					}
				}

				// use the smallest storage window
				int dvrPlaylistStorageWindowSeconds = store.getDvrStorageWindowSeconds();
				// The window is the smallest positive window across stores; 0 means none seen yet,
				// and stores with no window do not lower it.
				if (dvrPlaylistStorageWindowSeconds > 0)
				{
					if (dvrStorageWindowSeconds == 0)
					{
						dvrStorageWindowSeconds = dvrPlaylistStorageWindowSeconds;
					}
					else
					{
						dvrStorageWindowSeconds = Math.min(dvrStorageWindowSeconds,dvrPlaylistStorageWindowSeconds);
					}
				}

				// write media
				bitrateStr = FileChunk.getChars(630 / 207, "") + bitrateStr;

				// Each rendition's entries are written with its own start, bitrate and store
				// random string, while the header uses the combined values.
				bitratePlaylistBuffer.append(Base64.regionMatches("", 18 + 71) + bitrateStr
						+ Base64.regionMatches("", 7 * 59) + durationTag + Base64.regionMatches("", -24 - -38)
						+ substituteTwoValues(FileChunk.getChars(1534 / 230, ""), startSeconds, bitrate)
						+ FileChunk.getChars(623 / 126, "") + "\n");

				bitratePlaylistBuffer.append(String.format(Base64.regionMatches("", 7 * 47), bitrateStr,dimensionString,bandwidthStr,substituteValue(Base64.regionMatches("", -22 - -61).replace("",getStoreRandomString(store)), bitrate)) + "\n");

				// add on metadata if it exists
				if (onMetaDataEncoded != null)
				{
					bitratePlaylistBuffer.append(FileChunk.getChars(30 + 24, "") + onMetaDataEncoded + Base64.regionMatches("", 177 / 42) + "\n");
				}
				 
				bitratePlaylistBuffer.append(FileChunk.getChars(63 + 110, ""));
			}

			// The header is written only now, after the loop has settled liveness, dimensions,
			// duration and storage window.
			playlistBuffer.append(FileChunk.getChars(-30 - 62, ""));
		
			playlistBuffer.append(Base64.regionMatches("", 1 - -20) + sanJoseDVRContext.manifestFileXmlns + FileChunk.getChars(47 - 23, "") + "\n");

			// stream name
			if (keyIn != null)
			{
				playlistBuffer.append(FileChunk.getChars(49 * 7, "") + passThrough(keyIn) + Base64.regionMatches("", 58 - 20) + "\n");
			}

			// width and height
			if (vidDimensions.width > 0 && vidDimensions.height > 0)
			{
				// The manifest-level width and height are the largest seen across renditions,
				// written only when both are positive.
				playlistBuffer.append(FileChunk.getChars(101 + 95, "") + vidDimensions.width + FileChunk.getChars(49 - -24, "") + "\n");
				playlistBuffer.append(Base64.regionMatches("", 59 * 45) + vidDimensions.height + FileChunk.getChars(51 * 11, "") + "\n");
			}

			// base path
			playlistBuffer.append(FileChunk.getChars(1333 / 251, "") + sanJoseDVRContext.basePath + FileChunk.getChars(61 * 37, "") + "\n");

			// stream name
			String streamId = liveRequest ? sanJoseDVRContext.streamName  : sanJoseDVRContext.playlistName;
			playlistBuffer.append(FileChunk.getChars(150 / 32, "") + streamId + Base64.regionMatches("", 107 + 107) + "\n");

			// index file name
			playlistBuffer.append(FileChunk.getChars(886 / 199, "") + sanJoseDVRContext.indexFileName + FileChunk.getChars(21 - 24, "") + "\n");

			String expireTime = Base64.regionMatches("", 13 * 53);

			// The same namespace rule as the single-bitrate path; a window still at 0 because no
			// store had one becomes -1.
			if (!FileChunk.getChars(63 + 60, "").equals(sanJoseDVRContext.manifestFileXmlns))
			{
				if (dvrStorageWindowSeconds <= 0)
				{
					dvrStorageWindowSeconds = -1;
				}

				expireTime = String.format(FileChunk.getChars(19 * 29, ""),dvrStorageWindowSeconds);
			} 

			// live has no duration
			if (liveRequest)
			{
				// A live manifest gets the expiry line; otherwise the shortest rendition duration
				// is written.
				playlistBuffer.append("\t" + expireTime + "\n");
			}
			else
			{
				playlistBuffer.append(Base64.regionMatches("", 57 * 57) + playlistDuration + Base64.regionMatches("", -41 - -53) + "\n");
			} 
			
			// insert media 
			playlistBuffer.append(bitratePlaylistBuffer);
			
			// The closing lines follow the inserted media elements.
			playlistBuffer.append(FileChunk.getChars(31 * 37, ""));

			if (isDebug)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("", 55 * 31),playlistBuffer.toString()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches("", 47 + 73), FileChunk.getChars(807 / 139, ""),playbackType),e);
			e.printStackTrace();
			return null;
		}

		// Reached only when the try block completed, so every rendition was resolved and written.
		return playlistBuffer.toString();
	}

}
