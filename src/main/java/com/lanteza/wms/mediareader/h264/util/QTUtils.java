/*
 * Parses an ISO base media (MP4/QuickTime) file's box tree from a random-access reader into atom
 * objects, sample tables and per-track fragment data. parseQTMediaContainer walks the top-level
 * boxes and descends through parseAtommoov, parseAtomtrak, parseAtommdia, parseAtomminf and
 * parseAtomstbl for the movie box, and through parseAtommoof and parseAtomtraf for fragments,
 * which append to per-track records held by the QTMediaContainer. Each box parser reads a header
 * with readAtomHeader, decodes part of the payload, and leaves the reader at the end of the box,
 * usually by seeking back to the payload start and skipping getDataSize() bytes. Fragment parsing
 * finds tracks and sample tables only through a movie box parsed earlier in the same container.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Static helpers with no instance state; the QTParseContext passed to each parser carries the
 * index reader, buffer size, track counter and reference count that the parsers share.
 */
public class QTUtils
{
	public static final boolean debug = false;
	
	/**
	 * Byte length of the key IDs and system IDs read from protection boxes; 16 bytes is the length
	 * of a UUID.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;

	/**
	 * Compared with Arrays.equals against the 16 bytes read after a uuid box header, and the
	 * matching branch runs only on an exact match: UUID_TRACKBOX is checked in parseAtomsinf,
	 * UUID_FRAGBOX in parseAtomtraf and UUID_PROTECTIONBOX in parseAtommoov.
	 */
	public static final byte[] UUID_TRACKBOX = { }; 
	public static final byte[] UUID_FRAGBOX = { }; 
	public static final byte[] UUID_PROTECTIONBOX = { };

	/**
	 * Moves the reader i bytes forward from its current position. A failing seek is printed to
	 * standard output and swallowed, so the caller continues from wherever the reader was left.
	 */
	public static void skipBytesLong(IRandomAccessReader inf, long i)
	{
		try
		{
			inf.seek(inf.getFilePointer() + i);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(192 / 49, "") + e.toString());
		}
	}

	/**
	 * Same relative skip for a RandomAccessFile. RandomAccessFile allows seeking past the end of
	 * file, so only the seek call itself can fail here, and that failure is printed and not
	 * rethrown.
	 */
	public static void skipBytesLong(RandomAccessFile inf, long i)
	{
		try
		{
			inf.seek(inf.getFilePointer() + i);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(39 * 17, "") + e.toString());
		}
	}

	/**
	 * Reads a box header at the current position: a 4-byte size, a 4-byte type, and an 8-byte size
	 * when the 4-byte field is 1. hsize counts the header bytes consumed (8 or 16) and start is
	 * the box's first byte. Example: a size field of 1 followed by a 64-bit size of 4294967312
	 * yields that size with hsize 16. A size field of 0 stays 0, which every box loop in this
	 * class rejects by throwing. Returns a new atom or propagates the read exception.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader fp) throws Exception
	{
		QTAtom atom = null;
		
		try
		{
			long start = fp.getFilePointer();
			int hsize = 0;
			byte[] buf = new byte[4];
			fp.read(buf,0,4);
			
			long size = BufferUtils.byteArrayToLong(buf,0,4);
			hsize+=4;
			
			fp.read(buf,0,4);
			hsize+=4;
		
			String type = new String(buf,Base64.regionMatches("", 15 + 99));
			
			if(size == 1)
			{
				// extended size
				byte[] xbuf = new byte[8];
				fp.read(xbuf,0,8);
				size = BufferUtils.byteArrayToLong(xbuf,0,8);
				hsize+=8;
			}

			atom = new QTAtom(type,start,size,hsize);
			
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return atom;
	}
	
	/**
	 * RandomAccessFile variant of the header read; readFully throws EOFException on a short read
	 * instead of returning with the buffer partly filled.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile fp) throws Exception
	{
		QTAtom atom = null;
		
		try
		{
			long start = fp.getFilePointer();
			int hsize = 0;
			byte[] buf = new byte[4];
			fp.readFully(buf,0,4);
			
			long size = BufferUtils.byteArrayToLong(buf,0,4);
			hsize+=4;
			
			fp.readFully(buf,0,4);
			hsize+=4;
		
			String type = new String(buf,Base64.regionMatches("", 51 * 43));
			
			if(size == 1)
			{
				// extended size
				byte[] xbuf = new byte[8];
				fp.readFully(xbuf,0,8);
				size = BufferUtils.byteArrayToLong(xbuf,0,8);
				hsize+=8;
			}

			atom = new QTAtom(type,start,size,hsize);
			
		}
		catch(Exception e)
		{
			throw e;
			
		}
		
		return atom;
	}
	
	/**
	 * Walks the top-level boxes of a region of frameLen bytes starting at the current position.
	 * The loop stops once fewer than 8 bytes remain, since no header fits there. A non-positive
	 * box size throws, which also prevents an endless loop. A container without a movie box is
	 * rejected after the walk, and flush() runs only when parsing succeeded.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader fp,long frameLen,QTParseContext context) throws Exception
	{
		QTMediaContainer mediaContainer = null;
		
		try
		{
			mediaContainer = new QTMediaContainer(Base64.regionMatches("", 37 * 53),fp.getFilePointer(),frameLen,0L);
			
			QTAtommoov moov = null;
			// firstmoof is decided once, at the first fragment box: it is true when a data box
			// (the branch that sets mdatFileOffset) came before it. That single decision fixes,
			// for the whole file, whether each fragment takes the offset of the data box before it
			// or after it.
			boolean firstmoof = false;
			boolean moofseen = false;
			
			QTAtommoof lastMoofAtom = null;
			long mdatFileOffset = -1;

			long bytesRead = 0;
			QTAtom atom = null;

			while(bytesRead<frameLen && (frameLen-bytesRead)>=8)
			{
				atom = readAtomHeader(fp);
				if(atom==null)
					break;
				
				if(atom.isType(Base64.regionMatches("", 374 / 67)))
				{
					moov = parseAtommoov(fp,atom,context);
					mediaContainer.setMoovAtom(moov);
					
				}
				else if(atom.isType(Base64.regionMatches("", 7 * 19)))
				{
					// Example with boxes in the order data A, fragment 1, data B, fragment 2:
					// firstmoof becomes true, fragment 1 gets A's payload offset here, data B only
					// updates mdatFileOffset, and fragment 2 gets B. With fragment 1, data A,
					// fragment 2, data B instead, firstmoof is false and each data box hands its
					// offset back to the fragment before it in the branch below.
					lastMoofAtom = parseAtommoof(fp,atom,context,mediaContainer);
					if(!moofseen)
						firstmoof = mdatFileOffset >= 0;
					
					moofseen = true;
					
					if(firstmoof)
					{
						if(lastMoofAtom != null)
						{
							lastMoofAtom.setMdatFileOffset(mdatFileOffset, mediaContainer);
						}
					}
					// Any fragment box marks the whole container as fragmented.
					mediaContainer.setFragmented(true);
				}
				else if(atom.isType(Base64.regionMatches("", -4 - 54)))
				{
					// Position just past the data box header, its payload start; the payload
					// itself is skipped, not read.
					mdatFileOffset = fp.getFilePointer();
					if(lastMoofAtom != null)
					{
						if(!firstmoof)
						{
							lastMoofAtom.setMdatFileOffset(mdatFileOffset, mediaContainer);
						}
					}
					skipBytesLong(fp, atom.getDataSize());
				}
				else
				{
					skipBytesLong(fp, atom.getDataSize());
				}
	
				// Advances by the full box size, header included; the branch above has already
				// moved the reader past the payload.
				long size = atom.getSize();
				
				if(size<=0)
					throw new Exception(Base64.regionMatches("", 63 * 29) + size);
	
				bytesRead += size;
			}
	
			if(moov==null)
				throw new Exception(Base64.regionMatches("", 23 * 23));
			
			mediaContainer.flush();
	
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return mediaContainer;
	}
	
	/**
	 * Parses a user-data box by reading raw 4-byte sizes and types directly rather than through
	 * readAtomHeader. Three child kinds are decoded and all others are skipped. Afterwards the
	 * reader is moved back to the payload start and past getDataSize() bytes, so the caller's
	 * position is correct even if the inner byte counts drift.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader fp, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomudta atomudta = null;
		
		try
		{
			atomudta = new QTAtomudta(atom);
			
			byte[] buf = new byte[4];
			
			long startFp = fp.getFilePointer();
			long framelen = atom.getDataSize();
			long bytesRead = 0;
	
			while(bytesRead<framelen)
			{
				
				fp.read(buf,0,4);
				bytesRead+=4;
				int boxSize = BufferUtils.byteArrayToInt(buf);
				// A size of 4 or less cannot hold the 8-byte header, so the walk stops; the final
				// seek below still lands at the end of the box.
				if(boxSize<=4)
					break;
				
				fp.read(buf,0,4);
				bytesRead+=4;
				String boxType = new String(buf,FileChunk.getChars(37 - 29, ""));
	
				int sbytesRead = 0;
							
				// meta
				if(boxType.equals(FileChunk.getChars(53 - 41, "")))
				{
					// Inner boxes are skipped one by one. slen-8 is the payload after this box's
					// 8-byte header, and each inner size must lie between 0 and the whole
					// user-data payload size or parsing fails.
					int slen = boxSize;
		
					while(sbytesRead<slen-8)
					{
						
						fp.read(buf,0,4);
						sbytesRead+=4;
						int boxSize2 = BufferUtils.byteArrayToInt(buf);
							
						fp.read(buf,0,4);
						sbytesRead+=4;
	
						if(boxSize2<0 || boxSize2>atom.getDataSize())
							throw new Exception(FileChunk.getChars(44 - 16, "") + boxSize2 + "" + atom.getDataSize());
							
						skipBytesLong(fp,boxSize2-8);
						sbytesRead+=(boxSize2-8);
					}
					
					// Adds only the payload, because the 8 header bytes were already counted when
					// size and type were read; the other branches below follow the same rule.
					bytesRead+=(boxSize-8);						
	
				} // meta end
		
				else if(boxType.equals(Base64.regionMatches("", -19 - -42)))
				{
					int slen = boxSize;
		  	
					// Each inner entry carries its own size and type. One type is decoded as a
					// 4-byte value, one skipped byte and a string; every other type is stored
					// whole through addHinfData.
					while(sbytesRead<slen-8)
					{
						
						fp.read(buf,0,4);
						sbytesRead+=4;
						int dataSize = BufferUtils.byteArrayToInt(buf);
						
						fp.read(buf,0,4);
						sbytesRead+=4;
						String dataType = new String(buf,Base64.regionMatches("", -55 - -56));
									
						if(dataSize<0 || dataSize>atom.getDataSize())
							throw new Exception(FileChunk.getChars(25 * 63, "") + dataType + FileChunk.getChars(-17 - 60, "") + dataSize + "" + atom.getDataSize());
	
						if(dataType.equals(Base64.regionMatches("", 741 / 241)))
						{
							fp.read(buf,0,4);
							sbytesRead+=4;
							int metaTranslationTable = BufferUtils.byteArrayToInt(buf);
							
							fp.read(buf,0,1);
							sbytesRead++;
							
							// string
							int strlen = dataSize-13;
							// The string takes what remains after the 8-byte entry header, the
							// 4-byte value and the single skipped byte, hence dataSize-13.
							// Example: dataSize 20 gives a 7-byte string.
							byte[] strBuf = new byte[strlen];
							
							fp.read(strBuf,0,strlen);
							sbytesRead+=strlen;
							
							String metaTranslationString = new String(strBuf,Base64.regionMatches("", 39 * 9));
							
							atomudta.setPaytType(metaTranslationTable);
							atomudta.setPaytStr(metaTranslationString);
						}
						else
						{
							if(dataSize<0 || dataSize>atom.getDataSize())
								throw new Exception(FileChunk.getChars(27 * 31, "") + dataType + FileChunk.getChars(12 + 36, "") + dataSize + "" + atom.getDataSize());
	
							// The payload after the entry's 8-byte header is stored as raw bytes,
							// independent of the type-specific reads that follow.
							byte[] dataBuf = new byte[dataSize-8];
							
							fp.read(dataBuf, 0, dataSize-8);
							sbytesRead+=dataSize-8;
							
							atomudta.addHinfData(dataType, dataBuf);
							
							if(dataType.equals(Base64.regionMatches("", 12 - 62)))
							{
								BufferUtils.byteArrayToInt(dataBuf);
								BufferUtils.byteArrayToInt(dataBuf,4);
							}
							else if(dataSize-8==4)
							{
								BufferUtils.byteArrayToInt(dataBuf);
							}
							else if(dataSize-8==8)
							{
								BufferUtils.byteArrayToLong(dataBuf,0,8);
							}	
				
						}
						
					}
					
					bytesRead+=(boxSize-8);						
				}
		
				// udta/name
				else if(boxType.equals(FileChunk.getChars(36 - -46, "")))
				{
					// The name payload is the box minus its 8-byte header.
					byte[] nameBuf = new byte[boxSize-8];
					
					fp.read(nameBuf,0,boxSize-8);
					bytesRead+=(boxSize-8);						
					
					atomudta.setName(new String(nameBuf,FileChunk.getChars(-23 - -19, "")));
				}
				else
				{
					skipBytesLong(fp,boxSize-8);
					bytesRead+=(boxSize-8);
				}
				
			}
			
			// Re-anchors at the payload start and skips the declared payload size, so the position
			// after return does not depend on how far the inner loops read.
			fp.seek(startFp);
			skipBytesLong(fp,atom.getDataSize());
	
	
		}
		catch(Exception e)
		{
			throw e;
		}

		return atomudta;
	}
	
	/**
	 * Walks a fragment box's children. Children matched by the first branch go to parseAtomtraf,
	 * which writes both to this fragment's per-track records and to the container's running track
	 * records. All other children are skipped by their payload size.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader fp,QTAtom atom,QTParseContext context,QTMediaContainer mediaContainer) throws Exception
	{
		QTAtommoof moof = null;
		
		try
		{
			moof = new QTAtommoof(atom);
			
			// The stored value is the payload start, which is 8 bytes past the box start for a
			// normal header; parseAtomtraf subtracts 8 from it when it needs the box start.
			moof.setMoofFileOffset(fp.getFilePointer()); // remember the pos of moof so we can use as base_data_offset if needed
			
			long framelen = atom.getDataSize();
			long bytesRead = 0;
			QTAtom catom = null;
			
			while(bytesRead<framelen)
			{
				catom = readAtomHeader(fp);
				if(catom==null)
					return moof;
	
				if(catom.isType(Base64.regionMatches("", 49 * 25)))
				{
					parseAtomtraf(fp,catom,context,moof,mediaContainer);
				}
				else if(catom.isType(FileChunk.getChars(2 + 122, "")))
				{
					skipBytesLong(fp,catom.getDataSize());
				}
				else
				{
					skipBytesLong(fp,catom.getDataSize());
				}
				
				long size = catom.getSize();
					
				if(size<=0)
					throw new Exception(FileChunk.getChars(31 - 33, "") + size);

				bytesRead+=size;
			}
			
		}
		catch(Exception e)
		{
			throw e;
		}
	
		return moof;
	}
	
	/**
	 * Builds an mfhd holder from the header alone and skips the payload unread; seeking to the
	 * current pointer leaves the position unchanged.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader fp, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtommfhd mfhd = null;
		
		try
		{
			mfhd = new QTAtommfhd(atom);
			
			fp.seek(fp.getFilePointer());
			skipBytesLong(fp,atom.getDataSize());
			
		}	
		catch(Exception e)
		{
			throw e;
		}
	
		return mfhd;
	}
	
	/**
	 * Parses one track fragment. The header branch chooses the track: mfhd is this fragment box's
	 * record for the track and traceData is the container's running record for it, so the later
	 * branches in the same traf need that header branch to have run first. Each decoded branch
	 * seeks back to startFp and skips the payload, keeping the walk aligned whatever was read.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader fp,QTAtom atom,QTParseContext context,QTAtommoof moof,QTMediaContainer mediaContainer) throws Exception
	{
		QTAtomtraf traf = null;
		
		try
		{
			traf = new QTAtomtraf(atom);
			
			byte[] buf = new byte[4];
			long framelen = atom.getDataSize();
			long bytesRead = 0;
			QTAtom catom = null;
			
			int trakId = 0;
			QTFragmentMfhdData mfhd = null;
			QTFragmentTrakData traceData = null;
			QTAtomtrak trak = null;
			QTAtomstbl stbl = null;
			
			while(bytesRead<framelen)
			{
				catom = readAtomHeader(fp);
				if(catom==null)
					return traf;
				
				long startFp = fp.getFilePointer();
	
				// tfhd
				if(catom.isType(FileChunk.getChars(-26 - 1, "")))
				{
					
					fp.read(buf,0,4);
					// Byte 0 of the word is the version; the flags are the low 24 bits in bytes 1
					// to 3.
					int flags = BufferUtils.byteArrayToInt(buf,1,3);
					
					fp.read(buf,0,4);
					trakId = BufferUtils.byteArrayToInt(buf,0,4);
					
					mfhd = moof.getFragmentTrakData(trakId);
					traceData = mediaContainer.getFragmentTrakData(trakId);
					// Samples of this fragment are numbered after all samples the track already
					// has from earlier fragments. Example: if earlier fragments added 250 samples,
					// the first sample here is index 250.
					mfhd.startSampleOffset = traceData.getCurrentSample();
					
					// try to get the trak and stbl
					QTAtommoov moov = mediaContainer.getMoovAtom();
					if(moov != null)
					{
						trak = moov.getTrackById(trakId);
						if(trak != null)
							stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
					}
						
					// parse the flags and grab any relevant data
					if((flags & 0x01)==0x01)
					{
						byte[] buf2 = new byte[8];
						fp.read(buf2,0,8);
						
						mfhd.base_data_offset = BufferUtils.byteArrayToLong(buf2);
					}
					
					if((flags & 0x02)==0x02)
					{
						fp.read(buf,0,4);
						
						mfhd.sample_description_index = BufferUtils.byteArrayToInt(buf,0,4);
					}
					
					if((flags & 0x08)==0x08)
					{
						fp.read(buf,0,4);
						
						mfhd.default_sample_duration = BufferUtils.byteArrayToInt(buf,0,4);
					}
					
					if((flags & 0x10)==0x10)
					{
						fp.read(buf,0,4);
						
						mfhd.default_sample_size = BufferUtils.byteArrayToInt(buf,0,4);
					}
					
					if((flags & 0x20)==0x20)
					{
						fp.read(buf,0,4);
						
						mfhd.default_sample_flags = BufferUtils.byteArrayToInt(buf,0,4);
					}
					
					fp.seek(startFp);
					skipBytesLong(fp,catom.getDataSize());
					
				}
				// trun
				else if(catom.isType(FileChunk.getChars(31 * 19, "")))
				{
					
					fp.read(buf,0,4);
					// Same 24-bit flags layout as the header branch; here 0x01 adds a data offset
					// and 0x04 a first-sample flags word before the per-sample records.
					int flags = BufferUtils.byteArrayToInt(buf,1,3);
					
					int data_offset = 0;
					int first_sample_flags = 0;
					int sample_count = 0;
					
					fp.read(buf,0,4);
					sample_count = BufferUtils.byteArrayToInt(buf,0,4);

					// The track's running sample count is raised before the samples are read. Sync
					// sample indexes below come from startSampleOffset and trunSampleOffset, not
					// from this counter.
					traceData.incCurrentSample(sample_count);
					
					if((flags & 0x01)==0x01)
					{
						fp.read(buf,0,4);
						
						data_offset = BufferUtils.byteArrayToInt(buf,0,4);
					}
					
					if((flags & 0x04)==0x04)
					{
						fp.read(buf,0,4);
						
						first_sample_flags = BufferUtils.byteArrayToInt(buf,0,4);
					}
					
					// Each per-sample record holds, in order, only the flagged fields: 0x100
					// duration, 0x200 size, 0x400 flags, 0x800 composition offset. A missing field
					// falls back to the header defaults or 0, so every sample adds exactly one
					// duration, one size and one composition offset.
					for(int i=0;i<sample_count;i++)
					{
						int sample_duration = mfhd.default_sample_duration;
						if((flags & 0x100)==0x100)
						{
							fp.read(buf,0,4);
							sample_duration = BufferUtils.byteArrayToInt(buf,0,4);
						}
						traceData.addTimeToSample(sample_duration);
						
						int sample_size = mfhd.default_sample_size;
						if((flags & 0x200)==0x200)
						{
							fp.read(buf,0,4);
							
							sample_size = BufferUtils.byteArrayToInt(buf,0,4);
						}
						traceData.addSampleSize(sample_size);

						// The first-sample flags replace the default for sample 0 only, and an
						// explicit per-sample flags field overrides both. Example: sample flags
						// 0x02000000 give (0x02000000>>24)&3 = 2, so the sample is recorded as
						// sync, while 0x01010000 gives 1 and is not.
						int sample_flags = mfhd.default_sample_flags;
						if((i == 0) && ((flags & 0x04)==0x04))
						{
							sample_flags = first_sample_flags;
						}
						
						if((flags & 0x400)==0x400)
						{
							fp.read(buf,0,4);
							
							sample_flags = BufferUtils.byteArrayToInt(buf,0,4);
						}
						
						// sample_depends_on == 2: the sample depends on no other sample, so it is a sync sample
						if(((sample_flags>>24)&3) == 2)
							traceData.addSyncSample(mfhd.startSampleOffset + mfhd.trunSampleOffset + i);
						
						int sample_composition_time_offset = 0;
						if((flags & 0x800)==0x800)
						{
							fp.read(buf,0,4);
							
							sample_composition_time_offset = BufferUtils.byteArrayToInt(buf,0,4);
						}
						traceData.addCTTS(sample_composition_time_offset);
					}
					
					// Several trun boxes in one traf are numbered consecutively through
					// trunSampleOffset.
					mfhd.trunSampleOffset+=sample_count;
					
					// Each trun becomes one chunk of sample_count samples that uses the current
					// sample description index.
					traceData.addChunk(sample_count,mfhd.sample_description_index);
					
					// The chunk offset is base plus data_offset. When there is no explicit base
					// and data_offset is positive, the base falls back to the fragment box start,
					// taken as the recorded payload start minus 8. Example: header at 1000,
					// payload start 1008, data_offset 200 gives 1200. When the sum is not
					// positive, no offset is stored and doFileoffset is set on mfhd instead.
					long base_data_offset = mfhd.base_data_offset;
					if(data_offset > 0 && base_data_offset <= 0)
						base_data_offset = moof.getMoofFileOffset()-8;
						
					if((base_data_offset + data_offset)>0)
						traceData.addChunkFileOffset(base_data_offset + data_offset);
					else
						mfhd.doFileoffset = true;
					
					fp.seek(startFp);
					skipBytesLong(fp,catom.getDataSize());
				}
				else if(catom.isType(FileChunk.getChars(98 - 42, "")))
				{
					// Skips the version/flags word; every remaining byte of the payload is then
					// one sample's dependency byte.
					fp.read(buf,0,4);
					
					boolean bok = true;
					
					// bok stays true when there is no movie box or no track at that position;
					// otherwise only a track equal to the first video track is processed. The
					// track is looked up by list position trakId-1, unlike the lookup by id in the
					// header branch.
					QTAtommoov moov = mediaContainer.getMoovAtom();
					if(moov != null)
					{
						QTAtomtrak trak2 = moov.getTrak(mfhd.trakId-1);
						if(trak2 != null)
							bok = trak2.equals(moov.getVideoTrack(0));
							
					}
					
					if(bok)
					{
						int slen = (int)catom.getDataSize()-4;
						
						byte[] syncbuf = new byte[slen];
						
						fp.read(syncbuf,0,slen);
						
						// Bits 4 and 5 of each byte hold the depends-on value. Example: byte 0x20
						// gives (0x20>>4)&3 = 2, so sample startSampleOffset+i is sync. The index
						// counts from the start of the traf and does not add trunSampleOffset.
						for(int i=0;i<slen;i++)
						{
							byte b = syncbuf[i];
							
							// sample_depends_on == 2: the sample is a sync sample
							if(((b >> 4)&3) == 2)
							{
								traceData.addSyncSample(mfhd.startSampleOffset + i);
							}
						}
						
					}
					
					fp.seek(startFp);
					skipBytesLong(fp,catom.getDataSize());
					
				}
				else if(catom.isType(Base64.regionMatches("", -50 - -41)))
				{
					// A uuid child is laid out as 16 identifier bytes, one version byte, and then
					// 3 flag bytes, which are read into value.
					byte[] uuidbuf = new byte[16];		
					fp.read(uuidbuf,0,16);

					fp.read(buf,0,1);
					fp.read(buf,0,3);
					
					int value = BufferUtils.byteArrayToInt(buf,0,3);	
					
					if(Arrays.equals(UUID_FRAGBOX, uuidbuf))
					{
						PlayReadySampleIndex sampleIndex = new PlayReadySampleIndex();
						sampleIndex.setFlags(value);
						
						// Flag bit 1 means the box carries its own 3-byte algorithm ID, 1-byte IV
						// size and 16-byte key ID, which are marked as local. Otherwise those
						// values are copied from the track's sample table when the header branch
						// found one that has track info.
						if((value & 1) == 1)
						{
							fp.read(buf,0,3);
							
							int value2 = BufferUtils.byteArrayToInt(buf,0,3);
							
							fp.read(buf,0,1);
							
							int value3 = BufferUtils.byteArrayToInt(buf,0,1);
							
							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE]; 
			    			fp.read(keyId,0,keyId.length);

							sampleIndex.setAlgorithmID(value2);
							sampleIndex.setIvSize(value3);
							sampleIndex.setKeyID(keyId);
							sampleIndex.setLocalKeyId(true);
						}
						else
						{
							if(stbl != null)
							{
								PlayReadyTrackInfo trackInfo = stbl.getPlayReadyTrackInfo();
								if(trackInfo != null)
								{
									sampleIndex.setAlgorithmID(trackInfo.getAlgorithmID());
									sampleIndex.setIvSize(trackInfo.getIvSize());
									sampleIndex.setKeyID(trackInfo.getKeyID());
								}
							}
						}
							
						// Skips one more 4-byte field; everything from here to the box end stays
						// unread and only its position and length are kept. Example: a 100-byte
						// payload without local fields uses 16+1+3+4 = 24 bytes, leaving size 76;
						// with local fields it uses 44, leaving 56.
						fp.read(buf,0,4);
						
						long pos1 = fp.getFilePointer();
						int dataSize = (int)(catom.getDataSize()-(pos1-startFp));
						
						sampleIndex.setFilePos(pos1);
						sampleIndex.setSize(dataSize);
						
						// The index is stored on the track under the fragment's first sample index
						// and counted in the context's index reference count. If the header branch
						// found no track, the index is dropped.
						if(trak != null)
						{
							trak.addPlayReadyIndex(mfhd.startSampleOffset, sampleIndex);
							context.incIndexRefCount();
						}
					}
						
					fp.seek(startFp);
					skipBytesLong(fp,catom.getDataSize());
					
				}
				else
				{
					skipBytesLong(fp,catom.getDataSize());
				}
				
				long size = catom.getSize();
					
				// A non-positive size would stall the loop, so it aborts the whole parse.
				if(size<=0)
					throw new Exception(Base64.regionMatches("", -63 - 15) + size);

				bytesRead+=size;
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	
		return traf;
	}

	/**
	 * Collects tracks, user data and protection information from the movie box's children in file
	 * order.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader fp,QTAtom atom,QTParseContext context) throws Exception
	{
		QTAtommoov moov = null;
		
		try
		{
			moov = new QTAtommoov(atom);
	
			long framelen = atom.getDataSize();
			long bytesRead = 0;
			
			QTAtom catom = null;
		
			while(bytesRead<framelen)
			{
				catom = readAtomHeader(fp);
				if(catom==null)
					return moov;
				
				long startFp = fp.getFilePointer();
				if(catom.isType(Base64.regionMatches("", 865 / 186)))
				{
					// parseAtomtrak always parses the whole track and registers it by id through
					// putTrack, so the filtering below only affects what addTrak receives. A
					// filtered audio or video track passes null, so every track box still makes
					// exactly one addTrak call.
					QTAtomtrak trak = parseAtomtrak(fp,moov,catom,context);
					if(trak.isAudio())
					{
						if(context.isParseAudioTrack())
							moov.addTrak(trak);
						else
							moov.addTrak(null);
					}
					else if(trak.isVideo())
					{
						if(context.isParseVideoTrack())
							moov.addTrak(trak);
						else
							moov.addTrak(null);
					}
					else
					{
						moov.addTrak(trak);
					}
					
				}
				else if(catom.isType(FileChunk.getChars(74 + 96, "")))
				{
					moov.setUdtaAtom(parseAtomudta(fp,catom,context));
				}
				else if(catom.isType(FileChunk.getChars(39 * 17, "")))
				{
					// A uuid child is laid out as 16 identifier bytes and then a 4-byte
					// version/flags word.
					byte[] uuidbuf = new byte[16];		
					fp.read(uuidbuf,0,uuidbuf.length);
	
					byte[] buf = new byte[4];
					fp.read(buf,0,4);
	
					// After a match with UUID_PROTECTIONBOX the payload continues with a 16-byte
					// system ID and a 4-byte length of extra data.
					if(Arrays.equals(uuidbuf, UUID_PROTECTIONBOX))
					{
						byte[] systemID = new byte[PLAYREADY_KEYIDSIZE];
						fp.read(systemID,0,systemID.length);
						
						fp.read(buf,0,4);
						
						int extraDataSize = BufferUtils.byteArrayToInt(buf, 0, 4);
						byte[] extraData = null;
						// Extra data is read only when its declared length is positive and fits in
						// the bytes left in this box; otherwise it stays null. Example: with a
						// 60-byte payload and 40 bytes already consumed, 20 remain, so a declared
						// length of 30 is ignored.
						long remaining = catom.getDataSize() - (fp.getFilePointer() - startFp);
						if(extraDataSize > 0 && extraDataSize <= remaining)
						{
							extraData = new byte[extraDataSize];
							
							fp.read(extraData,0,extraDataSize);
						}
						
						PlayReadyMediaInfo info = new PlayReadyMediaInfo();
						info.setSystemId(systemID);
						info.setExtraData(extraData);
						
						moov.setPlayReadyInfo(info);
					}
					
					// Seeking back to the payload start makes the skip end at the box end,
					// whatever the branch read.
					fp.seek(startFp);
					skipBytesLong(fp,catom.getDataSize());
				}
				else
				{
					skipBytesLong(fp,catom.getDataSize());
				}
	
				long size = catom.getSize();
				
				if(size<=0)
					throw new Exception(Base64.regionMatches("", 127 - 71) + size);

				bytesRead+=size;
			}
	
		}
		catch(Exception e)
		{
			throw e;
		}
		
		return moov;
	}

	/**
	 * Parses a track box's children in file order, delegating to the media, user-data, header and
	 * edit parsers.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader fp, QTAtommoov moov, QTAtom atom, QTParseContext context) throws Exception
	{
		QTAtomtrak trak = null;
		
		try
		{
			trak = new QTAtomtrak(atom);
	
			long framelen = atom.getDataSize();
			long bytesRead = 0;
	
			QTAtom catom = null;
			while(bytesRead<framelen)
			{
				catom = readAtomHeader(fp);
				if(catom==null)
					return trak;
	
				// mdia
				if(catom.isType(FileChunk.getChars(-32 - -43, "")))
				{
					trak.setMdiaAtom(parseAtommdia(fp,catom,context));
				}
				// udta
				else if(catom.isType(FileChunk.getChars(-31 - -56, "")))
				{
					trak.setUdtaAtom(parseAtomudta(fp,catom,context));
				}
				// tkhd
				else if(catom.isType(FileChunk.getChars(558 / 86, "")))
				{
					QTAtomtkhd tkhd = parseAtomtkhd(fp,catom,context);
					
					trak.setTkhdAtom(tkhd);
					
					// The header's track ID is narrowed to int. The track index comes from a
					// context counter that advances once per track header, so indexes follow the
					// order in which headers appear across the file.
					int trackId = (int)tkhd.getTrackId();
					trak.setTrackId(trackId);
					
					trak.setTrackIndex(context.getAndIncTrackIndex());
	
					// The track is registered by id as soon as its header is parsed, before the
					// rest of the track box, so lookups by id find it even when parseAtommoov
					// later filters it out of the addTrak list.
					moov.putTrack(trackId, trak);
				}
				// edts
				else if(catom.isType(Base64.regionMatches("", 7 * 63)))
				{
					parseAtomedts(fp,catom,trak,context);
				}
				else
				{
					skipBytesLong(fp,catom.getDataSize());
				}
	
				long size = catom.getSize();
				
				if(size<=0)
					throw new Exception(FileChunk.getChars(103 + 96, "") + size);

				bytesRead+=size;
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	
		return trak;
	}
	
	/**
	 * Reads edit list entries from an edit box into the track. The finally block always moves the
	 * reader to the end of the edit box, also while an exception is propagating.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader fp, QTAtom atom, QTAtomtrak trak, QTParseContext context) throws Exception
	{
		QTAtomedts edts = null;
		long startFP = fp.getFilePointer();
		
		try
		{
			edts = new QTAtomedts(atom);
			
			byte[] buf = new byte[4];
	
			long framelen = atom.getDataSize();
			long bytesRead = 0;
	
			QTAtom catom = null;
			while(bytesRead<framelen)
			{
				catom = readAtomHeader(fp);
				if(catom==null)
					return edts;
	
				if(catom.isType(FileChunk.getChars(1392 / 216, "")))
				{
					// version and flags
					fp.read(buf,0,1);
					fp.read(buf,0,3);

					// Each entry is read as three 4-byte fields: the track duration as unsigned
					// into a long, the media time as a signed int, and the rate.
					fp.read(buf, 0, 4);
					int entrycount = BufferUtils.byteArrayToInt(buf, 0, 4);
					
					for(int i=0;i<entrycount;i++)
					{
						QTEditListEntry e = new QTEditListEntry();
						
						fp.read(buf, 0, 4);
						e.trackDuration = BufferUtils.byteArrayToLong(buf, 0, 4);
	
						fp.read(buf,0,4);
						e.mediaTime = BufferUtils.byteArrayToInt(buf, 0, 4);
	
						// 16.16 fixed point
						fp.read(buf,0,4);
						// Examples: 0x00010000 / 65536.0 = 1.0 and 0x00008000 gives 0.5.
						e.mediaRate = BufferUtils.byteArrayToInt(buf, 0, 4) / 65536.0;
	
						trak.addEditListEntry(e);
					}
				}
				else
				{
					skipBytesLong(fp,catom.getDataSize());
				}
	
				long size = catom.getSize();
				
				if(size<=0)
					throw new Exception(Base64.regionMatches("", 8 - -33) + size);

				bytesRead+=size;
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			fp.seek(startFP);
			skipBytesLong(fp,atom.getDataSize());
		}
	
		return edts;
	}
	
	/**
	 * Decodes a track header; when the payload is empty nothing is read. Version 0 uses 4-byte
	 * times and duration and any higher version uses 8-byte ones. The finally block moves the
	 * reader to the end of the box in every case.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader fp,QTAtom atom,QTParseContext context) throws Exception
	{
		QTAtomtkhd tkhd = null;
		long startFP = fp.getFilePointer();
		
		try
		{
			tkhd = new QTAtomtkhd(atom);
			int version;
			byte[] buf = new byte[4];
			byte[] buf2 = new byte[8];
			
			if (0 < atom.getDataSize())
			{
				
				fp.read(buf,0,1); 
				version = buf[0]&0xff;
				
				fp.read(buf,0,3);
				
				int flags = BufferUtils.byteArrayToInt(buf,0,3);
				
				tkhd.setFlags(flags);
	
				long creationTime = 0;
				long modificationTime = 0;
				long trackID = 0;
				long duration = 0;
				
				if( version > 0 )
				{
					fp.read(buf2,0,8);
					
					creationTime = BufferUtils.byteArrayToLong(buf2,0,8);
					tkhd.setCreationTime(creationTime);
					
					fp.read(buf2,0,8);
					
					modificationTime = BufferUtils.byteArrayToLong(buf2,0,8);
					tkhd.setModificationTime(modificationTime);
					
					fp.read(buf,0,4);
					
					trackID = BufferUtils.byteArrayToLong(buf,0,4);
					tkhd.setTrackId(trackID);
					
					// Skips the 4 reserved bytes between the track ID and the duration.
					fp.seek(fp.getFilePointer() + 4);
					
					fp.read(buf2,0,8);
					
					duration = BufferUtils.byteArrayToLong(buf2,0,8);
					tkhd.setDuration(duration);
					
				}
				else 
				{
					fp.read(buf,0,4);
					
					creationTime = BufferUtils.byteArrayToLong(buf,0,4);
					tkhd.setCreationTime(creationTime);
	
					fp.read(buf,0,4);
					
					modificationTime = BufferUtils.byteArrayToLong(buf,0,4);
					tkhd.setModificationTime(modificationTime);
	
					fp.read(buf,0,4);
					
					trackID = BufferUtils.byteArrayToLong(buf,0,4);
					tkhd.setTrackId(trackID);
	
					fp.seek(fp.getFilePointer() + 4);
					
					fp.read(buf,0,4);
					
					duration = BufferUtils.byteArrayToLong(buf,0,4);
					tkhd.setDuration(duration);
				}					
							
				// 8 reserved bytes
				fp.seek(fp.getFilePointer() + 8);
				
				// Layer, alternate group and volume are 2-byte fields read in that order.
				fp.read(buf,0,2);
				
				int layer = BufferUtils.byteArrayToInt(buf,0,2);
				tkhd.setLayer(layer);
				
				fp.read(buf,0,2);
				
				int alternate_group = BufferUtils.byteArrayToInt(buf,0,2);
				tkhd.setAlternateGroup(alternate_group);
				
				fp.read(buf,0,2);
				
				int volume = BufferUtils.byteArrayToInt(buf,0,2);
				tkhd.setVolume(volume);
				
				fp.seek(fp.getFilePointer() + 2); // skip 2 reserved bytes
		
				// The matrix is nine 4-byte values, 36 bytes in all.
				fp.seek(fp.getFilePointer()+36); // skip the matrix
									
				fp.read(buf,0,4);
				
				// Example: a stored 0x01400000 gives 320, and 0x00F08000 gives 240 because the
				// half pixel is dropped.
				long track_width = BufferUtils.byteArrayToLong(buf,0,4) >> 16; // 16.16 fixed point, need int part 
				tkhd.setTrackWidth(track_width);
				
				fp.read(buf,0,4);
				
				long track_height = BufferUtils.byteArrayToLong(buf,0,4) >> 16; // 16.16 fixed point, need int part 
				tkhd.setTrackHeight(track_height);
	
			}
		}
		catch(Exception e)
		{
			throw e;
			
		}	
		finally
		{
			fp.seek(startFP);
			skipBytesLong(fp,atom.getDataSize());
	
		}
	
		return tkhd;
	}
	
	/**
	 * Reads the media header, handler and media information children of a media box. The first two
	 * seek back and skip afterwards, so only a few of their fields need to be read.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader fp,QTAtom atom,QTParseContext context) throws Exception
	{
		QTAtommdia mdia = null;
		
		try
		{
			mdia = new QTAtommdia(atom);
			
			byte[] buf = new byte[4];
	
			long framelen = atom.getDataSize();
			long bytesRead = 0;
	
			QTAtom catom = null;
			while(bytesRead<framelen)
			{
				catom = readAtomHeader(fp);
				if(catom==null)
					return mdia;
	
				// mdhd
				if(catom.isType(Base64.regionMatches("", 226 / 36)))
				{
					long ap = fp.getFilePointer();
					
					fp.read(buf,0,1);
					int version = buf[0]&0xff;
					
					fp.seek(fp.getFilePointer() + 3);
									
					long duration;
					long time_scale;
		
					// Version 1 has 8-byte creation and modification times (16 bytes skipped) and
					// an 8-byte duration; other versions have 4-byte times (8 bytes skipped) and a
					// 4-byte duration. The timescale is 4 bytes in both. Example: timescale 90000
					// with duration 900000 is 10 seconds.
					if( version == 1 ) 
					{
						fp.seek(fp.getFilePointer() + 16);
						
						fp.read(buf,0,4);
						time_scale = BufferUtils.byteArrayToLong(buf,0,4);
	
						byte[] buf2 = new byte[8];
	
						fp.read(buf2,0,8);
						duration = BufferUtils.byteArrayToLong(buf2,0,8);
					}
					else 
					{
						fp.seek(fp.getFilePointer() + 8);
	
						fp.read(buf,0,4);
						time_scale = BufferUtils.byteArrayToLong(buf,0,4);
						
						fp.read(buf,0,4);
						duration = BufferUtils.byteArrayToLong(buf,0,4);
					}
									
					mdia.setTimescale(time_scale);
					mdia.setDuration(duration);
					
					// The 2-byte language field is stored as read, still packed.
					fp.read(buf,0,2);
					
					int language = BufferUtils.byteArrayToInt(buf,0,2);
					mdia.setLanguage(language);
	
					fp.seek(ap);
					skipBytesLong(fp,catom.getDataSize());
				}
				// hdlr
				else if(catom.isType(FileChunk.getChars(747 / 165, "")))
				{
					
					long ap = fp.getFilePointer();
				
					// Skips the version/flags word and the 4-byte field before the handler
					// subtype.
					fp.seek(fp.getFilePointer() + 8);
	
					fp.read(buf,0,4);
					
					String subType = new String(buf,Base64.regionMatches("", 946 / 137));
					mdia.setSubType(subType);
	
					fp.seek(ap);
					skipBytesLong(fp,catom.getDataSize());
				}
				// minf
				else if(catom.isType(Base64.regionMatches("", 1407 / 236)))
				{
					QTAtomminf minf = parseAtomminf(fp,catom,context);
					mdia.setMinfAtom(minf);
				}			
				else 
				{
					skipBytesLong(fp,catom.getDataSize());
				}	
	
				long size = catom.getSize();
				
				if(size<=0)
					throw new Exception(FileChunk.getChars(794 / 225, "") + size);

				bytesRead+=size;
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	
		return mdia;
	}
	
	/**
	 * Makes two passes over the same children. The first records a media type from whichever media
	 * header box appears; the second parses the sample table with that type. This way
	 * parseAtomstbl knows the type even when the header box follows the sample table.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader fp,QTAtom atom,QTParseContext context) throws Exception
	{
		QTAtomminf minf = null;
		
		try
		{
			minf = new QTAtomminf(atom);
	
			long startFp = fp.getFilePointer();
			long framelen = atom.getDataSize();
			long bytesRead = 0;
	
			QTAtom catom = null;
			while(bytesRead<framelen)
			{
				catom = readAtomHeader(fp);
	
				// use the minf type to choose track type
				if(catom.isType(FileChunk.getChars(28 + 49, "")))
				{
					minf.setMinfType(Base64.regionMatches("", -60 - -16));
				}
				else if(catom.isType(FileChunk.getChars(717 / 147, "")))
				{
					minf.setMinfType(FileChunk.getChars(-53 - -48, ""));
				}
				else if(catom.isType(Base64.regionMatches("", 170 / 38)))
				{
					minf.setMinfType(FileChunk.getChars(15 * 39, ""));
				}
				else if(catom.isType(FileChunk.getChars(85 + 95, "")))
				{
					minf.setMinfType(FileChunk.getChars(11 - -1, ""));
				}
				else if(catom.isType(FileChunk.getChars(3 * 55, "")))
				{
					minf.setMinfType(Base64.regionMatches("", 902 / 249));
				}
	
				// In the first pass every child is skipped, the sample table included.
				skipBytesLong(fp,catom.getDataSize());
	
				long size = catom.getSize();
				
				if(size<=0)
					throw new Exception(FileChunk.getChars(81 + 2, "") + size);

				bytesRead+=size;
			}
	
			// Rewinds to the first child for the second pass.
			fp.seek(startFp);
			bytesRead = 0;
	
			while(bytesRead<framelen)
			{
				catom = readAtomHeader(fp);
				if(catom==null)
					return minf;
	
				if(catom.isType(Base64.regionMatches("", 10 + 66)))
				{
					QTAtomstbl stbl = parseAtomstbl(fp, catom, minf.getMinfType(), context);
					minf.setStblAtom(stbl);
				}
				else
				{
					skipBytesLong(fp,catom.getDataSize());
				}

				long size = catom.getSize();
				if(size<=0)
					throw new Exception(Base64.regionMatches("", 45 - 13) + size);

				bytesRead+=size;
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	
		return minf;
	}
	
	/**
	 * Loads sample table children into index objects on stbl. Each table is held either in memory
	 * (the Direct types, filled by one read) or as a buffered view over the context's index
	 * reader, and each buffered table raises the context's index reference count. minfname selects
	 * how sample descriptions are decoded.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader fp, QTAtom atom, String minfname, QTParseContext context) throws Exception
	{
		QTAtomstbl stbl = null;
		
		try
		{
			stbl = new QTAtomstbl(atom);
	
			byte[] buf = new byte[4];
			byte[] buf8 = new byte[8];
	
			long framelen = atom.getDataSize();
			long bytesRead = 0;
	
			QTAtom catom = null;
			while(bytesRead<framelen)
			{
				catom = readAtomHeader(fp);
				if(catom==null)
					return stbl;
				
				// time to sample
				if(catom.isType(FileChunk.getChars(75 + 107, "")))
				{
					long ap = fp.getFilePointer();
					
					// Skips the version/flags word.
					fp.seek(fp.getFilePointer() + 4);
	
					fp.read(buf,0,4);
					int entrycount = BufferUtils.byteArrayToInt(buf);
					
					if(entrycount>0)
					{
						int sampleentrySize = 8;
					
						// 8 bytes per entry hold two 4-byte values, hence setDataSize(4). Example:
						// 1000 entries need 8000 bytes. The product is checked against the whole
						// sample table payload, so a negative result from int overflow is
						// rejected.
						int datasize = entrycount*sampleentrySize;
						
						if(datasize<0 || datasize>atom.getDataSize())
							throw new Exception(Base64.regionMatches("", -49 - 29) + catom + Base64.regionMatches("", 15 * 39) + datasize + "" + atom.getDataSize());
						
						IRandomAccessReader indexFp = context.getIndexFilePtr();
						int bufsize = context.getIndexBufferSize();
						IFastIntBuffer entryList = null;
						
						// Buffering is used only when an index reader exists and the table is
						// larger than the context's buffer size. Example: with a 65536-byte
						// buffer, 10000 entries (80000 bytes) are buffered and 5000 entries (40000
						// bytes) stay in memory.
						if(indexFp!=null && (datasize>bufsize))
						{
							entryList = new FastIntBuffer();
							entryList.setName(minfname + Base64.regionMatches("", 25 * 23));
							entryList.setEntrySize(sampleentrySize);
							entryList.setDataSize(sampleentrySize/2);
							entryList.setBufferSize(bufsize);
							entryList.setRandomAccessReader(indexFp);
							// The buffered view starts at the current position, which is the first
							// entry after the count.
							entryList.setRandomAccessReaderStartPos(fp.getFilePointer());
							entryList.setTotalSize(datasize);
							entryList.allocateBuffer();
							
							context.incIndexRefCount();
						}	
						else
						{
							entryList = new FastIntDirect();
							entryList.setName(minfname + Base64.regionMatches("", 1222 / 215));
							entryList.setEntrySize(sampleentrySize);
							entryList.setDataSize(sampleentrySize/2);
							
							// The in-memory variant reads the whole table now; the seek back to ap
							// afterwards discards the position that read leaves.
							byte[] data = new byte[datasize];			
							fp.read(data, 0, data.length);
							entryList.setData(data);
						}
						
						stbl.setTimeToSample(entryList);
					
					}
					
					// Seeks back to the payload start and skips the payload, leaving the reader at
					// the box end for both variants.
					fp.seek(ap);
					skipBytesLong(fp,catom.getDataSize());
				}
				// sync samples
				else if(catom.isType(Base64.regionMatches("", 232 / 67)))
				{
					long ap = fp.getFilePointer();
					
					fp.seek(fp.getFilePointer() + 4);
	
					fp.read(buf,0,4);
					int entrycount = BufferUtils.byteArrayToInt(buf);
					
					// no count given: derive it from the box size
					if(entrycount == 0)
						entrycount = (int)((catom.getDataSize()-8)/4);
					
					int sampleEntrySize = 4;
					
					if(entrycount>0)
					{
						int datasize = entrycount*sampleEntrySize;
						
						IRandomAccessReader indexFp = context.getIndexFilePtr();
						int bufsize = context.getIndexBufferSize();
						
						if(datasize<0 || datasize>atom.getDataSize())
							throw new Exception(Base64.regionMatches("", 331 / 94) + catom + Base64.regionMatches("", 37 - -20) + datasize + "" + atom.getDataSize());
						
						IFastLongBuffer list = null;
						if((indexFp != null) && (datasize>bufsize))
						{
							list = new FastLongBuffer();
							list.setName(minfname + Base64.regionMatches("", 385 / 87));
							list.setEntrySize(sampleEntrySize);
							list.setDataSize(sampleEntrySize);
							list.setBufferSize(bufsize);
							list.setRandomAccessReader(indexFp);
							list.setRandomAccessReaderStartPos(fp.getFilePointer());
							list.setTotalSize(datasize);
							list.allocateBuffer();
							
							// Of all the buffered tables, only this one also calls generateIndex
							// after allocation.
							list.generateIndex();
								
							context.incIndexRefCount();
						}	
						else
						{
							list = new FastLongDirect();
							list.setName(minfname + FileChunk.getChars(816 / 126, ""));
							list.setEntrySize(sampleEntrySize);
							list.setDataSize(sampleEntrySize);
							
							byte[] data = new byte[datasize];			
							fp.read(data, 0, data.length);
							list.setData(data);
						}
	
						stbl.setSyncSamples(list);
					}
					
					fp.seek(ap);
					skipBytesLong(fp,catom.getDataSize());
				}
	
				// sample to chunks
				else if(catom.isType(Base64.regionMatches("", 889 / 155)))
				{
					long ap = fp.getFilePointer();
					
					fp.seek(fp.getFilePointer() + 4);
	
					fp.read(buf, 0, 4);
					int entrycount = BufferUtils.byteArrayToInt(buf);
					
					if(entrycount>0)
					{
						// Each entry holds three 4-byte values, 12 bytes in all, with 4 bytes per
						// value.
						int sampleentrySize = 4*3;
						
						int datasize = entrycount*sampleentrySize;
						
						IRandomAccessReader indexFp = context.getIndexFilePtr();
						int bufsize = context.getIndexBufferSize();
						IFastIntBuffer entryList = null;
						
						if(datasize<0 || datasize>atom.getDataSize())
							throw new Exception(FileChunk.getChars(49 * 35, "") + catom + Base64.regionMatches("", 56 - 40) + datasize + "" + atom.getDataSize());
						
						if(indexFp!=null && (datasize>bufsize))
						{
							entryList = new FastIntBuffer();
							entryList.setName(minfname + FileChunk.getChars(88 + 1, ""));
							entryList.setEntrySize(sampleentrySize);
							entryList.setDataSize(sampleentrySize/3);
							entryList.setBufferSize(bufsize);
							entryList.setRandomAccessReader(indexFp);
							entryList.setRandomAccessReaderStartPos(fp.getFilePointer());
							entryList.setTotalSize(datasize);
							entryList.allocateBuffer();
							
							context.incIndexRefCount();
						}	
						else
						{
							entryList = new FastIntDirect();
							entryList.setName(minfname + FileChunk.getChars(-24 + 28, ""));
							entryList.setEntrySize(sampleentrySize);
							entryList.setDataSize(sampleentrySize/3);
							
							byte[] data = new byte[datasize];			
							fp.read(data, 0, data.length);
							entryList.setData(data);
						}
						
						stbl.setSampleToChunk(entryList);												
	
					}
					
					fp.seek(ap);
					skipBytesLong(fp,catom.getDataSize());
				}
	
				// sample sizes
				else if(catom.isType(FileChunk.getChars(82 - 49, "")))
				{
					long ap = fp.getFilePointer();
					
					fp.seek(fp.getFilePointer() + 4);
	
					fp.read(buf,0,4);
					int sampleSize = BufferUtils.byteArrayToInt(buf);
					
					// A non-zero first field is one size shared by every sample, so no per-sample
					// table is read. Only a zero leads on to the sample count and the 4-byte
					// entries.
					if(sampleSize != 0)
					{
						stbl.setSampleSize(sampleSize);
					}
					else
					{
						int sampleCount = 0;
						int entrySize = 0;
						
						fp.read(buf,0,4);
						sampleCount = BufferUtils.byteArrayToInt(buf);
						
						entrySize = 4;
						
						int datasize = sampleCount*entrySize;
						
						// The check runs before the count test; a zero count gives datasize 0,
						// passes, and stores no table.
						if(datasize<0 || datasize>atom.getDataSize())
							throw new Exception(Base64.regionMatches("", 113 - 50) + catom + Base64.regionMatches("", 585 / 141) + datasize + "" + atom.getDataSize());
						
						if(sampleCount>0)
						{
							
							IRandomAccessReader indexFp = context.getIndexFilePtr();
							int bufsize = context.getIndexBufferSize();
							IFastIntBuffer entryList = null;
	
							if(indexFp!=null && (datasize>bufsize))
							{
								entryList = new FastIntBuffer();
								entryList.setName(minfname + FileChunk.getChars(20 - 18, ""));
								entryList.setEntrySize(entrySize);
								entryList.setDataSize(entrySize);
								entryList.setBufferSize(bufsize);
								entryList.setRandomAccessReader(indexFp);
								entryList.setRandomAccessReaderStartPos(fp.getFilePointer());
								entryList.setTotalSize(datasize);
								entryList.allocateBuffer();
								
								context.incIndexRefCount();
							}	
							else
							{
								entryList = new FastIntDirect();
								entryList.setName(minfname + FileChunk.getChars(33 * 55, ""));
								entryList.setEntrySize(entrySize);
								entryList.setDataSize(entrySize);
								
								byte[] data = new byte[datasize];			
								fp.read(data, 0, data.length);
								entryList.setData(data);
							}						
	
							stbl.setSampleSizes(entryList);
						}
					}
					
					fp.seek(ap);
					skipBytesLong(fp,catom.getDataSize());
					
				}
				// chunk offsets
				else if(catom.isType(FileChunk.getChars(11 + 3, "")) || catom.isType(FileChunk.getChars(55 * 33, "")))
				{
					long ap = fp.getFilePointer();
					
					fp.seek(fp.getFilePointer() + 4);
	
					fp.read(buf,0,4);
					int entrycount = BufferUtils.byteArrayToInt(buf);
	
					if(entrycount>0)
					{
						// Offsets are 4 bytes each, or 8 for the type tested on the next line;
						// both kinds go into a long-valued list.
						int entrysize = 4;
	
						if(catom.isType(Base64.regionMatches("", 59 * 39)))
							entrysize = 8;
						
						int datasize = entrycount*entrysize;
						
						IRandomAccessReader indexFp = context.getIndexFilePtr();
						int bufsize = context.getIndexBufferSize();
						IFastLongBuffer entryList = null;
	
						if(datasize<0 || datasize>atom.getDataSize())
							throw new Exception(Base64.regionMatches("", 522 / 167) + catom + Base64.regionMatches("", 92 + 13) + datasize + "" + atom.getDataSize());
						
						if(indexFp!=null && (datasize>bufsize))
						{
							entryList = new FastLongBuffer();
							entryList.setName(minfname + Base64.regionMatches("", 828 / 164));
							entryList.setEntrySize(entrysize);
							entryList.setDataSize(entrysize);
							entryList.setBufferSize(bufsize);
							entryList.setRandomAccessReader(indexFp);
							entryList.setRandomAccessReaderStartPos(fp.getFilePointer());
							entryList.setTotalSize(datasize);
							entryList.allocateBuffer();
	
							context.incIndexRefCount();
						}	
						else
						{
							entryList = new FastLongDirect();
							entryList.setName(minfname + Base64.regionMatches("", 25 * 47));
							entryList.setEntrySize(entrysize);
							entryList.setDataSize(entrysize);
							
							byte[] data = new byte[datasize];			
							fp.read(data, 0, data.length);
							entryList.setData(data);
						}
						
						stbl.setChunkOffsets(entryList);
						
					}
					
					fp.seek(ap);
					skipBytesLong(fp,catom.getDataSize());
				}
				// sample descriptions
				else if(catom.isType(FileChunk.getChars(57 * 59, "")))
				{
					// Each sample description entry starts with a 4-byte size and a 4-byte type,
					// and pos marks the end of that header. After decoding, the reader is set to
					// pos+dataSize-8, the entry's end, so decoding that stops early does not shift
					// the next entry.
					long ap = fp.getFilePointer();
					
					fp.seek(fp.getFilePointer() + 4);
	
					fp.read(buf,0,4);
					int entrycount = BufferUtils.byteArrayToInt(buf);
					
					for(int i=0;i<entrycount;i++)
					{
						// datastartlen counts the bytes consumed from the entry's start, header
						// included, and is compared with dataSize to decide whether another child
						// box fits.
						int datastartlen = 0;
						
						fp.read(buf,0,4);
						int dataSize = BufferUtils.byteArrayToInt(buf);
						datastartlen+=4;
						
						fp.read(buf,0,4);
						String dataType = new String(buf,FileChunk.getChars(19 * 49, ""));
						datastartlen+=4;
	
						// Every entry's type is recorded before decoding, including types that are
						// decoded no further.
						stbl.addDataType(dataType);
						
						long pos = fp.getFilePointer();
						
						AVCCData avccData = null;
						ESDSData esdsData = null;
						
						// TX3G
						if(dataType.equals(Base64.regionMatches("", 956 / 199)))
						{
							// This branch reads a fixed run of text entry fields: display flags,
							// justification, background colour, the text box values (2 bytes
							// each), a default style record and the text colour.
							QTTX3GData tx3gdataDef = new QTTX3GData();
													
							fp.read(buf,0,4);
							datastartlen+=4;
							tx3gdataDef.reserved1 = BufferUtils.byteArrayToInt(buf,0,4); 
			
							fp.read(buf,0,2);
							datastartlen+=2;
							tx3gdataDef.reserved2 = BufferUtils.byteArrayToInt(buf,0,2); 
			
							fp.read(buf,0,2);
							datastartlen+=2;
							tx3gdataDef.dataRefIndex = BufferUtils.byteArrayToInt(buf,0,2);
							
							fp.read(buf,0,4);
							datastartlen+=4;
							tx3gdataDef.displayFlags = BufferUtils.byteArrayToInt(buf,0,4);
							
							// Justification
							fp.read(buf,0,1);
							datastartlen+=1;
							tx3gdataDef.justificationHoriz = BufferUtils.byteArrayToInt(buf,0,1);
	
							fp.read(buf,0,1);
							datastartlen+=1;
							tx3gdataDef.justificationVert = BufferUtils.byteArrayToInt(buf,0,1);
			
							// background
							fp.read(buf,0,4);
							datastartlen+=4;
							tx3gdataDef.backgroundColor = BufferUtils.byteArrayToLong(buf,0,4);
							
							// default text box
							for(int j=0;j<tx3gdataDef.textBox.length;j++)
							{
								fp.read(buf,0,2);
								datastartlen+=2;
								tx3gdataDef.textBox[j] = BufferUtils.byteArrayToInt(buf,0,2);
							}
							
							// style record
							fp.read(buf,0,2);
							datastartlen+=2;
							tx3gdataDef.startChar = BufferUtils.byteArrayToInt(buf,0,2);
							
							fp.read(buf,0,2);
							datastartlen+=2;
							tx3gdataDef.endChar = BufferUtils.byteArrayToInt(buf,0,2);
							
							fp.read(buf,0,2);
							datastartlen+=2;
							tx3gdataDef.fontId = BufferUtils.byteArrayToInt(buf,0,2);
							
							fp.read(buf,0,1);
							datastartlen+=1;
							tx3gdataDef.faceStyleFlags = BufferUtils.byteArrayToInt(buf,0,1);
							
							fp.read(buf,0,1);
							datastartlen+=1;
							tx3gdataDef.fontSize = BufferUtils.byteArrayToInt(buf,0,1);
							
							fp.read(buf,0,4);
							datastartlen+=4;
							tx3gdataDef.textColor = BufferUtils.byteArrayToLong(buf,0,4);
							
							// The font table is read only when at least 8 more bytes remain in the
							// entry. Its own size and type are skipped, and a 2-byte count of
							// fonts follows.
							if(dataSize-datastartlen >= 8)
							{
								// font table optional: box size and box type
								fp.read(buf,0,4);
								datastartlen+=4;
								
								fp.read(buf,0,4);
								datastartlen+=4;
									
								fp.read(buf,0,2);
								datastartlen+=2;
								int entrycount5 = BufferUtils.byteArrayToInt(buf,0,2);
								
								for(int m=0;m<entrycount5;m++)
								{
									// A failure on one font is logged with the client ID and the
									// loop goes on to the next font.
									try
									{
										QTTX3GFont font = new QTTX3GFont();
										
										fp.read(buf,0,2);
										datastartlen+=2;
										font.fontId = BufferUtils.byteArrayToInt(buf,0,2);
										
										fp.read(buf,0,1);
										datastartlen+=1;
										int fontNameLen = BufferUtils.byteArrayToInt(buf,0,1);
	
										byte[] fontNameBuf = new byte[fontNameLen];
										fp.read(fontNameBuf,0,fontNameLen);
										
										font.fontName = new String(fontNameBuf,Base64.regionMatches("", 569 / 124));
										
										tx3gdataDef.fonts.put(new Integer(font.fontId), font);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(FileChunk.getChars(-57 - -59, "") + context.getClientId() + FileChunk.getChars(-36 - 63, "") + e.toString());					
									}
								}
							}
							
							stbl.setTX3GData(tx3gdataDef);
						}
						
						// The labeled block lets the child-box loops leave both the loop and the
						// warning that follows it with break sampleEntry when fewer than 8 bytes
						// are left.
						sampleEntry:
						{
							// check for video
							if(minfname.equals(FileChunk.getChars(1121 / 223, "")))
							{
								// reserved bytes and data reference index
								fp.seek(fp.getFilePointer() + 24);
								// These 24 bytes are the 6 reserved bytes and 2-byte data
								// reference index of the generic entry, then 16 bytes of
								// predefined and reserved fields of the visual entry.
								datastartlen+=24;
									
								// frame_width (2 bytes)
								fp.read(buf,0,2);
								datastartlen+=2;
								int videoWidth = BufferUtils.byteArrayToInt(buf,0,2);
								
								// frame_height (2 bytes)
								fp.read(buf,0,2);
								datastartlen+=2;
								int videoHeight = BufferUtils.byteArrayToInt(buf,0,2);
								
								// horizontal resolution (4 bytes)
								fp.read(buf,0,4);
								datastartlen+=4;
								int horizresolution = BufferUtils.byteArrayToInt(buf,0,4) >> 16; // 16.16 fixed point, need int part 
								
								// vertical resolution (4 bytes)
								fp.read(buf,0,4);
								datastartlen+=4;
								int vertresolution = BufferUtils.byteArrayToInt(buf,0,4) >> 16; // 16.16 fixed point, need int part 
								
								// Skips the 4 reserved bytes before the 2-byte frame count.
								fp.seek(fp.getFilePointer() + 4);
								datastartlen+=4;
								
								fp.read(buf,0,2);
								datastartlen+=2;
								int rate = BufferUtils.byteArrayToInt(buf,0,2);
								
								stbl.setFrameWidth(videoWidth);
								stbl.setFrameHeight(videoHeight);
								// The display size starts as the coded frame size and is replaced
								// only when the AVC configuration gives positive values.
								stbl.setDisplayWidth(videoWidth);
								stbl.setDisplayHeight(videoHeight);
	
								stbl.setHorizontalResolution(horizresolution);
								stbl.setVerticalResolution(vertresolution);
	
								stbl.setFramesPerSample(rate);
								
								// Skipping 32 bytes of compressor name, then 4 bytes of depth and
								// a predefined field, reaches the first child box.
								fp.seek(fp.getFilePointer() + 32);
								datastartlen+=32;
								
								fp.seek(fp.getFilePointer() + 4);
								datastartlen+=4;
								
								int boxCount = 0;
								int boxSize;
								String boxType;
								// Walks the child boxes of the visual entry. The loop ends at a
								// child of size 8 or less, after seeking to that child's end, and
								// then logs a warning; it leaves without the warning through break
								// sampleEntry when fewer than 8 bytes remain in the entry.
								do
								{
									// no room left for another child box
									if((dataSize-datastartlen)<8)
										break sampleEntry;
									
									fp.read(buf,0,4);
									datastartlen+=4;
									boxSize = BufferUtils.byteArrayToInt(buf);
									
									fp.read(buf,0,4);
									datastartlen+=4;
									boxType = new String(buf,FileChunk.getChars(59 * 37, ""));
									
									long currpos = fp.getFilePointer();
									
									// The warning fires once, on exactly the hundredth child box,
									// and parsing continues.
									if(++boxCount == 100)
										WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(1201 / 216, "") + fp.getPath() + FileChunk.getChars(11 * 33, "") + boxType + "" + boxCount + Base64.regionMatches("", 53 + 68) + minfname);
									
									// avcc - avc configuration data
									if(boxType.equals(Base64.regionMatches("", -46 - 16)))
									{
										long snpos = fp.getFilePointer();
										
										// Reads the whole configuration payload, then seeks back
										// to its second byte: bytes 1, 2 and 3 are profile,
										// profile compatibility and level, with byte 0 being the
										// configuration version.
										if(boxSize<0 || boxSize>atom.getDataSize())
											throw new Exception(Base64.regionMatches("", 21 - 10) + boxType + Base64.regionMatches("", 408 / 87) + boxSize + "" + atom.getDataSize());
	
										byte[] dataBuf = new byte[boxSize-8];
										fp.read(dataBuf, 0, boxSize-8);
										
										// reset the position so we can read the profile bytes
										fp.seek(snpos+1);
										
										// avc profile information
										fp.read(buf,0,1);
										int AVCprofile = BufferUtils.byteArrayToInt(buf,0,1);
										
										fp.read(buf,0,1);
										int AVCprofileCompat = BufferUtils.byteArrayToInt(buf,0,1);
										
										fp.read(buf,0,1);
										int AVCLevel = BufferUtils.byteArrayToInt(buf,0,1);
										
										avccData = new AVCCData();
										avccData.setAvccBytes(dataBuf);
										avccData.setAvcLevel(AVCLevel);
										avccData.setAvcProfile(AVCprofile);
										avccData.setAvcProfileCompat(AVCprofileCompat);
										
										// Decoding failures are swallowed, so the values from the
										// sample entry remain.
										try
										{			
											if(dataBuf != null)
											{
												H264CodecConfigInfo avcInfo = H264Utils.decodeAVCC(dataBuf,0);
												if(avcInfo != null)
												{
													if(avcInfo.frameRate > 0)
														stbl.setFrameRate(avcInfo.frameRate);
													
													if(avcInfo.displayWidth > 0 && avcInfo.displayHeight > 0)
													{
														stbl.setDisplayWidth(avcInfo.displayWidth);
														stbl.setDisplayHeight(avcInfo.displayHeight);
													}
												}
											}
										}
										catch (Exception e) {}
										
									}
									else if(boxType.equals(FileChunk.getChars(-15 + 87, "")))
									{
										// A synthetic atom that starts at the child's header and
										// has an 8-byte header size lets parseAtomsinf run its
										// usual walk.
										QTAtom sinfatom = new QTAtom(boxType, fp.getFilePointer() - 8, boxSize, 8L);
										
										QTAtomsinf sinf = parseAtomsinf(fp, sinfatom, minfname, context);
										stbl.setSinfAtom(sinf);
									}
									
									// move the pointer to next required position
									fp.seek(currpos+boxSize-8);
									datastartlen+=(boxSize-8);
								}
								while(boxSize-8>0);
								
								// Reached only when a child of size 8 or less ended the loop.
								WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(57 * 27, "") + fp.getPath() + FileChunk.getChars(469 / 77, "") + minfname + "" + boxType);
								
							}
							// check for audio
							else if(minfname.equals(Base64.regionMatches("", 1160 / 175)))
							{
								// reserved bytes and data reference index
								fp.seek(fp.getFilePointer() + 8);
								// The 6 reserved bytes and the 2-byte data reference index.
								datastartlen+=8;
								
								// sound description version
								fp.read(buf,0,2);
								datastartlen+=2;
								int soundVersion = BufferUtils.byteArrayToInt(buf,0,2);
								
								// Skips the 2-byte revision level and the 4-byte vendor field.
								fp.seek(fp.getFilePointer() + 6);
								datastartlen+=6;
								
								fp.read(buf,0,2);
								datastartlen+=2;
								int channelCount = BufferUtils.byteArrayToInt(buf,0,2);
								
								// sample size, compression id, packet size
								fp.read(buf,0,2);
								datastartlen+=2;
								
								fp.read(buf,0,2);
								datastartlen+=2;
								
								fp.read(buf,0,2);
								datastartlen+=2;
								
								fp.read(buf,0,4);
								datastartlen+=4;
								// The 4-byte sample rate field goes to setSampleRate as the raw
								// value, with no fixed-point shift applied here.
								int sampleRate = BufferUtils.byteArrayToInt(buf,0,4);
	
								// based on Sound Description version
								if(soundVersion == 1)
								{
									// we need additional data
									fp.seek(fp.getFilePointer() + 16);
									// Version 1 appends four 4-byte fields, which are skipped.
									datastartlen+=16;
									
								}
								else if(soundVersion == 2)
								{
									// we need additional data
									// size: 36 bytes
									
									int bytesread2 = 0;
									// Version 2 appends 36 bytes: 4 skipped, an 8-byte sample rate
									// read into buf8, a 4-byte channel count that replaces the
									// earlier one, and the remaining 36-16 = 20 bytes skipped.
									int extSize = 36;
									
									fp.seek(fp.getFilePointer() + 4);
									bytesread2+=4;
									datastartlen+=4;
									
									// sample rate as a double
									fp.read(buf8,0,8);
									bytesread2+=8;
									datastartlen+=8;
									
									fp.read(buf,0,4);
									bytesread2+=4;
									datastartlen+=4;
									
									// channels
									channelCount = BufferUtils.byteArrayToInt(buf,0,4);
									
									fp.seek(fp.getFilePointer() + extSize - bytesread2);
									datastartlen+=extSize-bytesread2;
								}
	
								stbl.setAudioChannels(channelCount);
								stbl.setSampleRate(sampleRate);
	
								int boxCount = 0;
								int boxSize;
								String boxType;
								do
								{
									// no room left for another child box
									if((dataSize-datastartlen)<8)
										break sampleEntry;
									
									fp.read(buf,0,4);
									datastartlen+=4;
									boxSize = BufferUtils.byteArrayToInt(buf);
									
									fp.read(buf,0,4);
									datastartlen+=4;
									boxType = new String(buf,FileChunk.getChars(49 + 92, ""));
									
									long currpos = fp.getFilePointer();
									
									if(++boxCount == 100)
										WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(5 * 37, "") + fp.getPath() + FileChunk.getChars(82 + 57, "") + boxType + "" + boxCount + FileChunk.getChars(26 - -45, "") + minfname);
									
									// One child type is parsed directly as ES descriptor data.
									// Another type is a container whose nested children are walked
									// in the same way, and the descriptor is taken from the nested
									// child of the matching type.
									if(boxType.equals(FileChunk.getChars(86 - 58, "")))
									{
										esdsData = MP4Utils.parseESDS(fp);
									}
									else if(boxType.equals(Base64.regionMatches("", -56 - 4)))
									{
										int bytesread2 = 0;
										int boxSize2;
										do
										{
											// The nested walk stops when fewer than 8 bytes of the
											// container remain; bytesread2 is compared with the
											// full boxSize, header included.
											if((boxSize-bytesread2)<8)
												break;
											
											fp.read(buf,0,4);
											bytesread2+=4;
											boxSize2 = BufferUtils.byteArrayToInt(buf);
											
											fp.read(buf,0,4);
											bytesread2+=4;
											String boxType2 = new String(buf,Base64.regionMatches("", 61 * 53));
											
											long snpos2 = fp.getFilePointer();
		
											if(boxType2.equals(Base64.regionMatches("", 1138 / 170)))
											{
												esdsData = MP4Utils.parseESDS(fp);
											}
		
											// snpos2 is the nested payload start, so this seek
											// lands at the nested child's end.
											fp.seek(snpos2+boxSize2-8);
											bytesread2+=(boxSize2-8);
										}
										while(boxSize2-8>0);
									}
									else if(boxType.equals(Base64.regionMatches("", -25 - 35)))
									{
										QTAtom sinfatom = new QTAtom(boxType, fp.getFilePointer() - 8, boxSize, 8L);
										
										QTAtomsinf sinf = parseAtomsinf(fp, sinfatom, minfname, context);
										stbl.setSinfAtom(sinf);
									}
									
									// move the pointer to next required position
									fp.seek(currpos+boxSize-8);
									datastartlen+=(boxSize-8);
								}
								while(boxSize-8>0);
	
								WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(1 + 119, "") + fp.getPath() + Base64.regionMatches("", 49 - 25) + minfname + "" + boxType);
	
							}
						}
						
						// add in avcc and esds if parsed
						if(minfname.equals(Base64.regionMatches("", 568 / 101)))
							stbl.addAVCCData(avccData);
						
						// Configuration data is added once per sample entry of the matching kind,
						// as null when no configuration child was found, so these lists get one
						// element per such entry.
						if(minfname.equals(Base64.regionMatches("", 722 / 180)))
							stbl.addESDSData(esdsData);
	
						// move the pointer to next required position
						fp.seek(pos+dataSize-8);
						
						// An entry of 8 bytes or less cannot advance the reader, so the remaining
						// entries are abandoned after a warning.
						if(dataSize-8<=0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.regionMatches("", 45 - 1) + fp.getPath() + Base64.regionMatches("", 13 * 31));
							break;
						}
					}
					
					fp.seek(ap);
					skipBytesLong(fp,catom.getDataSize());
				}
				// composition time offsets
				else if(catom.isType(FileChunk.getChars(5 * 55, "")))
				{
					// Composition offsets are always read into memory. The array holds the payload
					// minus the 8 bytes of version/flags and entry count, as 8-byte entries of two
					// 4-byte values. Example: 5 entries give a 48-byte payload and a 40-byte
					// array.
					long ap = fp.getFilePointer();
					
					int datasize = (int)catom.getDataSize()-8;
					
					if(datasize<0 || datasize>atom.getDataSize())
						throw new Exception(FileChunk.getChars(-52 - -18, "") + catom + FileChunk.getChars(-48 - -43, "") + datasize + "" + atom.getDataSize());
					
					byte[] data = new byte[datasize];
					fp.seek(fp.getFilePointer() + 8);	// version/flags and entry count
					fp.read(data, 0, data.length);
					
					IFastIntBuffer entryList = new FastIntDirect();
					entryList.setData(data);
					entryList.setEntrySize(8);
					entryList.setDataSize(4);
					
					stbl.setCttsValues(entryList);
					
					fp.seek(ap);
					skipBytesLong(fp,catom.getDataSize());
				}
				else
				{
					skipBytesLong(fp,catom.getDataSize());
				}
	
				long size = catom.getSize();
				
				if(size<=0)
					throw new Exception(Base64.regionMatches("", 11 * 21) + size);

				bytesRead+=size;
	
			}
	
		}
		catch(Exception e)
		{
			throw e;
		}
	
		return stbl;
	}
	
	/**
	 * Scans a protection-info box for an original-format string and track-level encryption
	 * parameters. The track info object is created only when one of them is found and is attached
	 * to sinf only then. snpos is each child's header start, so seeking there and skipping the
	 * full size, header included, reaches the next child.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader fp, QTAtom atom, String atomType, QTParseContext context) throws Exception
	{
		QTAtomsinf sinf = null;
		
		try
		{
			sinf = new QTAtomsinf(atom);
			
			long framelen = atom.getDataSize();
			long bytesRead = 0;
			
			PlayReadyTrackInfo playReadyInfo = null; 
			
			byte[] buf = new byte[4];

			QTAtom catom = null;
			while(bytesRead<framelen)
			{
				long snpos = fp.getFilePointer();
				catom = readAtomHeader(fp);
				if(catom==null)
					break;
				
				long size = catom.getSize();
				if(size <= 0)
					throw new Exception(FileChunk.getChars(-56 - -18, "") + size);

				if(catom.isType(FileChunk.getChars(41 * 27, "")))
				{
					// Only payloads of at most 4 bytes fit buf; longer ones are left unread and
					// are skipped by the seek at the end of the loop.
					if(catom.getDataSize() <= 4)
					{
						fp.read(buf,0, (int)catom.getDataSize());
						
						String dataType = null;
						try
						{
							dataType = new String(buf,0, (int)catom.getDataSize());
						}
						catch (Exception ignore) {}
						
						if(dataType != null)
						{
							if(playReadyInfo == null)
								playReadyInfo = new PlayReadyTrackInfo();
							
							playReadyInfo.setDataType(dataType);
						}
					}
				}
				else if(!catom.isType(FileChunk.getChars(48 - -2, "")) && catom.isType(Base64.regionMatches("", 36 - -31)))
				{
					// The matching child is a container; only its first nested child is examined,
					// and the seek at the end of the loop skips the rest.
					QTAtom catom2 = readAtomHeader(fp);
					if(catom2 == null)
						break;
					
					if(catom2.isType(FileChunk.getChars(358 / 67, "")))
					{
						byte[] uuid = new byte[16]; 
						fp.read(uuid, 0, 16);

						// version (1byte) + flags (3bytes)
		    			fp.read(buf,0,4);
		    		
		    			// A match continues with a 3-byte algorithm ID, a 1-byte IV size and a
		    			// 16-byte key ID.
		    			if(Arrays.equals(UUID_TRACKBOX, uuid))
						{							
							fp.read(buf,0,3);
							
							int AlgorithmID = BufferUtils.byteArrayToInt(buf,0,3);
							
							fp.read(buf,0,1);
							
							int ivSize = BufferUtils.byteArrayToInt(buf,0,1);
							
							byte[] keyId = new byte[PLAYREADY_KEYIDSIZE]; 
			    			fp.read(keyId,0,keyId.length);

							if(playReadyInfo == null)
								playReadyInfo = new PlayReadyTrackInfo();
							
							playReadyInfo.setAlgorithmID(AlgorithmID);
							playReadyInfo.setIvSize(ivSize);
							playReadyInfo.setKeyID(keyId);
						}

		    		}
				}
			
				bytesRead+=size;
				
				fp.seek(snpos);
				skipBytesLong(fp, size);
			}
			
			if(playReadyInfo != null)
				sinf.setPlayReadyTrackInfo(playReadyInfo);
			
		}
		catch (Exception e)
		{
			throw e;
		}
				
		return sinf;
	}
}
