/*
 * Serializes fragmented-MP4 boxes into a caller-supplied byte array, and computes ahead of time
 * how many bytes those boxes will take. Each writeAtom method takes the buffer and a write
 * position, reserves an 8-byte header with startAtom, writes the payload, then calls stopAtom to
 * fill in the size and type, and returns the new position. Container boxes are split into
 * writeStart/writeStop pairs that share a stack of payload start positions on
 * MP4FragmentWriterContext, so those pairs must nest last-in first-out. Each get*Size method
 * follows the byte layout of its writer, so a change to one needs the same change to the other.
 * Writers catch any exception, log it and return the position they had reached.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so the class keeps no state of its own; all state is in the buffer, the
 * context's start-position stack and the media objects passed in.
 */
public class MP4FragmentWriter
{
	/**
	 * Copied right after the header of the PlayReady uuid box by writeAtomPlayReadyTrackUUID;
	 * getPlayReadySize counts GUIDESIZE bytes for it, so the two agree only if this array is 16
	 * bytes long.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(Base64.regionMatches("", 14 - -45));

	public static final String DURATION_GUID = "";
	/**
	 * Decoded once when the class loads; the size methods reserve GUIDESIZE bytes for the duration
	 * box's identifier.
	 */
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(Base64.regionMatches("", 536 / 87));
	/**
	 * Measured from the end of the 8-byte box header as writeAtomUUIDDuration lays it out: 16
	 * identifier bytes plus 4 version/flags bytes put the 8-byte start time at 20, and the
	 * duration follows 8 bytes later at 28.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;
	
	public static final String READ_AHEAD_GUID = "";
	/**
	 * Identifier that writeAtomUUIDReadAhead copies after its header; the size methods count
	 * GUIDESIZE bytes for it.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(33 * 11, ""));

	/**
	 * A 4-byte size followed by a 4-byte type, both filled in by stopAtom once the payload length
	 * is known.
	 */
	public static final int ATOMHEADERSIZE = 8;
	/**
	 * One version byte followed by three flag bytes, the prefix that every full box written here
	 * begins with.
	 */
	public static final int VERSIONFLAGSSIZE = 4;
	public static final int GUIDESIZE = 16;

	/**
	 * Bits of the trun flags word. getTRUNSize and writeAtomTRUNDASH test them in the same order:
	 * DATA_OFFSET and FIRST_FLAGS each add one 4-byte field per run, and each of the four SAMPLE_
	 * bits adds one 4-byte field per sample.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x000001;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x000004;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x000100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x000200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x000400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x000800;

	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		// Adds getSize() over every packet; an empty packet list gives 0.
		int mediaSize = 0;
		for (IMP4MediaPacket packet : media.packets)
			mediaSize += packet.getSize();
		return mediaSize;
	}

	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		// Counts the media payload as well, so the result covers the whole fragment through the
		// end of mdat.
		return getFragmentSize(media, true);
	}
	
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean includeMediaSize)
	{
		// Example with 3 packets of 100, 200 and 300 bytes, no default sample flags, no uuid boxes
		// and no PlayReady data: 8+16+8+16+(16+36)+(12+3)+(8+600) = 723.
		int fragmentSize = 0;
		int packetCount = media.packets.size();

		int mediaSize = 0;
		if (includeMediaSize)
		{
			for (IMP4MediaPacket packet : media.packets)
				mediaSize += packet.getSize();
		}

		// The fixed 16 for mfhd is the 8-byte header, 4 version/flags bytes and a 4-byte sequence
		// number, as writeAtomMFHD writes them.
		fragmentSize += ATOMHEADERSIZE; // moof
		fragmentSize += 16; // mfhd
		fragmentSize += ATOMHEADERSIZE; // traf
		fragmentSize += 16; // tfhd
		// A negative tfhdDefaultSampleFlags means the field is absent; writeAtomTFHD uses the same
		// test to set flag 0x20 and write the extra 4 bytes.
		if (media.tfhdDefaultSampleFlags >= 0)
			fragmentSize += 4; // tfhd:Sample Flags
		// Twelve bytes per sample because writeAtomTRUN fixes its flags at 0xB00 (duration, size
		// and time offset, with no data offset); the 16 is header, version/flags and sample count.
		fragmentSize += 16 + 12 * packetCount; // trun + trun:samples
		// writeAtomSDTP writes one dependency byte per packet after its 12-byte header and
		// version/flags.
		fragmentSize += 12 + packetCount; // sdtp + sdtp:samples
		
		// Duration box: header, identifier, version/flags and two 8-byte times. Read-ahead box: a
		// 1-byte count plus one 8-byte start and one 8-byte duration per entry.
		if (media.writeUUID)
		{
			// duration
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 16;

			// read ahead
			fragmentSize += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + 1 + 16 * media.readAheadDurations.length;
		}

		// Contributes 0 when no PlayReady data is attached.
		fragmentSize += getPlayReadySize(media.playReadySampleData);
		
		// The mdat header is always counted; with includeMediaSize false the result ends at the
		// first media byte.
		fragmentSize += ATOMHEADERSIZE + mediaSize; // mdat

		return fragmentSize;
	}
	
	public static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int fileSize = 0;
		// ftyp, mvhd and iods are sized from the audio media when there is one, otherwise from the
		// video media; if both are null, getFTYPSize throws a NullPointerException, which is not
		// caught here.
		MP4FragmentWriterMedia mainMedia = (audioMedia != null) ? audioMedia : videoMedia;
		// Null media are left out, so a single-track init segment counts one trex and one trak.
		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
		if (audioMedia != null)
			mediaList.add(audioMedia);
		if (videoMedia != null)
			mediaList.add(videoMedia);
		
		// ftyp
		fileSize += getFTYPSize(mainMedia);

		// moov = mvhd + (trak * trackCount) + mvex + iods
		fileSize += ATOMHEADERSIZE; 		// moov
		fileSize += getMVHDSize(mainMedia);	// mvhd
		fileSize += getIODSSize(mainMedia);	// iods
		
		// mvex = trex * trackCount
		fileSize += ATOMHEADERSIZE; 		// mvex
		// getTREXSize gives a fixed 32 bytes per track.
		for (MP4FragmentWriterMedia media : mediaList)
			fileSize += getTREXSize(media);	// trex
		
		// trak * trackCount
		for (MP4FragmentWriterMedia media : mediaList)
		{
			// Each track adds eight container headers around its leaf boxes; only tkhd, mdhd,
			// hdlr, the media header and stsd change size with the media settings.
			fileSize += ATOMHEADERSIZE; 				// trak
			fileSize += getTKHDSize(media); 			// tkhd
			fileSize += ATOMHEADERSIZE; 				// mdia
			fileSize += getMDHDSize(media); 			// mdhd
			fileSize += getHDLRSize(media); 			// hdlr
			fileSize += ATOMHEADERSIZE; 				// minf
			// Gives 20 for trackType 9, 16 for trackType 8 and 12 otherwise.
			fileSize += getVMHDSMHDSize(media); 		// vmhd
			fileSize += ATOMHEADERSIZE; 				// dinf
			fileSize += getDREFSize(media); 			// dref
			fileSize += ATOMHEADERSIZE; 				// stbl
			fileSize += getSTSDSize(media); 			// stsd
			// These four sample tables are fixed-size boxes with zero entries (16, 16, 20 and 16
			// bytes).
			fileSize += getSTTSEmpty(media); 			// stts
			fileSize += getSTSCEmpty(media); 			// stsc
			fileSize += getSTSZEmpty(media); 			// stsz
			fileSize += getSTCOEmpty(media); 			// stco
		}
		
		return fileSize;
	}

	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{

		// The styp size depends only on the brand strings of the preferred media, and the sidx
		// size is a fixed 44 bytes.
		int fileSize = 0;

		// styp
		fileSize += getSTYPSize(videoMedia, audioMedia);

		// sidx
		fileSize += getSIDXSize(videoMedia, audioMedia);

		return fileSize;
	}

	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// Sizes a moof holding one traf per non-null media, with video first and audio second,
		// followed by the mdat header only.
		int fileSize = 0;

		// moof = mfhd + traf + traf
		fileSize += ATOMHEADERSIZE; 		// moof
		fileSize += 16; 	// mfhd

		// traf * 2
		for (int i = 0; i < 2; i++)
		{
			MP4FragmentWriterMedia mediaObj = null;
			switch (i)
			{
			case 0:
				mediaObj = videoMedia;
				break;
			case 1:
				mediaObj = audioMedia;
				break;
			}
			if (mediaObj == null)
				continue;

			fileSize += ATOMHEADERSIZE; 			// traf
			fileSize += 16; 		// tfhd
			if (mediaObj.tfhdDefaultSampleFlags >= 0)
				fileSize += 4; // tfhd:Sample Flags
			// Unlike getFragmentSize, the trun size here follows the media's own trunFlags through
			// getTRUNSize, and a 16-byte tfdt is included.
			fileSize += getTFDTSize(mediaObj);
			fileSize += getTRUNSize(mediaObj);

			if (mediaObj.writeUUID)
			{
				// The box headers are folded into the constants: 24 is the 8-byte header plus 16
				// bytes of times, and 9 is the 8-byte header plus the count byte. The totals, 44
				// and 29 + 16n, match getFragmentSize.
				fileSize += GUIDESIZE + VERSIONFLAGSSIZE + 24;
				fileSize += GUIDESIZE + VERSIONFLAGSSIZE + 9 + (16 * mediaObj.readAheadDurations.length);
			}

			fileSize += getPlayReadySize(mediaObj.playReadySampleData);
		}

		// Only the mdat header is counted, so the total stops at the first media byte after it.
		fileSize += ATOMHEADERSIZE; // mdat

		return fileSize;
	}

	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia mediaObj)
	{
		// Single-track form of getDashFragmentMOOFHeaderSize; with the other media null, both
		// methods give the same number.
		int fileSize = 0;

		// moof = mfhd + traf
		fileSize += ATOMHEADERSIZE; 		// moof
		fileSize += 16; 	// mfhd

		fileSize += ATOMHEADERSIZE; // traf
		fileSize += 16; // tfhd
		if (mediaObj.tfhdDefaultSampleFlags >= 0)
			fileSize += 4; // tfhd:Sample Flags
		fileSize += getTFDTSize(mediaObj); // tfdt
		fileSize += getTRUNSize(mediaObj);

		if (mediaObj.writeUUID)
		{
			fileSize += GUIDESIZE + VERSIONFLAGSSIZE + 24;
			fileSize += GUIDESIZE + VERSIONFLAGSSIZE + 9 + (16 * mediaObj.readAheadDurations.length);
		}

		fileSize += getPlayReadySize(mediaObj.playReadySampleData);

		fileSize += ATOMHEADERSIZE; // mdat

		return fileSize;
	}

	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		// Returns 0 for null data, so callers should leave out writeAtomPlayReadyTrackUUID in that
		// case.
		int dataSize = 0;
		if (playReadySampleData != null)
		{
			int kidSize = 0;
			// kidSize covers the 3-byte algorithm id, the 1-byte IV length and a 16-byte key id.
			// Example: with a key id and getSize() of 100, the box is 8+16+4+20+4+100 = 152 bytes.
			if (playReadySampleData.getKeyId() != null)
				kidSize = 16 + VERSIONFLAGSSIZE;
			// Matches writeAtomPlayReadyTrackUUID only if getSize() equals the total length of the
			// fragments it copies and the key id is 16 bytes.
			dataSize = ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + kidSize + 4 + playReadySampleData.getSize();
		}
		return dataSize;
	}
	
	///////////////////////////////
	
    // MP4 low-level

    public static int startAtom(byte[] buf, int pos, MP4FragmentWriterContext ctx)
    {
        // Writes nothing: it only skips the 8 header bytes (buf and ctx are unused), which keep
        // whatever the buffer held until stopAtom fills them.
        pos += 8;
        return pos;
    }

    public static void stopAtom(byte[] buf, int pos, MP4FragmentWriterContext ctx, String atomName, int startLoc)
    {
        // The payload runs from startLoc to pos, and the header sits in the 8 bytes before
        // startLoc. Example: startLoc 108 and pos 124 write size 24 at offset 100 and the type at
        // 104.
        int dataLen = pos - startLoc;
        int headerPos = pos - dataLen - 8;
        
        // write atom header
        BufferUtils.intToByteArray(dataLen + 8, buf, headerPos, 4);
        // atomName must encode, in the platform default charset, to at least 4 bytes, or arraycopy
        // throws; only the first 4 bytes are copied.
        System.arraycopy(atomName.getBytes(), 0, buf, headerPos + 4, 4);
    }

    // writes the header just before pos using the given payload length
    public static void stopAtom(byte[] buf, int pos, MP4FragmentWriterContext ctx, String atomName, int startLoc, int dataLen)
    {
        // startLoc is ignored and the header goes at pos - 8, so pos must be the value that
        // writeStartMDAT returned; the size written is dataLen + 8 whatever the buffer holds after
        // pos.
        int headerPos = pos - 8;
        
        // write atom header
        BufferUtils.intToByteArray(dataLen + 8, buf, headerPos, 4);
        System.arraycopy(atomName.getBytes(), 0, buf, headerPos + 4, 4);
    }

    /////////////////////////////////////////////////
    // MP4 moof
    
	public static int writeStartMOOF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Opens a container: reserves its header and pushes the payload start onto ctx's stack.
		// Every container start shares that one stack, so starts and stops must nest in last-in
		// first-out order, or a stop will fill in another box's header.
		pos = startAtom(buf, pos, ctx);
		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopMOOF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Pops the matching start, fills in the header at the current end and returns pos
		// unchanged.
		stopAtom(buf, pos, ctx, FileChunk.getChars(35 * 49, ""), ctx.popStartLoc());
		return pos;
	}

    /////////////////////////////////////////////////
    // MP4 moov

	public static int writeStartMOOV(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Same reserve-and-push pattern as writeStartMOOF; writeStopMOOV pops the entry.
		pos = startAtom(buf, pos, ctx);
		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopMOOV(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Takes the size from everything written since writeStartMOOV, including all nested boxes.
		stopAtom(buf, pos, ctx, Base64.regionMatches("", 10 - -35), ctx.popStartLoc());
		return pos;
	}

    /////////////////////////////////////////////////
    // MP4 trak

	public static int writeStartTRAK(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// A trak opened here must be closed by writeStopTRAK after any mdia opened inside it is
		// closed.
		pos = startAtom(buf, pos, ctx);
		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopTRAK(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		stopAtom(buf, pos, ctx, Base64.regionMatches("", 1493 / 214), ctx.popStartLoc());
		return pos;
	}

	public static int writeStartMDAT(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Opens mdat on the same stack; it is closed with one of the two writeStopMDAT forms.
		pos = startAtom(buf, pos, ctx);
		ctx.pushStartLoc(pos);

		return pos;
	}

    /////////////////////////////////////////////////
    // MP4 mdia
	public static int writeStopMDIA(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Pops the start pushed by writeStartMDIA; any minf opened inside must already be closed.
		stopAtom(buf, pos, ctx, FileChunk.getChars(84 + 63, ""), ctx.popStartLoc());
		return pos;
	}
	public static int writeStartMDIA(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Reserve-and-push for mdia; it must be closed before its enclosing trak.
		pos = startAtom(buf, pos, ctx);
		ctx.pushStartLoc(pos);

		return pos;
	}

    /////////////////////////////////////////////////
    // MP4 mvex

	public static int writeStopMVEX(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Closes mvex; the trex boxes written since writeStartMVEX become its payload.
		stopAtom(buf, pos, ctx, FileChunk.getChars(7 * 51, ""), ctx.popStartLoc());
		return pos;
	}

	public static int writeStartMVEX(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Reserve-and-push for mvex.
		pos = startAtom(buf, pos, ctx);
		ctx.pushStartLoc(pos);

		return pos;
	}

    /////////////////////////////////////////////////
    // MP4 minf

	public static int writeStopMINF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Closes minf after the media header, dinf and stbl inside it.
		stopAtom(buf, pos, ctx, FileChunk.getChars(14 - 57, ""), ctx.popStartLoc());
		return pos;
	}

	public static int writeStartMINF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Reserve-and-push for minf.
		pos = startAtom(buf, pos, ctx);
		ctx.pushStartLoc(pos);

		return pos;
	}

    /////////////////////////////////////////////////
    // MP4 dinf

	public static int writeStopDINF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Pops the start pushed by writeStartDINF, defined further down.
		stopAtom(buf, pos, ctx, FileChunk.getChars(17 * 31, ""), ctx.popStartLoc());
		return pos;
	}

    /////////////////////////////////////////////////
    // MP4 stbl

	public static int writeStartSTBL(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Reserve-and-push for stbl; the sample table boxes follow until writeStopSTBL.
		pos = startAtom(buf, pos, ctx);
		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopSTBL(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Closes stbl with the size measured from the popped start.
		stopAtom(buf, pos, ctx, FileChunk.getChars(63 + 124, ""), ctx.popStartLoc());
		return pos;
	}
	
    /////////////////////////////////////////////////
    // MP4 dinf

	public static int writeStartDINF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Reserve-and-push for dinf; the dref box is written inside it.
		pos = startAtom(buf, pos, ctx);
		ctx.pushStartLoc(pos);

		return pos;
	}

    /////////////////////////////////////////////////
    // MP4 mdat
	public static int writeStopMDAT(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Takes the size from pos minus the popped start, so the media bytes must already be in
		// buf between them.
		stopAtom(buf, pos, ctx, Base64.regionMatches("", 35 * 51), ctx.popStartLoc());
		return pos;
	}
	public static int writeStopMDAT(byte[] buf, int pos, MP4FragmentWriterContext ctx, int dataLen)
	{
		// Pops the start only to keep the stack balanced; the header goes at pos - 8, and the size
		// comes from dataLen.
		stopAtom(buf, pos, ctx, FileChunk.getChars(105 + 95, ""), ctx.popStartLoc(), dataLen);
		return pos;
	}
	
    /////////////////////////////////////////////////
    // MP4 traf
        
	public static int writeStartTRAF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Reserve-and-push for traf; the tfhd, tfdt, trun and related boxes written until
		// writeStopTRAF become its payload.
		pos = startAtom(buf, pos, ctx);
		ctx.pushStartLoc(pos);

		return pos;
	}

	public static int writeStopTRAF(byte[] buf, int pos, MP4FragmentWriterContext ctx)
	{
		// Closes traf; it must come before the enclosing moof is closed.
		stopAtom(buf, pos, ctx, Base64.regionMatches("", 125 + 42), ctx.popStartLoc());
		return pos;
	}
    
    /////////////////////////////////////////////////
    // MP4 styp

	public static int getSTYPSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// The 12 bytes are the 8-byte header and the 4-byte majorBrandVersion. Video media is
		// preferred and audio is the fallback; if both are null, this throws. Example: a 4-byte
		// major brand and two 4-byte compatible brands give 24.
		int dataSize = 12;
		MP4FragmentWriterMedia mediaObj = videoMedia;
		if (mediaObj == null)
			mediaObj = audioMedia;
		
		dataSize += mediaObj.majorBrand.getBytes().length;
		for (int i = 0; i < mediaObj.compatibleBrands.length; i++)
		{
			dataSize += mediaObj.compatibleBrands[i].getBytes().length;
		}
		return dataSize;
	}

    public static int writeAtomSTYP(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// Chooses the media the same way as getSTYPSize, so the written length matches the
			// computed one.
			MP4FragmentWriterMedia mediaObj = videoMedia;
			if (mediaObj == null)
				mediaObj = audioMedia;
			
			// Brands are copied as the raw bytes of the strings, with no padding, so each should
			// already be 4 bytes long for a well-formed box.
			byte[] a = mediaObj.majorBrand.getBytes();
			System.arraycopy(a, 0, buf, pos, a.length);
			pos += a.length;

			BufferUtils.intToByteArray(mediaObj.majorBrandVersion, buf, pos, 4);
			pos += 4;

			for (int i = 0; i < mediaObj.compatibleBrands.length; i++)
			{
				a = mediaObj.compatibleBrands[i].getBytes();
				System.arraycopy(a, 0, buf, pos, a.length);
				pos += a.length;
			}

			stopAtom(buf, pos, ctx, FileChunk.getChars(9 * 27, ""), startLoc);
    	}
    	catch (Exception e)
    	{
    		// After an exception the method returns the position it had reached, and the header
    		// may never have been filled in.
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(227 / 70, "") + e.toString());
    	}
		return pos;
    }

    /////////////////////////////////////////////////
    // MP4 ftyp

	public static int getFTYPSize(MP4FragmentWriterMedia mediaObj)
	{
		// Same layout as getSTYPSize, but sized from one given media.
		int dataSize = 12;
		dataSize += mediaObj.majorBrand.getBytes().length;
		for (int i = 0; i < mediaObj.compatibleBrands.length; i++)
		{
			dataSize += mediaObj.compatibleBrands[i].getBytes().length;
		}
		return dataSize;
	}

    public static int writeAtomFTYP(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// The majorBrand, version and compatible-brand sequence is the same as in
			// writeAtomSTYP; only the type passed to stopAtom differs.
			byte[] a = mediaObj.majorBrand.getBytes();
			System.arraycopy(a, 0, buf, pos, a.length);
			pos += a.length;

			BufferUtils.intToByteArray(mediaObj.majorBrandVersion, buf, pos, 4);
			pos += 4;

			for (int i = 0; i < mediaObj.compatibleBrands.length; i++)
			{
				a = mediaObj.compatibleBrands[i].getBytes();
				System.arraycopy(a, 0, buf, pos, a.length);
				pos += a.length;
			}

			stopAtom(buf, pos, ctx, Base64.regionMatches("", 1143 / 174), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 5 * 27) + e.toString());
    	}
		return pos;
    }

    /////////////////////////////////////////////////
    // MP4 sidx

	public static int getSIDXSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		// Fixed at 44: header 8, version/flags 4, reference id 4, timescale 4, earliest time 4,
		// first offset 4, reserved 2, reference count 2, one reference of 12. The arguments are
		// not used.
		int dataSize = 12 + 32;
		return dataSize;
	}

    public static int writeAtomSIDX(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia,
    		int mediaSizeTotal)
    {
    	try
    	{
    		pos = startAtom(buf, pos, ctx);
			int startLoc = pos;
			
			// Prefers video and falls back to audio for reference id, timescale, first offset and
			// duration.
			MP4FragmentWriterMedia mediaObj = videoMedia;
			if (mediaObj == null)
				mediaObj = audioMedia;
			
			// If both media are null, only the 8 reserved bytes are skipped and no header is
			// written, so the box does not match getSIDXSize.
			if (mediaObj != null)
			{
		    	// version + flags
		    	buf[pos] = 0x00;
		    	pos += 1;
		    	BufferUtils.intToByteArray(0, buf, pos, 3);
		    	pos += 3;
		    	
		    	// reference id aka trackid
		    	BufferUtils.intToByteArray(mediaObj.sidxReferenceId, buf, pos, 4);
		    	pos += 4;
		    	
		    	// reference timescale
		    	BufferUtils.longToByteArray(mediaObj.timescale, buf, pos, 4);
		    	pos += 4;
		    	
		    	// Becomes the smaller startTimecode of the media present; since at least one is
		    	// non-null in this branch, Long.MAX_VALUE is always replaced.
		    	long earliestTime = Long.MAX_VALUE;
		    	// Referenced size is mediaSizeTotal plus each present media's mediaSize. Example:
		    	// 500 + video 1000 + audio 200 = 1700.
		    	int mediaSize = mediaSizeTotal;
		    	if (videoMedia != null)
		    	{
		    		mediaSize += videoMedia.mediaSize;
		    		if (videoMedia.startTimecode < earliestTime)
		    			earliestTime = videoMedia.startTimecode;
		    	}
		    	if (audioMedia != null)
		    	{
		    		mediaSize += audioMedia.mediaSize;
		    		if (audioMedia.startTimecode < earliestTime)
		    			earliestTime = audioMedia.startTimecode;
		    	}
		    	
		    	// earliest_presentation_time
		    	BufferUtils.longToByteArray(earliestTime, buf, pos, 4);
		    	pos += 4;
		    	
		    	// first_offset
		    	BufferUtils.longToByteArray(mediaObj.sidxFirstOffset, buf, pos, 4);
		    	pos += 4;
		    	
		    	// reserved
		    	BufferUtils.intToByteArray(0, buf, pos, 2);
		    	pos += 2;
		    	
		    	// reference_count
		    	BufferUtils.intToByteArray(1, buf, pos, 2);
		    	pos += 2;
		    	
		    	// reference_type + referenced_size
		    	BufferUtils.intToByteArray(mediaSize, buf, pos, 4);
		    	pos += 4;
		    	
		    	// subsegment_duration
		    	BufferUtils.longToByteArray(mediaObj.duration, buf, pos, 4);
		    	pos += 4;
		    	
		    	// SAP_Info
		    	long sapInfo = 0;
		    	if (audioMedia != null)
		    		sapInfo = Integer.MIN_VALUE;
		    	BufferUtils.longToByteArray(sapInfo, buf, pos, 4);
		    	pos += 4;

		    	stopAtom(buf, pos, ctx, Base64.regionMatches("", 18 - -28), startLoc);
			}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 3 * 53) + e.toString());
    	}
		return pos;
    }

    /////////////////////////////////////////////////
    // MP4 mfhd

    public static int writeAtomMFHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			// The whole box is 16 bytes: header, version/flags and the 4-byte sequence number.
			BufferUtils.intToByteArray(mediaObj.sequenceNumber, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, FileChunk.getChars(-23 - -34, ""), startLoc);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 61 * 31) + e.toString());
    	}
		return pos;
    }

    /////////////////////////////////////////////////
    // MP4 tfhd
        
    public static int writeAtomTFHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;

			// Flag 0x20 goes on only when a default sample flags value follows, making the box 20
			// bytes instead of 16.
			int tfhdFlags = 0;
			if (mediaObj.tfhdDefaultSampleFlags >= 0)
				tfhdFlags |= 0x00000020;	// default-sample-flags-present
			BufferUtils.intToByteArray(tfhdFlags, buf, pos, 3);
			pos += 3;

			// track id
			BufferUtils.intToByteArray(mediaObj.trackId, buf, pos, 4);
			pos += 4;

			// sample flags
			if (mediaObj.tfhdDefaultSampleFlags >= 0)
			{
				BufferUtils.longToByteArray(mediaObj.tfhdDefaultSampleFlags, buf, pos, 4);
				pos += 4;
			}

			stopAtom(buf, pos, ctx, FileChunk.getChars(-44 - 59, ""), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 90 + 45) + e.toString());
    	}
		return pos;
    }

    /////////////////////////////////////////////////
    // MP4 stts

	public static int getSTTSEmpty(MP4FragmentWriterMedia mediaObj)
	{
		// Header, version/flags and a zero entry count.
		return 12 + 4;
	}

    public static int writeAtomSTTSEmpty(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			// Entry count of zero; no entries follow.
			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, FileChunk.getChars(69 + 85, ""), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(27 * 45, "") + e.toString());
    	}
		return pos;
    }

    /////////////////////////////////////////////////
    // MP4 stsc
    
	public static int getSTSCEmpty(MP4FragmentWriterMedia mediaObj)
	{
		// The same 16-byte empty layout as stts.
		return 12 + 4;
	}

    public static int writeAtomSTSCEmpty(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			// Zero entries, so the box ends here.
			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, FileChunk.getChars(94 + 126, ""), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(16 - 14, "") + e.toString());
    	}
		return pos;
    }

    /////////////////////////////////////////////////
    // MP4 stsz
        
	public static int getSTSZEmpty(MP4FragmentWriterMedia mediaObj)
	{
		// Header, version/flags, a sample_size of 0 and a sample count of 0.
		return 12 + 8;
	}

    public static int writeAtomSTSZEmpty(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			// The first 4 bytes are the default sample size and the next 4 the sample count, both
			// zero.
			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;

			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, FileChunk.getChars(45 + 24, ""), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 651 / 105) + e.toString());
    	}
		return pos;
    }


    /////////////////////////////////////////////////
    // MP4 stco

	public static int getSTCOEmpty(MP4FragmentWriterMedia mediaObj)
	{
		// Header, version/flags and a zero chunk count.
		return 12 + 4;
	}

    public static int writeAtomSTCOEmpty(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			// Zero chunk offsets.
			BufferUtils.intToByteArray(0, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, Base64.regionMatches("", 312 / 75), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 86 + 87) + e.toString());
    	}
		return pos;
    }

    /////////////////////////////////////////////////
    // MP4 uuid (duration, readahead)

    public static int writeAtomUUID(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			// Writes the two boxes back to back: 44 bytes for duration, then 29 + 16n for
			// read-ahead, as the size methods expect.
			pos = writeAtomUUIDDuration(buf, pos, ctx, mediaObj);
			pos = writeAtomUUIDReadAhead(buf, pos, ctx, mediaObj);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(30 + 45, "") + e.toString());
		}
		return pos;
    }

    public static int writeAtomUUIDDuration(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// The identifier is decoded on every call, and pos moves past its full decoded length,
			// which the size methods assume is GUIDESIZE.
			byte[] a = BufferUtils.decodeHexString(Base64.regionMatches("", 15 - -36));
			System.arraycopy(a, 0, buf, pos, a.length);
			pos += a.length;

			// version + flags
			buf[pos] = 0x01;
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			BufferUtils.longToByteArray(mediaObj.startTimecode, buf, pos, 8);
			pos += 8;

			BufferUtils.longToByteArray(mediaObj.duration, buf, pos, 8);
			pos += 8;

			stopAtom(buf, pos, ctx, Base64.regionMatches("", 24 + 29), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(1223 / 185, "") + e.toString());
		}
		return pos;
    }

    public static int writeAtomUUIDReadAhead(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			byte[] a = READ_AHEAD_GUID_BYTES;
			System.arraycopy(a, 0, buf, pos, a.length);
			pos += a.length;

			// version + flags
			buf[pos] = 0x01;
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			// Writes the entry count in one byte. readAheadStartTimes must have at least as many
			// entries as readAheadDurations, or the index exception is caught and logged, and the
			// box header is never filled in.
			int count = mediaObj.readAheadDurations.length;
			BufferUtils.intToByteArray(count, buf, pos, 1);
			pos += 1;
			for (int i = 0; i < count; i++)
			{
				BufferUtils.longToByteArray(mediaObj.readAheadStartTimes[i], buf, pos, 8);
				pos += 8;
				BufferUtils.longToByteArray(mediaObj.readAheadDurations[i], buf, pos, 8);
				pos += 8;
			}
			
			stopAtom(buf, pos, ctx, Base64.regionMatches("", 576 / 155), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(60 + 42, "") + e.toString());
		}
		return pos;
    }
    
    /////////////////////////////////////////////////
    // MP4 iods

	public static int getIODSSize(MP4FragmentWriterMedia mediaObj)
	{
		// 12 + 7 + 2 = 21: for a 7-byte payload, getDescriptorHeaderSize gives 2 (tag plus one
		// length byte).
		int dataSize = 12 + 7;
		int iodTag = 16;
		
		dataSize += getDescriptorHeaderSize(iodTag, 7);

		return dataSize;
	}

    /**
     * Takes audio before video, the reverse of the other methods that take both.
     */
    public static int writeAtomIODS(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia audioMedia, MP4FragmentWriterMedia videoMedia)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;
			
			// Writes tag 16 and a single length byte of 7, which covers the 2-byte id and the five
			// profile bytes.
			pos = writeDescriptorHeader(buf, pos, 16, 7);

			// object descriptor id + url flag
			int odId = 79;
			// Written as a 2-byte field holding both the id and flag bits.
			BufferUtils.intToByteArray(odId, buf, pos, 2);
			pos += 2;

			// profile levels
			buf[pos] = (byte)0xff;
			pos += 1;
			buf[pos] = (byte)0xff;
			pos += 1;

			// audio profile level
			buf[pos] = (byte)(audioMedia != null ? 0xfe : 0xff);
			pos += 1;

			// video profile levels
			buf[pos] = (byte)(videoMedia != null ? 0xfe : 0xff);
			pos += 1;

			// graphics profile levels
			buf[pos] = (byte)0xff;
			pos += 1;

			stopAtom(buf, pos, ctx, Base64.regionMatches("", 17 * 43), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 337 / 89) + e.toString());
		}
		return pos;
    }

    /////////////////////////////////////////////////
    // MP4 trex

	public static int getTREXSize(MP4FragmentWriterMedia mediaObj)
	{
		// Header 8, version/flags 4, then five 4-byte defaults.
		return 12 + 20;
	}

    public static int writeAtomTREX(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			// Fields in order: track id, then description index, duration and size, each set to 1,
			// then the default sample flags.
			BufferUtils.intToByteArray(mediaObj.trackId, buf, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(1, buf, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(1, buf, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(1, buf, pos, 4);
			pos += 4;

			// trackType 9 gets 0; every other type gets 0x00010000.
			int trackSampleFlags = 0x00010000;	// sample-is-non-sync-sample
			if (mediaObj.trackType == 9)
				trackSampleFlags = 0x00000000;	// no default sample flags for video
			BufferUtils.intToByteArray(trackSampleFlags, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, Base64.regionMatches("", -58 - -20), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(1058 / 236, "") + e.toString());
		}
		return pos;
    }
    
    /////////////////////////////////////////////////
    // MP4 trun
        
    public static int getTRUNSize(MP4FragmentWriterMedia mediaObj)
    {
        // Example: trunFlags 0x301 (data offset, duration, size) with 10 packets gives 16 + 4 + 40
        // + 40 = 100.
        int dataSize = 12 + 4;
        int trunFlags = mediaObj.trunFlags;

        if ((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
            dataSize += 4;
        if ((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
            dataSize += 4;

        int packetCount = mediaObj.packets.size();
        if ((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
            dataSize += 4 * packetCount;
        if ((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
            dataSize += 4 * packetCount;
        if ((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
            dataSize += 4 * packetCount;
        if ((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
            dataSize += 4 * packetCount;

        return dataSize;
    }

    /////////////////////////////////////////////////
    // MP4 mvhd

    public static int getMVHDSize(MP4FragmentWriterMedia mediaObj)
    {
        // For version 0 this totals 108 bytes; any version above 0 widens the two timestamps and
        // the duration, for 120.
        int dataSize = 12;

        int versionNum = mediaObj.mvhdVersion;
        dataSize += versionNum > 0 ? 16 : 8; // timestamps
        dataSize += 4; // timescale
        dataSize += versionNum > 0 ? 8 : 4; // duration
        dataSize += 4; // rate
        dataSize += 2 + 2; // volume
        dataSize += 4 + 4; // reserved
        dataSize += 36; // matrix
        dataSize += 24; // predefined
        dataSize += 4; // nextTrackId

        return dataSize;
    }

    public static int writeAtomMVHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj, int durationTotal)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = (byte)mediaObj.mvhdVersion;
			pos += 1;
			BufferUtils.intToByteArray(0, buf, pos, 3);
			pos += 3;

			int versionNum = mediaObj.mvhdVersion;
			if (versionNum > 0)
			{
				// createTime is written into both the creation and the modification time fields.
				BufferUtils.longToByteArray(mediaObj.createTime, buf, pos, 8);
				pos += 8;
				BufferUtils.longToByteArray(mediaObj.createTime, buf, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaObj.createTime, buf, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(mediaObj.createTime, buf, pos, 4);
				pos += 4;
			}

			BufferUtils.longToByteArray(mediaObj.timescale, buf, pos, 4);
			pos += 4;

			if (versionNum > 0)
			{
				BufferUtils.longToByteArray(mediaObj.duration, buf, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaObj.duration, buf, pos, 4);
				pos += 4;
			}

			// rate
			BufferUtils.longToByteArray(0x00010000, buf, pos, 4);
			pos += 4;

			// volume
			BufferUtils.longToByteArray(0x00000100, buf, pos, 2);
			pos += 2;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 2);
			pos += 2;

			// reserved
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;

			// matrix
			// unity matrix
			BufferUtils.longToByteArray(0x00010000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00010000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x40000000, buf, pos, 4);
			pos += 4;

			// predefined
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;

			// next track id
			BufferUtils.longToByteArray(durationTotal, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, FileChunk.getChars(609 / 126, ""), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(48 + 63, "") + e.toString());
		}
		return pos;
    }
    
    /////////////////////////////////////////////////
    // MP4 tkhd

    public static int getTKHDSize(MP4FragmentWriterMedia mediaObj)
    {
        // Version 0 totals 92 bytes; any higher version adds 8 for the timestamps and 4 for the
        // duration, for 104.
        int dataSize = 12;

        int versionNum = mediaObj.mvhdVersion;
        dataSize += versionNum > 0 ? 16 : 8; // timestamps
        dataSize += 4; // trackid
        dataSize += 4; // reserved
        dataSize += versionNum > 0 ? 8 : 4; // duration
        dataSize += 4 + 4 + 4; // reserved
        dataSize += 2 + 2; // volume
        dataSize += 36; // matrix
        dataSize += 4 + 4; // Width & Height (fractional)

        return dataSize;
    }

    public static int writeAtomTKHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = (byte)mediaObj.tkhdVersion;
			pos += 1;
			// Flags become 7 for trackType 9 or 8 and stay 1 for any other type.
			int tkhdFlags = 0x00000001;		// TRACK_ENABLED
			if (mediaObj.trackType == 9 || mediaObj.trackType == 8)
				tkhdFlags |= 0x00000006;	// TRACK_IN_MOVIE | TRACK_IN_PREVIEW
			BufferUtils.intToByteArray(tkhdFlags, buf, pos, 3);
			pos += 3;

			// The field widths follow tkhdVersion, which is also the version byte just written.
			int versionNum = mediaObj.tkhdVersion;
			if (versionNum > 0)
			{
				BufferUtils.longToByteArray(mediaObj.createTime, buf, pos, 8);
				pos += 8;
				BufferUtils.longToByteArray(mediaObj.createTime, buf, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaObj.createTime, buf, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(mediaObj.createTime, buf, pos, 4);
				pos += 4;
			}
			BufferUtils.longToByteArray(mediaObj.trackId, buf, pos, 4);
			pos += 4;

			// reserved
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;

			if (versionNum > 0)
			{
				// Uses trackDuration, not the movie-level duration that mvhd writes.
				BufferUtils.longToByteArray(mediaObj.trackDuration, buf, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaObj.trackDuration, buf, pos, 4);
				pos += 4;
			}

			// reserved
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;

			// volume
			BufferUtils.longToByteArray(0x00000100, buf, pos, 2);
			pos += 2;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 2);
			pos += 2;

			// matrix
			// unity matrix
			BufferUtils.longToByteArray(0x00010000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00010000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x40000000, buf, pos, 4);
			pos += 4;

			// width / height (fractional values << 16)
			if (mediaObj.trackType == 9)
			{
				BufferUtils.longToByteArray(mediaObj.trackWidth << 16, buf, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(mediaObj.trackHeight << 16, buf, pos, 4);
				pos += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(0x00000000, buf, pos, 4);
				pos += 4;
			}

			stopAtom(buf, pos, ctx, Base64.regionMatches("", 437 / 137), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(96 + 7, "") + e.toString());
		}
		return pos;
    }
    
    /////////////////////////////////////////////////
    // MP4 mdhd

    public static int getMDHDSize(MP4FragmentWriterMedia mediaObj)
    {
        // Version 0 totals 32 bytes and a higher version 44.
        int dataSize = 12;
        int versionNum = mediaObj.mvhdVersion;
        dataSize += versionNum > 0 ? 16 : 8; // timestamps
        dataSize += 4; // timescale
        dataSize += versionNum > 0 ? 8 : 4; // duration
        dataSize += 2 + 2; // lang + quality?
        return dataSize;
    }

    public static int writeAtomMDHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = (byte)mediaObj.mdhdVersion;
			pos += 1;
			BufferUtils.intToByteArray(0x00, buf, pos, 3);
			pos += 3;

			// The field widths follow mdhdVersion, the version byte written above.
			int versionNum = mediaObj.mdhdVersion;
			if (versionNum > 0)
			{
				BufferUtils.longToByteArray(mediaObj.createTime, buf, pos, 8);
				pos += 8;
				BufferUtils.longToByteArray(mediaObj.createTime, buf, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaObj.createTime, buf, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(mediaObj.createTime, buf, pos, 4);
				pos += 4;
			}

			// trackTimescale is used here, so the track's time unit can differ from the movie
			// timescale in mvhd.
			BufferUtils.longToByteArray(mediaObj.trackTimescale, buf, pos, 4);
			pos += 4;

			if (versionNum > 0)
			{
				BufferUtils.longToByteArray(mediaObj.trackDuration, buf, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mediaObj.trackDuration, buf, pos, 4);
				pos += 4;
			}

			// lang
			short lang = 0x15c7; // "eng"
			BufferUtils.longToByteArray(lang, buf, pos, 2);
			pos += 2;

			// quality?
			BufferUtils.longToByteArray(0x00, buf, pos, 2);
			pos += 2;

			stopAtom(buf, pos, ctx, Base64.regionMatches("", -32 - 55), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", -52 + 116) + e.toString());
		}

		return pos;
    }
    
    /////////////////////////////////////////////////
    // MP4 hdlr

    public static int getHDLRSize(MP4FragmentWriterMedia mediaObj)
    {
    	// 20 covers pre_defined, the 4-byte handler type and 12 reserved bytes; the +1 is the
    	// terminating zero byte. Example: a 12-byte componentName gives 45.
    	int dataSize = 12 + 20;
    	dataSize += mediaObj.componentName.getBytes().length + 1;
        return dataSize;
    }

    public static int writeAtomHDLR(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			BufferUtils.intToByteArray(0x00, buf, pos, 3);
			pos += 3;

			// source type
			BufferUtils.intToByteArray(0x00, buf, pos, 4);
			pos += 4;

			byte[] a = null;
			// The handler type is chosen from trackType, with a default for types other than 9 and
			// 8; each string has to encode to 4 bytes to match the size.
			switch (mediaObj.trackType)
			{
				case 9:
					a = FileChunk.getChars(48 - 4, "").getBytes();
					break;
				case 8:
					a = Base64.regionMatches("", 61 + 113).getBytes();
					break;
				default:
					a = Base64.regionMatches("", 127 + 59).getBytes();
					break;
			}
			System.arraycopy(a, 0, buf, pos, a.length);
			pos += a.length;

			BufferUtils.intToByteArray(0x00, buf, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(0x00, buf, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(0x00, buf, pos, 4);
			pos += 4;

			a = mediaObj.componentName.getBytes();
			System.arraycopy(a, 0, buf, pos, a.length);
			pos += a.length;

			// Terminating zero after the name, counted by the +1 in getHDLRSize.
			buf[pos] = 0x00;
			pos += 1;

			stopAtom(buf, pos, ctx, FileChunk.getChars(13 * 9, ""), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", -39 - 13) + e.toString());
		}
		return pos;
    }

    /////////////////////////////////////////////////
    // MP4 vmhd, smhd

    public static int getVMHDSMHDSize(MP4FragmentWriterMedia mediaObj)
    {
        // trackType 9 adds 8 payload bytes, 8 adds 4, and any other type adds nothing.
        int dataSize = 12;
        if (mediaObj.trackType == 9)
            dataSize += 4 + 2 + 2; // 8
        else if (mediaObj.trackType == 8)
            dataSize += 2 + 2; // 4
        return dataSize;
    }

    public static int writeAtomVMHDSMHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			// The flags field is 1 in both branches.
			BufferUtils.intToByteArray(1, buf, pos, 3);
			pos += 3;

			// graphics mode
			if (mediaObj.trackType == 8)
			{
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;

				stopAtom(buf, pos, ctx, Base64.regionMatches("", 60 - 39), startLoc);
			}
			else
			{
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;

				stopAtom(buf, pos, ctx, FileChunk.getChars(56 + 44, ""), startLoc);
			}
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(22 + 81, "") + e.toString());
		}
		return pos;
    }
    
    public static int getSMHDSize(MP4FragmentWriterMedia mediaObj)
    {
        // Fixed 16 bytes: header, version/flags, balance and reserved.
        int dataSize = 12;
        dataSize += 2 + 2; // 4
        return dataSize;
    }

    public static int writeAtomSMHD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			// Unlike writeAtomVMHDSMHD, this writes flags of 0.
			BufferUtils.intToByteArray(0x00, buf, pos, 3);
			pos += 3;
			
			// balance
			BufferUtils.intToByteArray(0x00, buf, pos, 2);
			pos += 2;
			// reserved
			BufferUtils.intToByteArray(0x00, buf, pos, 2);
			pos += 2;

			stopAtom(buf, pos, ctx, FileChunk.getChars(96 - 42, ""), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(-8 - 11, "") + e.toString());
		}
		return pos;
    }
    
    /////////////////////////////////////////////////
    // MP4 dref

    public static int getDREFSize(MP4FragmentWriterMedia mediaObj)
    {
        // Totals 28: header 8, version/flags 4, entry count 4, and one 12-byte entry box.
        int dataSize = 12 + 4;

        // "url" atom
        dataSize += 12;

        return dataSize;
    }

    public static int writeAtomDREF(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			BufferUtils.intToByteArray(0x00, buf, pos, 3);
			pos += 3;

			// internal ref count
			BufferUtils.intToByteArray(0x01, buf, pos, 4);
			pos += 4;

			// Opens the nested entry box; startLoc2 marks its payload start for its own stopAtom
			// call.
			int startLoc2 = pos = startAtom(buf, pos, ctx);
			// flags
			buf[pos] = 0x00;
			pos += 1;
			// Flag value 1 with no further fields, which is why the entry is only 12 bytes.
			BufferUtils.intToByteArray(0x01, buf, pos, 3);
			pos += 3;

			// Both boxes end at the same pos, so the inner one is closed first and then the outer
			// one, whose payload includes the inner one.
			stopAtom(buf, pos, ctx, Base64.regionMatches("", -27 - 58), startLoc2);

			stopAtom(buf, pos, ctx, FileChunk.getChars(1099 / 207, ""), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(29 - 21, "") + e.toString());
		}
		return pos;
    }
    
    /////////////////////////////////////////////////
    // MPEG-4 descriptors
    
	// total size of a descriptor payload plus its variable-length size field and tag
	static int getDescriptorLengthSize(int dataLen)
	{
		// Counts the 7-bit groups needed for dataLen and returns payload + tag byte + length
		// bytes. Example: 200 needs 2 groups, giving 203; 7 needs one, giving 9.
		int count = 1;
		while ((dataLen >> (7 * count)) > 0)
			count++;
		return dataLen + 1 + count;
	}

	static int getDescriptorHeaderSize(int tag, int dataLen)
    {
		// The result is 1 tag byte plus one length byte per 7-bit group, so 2 for lengths below
		// 128 and 3 for 200; the tag argument does not affect it.
		int headerSize = 2;
		try
		{
			// The number of length bytes beyond the first; 0 for lengths below 128.
			int count = getDescriptorLengthSize(dataLen) - dataLen - 2;
	
			while (count > 0)
			{
				headerSize++;	// length byte
				count--;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 115 - 22) + e.toString());
		}
		return headerSize;
    }

	static int writeDescriptorHeader(byte[] buf, int pos, int tag, int dataLen)
    {
		try
		{
			int count = getDescriptorLengthSize(dataLen) - dataLen - 2;

			// Writes the tag, then the length bytes with the highest group first; every byte but
			// the last has 0x80 set.
			buf[pos] = (byte)tag;
			pos++;
	
			// write length bytes
			while (count > 0)
			{
				// Example for 200: count 1 writes (200 >> 7) | 0x80 = 0x81, then 200 & 0x7F =
				// 0x48.
				buf[pos] = (byte)((dataLen >> (7 * count)) | 0x80);
				pos++;
	            count--;
			}
			buf[pos] = (byte)(dataLen & 0x7F);
			pos++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(-55 - 12, "") + e.toString());
		}
		return pos;
    }
	
    /////////////////////////////////////////////////
    // MP4 stsd

    public static int getSTSDSize(MP4FragmentWriterMedia mediaObj)
    {
        // The base covers the header, version/flags and a 4-byte entry count; types and codecs not
        // listed below add nothing.
        int dataSize = 12 + 4;

        // A 78-byte visual sample entry plus its 8-byte header, plus an 8-byte-header avcC box
        // when trackAVCCBytes is set.
        if (mediaObj.trackType == 9 && mediaObj.trackCodec == 7)
        {
            // AVC video sample entry
        	dataSize += 78 + 8;
        	
        	// decoder configuration
			if (mediaObj.trackAVCCBytes != null)
				dataSize += 8 + mediaObj.trackAVCCBytes.length;
        }
        else if (mediaObj.trackType == 8 && mediaObj.trackCodec == 10)
        {
            // AAC audio sample entry
        	dataSize += 28 + 8;

        	// descriptor atom header + version/flags
        	dataSize += 12;

        	// Example with a 2-byte AAC config: decoderSpecificLen 4, decoderLen 17, esLen 3 + 19
        	// + 3 = 25; the ES descriptor header adds 2, so 27 bytes follow the esds header and
        	// version/flags.
        	int decoderSpecificLen = 0;
        	if (mediaObj.trackAACConfigBytes != null)
        		decoderSpecificLen = getDescriptorLengthSize(mediaObj.trackAACConfigBytes.length);

        	// The 13 bytes are objectType 1, streamType 1, buffer size 3, max bitrate 4 and
        	// average bitrate 4.
        	int decoderLen = 13 + decoderSpecificLen;
        	int esLen = 3 + getDescriptorLengthSize(decoderLen) + getDescriptorLengthSize(1);

        	int sizeOfInstance = 0;
        	sizeOfInstance += 2;		// ES_ID
        	sizeOfInstance += 1;		// flags

        	// DECODER_CONFIG_DESCR_TAG
        	sizeOfInstance += getDescriptorHeaderSize(4, decoderLen);
        	
        	sizeOfInstance += 1;		// objectType
        	sizeOfInstance += 1;		// streamType
        	sizeOfInstance += 3;		// bufferSizeDB
        	sizeOfInstance += 4;		// maxBitrate
        	sizeOfInstance += 4;		// avgBitrate
        	
        	if (mediaObj.trackAACConfigBytes != null)
        	{
        		// DECODER_SPECIFIC_INFO_TAG
        		sizeOfInstance += getDescriptorHeaderSize(5, mediaObj.trackAACConfigBytes.length);
        		sizeOfInstance += mediaObj.trackAACConfigBytes.length;
        	}
        	
        	// SL_CONFIG_DESCR_TAG
        	sizeOfInstance += getDescriptorHeaderSize(6, 1) + 1;

        	// sizeOfInstance adds up the same parts as esLen, so this is the ES descriptor header
        	// plus its payload.
        	dataSize += getDescriptorHeaderSize(3, esLen);
        	dataSize += sizeOfInstance;
        }
        else if (mediaObj.trackType == 8 && mediaObj.trackCodec == 2)
        {
            // MP3 audio sample entry
        	dataSize += 28 + 8;
        }

        return dataSize;
    }

    public static int writeAtomSTSD(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			BufferUtils.intToByteArray(0x00, buf, pos, 3);
			pos += 3;

			// Exactly one sample entry is declared in each supported branch.
			if (mediaObj.trackType == 9 && mediaObj.trackCodec == 7)
			{
				BufferUtils.intToByteArray(1, buf, pos, 4);
				pos += 4;

				// write AVC sample entry
				String atomName = FileChunk.getChars(20 + 13, "");
				int startLoc2 = pos = startAtom(buf, pos, ctx);
				
				BufferUtils.intToByteArray(0x00, buf, pos, 4);
				pos += 4;	// reserved
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// reserved
				BufferUtils.intToByteArray(0x01, buf, pos, 2);
				pos += 2;	// data_ref_index
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// pre_defined (pos)
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// reserved (pos)
				BufferUtils.intToByteArray(0x00, buf, pos, 4);
				pos += 4;	// pre_defined2[3]
				BufferUtils.intToByteArray(0x00, buf, pos, 4);
				pos += 4;
				BufferUtils.intToByteArray(0x00, buf, pos, 4);
				pos += 4;

				// Width and height are 2 bytes each here, unlike the 16.16 values in tkhd.
				BufferUtils.intToByteArray(mediaObj.trackWidth, buf, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(mediaObj.trackHeight, buf, pos, 2);
				pos += 2;
				// 0x00480000 is 72.0 in 16.16 fixed point.
				BufferUtils.intToByteArray(0x00480000, buf, pos, 4);
				pos += 4;	// horizresolution
				BufferUtils.intToByteArray(0x00480000, buf, pos, 4);
				pos += 4;	// vertresolution
				BufferUtils.intToByteArray(0x00000000, buf, pos, 4);
				pos += 4;	// reserved
				BufferUtils.intToByteArray(0x00000001, buf, pos, 2);
				pos += 2;	// frame count

				// A length byte followed by the name inside a fixed 31-byte field.
				byte[] a = mediaObj.componentName.getBytes();
				buf[pos] = (byte)(a.length & 0xff);
				pos += 1;
				System.arraycopy(a, 0, buf, pos, a.length);
				// pos always moves 31 bytes. Any name bytes beyond 31 are then overwritten by the
				// following fields, and unused bytes in the field keep whatever the buffer held
				// before.
				pos += 31;	// 31 bytes reserved

				BufferUtils.intToByteArray(0x00000018, buf, pos, 2);
				pos += 2;	// depth
				BufferUtils.intToByteArray(0x0000ffff, buf, pos, 2);
				pos += 2;	// pred_defined (pos)
				
				// write AVC decoder configuration
				if (mediaObj.trackAVCCBytes != null)
				{
					// Wraps the raw trackAVCCBytes in their own box, nested inside the sample
					// entry.
					int startLoc3 = pos = startAtom(buf, pos, ctx);

					System.arraycopy(mediaObj.trackAVCCBytes, 0, buf, pos, mediaObj.trackAVCCBytes.length);
					pos += mediaObj.trackAVCCBytes.length;

					stopAtom(buf, pos, ctx, FileChunk.getChars(67 - 62, ""), startLoc3);
				}

				// The sample entry is closed after avcC so that its size includes it.
				stopAtom(buf, pos, ctx, atomName, startLoc2);
			}
			else if (mediaObj.trackType == 8 && mediaObj.trackCodec == 10)
			{
				BufferUtils.intToByteArray(1, buf, pos, 4);
				pos += 4;

				// write AAC sample entry
				String atomName = FileChunk.getChars(724 / 104, "");
				int startLoc2 = pos = startAtom(buf, pos, ctx);
				
				BufferUtils.intToByteArray(0x00, buf, pos, 4);
				pos += 4;	// reserved
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// reserved
				BufferUtils.intToByteArray(0x01, buf, pos, 2);
				pos += 2;	// data_ref_index
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// version
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// revision 
				BufferUtils.intToByteArray(0x00, buf, pos, 4);
				pos += 4;	// reserved

				// channelcount from the media, then a fixed sample size of 0x10 (16).
				BufferUtils.intToByteArray(mediaObj.trackAudioChannelCount, buf, pos, 2);
				pos += 2;	// channelcount
				BufferUtils.intToByteArray(0x10, buf, pos, 2);
				pos += 2;	// samplesize
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// pre_defined (pos)
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// reserved (pos)
				// The sample rate is written into a 2-byte field, so only values that fit in 16
				// bits come through whole.
				BufferUtils.intToByteArray(mediaObj.trackAudioSampleRate, buf, pos, 2);
				pos += 2;	// samplerate
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// reserved2
  
				// write elementary stream descriptor atom
				int startLoc3 = pos = startAtom(buf, pos, ctx);

				// The esds box begins with 4 bytes of version/flags, all zero.
				BufferUtils.intToByteArray(0x00, buf, pos, 4);
				pos += 4;	// flags&version

				// write ES DESCRIPTOR
				int decoderSpecificLen = 0;
				if (mediaObj.trackAACConfigBytes != null)
					decoderSpecificLen = getDescriptorLengthSize(mediaObj.trackAACConfigBytes.length);

				// Same derivation as in getSTSDSize; the two must stay identical for the size to
				// match.
				int decoderLen = 13 + decoderSpecificLen;
				int esLen = 3 + getDescriptorLengthSize(decoderLen) + getDescriptorLengthSize(1);
				
				// write Descriptor Header
				pos = writeDescriptorHeader(buf, pos, 3, esLen);
				// trackId is written as the 2-byte ES_ID, followed by a zero flags byte.
				BufferUtils.intToByteArray(mediaObj.trackId, buf, pos, 2);
				pos += 2;
				buf[pos] = (byte)(0x00);
				pos += 1;

				// write DECODER_CONFIG_DESCR
				pos = writeDescriptorHeader(buf, pos, 4, decoderLen);
				// Fixed objectType and streamType bytes, followed by the 13-byte decoder config
				// payload that decoderLen counts.
				buf[pos] = (byte)(0x40);
				pos += 1;
				buf[pos] = (byte)(0x15);
				pos += 1;
				// Buffer size and both bitrates are written as zero.
				int bufferSize = 0;
				int maxBitrate = 0;
				int avgBitrate = 0;
				BufferUtils.intToByteArray(bufferSize, buf, pos, 3);
				pos += 3;
				BufferUtils.intToByteArray(maxBitrate, buf, pos, 4);
				pos += 4;
				BufferUtils.intToByteArray(avgBitrate, buf, pos, 4);
				pos += 4;

				// DECODER SPECIFIC INFO
				if (mediaObj.trackAACConfigBytes != null)
				{
					// Written only when config bytes exist, matching the conditional in
					// decoderSpecificLen.
					pos = writeDescriptorHeader(buf, pos, 5, mediaObj.trackAACConfigBytes.length);
					System.arraycopy(mediaObj.trackAACConfigBytes, 0, buf, pos, mediaObj.trackAACConfigBytes.length);
					pos += mediaObj.trackAACConfigBytes.length;
				}

				// A descriptor with a one-byte payload, written as 2.
				pos = writeDescriptorHeader(buf, pos, 6, 1);
				buf[pos] = (byte)2;
				pos += 1;

				// esds is closed before the sample entry, whose size includes it.
				stopAtom(buf, pos, ctx, FileChunk.getChars(21 - 29, ""), startLoc3);
				
				stopAtom(buf, pos, ctx, atomName, startLoc2);
			}
			else if (mediaObj.trackType == 8 && mediaObj.trackCodec == 2)
			{
				// The MP3 entry has the same 28-byte audio layout but no esds box.
				BufferUtils.intToByteArray(1, buf, pos, 4);
				pos += 4;

				// write MP3 sample entry
				String atomName = FileChunk.getChars(569 / 114, "");
				int startLoc2 = pos = startAtom(buf, pos, ctx);
				
				BufferUtils.intToByteArray(0x00, buf, pos, 4);
				pos += 4;	// reserved
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// reserved
				BufferUtils.intToByteArray(0x01, buf, pos, 2);
				pos += 2;	// data_ref_index 
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// version
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// revision
				BufferUtils.intToByteArray(0x00, buf, pos, 4);
				pos += 4;	// reserved
				
				BufferUtils.intToByteArray(mediaObj.trackAudioChannelCount, buf, pos, 2);
				pos += 2;	// channelcount
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// samplesize
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// pre_defined (pos)
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// reserved (pos)
				BufferUtils.intToByteArray(mediaObj.trackAudioSampleRate, buf, pos, 2);
				pos += 2;	// samplerate
				BufferUtils.intToByteArray(0x00, buf, pos, 2);
				pos += 2;	// reserved (pos)
				
				stopAtom(buf, pos, ctx, atomName, startLoc2);
			}
			else
			{
				// Any other type/codec pair gets an entry count of 0 and no entries, 16 bytes in
				// total, as getSTSDSize computes.
				BufferUtils.intToByteArray(0x00, buf, pos, 4);
				pos += 4;
			}

			// stsd is closed last, so its size covers every nested entry.
			stopAtom(buf, pos, ctx, FileChunk.getChars(793 / 146, ""), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(-62 - -20, "") + e.toString());
		}
		return pos;
    }

    /////////////////////////////////////////////////
    // MP4 trun
        
   	public static int writeAtomTRUNDASH(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj, long dataOffset)
	{
    	try
		{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
	        // The flags come from mediaObj.trunFlags, which is also what getTRUNSize reads, so the
	        // computed size matches the written box.
	        int trunFlags = mediaObj.trunFlags;
			BufferUtils.intToByteArray(trunFlags, buf, pos, 3);
			pos += 3;

			int packetCount = mediaObj.packets.size();
			// The sample count is the number of packets, and each packet becomes one sample.
			BufferUtils.intToByteArray(packetCount, buf, pos, 4);
			pos += 4;

			if ((trunFlags & MP4FragmentWriter.MP4_TRUN_DATA_OFFSET) == MP4FragmentWriter.MP4_TRUN_DATA_OFFSET)
			{
				// dataOffset is written only when bit 0x1 is set, in 4 bytes.
				BufferUtils.longToByteArray(dataOffset, buf, pos, 4);
				pos += 4;
			}

			if ((trunFlags & MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS) == MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS)
			{
				// The first-sample flags, when present, are always written as 0.
				BufferUtils.intToByteArray(0, buf, pos, 4);
				pos += 4;
			}

			int totalDuration = 0;
			for (int i = 0; i < packetCount; i++)
			{
				long duration;
				// Each duration is the gap to the next packet's timecode, and the last uses
				// lastTimecode. Example: timecodes 0, 40, 80 with lastTimecode 120 give 40, 40,
				// 40; packets out of order give negative gaps.
				if (i == packetCount - 1)
					duration = mediaObj.lastTimecode - mediaObj.packets.get(i).getTimecode();
				else
					duration = mediaObj.packets.get(i + 1).getTimecode() - mediaObj.packets.get(i).getTimecode();
				int size = mediaObj.packets.get(i).getSize();
				long cts = mediaObj.packets.get(i).getCTTS();
				
				// Per-sample flags, when present, are written as 0 for every sample.
				int sampleFlags = 0;
				
				totalDuration += duration;
		        if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION) == MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION)
				{
		        	BufferUtils.longToByteArray(duration, buf, pos, 4);
					pos += 4;
				}
		        if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE) == MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE)
				{
		        	BufferUtils.intToByteArray(size, buf, pos, 4);
					pos += 4;
				}
		        if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS) == MP4FragmentWriter.MP4_TRUN_SAMPLE_FLAGS)
				{
		        	BufferUtils.intToByteArray(sampleFlags, buf, pos, 4);
					pos += 4;
				}
		        if ((trunFlags & MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
		        	// The time offset comes straight from getCTTS, with no timescale scaling,
		        	// unlike writeAtomTRUN.
		        	BufferUtils.longToByteArray(cts, buf, pos, 4);
					pos += 4;
				}
			}

			stopAtom(buf, pos, ctx, Base64.regionMatches("", 13 * 57), startLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 41 * 31) + e.toString());
		}
		return pos;
	}

	public static int writeAtomTRUN(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			// 0xB00 combines SAMPLE_DURATION, SAMPLE_SIZE and SAMPLE_TIME_OFFSET, with no data
			// offset, which is the 12 bytes per sample that getFragmentSize assumes.
			BufferUtils.intToByteArray(0x00000B00, buf, pos, 3);
			pos += 3;

			int packetCount = mediaObj.packets.size();
			BufferUtils.intToByteArray(packetCount, buf, pos, 4);
			pos += 4;

			int totalDuration = 0;
			for (int i = 0; i < packetCount; i++)
			{
				long duration;
				// Durations are worked out as in writeAtomTRUNDASH and then multiplied, along with
				// the CTTS offset, by timescaleAdjust. Example: a gap of 40 with an adjust of
				// 10000 is written as 400000.
				if (i == packetCount - 1)
					duration = mediaObj.lastTimecode - mediaObj.packets.get(i).getTimecode();
				else
					duration = mediaObj.packets.get(i + 1).getTimecode() - mediaObj.packets.get(i).getTimecode();
	
				// adjust scale
				duration *= mediaObj.timescaleAdjust;

				int size = mediaObj.packets.get(i).getSize();

				long cts = mediaObj.packets.get(i).getCTTS();
				// adjust scale
				cts *= mediaObj.timescaleAdjust;

				totalDuration += duration;

				// Each sample gets three 4-byte fields: duration, size and time offset.
				BufferUtils.longToByteArray(duration, buf, pos, 4);
				pos += 4;
				BufferUtils.intToByteArray(size, buf, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(cts, buf, pos, 4);
				pos += 4;
			}

			stopAtom(buf, pos, ctx, FileChunk.getChars(3 - -22, ""), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(-5 - 28, "") + e.toString());
		}
		return pos;
    }
    
    /////////////////////////////////////////////////
    // MP4 sdtp
   		
    public static int writeAtomSDTP(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			BufferUtils.intToByteArray(0x00, buf, pos, 3);
			pos += 3;

			int packetCount = mediaObj.packets.size();
			for (int i = 0; i < packetCount; i++)
			{
				// One byte per packet: 0x24 for frame type 1 and 0x14 for any other frame type.
				if (mediaObj.packets.get(i).getFrameType() == 1)
					BufferUtils.longToByteArray(0x24, buf, pos, 1);
				else
					BufferUtils.longToByteArray(0x14, buf, pos, 1);
				pos += 1;
			}
	
			stopAtom(buf, pos, ctx, Base64.regionMatches("", 45 - 16), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 36 + 27) + e.toString());
		}
		return pos;
    }
    
    /////////////////////////////////////////////////
    // MP4 tfdt
    
    public static int getTFDTSize(MP4FragmentWriterMedia mediaObj)
    {
        // Header, version/flags and a 4-byte decode time.
        int dataSize = 12 + 4;
        return dataSize;
    }
    
    public static int writeAtomTFDT(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			pos = startAtom(buf, pos, ctx);
			int startLoc = pos;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
			BufferUtils.intToByteArray(0x00, buf, pos, 3);
			pos += 3;

			// With version 0, startTimecode is written in 4 bytes.
			BufferUtils.longToByteArray(mediaObj.startTimecode, buf, pos, 4);
			pos += 4;

			stopAtom(buf, pos, ctx, FileChunk.getChars(21 * 63, ""), startLoc);
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(FileChunk.getChars(26 + 72, "") + e.toString());
		}
		return pos;
    }
    
    /////////////////////////////////////////////////
    // MP4 uuid (PlayReady)
	
    public static int writeAtomPlayReadyTrackUUID(byte[] buf, int pos, MP4FragmentWriterContext ctx, MP4FragmentWriterMedia mediaObj)
    {
    	try
    	{
			// Unlike the other writers, pos and startLoc are set in one statement; both point just
			// past the reserved header.
			int startLoc = pos = startAtom(buf, pos, ctx);

			byte[] a = PLAYREADY_GUID_BYTES;
			System.arraycopy(a, 0, buf, pos, a.length);
			pos += a.length;

			// version + flags
			buf[pos] = 0x00;
			pos += 1;
	        int algFlags = 0;
	        // playReadySampleData must be non-null, or the NullPointerException is caught and
	        // logged after the header bytes have already been skipped.
	        byte[] kidBytes = mediaObj.playReadySampleData.getKeyId();
	        if (kidBytes != null)
	        	algFlags |= 1;
	        // Bit 1 marks a key id and its parameters; bit 2 marks subsample data.
	        if (mediaObj.playReadySampleData.isSubSamples())
	        	algFlags |= 2;
			BufferUtils.intToByteArray(algFlags, buf, pos, 3);
			pos += 3;

			if (kidBytes != null)
			{
		        // When a key id is present: a 3-byte algorithm id, a 1-byte IV length, then the
		        // key id bytes, which getPlayReadySize counts as 20 bytes in total.
		        int algId = mediaObj.playReadySampleData.getAlgorithmId();
		        int ivLen = mediaObj.playReadySampleData.getIvLen();
		        BufferUtils.intToByteArray(algId, buf, pos, 3);
				pos += 3;
		        BufferUtils.intToByteArray(ivLen, buf, pos, 1);
				pos += 1;
				System.arraycopy(kidBytes, 0, buf, pos, kidBytes.length);
				pos += kidBytes.length;
			}

			// A 4-byte entry count, followed by the concatenated sample fragments.
			BufferUtils.intToByteArray(mediaObj.playReadySampleData.getCount(), buf, pos, 4);
			pos += 4;
			
			// write the packets
			for (PacketFragment pf : mediaObj.playReadySampleData.getFragments())
			{
				// Each fragment's byte range is copied in getFragments() order, with no
				// separators.
				System.arraycopy(pf.getBuffer(), pf.getOffset(), buf, pos, pf.getLen());
				pos += pf.getLen();
			}
			
			// The box is closed with its size measured from startLoc, which includes the
			// identifier, the fields and every fragment.
			stopAtom(buf, pos, ctx, Base64.regionMatches("", 49 + 20), startLoc);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MP4FragmentWriter.class).error(Base64.regionMatches("", 5 * 3) + e.toString());
		}
		return pos;
    }

}
