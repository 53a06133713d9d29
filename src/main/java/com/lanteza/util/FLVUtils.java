/*
 * Static helpers for FLV-style files and streams: a 13-byte file header, then tags that each have
 * an 11-byte header, a body and a 4-byte trailing size. The readers turn tags from a stream into
 * AMFPacket objects, or read a tag header from a RandomAccessFile into an int array indexed by the
 * FLV_CHUNKHEADER_* constants. The writers emit the file header, a metadata tag and single tags.
 * They also merge audio, video and data queues by timecode, with a long[3] lastTCs array carrying
 * the running absolute times between calls. Other helpers inspect the first body bytes for codec,
 * frame type and config flags, patch a duration in place, recover the last timecode, rewrite a cue
 * point time and copy metadata into an OnMetadataBasic. Codec names come from FileChunk.getChars
 * and Base64.regionMatches and are mapped to and from the numeric ids used in the tag bodies.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public final class FLVUtils
{

	/**
	 * Only type 0 selects a second looked-up string; every other value, negative ones included,
	 * returns the default chosen first.
	 */
	public static String streamCodecToString(int codecType)
	{
		String codecStr = FileChunk.getChars(49*49, "");
		
		switch(codecType)
		{
			case 0: 
				codecStr = FileChunk.getChars(29+100, "");
				break;
		}
		
		return codecStr;
		
	}
	
	// audio codecs
	public static int audioCodecStringToId(String audioCodecStr)
	{
		// -1 means no name matched. The comparisons ignore case and run in order, so the first
		// matching branch decides. A null argument throws NullPointerException, because
		// equalsIgnoreCase is called on it.
		int audioCodecType = -1;
		// Three separate names all give id 10. Across all branches the ids produced are 0 to 11
		// and 15, the same set the two audio id-to-string methods below have cases for.
		if (audioCodecStr.equalsIgnoreCase(FileChunk.getChars(11*19, "")) || audioCodecStr.equalsIgnoreCase(Base64.regionMatches("", 129/33)) || audioCodecStr.equalsIgnoreCase(Base64.regionMatches("", 527/143)))
			audioCodecType = 10;
		else if (audioCodecStr.equalsIgnoreCase(FileChunk.getChars(-46 - -52, "")))
			audioCodecType = 2;
		else if (audioCodecStr.equalsIgnoreCase(Base64.regionMatches("", 1503/240)))
			audioCodecType = 9;
		else if (audioCodecStr.equalsIgnoreCase(Base64.regionMatches("", 21*13)))
			audioCodecType = 11;
		else if (audioCodecStr.equalsIgnoreCase(FileChunk.getChars(3 - 37, "")))
			audioCodecType = 0;
		else if (audioCodecStr.equalsIgnoreCase(FileChunk.getChars(101 - 74, "")))
			audioCodecType = 1;
		else if (audioCodecStr.equalsIgnoreCase(Base64.regionMatches("", -47 - -1)))
			audioCodecType = 3;
		else if (audioCodecStr.equalsIgnoreCase(Base64.regionMatches("", 21 - -50)))
			audioCodecType = 4;
		else if (audioCodecStr.equalsIgnoreCase(Base64.regionMatches("", 419/107)))
			audioCodecType = 5;
		else if (audioCodecStr.equalsIgnoreCase(Base64.regionMatches("", 1209/210)))
			audioCodecType = 6;
		else if (audioCodecStr.equalsIgnoreCase(FileChunk.getChars(1393/245, "")))
			audioCodecType = 7;
		else if (audioCodecStr.equalsIgnoreCase(Base64.regionMatches("", 121 + 44)))
			audioCodecType = 8;
		else if (audioCodecStr.equalsIgnoreCase(FileChunk.getChars(457/71, "")))
			audioCodecType = 15;
		return audioCodecType;		
	}
	
	public static String videoCodecToMetaDataString(int codecId)
	{
		// Ids outside 2 to 11 keep this default string.
		String codecStr = Base64.regionMatches("", 575/112);
		switch(codecId)
		{
			case 2: codecStr=FileChunk.getChars(53*43, ""); break;
			case 3: codecStr=Base64.regionMatches("", 10 - -43); break;
			case 4: codecStr=FileChunk.getChars(66 + 96, ""); break;
			case 5: codecStr=FileChunk.getChars(-52 - -40, ""); break;
			case 6: codecStr=FileChunk.getChars(100 + 1, ""); break;
			case 7: codecStr=Base64.regionMatches("", 21 + 42); break;
			case 8: codecStr=FileChunk.getChars(-24 - -42, ""); break;
			case 9: codecStr=FileChunk.getChars(10 + 124, ""); break;					
			case 10: codecStr=FileChunk.getChars(-59 - 57, ""); break;					
			case 11: codecStr=FileChunk.getChars(99 - 6, ""); break;
		}
		return codecStr;
	}
	
	public static String audioCodecToMetaDataString(int codecId)
	{
		// Ids outside 0 to 11 and 15 keep this default string.
		String codecStr=Base64.regionMatches("", 881/127);
		switch (codecId)
		{
			case 0: codecStr=Base64.regionMatches("", 117 + 122); break;
			case 1: codecStr=Base64.regionMatches("", 114 - 53); break;
			case 2: codecStr=Base64.regionMatches("", 56 + 116); break;
			case 3: codecStr=FileChunk.getChars(23 - -63, ""); break;
			case 4: codecStr=Base64.regionMatches("", 366/88); break;
			case 5: codecStr=Base64.regionMatches("", 33*51); break;
			case 6: codecStr=Base64.regionMatches("", 3*61); break;
			case 7: codecStr=Base64.regionMatches("", -39 - -2); break;
			case 8: codecStr=Base64.regionMatches("", -6 - -61); break;
			case 9: codecStr=FileChunk.getChars(72 - 11, ""); break;
			case 10: codecStr=Base64.regionMatches("", 63*39); break;
			case 11: codecStr=Base64.regionMatches("", -41 - 53); break;
			case 15: codecStr=FileChunk.getChars(120 + 20, ""); break;
		}

		return codecStr;
	}

	public static String audioCodecToString(int codecId)
	{
		// For an unknown id the result is a looked-up prefix followed by the decimal id, so 13
		// yields that prefix plus "13". The switch replaces it for the known ids 0 to 11 and 15.
		String codecStr=Base64.regionMatches("", 124 + 74)+codecId+"";
		switch(codecId)
		{
			case 0: codecStr=FileChunk.getChars(42 - 13, ""); break;
			case 1: codecStr=FileChunk.getChars(305/88, ""); break;
			case 2: codecStr=Base64.regionMatches("", 1154/244); break;
			case 3: codecStr=FileChunk.getChars(7*39, ""); break;
			case 4: codecStr=FileChunk.getChars(611/130, ""); break;
			case 5: codecStr=Base64.regionMatches("", -5 - 53); break;
			case 6: codecStr=Base64.regionMatches("", 43 - -21); break;
			case 7: codecStr=FileChunk.getChars(-41 - -24, ""); break;
			case 8: codecStr=Base64.regionMatches("", 118 + 29); break;
			case 9: codecStr=Base64.regionMatches("", 512/77); break;
			case 10: codecStr=Base64.regionMatches("", 33*25); break;
			case 11: codecStr=Base64.regionMatches("", 342/58); break;
			case 15: codecStr=FileChunk.getChars(57*23, ""); break;
		}

		return codecStr;
	}

	// video codecs
	public static int videoCodecStringToId(String videoCodecStr)
	{
		// Works like audioCodecStringToId: it ignores case, tries names in order, returns -1 on no
		// match and throws on null. Ids 7, 9, 10 and 11 each accept several names, and the results
		// range over 2 to 11.
		int videoCodecType = -1;
		if (videoCodecStr.equalsIgnoreCase(Base64.regionMatches("", 57*5)) || videoCodecStr.equalsIgnoreCase(Base64.regionMatches("", 3*43)) || videoCodecStr.equalsIgnoreCase(Base64.regionMatches("", 105 + 110)))
			videoCodecType = 7;
		else if (videoCodecStr.equalsIgnoreCase(Base64.regionMatches("", 58 + 47)))
			videoCodecType = 2;
		else if (videoCodecStr.equalsIgnoreCase(FileChunk.getChars(78 + 83, "")))
			videoCodecType = 3;
		else if (videoCodecStr.equalsIgnoreCase(Base64.regionMatches("", 1000/166)))
			videoCodecType = 4;
		else if (videoCodecStr.equalsIgnoreCase(FileChunk.getChars(-35 - -15, "")))
			videoCodecType = 5;
		else if (videoCodecStr.equalsIgnoreCase(Base64.regionMatches("", 13 * 3)))
			videoCodecType = 6;
		else if (videoCodecStr.equalsIgnoreCase(FileChunk.getChars(-23 - 52, "")))
			videoCodecType = 8;
		else if (videoCodecStr.equalsIgnoreCase(FileChunk.getChars(1 - 45, "")) || videoCodecStr.equalsIgnoreCase(Base64.regionMatches("", 51*55)) || videoCodecStr.equalsIgnoreCase(FileChunk.getChars(406/79, "")) || videoCodecStr.equalsIgnoreCase(FileChunk.getChars(2 - -16, "")))
			videoCodecType = 10;
		else if (videoCodecStr.equalsIgnoreCase(FileChunk.getChars(335/80, "")) || videoCodecStr.equalsIgnoreCase(Base64.regionMatches("", 5*7)) || videoCodecStr.equalsIgnoreCase(Base64.regionMatches("", 29*5)) || videoCodecStr.equalsIgnoreCase(Base64.regionMatches("", -7 + 81))) 
			videoCodecType = 11;
		else if (videoCodecStr.equalsIgnoreCase(Base64.regionMatches("", 52 - 43)) || videoCodecStr.equalsIgnoreCase(Base64.regionMatches("", 15 - 10)))
			videoCodecType = 9;
		return videoCodecType;
	}
	
	public static String videoCodecToString(int videoCodecId)
	{
		// As in audioCodecToString, an unknown id keeps a prefix plus its decimal value; only ids
		// 2 to 11 are replaced.
		String videoCodecStr = FileChunk.getChars(140/39, "")+videoCodecId+"";
		switch(videoCodecId)
		{
			case 2: videoCodecStr=FileChunk.getChars(422/75, ""); break;
			case 3: videoCodecStr=FileChunk.getChars(18 - 33, ""); break;
			case 4: videoCodecStr=Base64.regionMatches("", 17 - -47); break;
			case 5: videoCodecStr=Base64.regionMatches("", 3 + 119); break;
			case 6: videoCodecStr=Base64.regionMatches("", 53*11); break;
			case 7: videoCodecStr=FileChunk.getChars(12 + 5, ""); break;
			case 8: videoCodecStr=Base64.regionMatches("", 304/72); break;
			case 9: videoCodecStr=FileChunk.getChars(2 - -50, ""); break;					
			case 10: videoCodecStr=FileChunk.getChars(54 + 47, ""); break;					
			case 11: videoCodecStr=FileChunk.getChars(18 - 47, ""); break;
		}
		
		return videoCodecStr;
	}
	
	public static String frameTypeToString(int frameType)
	{
		// The case labels are the frame constants themselves, so they follow any change to those
		// values; FLV_UFRAME and any other value fall through to the initial value.
		String ftStr = "";
		switch(frameType)
		{
			case FLV_KFRAME: ftStr=""; break;
			case FLV_PFRAME: ftStr=""; break;
			case FLV_DFRAME: ftStr=""; break;
		}
		
		return ftStr;
	}

	public static int getFrameType(int[] chunkHeader)
	{
		// Uses the first body byte stored by readChunkHeader or readPrevChunkHeader. Shifting
		// right 4 and masking with 0x03 keeps only bits 4 and 5, so 0x27 gives 2 (FLV_PFRAME) and
		// 0x17 gives 1 (FLV_KFRAME).
		int frameType = (chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03;
		return frameType;
	}

	public static int getFrameType(int byte0)
	{
		// Same extraction for a byte already widened to int; a sign-extended negative value works
		// too, since only bits 4 and 5 survive the mask.
		int frameType = (byte0 >> 4) & 0x03;
		return frameType;
	}
	
	public static int getAudioCodec(int byte0)
	{
		// The audio codec is the high nibble: 0xAF gives 10 and 0x2F gives 2. The mask keeps the
		// result in 0 to 15 even for a sign-extended negative int.
		return (int)((byte0 >> 4) & 0x0f);
	}

	public static int getVideoCodec(int byte0)
	{
		// The video codec is the low nibble, so 0x17 and 0x27 both give 7.
		return (int)(byte0 & 0x0f);
	}

	public static int getFrameType(byte byte0)
	{
		// The byte is sign-extended before the shift: (byte)0x97 is -105, yet the mask still
		// yields 1, the same as for the unsigned 0x97.
		int frameType = (byte0 >> 4) & 0x03;
		return frameType;
	}

	/**
	 * Slots of the int[FLV_CHUNKHEADER_VALUESIZE] arrays filled by readChunkHeader and
	 * readPrevChunkHeader: tag type, 24-bit body size, 32-bit timecode and the first two body
	 * bytes.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * Tag header size: 1 type byte, 3 size bytes, 4 timecode bytes and 3 stream-id bytes make 11,
	 * the amount writeChunk adds to the body length in the trailing size field.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	/**
	 * Thirteen bytes are read so that the two leading body bytes, needed for the codec and
	 * key-frame checks, arrive in the same read.
	 */
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = FLV_CHUNKHEADER_HEADERSIZE + 2;
	/**
	 * One slot for each of the five index constants above.
	 */
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;
	
	// frame types
	public static final int FLV_UFRAME = 0;
	/**
	 * These values are what getFrameType returns from bits 4 and 5 of the first video body byte.
	 */
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;
	
	// timecode indexes
	public static final int FLV_TCINDEXAUDIO = 0;
	/**
	 * Same order as lastTCs in interleavePackets and writePackets: slot 0 is audio, 1 is video and
	 * 2 is data.
	 */
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;
	
	
	// reads len bytes, looping over short reads; -1 if the stream ends first
	private static int readFully(InputStream is, byte[] buf, int off, int len) throws IOException
	{
		// A len of 0 returns 0 without reading. When the stream ends midway the caller sees only
		// -1, not how many bytes did arrive, so every caller treats -1 as the end of usable input.
		int total = 0;
		while (total < len)
		{
			int count = is.read(buf, off+total, len-total);
			if (count == -1)
				return -1;
			total += count;
		}
		return total;
	}
	
	public static AMFPacket readChunk(InputStream is)
	{
		// Four-byte scratch array reused for every header field and for the trailing size.
		byte[] buf = new byte[4];
		AMFPacket packet = null;
		
		if (is == null)
			return null;
		
		try
		{
			int len = 0;
			int type = 0;
			int chunkLen = 0;
			long timecode = 0;
			
			// Each read is nested inside the success of the one before, so reading stops at the
			// first short field and len keeps -1 for the check after the block.
			len = readFully(is, buf, 0, 1);
			if (len != -1)
			{
				type = (0xff & buf[0]);
				len = readFully(is, buf, 0, 3);
				if (len != -1)
				{
					// 24-bit body length, 0 to 16777215. It is the same field writeChunk emits
					// from dataLen >> 16, >> 8 and & 0xff.
					chunkLen = (int)(BufferUtils.byteArrayToInt(buf, 0, 3, false));
					len = readFully(is, buf, 0, 3);
					if (len != -1)
					{
						// Lower 24 bits of the timecode. The next 4-byte read covers the extended
						// high byte plus the 3 stream-id bytes, and the stream id is not kept.
						timecode = BufferUtils.byteArrayToInt(buf, 0, 3, false);
						len = readFully(is, buf, 0, 4);
						if (len != -1)
						{
							// Example: timecode bytes 00 01 F4 with extended byte 01 give
							// 0x010001F4, which is 16777716.
							timecode |= (long)(buf[0] & 0xff) << 24; // extended timestamp byte
							// The packet is created with the type, 0 and the body length before
							// the body bytes are added.
							packet = new AMFPacket(type,0,chunkLen);
							packet.setTimecode(timecode);

							// data
							byte[] pbuf = new byte[chunkLen];
							// A declared length larger than what remains in the stream gives -1
							// here, so no short packet is returned.
							len = readFully(is, pbuf, 0, chunkLen);
							if (len != -1)
							{
								// The trailing 4-byte size is then read only to move past it to
								// the next tag; its value is not compared with chunkLen.
								packet.addData(pbuf, 0, chunkLen);

								// previous chunk size
								len = readFully(is, buf, 0, 4);
							}
						}
					}
				}
			}
			
			// Any -1 along the chain, including the trailing size read, yields null, so a tag cut
			// off after its body is dropped too.
			if (len == -1)
				packet = null;
		}
		catch (Exception e)
		{
			// The exception is logged and whatever was assigned to packet before the failure is
			// returned.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 12 + 56)+e.toString());
		}
		
		return packet;
	}
	
	public static AMFPacket readChunk(DataInput in)
	{
		// Same tag layout read through DataInput. readFully throws EOFException when input runs
		// out, so end of input and any other read failure both return null, without logging.
		byte[] buf = new byte[4];
		AMFPacket packet = null;
		
		if (in == null)
			return null;
		
		try
		{
			int type = 0;
			int chunkLen = 0;
			long timecode = 0;
			
			in.readFully(buf, 0, 1);
			type = (0xff & buf[0]);
			
			in.readFully(buf, 0, 3);
			chunkLen = (int)(BufferUtils.byteArrayToInt(buf, 0, 3, false));
			
			in.readFully(buf, 0, 3);
			timecode = BufferUtils.byteArrayToInt(buf, 0, 3, false);
			
			in.readFully(buf, 0, 4);
			timecode |= (long)(buf[0] & 0xff) << 24; // extended timestamp byte
			// data
							
			packet = new AMFPacket(type,0,chunkLen);
			packet.setTimecode(timecode);
							
			byte[] pbuf = new byte[chunkLen];
			// readFully(pbuf) fills the whole array, exactly chunkLen bytes.
			in.readFully(pbuf);
			packet.addData(pbuf, 0, chunkLen);

			// previous chunk size
			in.readFully(buf, 0, 4);
		}
		catch (Exception e)
		{
			packet = null;
		}
		
		return packet;
	}
	
	public static void readPrevChunkHeader(RandomAccessFile f, byte[] buf,int[] chunkHeader)
	{
		// 0x7f in the type slot marks that no header was read, and callers test that slot. It
		// stays there when f is null, when the stored size is 0 or negative, or when a read fails
		// before the type is parsed.
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = (int)0x7f;

		if (f == null)
			return;
	
		try
		{
			// The file pointer must sit just after a tag's trailing size field, which is the start
			// of the next tag or the end of the file.
			f.seek(f.getFilePointer()-4);
			f.readFully(buf, 0, 4);
			// The stored value is the body length plus 11, as writeChunk writes it.
			int headerSize = (int)(BufferUtils.byteArrayToInt(buf, 0, 4, false));
			
			if (headerSize > 0)
			{
				// The 4-byte read has moved the pointer back to where it began, so stepping back
				// headerSize+4 lands on the previous tag's type byte. Example: pointer 1000 and
				// stored size 111 (a 100-byte body) give a tag start of 885.
				f.seek(f.getFilePointer()-(headerSize+4));
				// Reads the 11 header bytes plus the first two body bytes.
				f.readFully(buf, 0, FLV_CHUNKHEADER_BUFFERSIZE);
	
				chunkHeader[FLV_CHUNKHEADER_ITYPE] = (int)(buf[0] & 0xff);
			    chunkHeader[FLV_CHUNKHEADER_ISIZE] = (buf[1] & 0xff);
			    chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			    chunkHeader[FLV_CHUNKHEADER_ISIZE] |= (buf[2] & 0xff);						    
			    chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			    chunkHeader[FLV_CHUNKHEADER_ISIZE] |= (buf[3] & 0xff);
			
			    // buf[7] is the extended byte that becomes the top 8 bits, followed by buf[4],
			    // buf[5] and buf[6]. Bytes 00 00 64 with an extended byte of 00 give 100.
			    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = (buf[7] & 0xff);
			    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;							    
			    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= (buf[4] & 0xff);
			    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= (buf[5] & 0xff);
			    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= (buf[6] & 0xff);
			
			    // Both body bytes are masked here, so the slots hold 0 to 255.
			    chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = (buf[11] & 0xff);
			    chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = (buf[12] & 0xff);
				
				// Reading 13 bytes left the pointer at tag start + 13. Stepping back 2 leaves it
				// at the body start, 896 in the example above. To walk one more tag back, the
				// caller must first seek 11 bytes back to the tag start.
				f.seek(f.getFilePointer()-2);
				
			}
		}
		catch (Exception e)
		{
			// Failures are logged; slots assigned before the failure keep their new values.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 23*13)+e.toString());
		}
	}
	
	public static void readChunkHeader(RandomAccessFile f, byte[] buf,int[] chunkHeader)
	{
		// Same sentinel and field layout as readPrevChunkHeader, but it reads forward, so the
		// pointer must be on a tag's type byte.
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = (int)0x7f;

		if (f == null)
			return;
	
		try
		{
			long filePointer = 0;
			filePointer = f.getFilePointer();
			
			// Needs 13 bytes available. A body shorter than two bytes at the end of the file makes
			// readFully throw, and the type slot is reset to 0x7f.
			f.readFully(buf, 0, FLV_CHUNKHEADER_BUFFERSIZE);
	
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = (int)(buf[0] & 0xff);
		    chunkHeader[FLV_CHUNKHEADER_ISIZE] = (buf[1] & 0xff);
		    chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
		    chunkHeader[FLV_CHUNKHEADER_ISIZE] |= (buf[2] & 0xff);						    
		    chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
		    chunkHeader[FLV_CHUNKHEADER_ISIZE] |= (buf[3] & 0xff);
		
		    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = (buf[7] & 0xff);
		    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;							    
		    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= (buf[4] & 0xff);
		    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
		    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= (buf[5] & 0xff);
		    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
		    chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= (buf[6] & 0xff);
		
		    // Unlike readPrevChunkHeader, these bytes are not masked, so values above 0x7f are
		    // stored negative (0x97 becomes -105). getFrameType and getVideoCodec keep only the
		    // bits they need, and isVideoKeyFrame masks the second byte.
		    chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = (buf[11]);
		    chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = (buf[12]);
			
			// Leaves the pointer at the body start (tag start + 11), not after the 13 bytes read,
			// so the whole body can be read next.
			f.seek(filePointer+FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			// Only the type slot is reset. The other slots may hold values from this call or from
			// an earlier use of the same array.
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = (int)0x7f;
		}
	}
	
	public static boolean readHeader(InputStream is)
	{
		// Consumes the 13-byte file header that writeShortHeader produces. Only the byte count is
		// checked; the contents are never compared.
		byte[] buf = new byte[4];
		boolean isValid = true;
		
		if (is == null)
			return false;
		
		try
		{
			int len = 0;
			
			// signature
			len = readFully(is, buf, 0, 4);
			if (len != -1)
			{
				// version
				len = readFully(is, buf, 0, 1);
				if (len != -1)
				{
					// audio/video stream status
					len = readFully(is, buf, 0, 4);
					if (len != -1)
					{
						// header length (chunk one)
						len = readFully(is, buf, 0, 4);
					}
				}
			}
			
			// Any -1 gives false, and a full 13-byte read gives true.
			if (len == -1)
				isValid = false;
			else
				isValid = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 5*55)+e.toString());
		}
		
		return isValid;
	}
	
	public static boolean readHeader(DataInput in)
	{
		byte[] buf = new byte[4];
		// Starts false, so null input or any read failure, end of input included, returns false.
		boolean isValid = false;
		
		if (in == null)
			return isValid;
		
		try
		{
			// signature
			in.readFully(buf, 0, 4);
			
			// version
			in.readFully(buf, 0, 1);
			
			// audio/video stream status
			in.readFully(buf, 0, 4);
			
			// header length (chunk one)
			in.readFully(buf, 0, 4);

			// Set only after all four reads have succeeded.
			isValid = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 25*37)+e.toString());
		}
		
		return isValid;
	}
	
	public static void writeShortHeader(OutputStream os)
	{
		// Writes the 13-byte file header and nothing more; the caller appends tags with
		// writeChunk.
		byte[] buf = new byte[4];
		
		if (os == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 1017/152));
			return;
		}
		
		try
		{
			// signature
			buf[0]=70;
			buf[1]=76;  
			buf[2]=86;  
			buf[3]=1;   
			
			os.write(buf);
			
			// version, audio+video
			buf[0]=5; // 00000101
	
			os.write(buf, 0, 1);
			
			// 00 00 00 09 // header length (chunk one) 
			buf[0]=0;
			buf[1]=0;  
			buf[2]=0;  
			// 9 equals 4 signature bytes + 1 flag byte + these 4 length bytes, so the tag area
			// starts right after this field.
			buf[3]=9;   
	
			os.write(buf);
	
			// 00 00 00 00 
			buf[0]=0;
			buf[1]=0;  
			buf[2]=0;  
			buf[3]=0;	
			
			// A zero trailing size stands before the first tag, so the first tag begins at offset
			// 13, where writeDuration seeks.
			os.write(buf);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(106 + 82, "")+e.toString());
			e.printStackTrace();
		}
	}

	public static void writeShortHeader(DataOutput out)
	{
		// Writes the same 13 bytes as the OutputStream version.
		byte[] buf = new byte[4];
		
		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(53*45, ""));
			return;
		}
		
		try
		{
			// signature
			buf[0]=70;
			buf[1]=76;  
			buf[2]=86;  
			buf[3]=1;   
			
			out.write(buf);
			
			// version, audio+video
			buf[0]=5; // 00000101
	
			out.write(buf, 0, 1);
			
			// 00 00 00 09 // header length (chunk one) 
			buf[0]=0;
			buf[1]=0;  
			buf[2]=0;  
			buf[3]=9;   
	
			out.write(buf);
	
			// 00 00 00 00 
			buf[0]=0;
			buf[1]=0;  
			buf[2]=0;  
			buf[3]=0;	
			
			out.write(buf);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 63*37)+e.toString());
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void writeHeader(OutputStream os, double duration, Map additionalParams)
	{
		// Codec ids of -1 and a null encoder keep those entries out of the metadata array.
		writeHeader(os, duration, -1, -1, null, additionalParams);
	}

	@SuppressWarnings("unchecked")
	public static void writeHeader(OutputStream os, double duration, int vAudioCodecId, int vVideoCodecId, String encoder, Map additionalParams)
	{
		// Writes the 13 header bytes, then one tag of type 18 at timecode 0. Its body is a
		// serialized AMF list of a name string followed by a mixed array.
		byte[] buf = new byte[4];
		
		if (os == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 35*9));
			return;  
		}
		
		try
		{
			// signature
			buf[0]=70;
			buf[1]=76;  
			buf[2]=86;  
			buf[3]=1;   
			
			os.write(buf);
			
			// version, audio+video
			buf[0]=5; // 00000101
	
			os.write(buf, 0, 1);
			
			// 00 00 00 09 // header length (chunk one) 
			buf[0]=0;
			buf[1]=0;  
			buf[2]=0;  
			buf[3]=9;   
	
			os.write(buf);
	
			// 00 00 00 00 
			buf[0]=0;
			buf[1]=0;  
			buf[2]=0;  
			buf[3]=0;	
			
			os.write(buf);
			
		    int timecode = 0;
			int packetType = 18;

			byte[] amfData = null;
			
			Date dx = new Date();
			// The creation date is the time of the call, formatted with a pattern from
			// FileChunk.getChars and the SystemUtils default time zone and locale.
			String dateString = FastDateFormat.getInstance(FileChunk.getChars(23*45, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(dx);
			
			AMFDataList amfList = new AMFDataList();
			AMFDataMixedArray amfArray = new AMFDataMixedArray();
			// The duration is stored as a double exactly as passed.
			amfArray.put(Base64.regionMatches("", 78 - 32), new AMFDataItem(duration));
			amfArray.put(FileChunk.getChars(31*43, ""), new AMFDataItem(dateString));
			
			// Only negative ids mean "absent"; 0 is a valid id and is written.
			if (vVideoCodecId >= 0)
			{
				amfArray.put(Base64.regionMatches("", 432/69), new AMFDataItem(vVideoCodecId));
			}

			if (vAudioCodecId >= 0)
			{
				amfArray.put(Base64.regionMatches("", 446/113), new AMFDataItem(vAudioCodecId));
			}
			
			if (encoder != null)
				amfArray.put(FileChunk.getChars(380/90, ""), new AMFDataItem(encoder));
			
			if (additionalParams != null)
			{
				// A one-element array is reused so AMFUtils.convertParams converts one value per
				// key; a null result skips that key.
				Object[] objs = new Object[1];
				Iterator akeys = additionalParams.keySet().iterator();
				while(akeys.hasNext())
				{
					// Keys must be Strings. Any other key type throws ClassCastException, which is
					// caught below, and no metadata tag is written even though the 13 header bytes
					// are already out.
					String akey = (String)akeys.next();
					
					objs[0] = additionalParams.get(akey);
					AMFData[] amfDatas = AMFUtils.convertParams(objs);
					if (amfDatas != null)
						amfArray.put(akey, amfDatas[0]);
				}
			}
			
			// This produces the two-entry shape (a string, then a mixed array) that
			// getOnMetadataData and getLastTC parse.
			amfList.add(new AMFDataItem(Base64.regionMatches("", 532/95)));
			amfList.add(amfArray);
			amfData = amfList.serialize();
			
			int len = amfData.length;
			
			// ByteBuffer.wrap gives an array offset of 0 and a body of len bytes, matching how
			// writeChunk copies from the backing array.
			writeChunk(os,ByteBuffer.wrap(amfData),len,timecode,(byte)packetType);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 28 + 81)+e.toString());
			e.printStackTrace();
		}
	}
	
	public static void writeChunk(OutputStream os, ByteBuffer data, int dataLen, long timecode, byte byte0)
	{
		// Writes one tag: 11 header bytes, dataLen body bytes and a 4-byte trailing size. A null
		// stream returns without writing anything.
		byte[] buf = new byte[4];
		
		if (os == null)
			return;  
		
		try
		{
			// packet type
			buf[0] = byte0;
			os.write(buf,0,1);
			
			// writeInt24: data length
			buf[0] = (byte)(0xff & (dataLen >> 16));
			// Only the low 24 bits of dataLen fit this field, so dataLen must stay below 16777216;
			// the trailing size below keeps the full value.
			buf[1] = (byte)(0xff & (dataLen >> 8));
			buf[2] = (byte)(0xff & dataLen);
			os.write(buf,0,3);

			// writeInt24: timecode
			buf[0] = (byte)(0xff & (timecode >> 16));
			buf[1] = (byte)(0xff & (timecode >> 8));
			buf[2] = (byte)(0xff & timecode);
			buf[3] = (byte)(0xff & (timecode >> 24));
			os.write(buf,0,4);

			// writeInt24: stream id
			buf[0] = 0;
			buf[1] = 0;
			buf[2] = 0;
			os.write(buf,0,3);

			// data
			if (data != null)
			{
				// The body is copied from the backing array starting at arrayOffset, ignoring
				// position and limit, so dataLen bytes must exist there. array() throws for direct
				// or read-only buffers, which lands in the catch. A null buffer writes only the
				// header and the trailing size.
				byte[] abuf = data.array();
				int boff = data.arrayOffset();
				if (abuf != null)
					os.write(abuf,boff,dataLen);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(17*35, "")+dataLen);
			}
			
			// previous chunk size
			int tlength = dataLen + 11; // 11 == header size
			// Example: dataLen 100 gives 111, written 00 00 00 6F. readPrevChunkHeader and
			// getLastTC use this value to step back to the tag start.
			buf[0] = (byte)(0xff & (tlength >> 24));
			buf[1] = (byte)(0xff & (tlength >> 16));
			buf[2] = (byte)(0xff & (tlength >> 8));
			buf[3] = (byte)(0xff & tlength);
			os.write(buf);
		}
		catch(Exception e)
		{
			// Logs the type byte, buffer, timecode, length, scratch array and stream one per line.
			// Bytes written before the failure stay in the output.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 49*37)+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(113 + 69, "")+byte0);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 38 - 22)+data);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(-22 - -36, "")+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 938/220)+dataLen);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(49 - 45, "")+buf);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(37*55, "")+os);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(41*27, "")+e.toString());
			e.printStackTrace();
		}
	}

	public static void writeChunk(DataOutput out, ByteBuffer data, int dataLen, long timecode, byte byte0)
	{
		// Writes the same bytes as the OutputStream version, through DataOutput.
		byte[] buf = new byte[4];
		
		if (out == null)
			return;  
		
		try
		{
			// packet type
			buf[0] = byte0;
			out.write(buf,0,1);
			
			// writeInt24: data length
			buf[0] = (byte)(0xff & (dataLen >> 16));
			buf[1] = (byte)(0xff & (dataLen >> 8));
			buf[2] = (byte)(0xff & dataLen);
			out.write(buf,0,3);

			// writeInt24: timecode
			buf[0] = (byte)(0xff & (timecode >> 16));
			buf[1] = (byte)(0xff & (timecode >> 8));
			buf[2] = (byte)(0xff & timecode);
			buf[3] = (byte)(0xff & (timecode >> 24));
			out.write(buf,0,4);

			// writeInt24: stream id
			buf[0] = 0;
			buf[1] = 0;
			buf[2] = 0;
			out.write(buf,0,3);

			// data
			if (data != null)
			{
				byte[] abuf = data.array();
				int boff = data.arrayOffset();
				if (abuf != null)
					out.write(abuf,boff,dataLen);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(-8 - 60, "")+dataLen);
			}
			
			// previous chunk size
			int tlength = dataLen + 11; // 11 == header size
			buf[0] = (byte)(0xff & (tlength >> 24));
			buf[1] = (byte)(0xff & (tlength >> 16));
			buf[2] = (byte)(0xff & (tlength >> 8));
			buf[3] = (byte)(0xff & tlength);
			out.write(buf);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", -14 - -26)+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(377/75, "")+byte0);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", -82 + 111)+data);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(-4 - 11, "")+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(51*25, "")+dataLen);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", -17 - 6)+buf);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(1224/231, "")+out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 21*23)+e.toString());
			e.printStackTrace();
		}
	}
	
	public static List interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, long[] lastTCs)
	{
		// A null dataTypes makes every data packet type 18.
		return interleavePackets(audioBuffers,videoBuffers,dataBuffers,audioTCs,videoTCs,dataTCs,null,lastTCs);
	}
	
	public static List<AMFPacket> interleavePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, List dataTypes, long[] lastTCs)
	{
        // Builds AMFPacket objects in time order without writing anything or changing the input
        // lists; it walks them by index.
        List<AMFPacket> packetList = new ArrayList<AMFPacket>();
		try
		{
			// lastTCs holds the running absolute time of each kind from the previous call. Each
			// list entry is a delta added to the running value of its own kind.
			long prevAudioTC = lastTCs[0];
			long prevVideoTC = lastTCs[1];
			long prevDataTC = lastTCs[2];
	
			int audioIndex = 0;
			int videoIndex = 0;
			int dataIndex = 0;
		    
			// Each pass emits one packet and advances one index, so the loop ends when all three
			// indexes reach their list sizes. Each buffer list must be at least as long as its
			// timecode list.
			while (audioTCs.size() != audioIndex || videoTCs.size() != videoIndex || dataTCs.size() != dataIndex)
			{
				// find the best tc and type to send
                long absAudioTC = Long.MAX_VALUE;
                // Long.MAX_VALUE marks an exhausted kind so it never wins while another kind still
                // has entries.
                long absVideoTC = Long.MAX_VALUE;
                long absDataTC = Long.MAX_VALUE;

                long audioTC = 0;
                long videoTC = 0;
                long dataTC = 0;
                
				if (audioTCs.size() > audioIndex)
				{
		        	audioTC = ((Long)audioTCs.get(audioIndex)).longValue();
	    			absAudioTC = prevAudioTC+audioTC;
				}
				if (videoTCs.size() > videoIndex)
				{
		        	videoTC = ((Long)videoTCs.get(videoIndex)).longValue();
	    			absVideoTC = prevVideoTC+videoTC;
				}				
				if (dataTCs.size() > dataIndex)
				{
		        	dataTC = ((Long)dataTCs.get(dataIndex)).longValue();
	    			absDataTC = prevDataTC+dataTC;
				}
				
				ByteBuffer abuf = null;
				int dataType = 18;
				AMFPacket packet = null;
				// Ties go to data first, then video, then audio. Example: lastTCs
				// {1000,1000,1000}, audio deltas [0,23], video [33] and no data emit audio at
				// 1000, audio at 1023, then video at 1033, ending with lastTCs {1023,1033,1000}.
				if (absDataTC <= absVideoTC && absDataTC <= absAudioTC)
				{
                    abuf = (ByteBuffer)dataBuffers.get(dataIndex);
                    // With dataTypes, the Integer's byteValue is used, so values above 127 become
                    // negative.
                    dataType = dataTypes == null ? 18 : ((Integer)dataTypes.get(dataIndex)).byteValue();
                    packet = new AMFPacket();
                    packet.setType(dataType);
                    // The timecode field gets the delta and absTimecode the running absolute
                    // value; writePackets(os, packets, startTC) writes the absolute one.
                    packet.setTimecode(dataTC);
                    packet.setAbsTimecode(absDataTC);
                    packet.setDataBuffer(abuf);
                    prevDataTC = absDataTC;
	    			dataIndex++;
	    		}
	    		else if (absVideoTC <= absAudioTC && absVideoTC <= absDataTC)
	    		{
                    abuf = (ByteBuffer)videoBuffers.get(videoIndex);
                    packet = new AMFPacket();
                    packet.setType(9);
                    packet.setTimecode(videoTC);
                    packet.setAbsTimecode(absVideoTC);
                    packet.setDataBuffer(abuf);
	    			prevVideoTC = absVideoTC;
	    			videoIndex++;
	    		}    		
	    		else
	    		{
                    abuf = (ByteBuffer)audioBuffers.get(audioIndex);
                    packet = new AMFPacket();
                    packet.setType(8);
                    packet.setTimecode(audioTC);
                    packet.setAbsTimecode(absAudioTC);
                    packet.setDataBuffer(abuf);
	    			prevAudioTC = absAudioTC;
	    			audioIndex++;
	    		}
	    										    		
				if (packet != null)
					packetList.add(packet);
			}
	        
	        // Written back only after the loop finishes, so an exception leaves lastTCs at its
	        // entry values and returns the packets built so far.
	        lastTCs[0] = prevAudioTC;
	        lastTCs[1] = prevVideoTC;
	        lastTCs[2] = prevDataTC;
			
		}
		catch(Exception e)
		{
			// The log line reports the three timecode list sizes with the exception.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 501/97)+audioTCs.size()+FileChunk.getChars(72 - 20, "")+videoTCs.size()+Base64.regionMatches("", 92 + 57)+dataTCs.size()+FileChunk.getChars(35 - -47, "")+e.toString());
			e.printStackTrace();
		}
		
		return packetList;
	}

	/**
	 * Writes each packet with its absolute timecode rebased to startTC. The body length is the
	 * buffer's limit, copied from the backing array as writeChunk does.
	 */
	public static void writePackets(OutputStream os, List packets, long startTC)
	{
		try
		{
			Iterator<AMFPacket> iter = packets.iterator();
			while(iter.hasNext())
			{
				AMFPacket packet = iter.next();
				ByteBuffer buf = packet.getDataBuffer();
				long timecode = packet.getAbsTimecode() - startTC;
				// A packet earlier than startTC is logged and written at 0: absolute time 990 with
				// startTC 1000 becomes 0.
				if (timecode < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(FileChunk.getChars(42 + 68, "")+packet.getAbsTimecode()+""+startTC);
					timecode = 0;
				}
				writeChunk(os,buf,buf.limit(),timecode,(byte)packet.getType());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 61*19)+e.toString());
			e.printStackTrace();
		}
	}
	
	public static void writePackets(OutputStream os, List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, long[] lastTCs)
	{
		// A null dataTypes gives type 18 to every data tag.
		writePackets(os,audioBuffers,videoBuffers,dataBuffers,audioTCs,videoTCs,dataTCs,null,lastTCs);
	}
	
	public static void writePackets(OutputStream os, List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, List dataTypes, long[] lastTCs)
	{
		// No timecode adjuster, so data buffers are written unchanged.
		writePackets(os,audioBuffers,videoBuffers,dataBuffers,audioTCs,videoTCs,dataTCs,dataTypes,lastTCs,null);
	}

	/**
	 * Unlike interleavePackets, this drains the lists: each written entry is removed from the
	 * head, and absolute times are written without rebasing.
	 */
	public static void writePackets(OutputStream os, List audioBuffers, List videoBuffers, List dataBuffers, List audioTCs, List videoTCs, List dataTCs, List dataTypes, long[] lastTCs,IFLVWriterAdjustTimecode adjustTC)
	{
		try
		{
			long prevAudioTC = lastTCs[0];
			long prevVideoTC = lastTCs[1];
			long prevDataTC = lastTCs[2];
	
			// Runs until all three timecode lists are empty; every pass writes one tag and
			// shortens one list.
			while (audioTCs.size() != 0 || videoTCs.size() != 0 || dataTCs.size() != 0)
			{
				// find the best tc and type to send
				long absAudioTC = Long.MAX_VALUE;
				long absVideoTC = Long.MAX_VALUE;
				long absDataTC = Long.MAX_VALUE;
				if (audioTCs.size() > 0)
					absAudioTC = prevAudioTC+((Long)audioTCs.get(0)).longValue();
				if (videoTCs.size() > 0)
					absVideoTC = prevVideoTC+((Long)videoTCs.get(0)).longValue();
				if (dataTCs.size() > 0)
					absDataTC = prevDataTC+((Long)dataTCs.get(0)).longValue();
				
				ByteBuffer buf = null;
				int dataType = 18;
				// Same tie order and same delta-plus-running-time rule as interleavePackets.
				if (absDataTC <= absVideoTC && absDataTC <= absAudioTC)
				{
	    			buf = (ByteBuffer)dataBuffers.get(0);
	    			dataType = dataTypes == null ? 18 : ((Integer)dataTypes.get(0)).byteValue();
					// Only data tags pass through adjustTC. It receives the buffer, type and
					// absolute time and may return a replacement buffer; null keeps the original.
					if (adjustTC != null)
					{
						ByteBuffer tBuf = adjustTC.adjustDataTimecode(buf, dataType, absDataTC);
						if (tBuf != null)
							buf = tBuf;
					}
		    		
	    			writeChunk(os,buf,buf.limit(),absDataTC,(byte)dataType);
		    		prevDataTC = absDataTC;
		    		// The dataTypes head is removed in the same step so index 0 stays aligned with
		    		// the head of dataBuffers.
		    		if (dataTypes != null)
		    			dataTypes.remove(0);
		    		dataBuffers.remove(0);
		    		dataTCs.remove(0);
	    		}
	    		else if (absVideoTC <= absAudioTC && absVideoTC <= absDataTC)
	    		{
	    			buf = (ByteBuffer)videoBuffers.get(0);
	    			writeChunk(os,buf,buf.limit(),absVideoTC,(byte)9);
		    		prevVideoTC = absVideoTC;
		    		videoBuffers.remove(0);
		    		videoTCs.remove(0);
	    		}    		
	    		else
	    		{
	    			buf = (ByteBuffer)audioBuffers.get(0);
	    			writeChunk(os,buf,buf.limit(),absAudioTC,(byte)8);
		    		prevAudioTC = absAudioTC;
		    		audioBuffers.remove(0);
		    		audioTCs.remove(0);
	    		}
			}
	
			// Updated only after every queue has drained; an exception leaves lastTCs unchanged
			// while already written entries are gone from the lists.
			lastTCs[0] = prevAudioTC;
			lastTCs[1] = prevVideoTC;
			lastTCs[2] = prevDataTC;
		}
		catch(Exception e)
		{
			// The log line reports the remaining list sizes with the exception.
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(295/59, "")+audioTCs.size()+FileChunk.getChars(49 - -15, "")+videoTCs.size()+FileChunk.getChars(37*15, "")+dataTCs.size()+FileChunk.getChars(76 - 25, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public static long adjustFirstPacketTCs(List audioTCs, List videoTCs, List dataTCs)
	{
        // Smallest head entry across the three lists. An empty list counts as Long.MAX_VALUE, so
        // with all three empty the result is Long.MAX_VALUE and nothing changes.
        long firstTC = Math.min(audioTCs.size() > 0 ? ((Long)audioTCs.get(0)).longValue() : Long.MAX_VALUE, Math.min(videoTCs.size() > 0 ? ((Long)videoTCs.get(0)).longValue() : Long.MAX_VALUE, dataTCs.size() > 0 ? ((Long)dataTCs.get(0)).longValue() : Long.MAX_VALUE));
        
        // Only head entries are rebased. Example: audio head 500, video head 520 and no data
        // return 500, leaving audio head 0 and video head 20; later entries stay as they are.
        if (audioTCs.size() > 0)
		{
	        long tc = ((Long)audioTCs.get(0)).longValue();
	        audioTCs.set(0,new Long(tc-firstTC));
		}

		if (videoTCs.size() > 0)
		{
	        long tc = ((Long)videoTCs.get(0)).longValue();
	        videoTCs.set(0,new Long(tc-firstTC));
		}				

		if (dataTCs.size() > 0)
		{
	        long tc = ((Long)dataTCs.get(0)).longValue();
	        dataTCs.set(0,new Long(tc-firstTC));
		}
        
		return firstTC;
	}
	
	/**
	 * Overwrites a duration double in place in the first tag of an existing file: first at a fixed
	 * offset when a text check matches, otherwise by scanning the first tag's body.
	 */
	public static void writeDuration(File file, double durationDouble)
	{
		RandomAccessFile f = null;
		
		try
		{
			// Opened with a mode string from Base64.regionMatches; both writes below use this
			// handle.
			f = new WowzaRandomAccessFile(file.toString(), Base64.regionMatches("", -18 - 34));

			boolean hasMetadata = false;
			
			// Offset 44 is 20 bytes into the first tag's body, since 13 header bytes plus 11 tag
			// header bytes put the body at 24.
			f.seek(44);
			byte[] tmp = new byte[8];
			f.read(tmp);
			String str = "";
			// new String uses the platform default charset to turn the 8 bytes into text for the
			// comparison.
			try { str = new String(tmp); } catch (Exception e1) {}
			
			if (!hasMetadata && str != null && str.equals(Base64.regionMatches("", 43 + 45)))
			{
				f.seek(53);
				// 53 = 44 + 8 compared bytes + 1 byte. writeDouble writes 8 bytes, most
				// significant first.
				f.writeDouble(durationDouble);
				hasMetadata = true;
			}

			if (!hasMetadata)
			{
				// The first tag starts at 13, and readChunkHeader leaves the pointer at its body,
				// offset 24.
				f.seek(13);
				int chunkHeader[] = new int[5];
				FLVUtils.readChunkHeader(f, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE],chunkHeader);
				
				// Only tag types 0x12 and 0x0f are scanned; any other first tag leaves the file
				// unchanged.
				if (chunkHeader[0] == 0x12 || chunkHeader[0] == 0x0f)
				{
					byte[] buf = new byte[chunkHeader[1]];
					f.read(buf,0,buf.length);
					// The pattern is byte 8, the eight characters of duration, then a zero byte;
					// the bound keeps i+9 inside buf. The first match wins.
					for(int i=0;i<buf.length-10;i++)
					{
						if (buf[i+0] == 8 && buf[i+1] == 'd' && buf[i+2] == 'u' && buf[i+3] == 'r' && buf[i+4] == 'a'
								&& buf[i+5] == 't' && buf[i+6] == 'i' && buf[i+7] == 'o' && buf[i+8] == 'n' && buf[i+9] == 0)
						{
							// After reading the body the pointer is at 24 + size, so subtracting
							// size and adding i + 10 lands just past the zero byte. A match at i =
							// 30 writes at 64.
							long l = f.getFilePointer() - chunkHeader[1] + i + 10;
							f.seek(l);
							f.writeDouble(durationDouble);
							hasMetadata = true;
							break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 102 + 84)+e.toString());
			e.printStackTrace();
		}
		
		// The file is closed whether the patch happened, found nothing, or logged an exception.
		try
		{
			if (f != null)
				f.close();
			f = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(7*61, "")+e.toString());
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public static long getLastTC(File file)
	{
		// Result in milliseconds; 0 when neither method finds a value.
		long lastTC = 0;
		RandomAccessFile f = null;
		boolean gotTC = false;
	
		// try to get last timecode from metadata
		if (!gotTC)
		{
			BufferedInputStream is = null;
			try
			{
				is = new BufferedInputStream(new FileInputStream(file));
				
				// readHeader's result is not checked. If readChunk returns null (an empty or short
				// file), getType throws, the catch logs it, and the last-tag method below runs.
				FLVUtils.readHeader(is);
				AMFPacket chunk = FLVUtils.readChunk(is);
				if (chunk.getType() == 0x12)
				{
					AMFDataList dataList = new AMFDataList(chunk.getData());
					// The second list entry must report type 8 before it is cast to a mixed array.
					if (dataList.size() > 1 && dataList.get(1).getType() == 8)
					{
						AMFDataMixedArray a = (AMFDataMixedArray)dataList.get(1);
						if (a.containsKey(FileChunk.getChars(87 + 54, "")))
						{
							double d = a.getDouble(Base64.regionMatches("", 2 - 19));
							// The value is in seconds and rounded to milliseconds: 12.3456 becomes
							// 12346.
							lastTC = Math.round(d*1000);
							gotTC = true;
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(39*57, "")+e.toString());
			}
			
			try
			{
				if (is != null)
					is.close();
				is = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(5 - -36, "")+e.toString());
			}
		}
		
		// try with the last packet
		if (!gotTC)
		{
			try
			{
				f = new WowzaRandomAccessFile(file.toString(), "");
				long lastPos = f.length();
				// Files of 17 bytes or less are skipped and return 0.
				if (lastPos > 17)
				{
					f.seek(lastPos-4);
					// readInt reads big-endian, matching the trailing size writeChunk writes: body
					// length plus 11.
					int lastPacketSize = f.readInt();
					if (lastPacketSize > 0)
					{
						// Example: file length 5000 and last size 111 put the last tag at 4885.
						f.seek(lastPos-(lastPacketSize+4));
						int chunkHeader[] = new int[5];
						FLVUtils.readChunkHeader(f, new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE],chunkHeader);
						// Masking makes a timecode of 0x80000000 or more, stored negative in the
						// int slot, positive. If readChunkHeader failed, the slot still holds 0
						// from the new array.
						lastTC = chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xffffffffL;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 47*7)+e.toString());
			}
			
			try
			{
				if (f != null)
					f.close();
				f = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.regionMatches("", 15*11)+e.toString());
			}
		}
			
		return lastTC;
	}
	
	/**
	 * Needs a type 9 packet with at least two body bytes. The frame type must be 1, and codec 7
	 * also needs a second byte of 1. So 0x17 0x01 is a key frame, 0x17 0x00 is not, and 0x12 with
	 * any second byte is.
	 */
	public static boolean isVideoKeyFrame(AMFPacket chunk)
	{
		boolean isKeyFrame = false;
		int packetType = chunk.getType();

		if (packetType == 0x09 && chunk.getSize() >= 2)
		{
			int byte1 = chunk.getFirstByte();
			isKeyFrame = FLVUtils.getFrameType(byte1) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				int byte2 = chunk.getSecondByte();
				if (FLVUtils.getVideoCodec(byte1) == 7 && byte2 != 1)
				{
					isKeyFrame = false;
				}
			}
		}
		
		return isKeyFrame;
	}

	public static boolean isVideoCodecConfig(AMFPacket chunk)
	{
		boolean isCodecConfig = false;
		int packetType = chunk.getType();

		if (packetType == 0x09 && chunk.getSize() >= 2)
		{
			int byte1 = chunk.getFirstByte();
			int byte2 = chunk.getSecondByte();
			int codec = FLVUtils.getVideoCodec(byte1);
			// Codecs 7, 8, 10 and 11 with a second byte of 0 count as config, so 0x17 0x00 gives
			// true. Other codecs never do.
			if ((codec == 7 || codec == 10 || codec == 11 || codec == 8) && byte2 == 0)
				isCodecConfig = true;
		}
		
		return isCodecConfig;
	}

	public static boolean isAudioCodecConfig(AMFPacket chunk)
	{
		boolean isCodecConfig = false;
		int packetType = chunk.getType();

		if (packetType == 0x08 && chunk.getSize() >= 2)
		{
			int byte1 = chunk.getFirstByte();
			int byte2 = chunk.getSecondByte();
			int codec = FLVUtils.getAudioCodec(byte1);
			// Audio codecs 9 and 10 with a second byte of 0: 0xAF 0x00 gives true and 0xAF 0x01
			// false.
			if ((codec == 10 || codec == 9) && byte2 == 0)
				isCodecConfig = true;
		}
		
		return isCodecConfig;
	}

	public static int getAudioMP3Layer(AMFPacket chunk)
	{
        int layer = -1;
	
		int packetType = chunk.getType();
		if (packetType == 0x08 && chunk.getSize() >= 2)
		{
			int byte1 = chunk.getFirstByte();
            int audioCodec = FLVUtils.getAudioCodec(byte1);
            // At least 5 bytes are required so four bytes follow the codec byte; MP3Utils.getLayer
            // gets the body from offset 1 for size-1 bytes. Otherwise the result is -1.
            if (audioCodec == 2 && chunk.getSize() >= 5)
                layer = MP3Utils.getLayer(chunk.getData(),1,chunk.getSize()-1);
		}
	
        return layer;
	}
	
	public static int getAudioCodec(AMFPacket chunk)
	{		
		int packetType = chunk.getType();
        int audioCodec = -1;
		// -1 for non-audio packets or an empty body.
		if (packetType == 0x08 && chunk.getSize() >= 1)
        	audioCodec = FLVUtils.getAudioCodec(chunk.getFirstByte());

        return audioCodec;
	}

	public static int getVideoCodec(AMFPacket chunk)
	{		
		int packetType = chunk.getType();
        int videoCodec = -1;
		if (packetType == 0x09 && chunk.getSize() >= 1)
        	videoCodec = FLVUtils.getVideoCodec(chunk.getFirstByte());

        return videoCodec;
	}

	public static int getVideoFrameType(AMFPacket chunk)
	{		
		int packetType = chunk.getType();
        // Non-video packets and empty bodies report FLV_PFRAME.
        int frameType = FLVUtils.FLV_PFRAME; // assume P frame if not set
		if (packetType == 0x09 && chunk.getSize() >= 1)
        	frameType = FLVUtils.getFrameType(chunk.getFirstByte());
        return frameType;
	}
	
	public static int getVideoTimecodeOffset(AMFPacket chunk)
	{
		int timecodeOffset = 0;
		int packetType = chunk.getType();

		// Needs a type 9 packet and at least 5 bytes; the byte-array version repeats the codec and
		// length checks.
		if (packetType == 0x09 && chunk.getSize() >= 5)
		{
			byte[] data = chunk.getData();
			int codecId = FLVUtils.getVideoCodec(data[0]);
			if (codecId == 7 ||
				codecId == 11 ||
				codecId == 10 ||
				codecId == 8)
			{
				timecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
			}
		}
		
		return timecodeOffset;
	}
	
	public static int getVideoTimecodeOffset(byte[] data)
	{
		int timecodeOffset = 0;
        
        if (data.length >= 5)
        {
        	int codecId = FLVUtils.getVideoCodec(data[0]);
        	if (codecId == 7 ||
        		codecId == 11 ||
        		codecId == 10 ||
        		codecId == 8)
			{
				// Bytes 2 to 4 of the body are read through BufferUtils.byteArrayToInt as a 24-bit
				// value.
				timecodeOffset = BufferUtils.byteArrayToInt(data,2,3);
				// convert to 24 bit signed
				if ((timecodeOffset & 0x800000) == 0x800000)
					timecodeOffset = timecodeOffset | 0xff000000;
			}
		}
		
		return timecodeOffset;
	}
	
	public static boolean isVideoKeyFrame(ByteBuffer buf)
	{
		boolean isKeyFrame = false;

		if (buf.limit() >= 2)
		{
			// Absolute get(0) and get(1) ignore the buffer's position, so the tag body must start
			// at index 0 and the limit must be at least 2.
			int byte1 = (buf.get(0) & 0xFF);
			isKeyFrame = FLVUtils.getFrameType(byte1) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				int byte2 = (buf.get(1) & 0xFF);
				if (FLVUtils.getVideoCodec(byte1) == 7 && byte2 != 1)
				{
					isKeyFrame = false;
				}
			}
		}
	
		return isKeyFrame;
	}
	
	public static boolean isVideoKeyFrame(byte[] data)
	{
		boolean isKeyFrame = false;

		if (data.length >= 2)
		{
			// Same rules as the ByteBuffer version, applied to the array from index 0.
			int byte1 = (data[0] & 0xFF);
			isKeyFrame = FLVUtils.getFrameType(byte1) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				int byte2 = (data[1] & 0xFF);
				if (FLVUtils.getVideoCodec(byte1) == 7 && byte2 != 1)
				{
					isKeyFrame = false;
				}
			}
		}
	
		return isKeyFrame;
	}

	public static boolean isVideoKeyFrame(int[] chunkHeader)
	{
		boolean isKeyFrame = false;

		// Takes an array from readChunkHeader or readPrevChunkHeader. The 0x7f sentinel and
		// non-video types give false, and no body length is checked here.
		int packetType = chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE];

		if (packetType == 0x09)
		{
			isKeyFrame = FLVUtils.getFrameType(chunkHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;
			if (isKeyFrame)
			{
				// Masked because readChunkHeader may store this byte as a negative int.
				int byte2 = (chunkHeader[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE] & 0xFF);
				if (FLVUtils.getVideoCodec(chunkHeader[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && byte2 != 1)
				{
					isKeyFrame = false;
				}
			}
		}

		return isKeyFrame;
	}

	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long newTimecode)
	{
	    AMFPacket newPacket = null;
	    try
	    {
            // Returns null when the body is empty, there is no buffer, or the buffer version makes
            // no change.
            if (packet.getSize() > 0)
            {
                ByteBuffer buf = packet.getDataBuffer();
                if (buf != null)
                {
                    ByteBuffer newBuf = FLVUtils.updateOnCuePointTimecode(buf, packet.getType(), newTimecode);
                    if (newBuf != null)
                    {
                    	// Copies from position to limit; ByteBuffer.wrap starts at position 0, so
                    	// the whole serialized body is copied, and the position is put back
                    	// afterwards.
                    	byte[] newData = new byte[newBuf.limit()];
                    	int pos = newBuf.position();
                    	newBuf.get(newData);
                    	newBuf.position(pos);
                        // The new packet keeps the type, src, delta and absolute timecodes; only
                        // the body differs.
                        newPacket = new AMFPacket(packet.getType(),packet.getSrc(),newData.length);
                        newPacket.setTimecode(packet.getTimecode());
                        newPacket.setAbsTimecode(packet.getAbsTimecode());
                        newPacket.addData(newData, 0, newData.length);
                    }
                }
            }
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(23*23, "")+e.toString());
	    }
	   
		return newPacket;
	}
	    
    public static ByteBuffer updateOnCuePointTimecode(ByteBuffer buf, int packetType, long newTimecode)
    {
        boolean isChanged = false;
        ByteBuffer newBuf = null;
        try
        {
            // Returns null unless the list has at least two entries, the first is a string
            // matching a looked-up name, and the second is an object or mixed array that contains
            // the checked key.
            if (buf == null || buf.limit() <= 0)
                return newBuf;
	        AMFDataList dataList = new AMFDataList(buf);
	        if (dataList == null || dataList.size() < 2)
	            return newBuf;
	        // The name comparison ignores case.
	        if (dataList.get(0).getType() != AMFData.DATA_TYPE_STRING || !dataList.getString(0).equalsIgnoreCase(FileChunk.getChars(3 + 124, "")))
	            return newBuf;
	        int eventDataType = dataList.get(1).getType();
	        if (eventDataType != AMFData.DATA_TYPE_OBJECT && eventDataType != AMFData.DATA_TYPE_MIXED_ARRAY)
	            return newBuf;
	        switch(dataList.get(1).getType())
	        {
	            case AMFData.DATA_TYPE_OBJECT:
	                AMFDataObj data2 = (AMFDataObj)dataList.get(1);
	                if (data2.containsKey(FileChunk.getChars(29 - 12, "")))
	                {
	                    // Milliseconds are turned into seconds: 2500 becomes 2.5. The key that is
	                    // tested and the key that is written are looked up separately.
	                    data2.put(FileChunk.getChars(46 + 73, ""), new AMFDataItem((double)((double)newTimecode/1000.0)));
	                    isChanged = true;
	                }
	                break;
	            case AMFData.DATA_TYPE_MIXED_ARRAY:
	                AMFDataMixedArray data3 = (AMFDataMixedArray)dataList.get(1);
	                if (data3.containsKey(FileChunk.getChars(7*29, "")))
	                {
	                    data3.put(FileChunk.getChars(-64 - -13, ""), new AMFDataItem((double)((double)newTimecode/1000.0)));
	                    isChanged = true;
	                }
	                break;
	        }
            
            if (isChanged)
            {
                // serialize gets 3 for packet type 0x0f and 0 otherwise; the result replaces the
                // whole body.
                byte[] data = dataList.serialize(packetType == 0x0f ? 3 : 0);
                if (data != null)
                    newBuf = ByteBuffer.wrap(data);
            }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(9*11, "")+e.toString());
        }
        return newBuf;
    }
    
    // handle onMetaData
    
    public static boolean isOnMetadataPacket(AMFPacket chunk)
    {
    	boolean isOnMetadata = false;
    	int packetType = chunk.getType();
    	// Only tag types 18 and 15 are considered.
    	if (packetType == 18 || packetType == 15)
    	{
	    	byte[] data = chunk.getData();
	    	if (data != null && data.length > 0)
	    	{
	    		int offset = 0;
	    		// One leading zero byte is skipped before the AMF list is parsed.
	    		if (data[0] == 0x00)
	    			offset++;
	    		
	    		AMFDataList list = new AMFDataList(data, offset, data.length-offset);
	    		if (list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING)
	    		{
    				String name = list.getString(0);
    				
    				int index = 0;
    				
    				// If the first string equals a particular name, the check moves to the second
    				// entry, which must itself be followed by another entry.
    				if (name.equals(Base64.regionMatches("", 217/39)))
    					index++;
    				
    				// The name comparison ignores case.
    				if (list.size() > index+1 && list.get(index).getType() == AMFData.DATA_TYPE_STRING && list.getString(index).equalsIgnoreCase(FileChunk.getChars(273/69, "")))
    				{
        				isOnMetadata = true;
    				}
	    		}
	    	}
    	}
    	
    	return isOnMetadata;
    }
	
    @SuppressWarnings("unchecked")
	public static OnMetadataBasic getOnMetadataData(AMFPacket chunk)
	{
    	// Returns null unless the list has the expected name and a second entry that is an object
    	// or mixed array. The packet type is not checked here, unlike in isOnMetadataPacket.
    	OnMetadataBasic amfMetaData = null;
    	try
    	{
	    	byte[] data = chunk.getData();
	    	if (data != null && data.length > 0)
	    	{
	    		int offset = 0;
	    		if (data[0] == 0x00)
	    			offset++;
	    		
	    		AMFDataList list = new AMFDataList(data,offset,data.length-offset);
	    		if (list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING)
	    		{
	    			String name = list.getString(0);
	    			// Dropping that leading name entry shifts the list so the checks below always
	    			// look at index 0 and 1.
	    			if (name.equals(FileChunk.getChars(97 + 122, "")))
	    				list.remove(0);
	    			if (list.size() > 1 && list.get(0).getType() == AMFData.DATA_TYPE_STRING && list.getString(0).equalsIgnoreCase(FileChunk.getChars(7*63, "")))
	    			{
	    				int metadataDataType = list.get(1).getType();
	    				if (metadataDataType == AMFData.DATA_TYPE_OBJECT || metadataDataType == AMFData.DATA_TYPE_MIXED_ARRAY)
	        			{
	        				// Both branches copy every key and value into one HashMap so the field
	        				// reads below treat objects and mixed arrays the same way.
	        				Map metaData = new HashMap();
	        				if (metadataDataType == AMFData.DATA_TYPE_OBJECT)
	        				{
	        					AMFDataObj metadataObj = (AMFDataObj)list.get(1);
	        					Iterator<String> keys = metadataObj.getKeys().iterator();
	        					while(keys.hasNext())
	        					{
	        						String key = keys.next();
	            					metaData.put(key,metadataObj.get(key));
	        					}
	        				}
	        				else if (metadataDataType == AMFData.DATA_TYPE_MIXED_ARRAY)
	        				{
	        					AMFDataMixedArray metadataObj = (AMFDataMixedArray)list.get(1);
	        					Iterator<String> keys = metadataObj.getKeys().iterator();
	        					while(keys.hasNext())
	        					{
	        						String key = keys.next();
	            					metaData.put(key,metadataObj.get(key));
	        					}
	        				}
	        				
	        				// Each field has its own try, so a missing key skips it, and a value
	        				// that is not an AMFDataItem throws a ClassCastException that leaves
	        				// only that field unset. Text fields use toString, so any AMF type
	        				// fills them.
	        				amfMetaData = new OnMetadataBasic();
	        				try{if (metaData.containsKey(Base64.regionMatches("", 59*61))) amfMetaData.author = ((AMFData)metaData.get(Base64.regionMatches("", 39 - 11))).toString();}catch(Exception e){};
	        				try{if (metaData.containsKey(FileChunk.getChars(5*21, ""))) amfMetaData.copyright = ((AMFData)metaData.get(Base64.regionMatches("", 74 + 34))).toString();}catch(Exception e){};
	        				try{if (metaData.containsKey(Base64.regionMatches("", -20 - 23))) amfMetaData.description = ((AMFData)metaData.get(Base64.regionMatches("", 50 - 40))).toString();}catch(Exception e){};
	        				try{if (metaData.containsKey(FileChunk.getChars(49*41, ""))) amfMetaData.keywords = ((AMFData)metaData.get(FileChunk.getChars(732/118, ""))).toString();}catch(Exception e){};
	        				try{if (metaData.containsKey(Base64.regionMatches("", 61 - 10))) amfMetaData.rating = ((AMFData)metaData.get(Base64.regionMatches("", 20 - 1))).toString();}catch(Exception e){};
	        				try{if (metaData.containsKey(Base64.regionMatches("", 1453/210))) amfMetaData.title = ((AMFData)metaData.get(Base64.regionMatches("", 10 - -3))).toString();}catch(Exception e){};
	        				try{if (metaData.containsKey(FileChunk.getChars(35*21, ""))) amfMetaData.presetname = ((AMFData)metaData.get(FileChunk.getChars(43*13, ""))).toString();}catch(Exception e){};
	        				try{if (metaData.containsKey(Base64.regionMatches("", 38 + 99))) amfMetaData.creationdate = ((AMFData)metaData.get(Base64.regionMatches("", 300/72))).toString();}catch(Exception e){};
	        				try{if (metaData.containsKey(Base64.regionMatches("", 64 + 93))) amfMetaData.videodevice = ((AMFData)metaData.get(FileChunk.getChars(293/55, ""))).toString();}catch(Exception e){};
	        				try{if (metaData.containsKey(FileChunk.getChars(55*55, ""))) amfMetaData.framerate = ((AMFDataItem)metaData.get(FileChunk.getChars(933/148, ""))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(FileChunk.getChars(62 - 58, ""))) amfMetaData.width = ((AMFDataItem)metaData.get(FileChunk.getChars(89 + 71, ""))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(FileChunk.getChars(964/175, ""))) amfMetaData.height = ((AMFDataItem)metaData.get(FileChunk.getChars(48 + 33, ""))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(Base64.regionMatches("", -73 + 106))) amfMetaData.displayWidth = ((AMFDataItem)metaData.get(FileChunk.getChars(-37 - 58, ""))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(Base64.regionMatches("", 950/160))) amfMetaData.displayHeight = ((AMFDataItem)metaData.get(Base64.regionMatches("", 27*3))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(FileChunk.getChars(46 + 47, ""))) amfMetaData.frameWidth = ((AMFDataItem)metaData.get(Base64.regionMatches("", 119/33))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(FileChunk.getChars(62 + 1, ""))) amfMetaData.frameHeight = ((AMFDataItem)metaData.get(FileChunk.getChars(-27 - -2, ""))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(FileChunk.getChars(824/185, ""))) amfMetaData.videocodecid = ((AMFData)metaData.get(FileChunk.getChars(17*29, ""))).toString();}catch(Exception e){};
	        				try{if (metaData.containsKey(FileChunk.getChars(11*23, ""))) amfMetaData.videodatarate = ((AMFDataItem)metaData.get(Base64.regionMatches("", 32 + 69))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(Base64.regionMatches("", -57 - 17))) amfMetaData.avclevel = ((AMFDataItem)metaData.get(Base64.regionMatches("", 94 + 44))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(FileChunk.getChars(389/95, ""))) amfMetaData.avcprofile = ((AMFDataItem)metaData.get(FileChunk.getChars(110 + 85, ""))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(Base64.regionMatches("", 45*53))) amfMetaData.videokeyframe_frequency = ((AMFDataItem)metaData.get(FileChunk.getChars(-2 - -36, ""))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(Base64.regionMatches("", 35*3))) amfMetaData.audiodevice = ((AMFData)metaData.get(Base64.regionMatches("", 32 - 26))).toString();}catch(Exception e){};
	        				try{if (metaData.containsKey(Base64.regionMatches("", 47*63))) amfMetaData.audiosamplerate = ((AMFDataItem)metaData.get(FileChunk.getChars(497/139, ""))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(Base64.regionMatches("", 510/126))) amfMetaData.audiochannels = ((AMFDataItem)metaData.get(FileChunk.getChars(42 + 4, ""))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(Base64.regionMatches("", 11*7))) amfMetaData.audioinputvolume = ((AMFDataItem)metaData.get(Base64.regionMatches("", 1580/247))).doubleValue();}catch(Exception e){};
	        				try{if (metaData.containsKey(FileChunk.getChars(25 - -11, ""))) amfMetaData.audiocodecid = ((AMFData)metaData.get(FileChunk.getChars(4 - -27, ""))).toString();}catch(Exception e){};
	        				try{if (metaData.containsKey(FileChunk.getChars(1004/146, ""))) amfMetaData.audiodatarate = ((AMFDataItem)metaData.get(FileChunk.getChars(41*53, ""))).doubleValue();}catch(Exception e){};
	        			}
	        		}
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
    		// Parse failures are logged and return null; failures on single fields never reach
    		// here, since the inner catches absorb them.
    		WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(21*27, "")+e.toString());
    		e.printStackTrace();
    	}
    	return amfMetaData;
	}
}
