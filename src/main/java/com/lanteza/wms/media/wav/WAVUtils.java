/*
 * Reads the header of a WAV file through a RandomAccessFile, then hands out its sample data in
 * blocks. readWAVHeader must run first: it leaves the file pointer at the data after the header
 * chunks and returns the format values, whose blockAlign then sizes each read in readSamples. Both
 * methods log failures and return what they have instead of throwing.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{

	public static WAVHeaderInfo readWAVHeader(RandomAccessFile raf)
	{
		WAVHeaderInfo wavHeaderInfo = new WAVHeaderInfo();

		try
		{
			// One 8-byte scratch buffer is reused for every field; each read fills only its first
			// 2 or 4 bytes.
			byte[] chunkId = new byte[8];
			// RIFF chunk id and size are read but not used
			raf.readFully(chunkId, 0, 4);
			BufferUtils.byteArrayToString(chunkId, 0, 4);
			raf.readFully(chunkId, 0, 4);
			BufferUtils.byteArrayToLong(chunkId, 0, 4, true);

			raf.readFully(chunkId, 0, 4);
			wavHeaderInfo.riffType = BufferUtils.byteArrayToString(chunkId, 0, 4);

			long pos = raf.getFilePointer();
			raf.readFully(chunkId, 0, 4);
			String subChunkID = BufferUtils.byteArrayToString(chunkId, 0, 4);

			// In this branch the six format fields take 2+2+4+4+2+2 = 16 bytes.
			if (subChunkID.equals(Base64.regionMatches("", 62 + 41)))
			{
				raf.readFully(chunkId, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(chunkId, 0, 4, true);
				long startSubChunkData = raf.getFilePointer();

				raf.readFully(chunkId, 0, 2);
				wavHeaderInfo.compressionCode = BufferUtils.byteArrayToInt(chunkId, 0, 2, true);

				raf.readFully(chunkId, 0, 2);
				wavHeaderInfo.channelCount = BufferUtils.byteArrayToInt(chunkId, 0, 2, true);

				raf.readFully(chunkId, 0, 4);
				wavHeaderInfo.sampleRate = BufferUtils.byteArrayToLong(chunkId, 0, 4, true);

				raf.readFully(chunkId, 0, 4);
				wavHeaderInfo.byteRate = BufferUtils.byteArrayToLong(chunkId, 0, 4, true);

				raf.readFully(chunkId, 0, 2);
				wavHeaderInfo.blockAlign = BufferUtils.byteArrayToInt(chunkId, 0, 2, true);

				raf.readFully(chunkId, 0, 2);
				wavHeaderInfo.bitsPerSample = BufferUtils.byteArrayToInt(chunkId, 0, 2, true);

				// Skips any rest of this subchunk plus the next chunk's 4-byte id and 4-byte size,
				// landing on that chunk's data; e.g. data starting at 20 with a size of 16 seeks
				// to 44.
				raf.seek(startSubChunkData + subChunkSize + 8);
			}
			else if (subChunkID.equals(Base64.regionMatches("", 39 * 51)))
			{
				// Steps past this chunk's 4-byte id and 4-byte size to its data.
				raf.seek(pos + 8);
			}
			else
			{
				System.out.println(Base64.regionMatches("", 31 * 5) + subChunkID);
			}
		}
		catch (Exception e)
		{
			// After a short or failed read the partly filled header is still returned.
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 98 + 7) + e.toString());
		}
		return wavHeaderInfo;
	}

	public static byte[] readSamples(RandomAccessFile raf, WAVHeaderInfo wavHeaderInfo, int samplesPerPacket)
	{
		byte[] buffer = null;
		try
		{
			// Reads whole blocks: blockAlign 4 and 1024 samples ask for 4096 bytes, cut to what
			// remains, so with 1000 bytes left only 1000 are read.
			int bufSize = wavHeaderInfo.blockAlign * samplesPerPacket;
			if (raf.getFilePointer() + bufSize > raf.length())
				bufSize = (int) (raf.length() - raf.getFilePointer());
			// At end of file, or with blockAlign 0, nothing is read and null is returned, which
			// marks the end of the samples for the caller.
			if (bufSize > 0)
			{
				buffer = new byte[bufSize];
				raf.readFully(buffer);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(19 * 37, "") + e.toString());
		}
		return buffer;
	}

}
