/*
 * Reads a stored DVR chunk into a DvrChunk. A reader is built through DvrChunkReaderFactory,
 * either from the reader class named in the stream store's properties or supplied by the caller,
 * and readChunkFile pulls the whole file into one byte array. The bytes are parsed into an atom
 * tree, and the uuid child atoms matched by the DvrChunkCreator GUIDs fill the chunk's header
 * fields and its video or audio codec info. Failures are logged, and a missing or short read
 * returns null rather than a chunk.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> selfClass = DvrChunkReaderUtils.class;

	/**
	 * Returns the full chunk bytes, or null when no reader could be built, the read fails or the
	 * read is short. The reader is closed inside readChunkFile.
	 */
	private static byte[] loadChunkBytes(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkPath)
	{
		byte[] chunkDataBytes = null;

		try
		{
			String contextStr = appInstance.getContextStr();
			
			String mediaReaderClass = streamStore.getProperties().getPropertyStr(Base64.regionMatches("", -17-(-29)), FileChunk.getChars(21*27, ""));
			// A null stream is passed, so the reader gets no I/O performance trackers.
			IDvrChunkReader mediaReader = DvrChunkReaderFactory.createInstance(appInstance, null, mediaReaderClass, streamStore.getFileSystem(), chunkPath);								
			if (mediaReader != null)
			{		
				chunkDataBytes = readChunkFile(mediaReader);
			}
			else
			{
				// The log message names the application context and the reader class that could
				// not be created.
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches("", -64-(43)), Base64.regionMatches("", 33*23), contextStr, mediaReaderClass));
				return null;
			}
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.getChars(23-(-38), ""), Base64.regionMatches("", 58-(-27)), chunkPath), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.regionMatches("", 54+106), Base64.regionMatches("", 797/138), chunkPath), e);
            e.printStackTrace();
		}
		
		return chunkDataBytes;		
	}
	
	/**
	 * Opens the reader, reads its whole length in one call and always closes it, even on failure.
	 * It returns null for a null reader, an exception or a short read.
	 */
	public static byte[] readChunkFile(IDvrChunkReader mediaReader)
		throws IOException
	{	
		byte[] chunkDataBytes = null;
			
		if (mediaReader == null)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.regionMatches("", 273/87), FileChunk.getChars(45-(-2), "")));
			return null;
		}
		
		String chunkPath = mediaReader.getMediaName();

		try
		{
			mediaReader.open();
			
			// The long length is cast to int. A value that wraps to a negative number makes the
			// allocation throw, which the catch logs, and the method returns null.
			chunkDataBytes = new byte[(int)mediaReader.length()];
			
			// This is a single read call with no retry loop. If it returns fewer bytes than the
			// length, for example 4000 of 4096, the buffer is discarded and null is returned.
			int numBytesOfAtomHeader = mediaReader.read(chunkDataBytes, 0, chunkDataBytes.length);
			if (numBytesOfAtomHeader != chunkDataBytes.length)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(234/36, ""), Base64.regionMatches("", 1-(-47)), chunkPath, numBytesOfAtomHeader, chunkDataBytes.length));							
				chunkDataBytes = null;
			}
		}
		catch (Exception e)
		{
			// An exception after allocation leaves the buffer assigned. The bytes returned are
			// then the unfilled or partly filled array rather than null.
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.regionMatches("", 31-(3)), FileChunk.getChars(876/239, ""), chunkPath), e);
		}
		finally
		{
			if (mediaReader!=null)
			{
				// Errors from close are ignored so that they cannot replace the result or an
				// earlier exception.
				try{mediaReader.close();}catch (Exception e) {}
			}
			mediaReader = null;
		}
		return chunkDataBytes;
	}

	/**
	 * Returns null only when no bytes could be loaded. Otherwise a chunk is returned whose header
	 * and codec fields are set only if the matching atoms are found.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkPath)
	{
		DvrChunk dvrChunk = new DvrChunk();	
		
		try
		{	
			byte[] chunkDataBytes = loadChunkBytes(streamStore, appInstance, chunkPath);
			if (chunkDataBytes == null)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.regionMatches("", -43-(-53)), FileChunk.getChars(833/123, ""), chunkPath));
				return null;
			}
			
			dvrChunk.setBytes(chunkDataBytes);
			
			AtomBytesToTree bytesToAtoms = new AtomBytesToTree();
			// The top-level atom from the parsed tree is searched for a uuid child. If none is
			// found, the chunk carries only its raw bytes.
			IAtom moofBox = bytesToAtoms.bytesToAtoms(chunkDataBytes);
			IAtom uuidBox = moofBox.getAtom(Base64.regionMatches("", 996/164));
		
			if (uuidBox != null)
			{
			
				// The header atom is found by its type together with the DVR header GUID, so other
				// uuid atoms under the same parent are not matched.
				IAtom uuidDvrHeaderAtom =  uuidBox.getAtom(FileChunk.getChars(4-(-3), ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (uuidDvrHeaderAtom != null)
				{
					UUIDDvrHeaderData uuidDvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(uuidDvrHeaderAtom);
					setChunkFieldsByHeaderData(dvrChunk, uuidDvrHeaderData);
				}
				
				IAtom uuidCodecAtom =  uuidBox.getAtom(FileChunk.getChars(47-(42), ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (uuidCodecAtom != null)
				{
					UUIDCodecInfoData uuidCodecData = AtomDetailParser.parseUUIDCodecAtom(uuidCodecAtom);
					// A codec type of 9 routes the parsed info to the video setter and 8 to the
					// audio setter. Any other type leaves both unset.
					if (uuidCodecData.type == 9)
						dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)uuidCodecData.codecInfo);
					else if (uuidCodecData.type == 8)
						dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)uuidCodecData.codecInfo);
				}
			}

		}
		catch (Exception e)
		{
			// A parse error is logged but not rethrown. The chunk already built, holding at least
			// its bytes, is still returned.
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.regionMatches("", 48-(62)), Base64.regionMatches("", 12-(-43)), chunkPath), e);			
		}
		
		return dvrChunk;					
	}

	/**
	 * Copies the parsed header's timing, packet offsets, duration, bitrate and encryption data
	 * into the chunk.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk dvrChunk, UUIDDvrHeaderData uuidDvrHeaderData)
	{
		dvrChunk.setDvrStart(uuidDvrHeaderData.dvrStart);
		dvrChunk.setUtcStart(uuidDvrHeaderData.realStart);
		dvrChunk.setPacketStart(uuidDvrHeaderData.packetStart);
		dvrChunk.setPacketStart90(uuidDvrHeaderData.packetStart90);
		dvrChunk.setDuration(uuidDvrHeaderData.duration);
		dvrChunk.setBitrate(uuidDvrHeaderData.bitrate);
		dvrChunk.setEncrypts(uuidDvrHeaderData.encrypts);
	}

	/**
	 * Does the same as the store-based overload but uses a reader supplied by the caller.
	 * readChunkFile closes that reader, so it cannot be reused afterwards.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader mediaReader)
	{
		if (mediaReader == null)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.getChars(-14-(45), ""), FileChunk.getChars(300/56, "")));			
			return null;
		}
		
		// The path is taken from the reader's media name and is used only in log messages.
		String chunkPath = mediaReader.getMediaName();
		
		DvrChunk dvrChunk = new DvrChunk();
		try
		{
			byte[] chunkDataBytes = readChunkFile(mediaReader);
			if (chunkDataBytes == null)
			{
				WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.regionMatches("", 741/177), FileChunk.getChars(29+110, ""), chunkPath));
				return null;
			}
			
			dvrChunk.setBytes(chunkDataBytes);
			
			AtomBytesToTree bytesToAtoms = new AtomBytesToTree();
			IAtom moofBox = bytesToAtoms.bytesToAtoms(chunkDataBytes);
			IAtom uuidBox = moofBox.getAtom(Base64.regionMatches("", -8-(-37)));
		
			if (uuidBox != null)
			{			
				IAtom uuidDvrHeaderAtom =  uuidBox.getAtom(FileChunk.getChars(-59-(37), ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
				if (uuidDvrHeaderAtom != null)
				{
					UUIDDvrHeaderData uuidDvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(uuidDvrHeaderAtom);
					setChunkFieldsByHeaderData(dvrChunk, uuidDvrHeaderData);
				}
				
				IAtom uuidCodecAtom =  uuidBox.getAtom(Base64.regionMatches("", 38+(20)), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
				if (uuidCodecAtom != null)
				{
					UUIDCodecInfoData uuidCodecData = AtomDetailParser.parseUUIDCodecAtom(uuidCodecAtom);		
					if (uuidCodecData.type == 9)
						dvrChunk.setMediaInfoVideo((MediaCodecInfoVideo)uuidCodecData.codecInfo);
					else if (uuidCodecData.type == 8)
						dvrChunk.setMediaInfoAudio((MediaCodecInfoAudio)uuidCodecData.codecInfo);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(FileChunk.getChars(-28-(32), ""), FileChunk.getChars(3*(27), ""), chunkPath), e);				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.regionMatches("", 45-(3)), FileChunk.getChars(26-(30), ""), chunkPath), e);
            e.printStackTrace();
		}
		// After a caught exception, the chunk built so far is returned rather than null.
		return dvrChunk;
	}

}
