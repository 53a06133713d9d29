/*
 * Splits an animated PNG into numbered single-image PNG files. After the 8-byte signature, the
 * input is walked chunk by chunk. One chunk kind is buffered as the per-frame header, and another
 * closes the current output and opens the next one, seeded with that header. Two kinds of image
 * data are copied into the open output as a single data chunk type with a freshly computed CRC,
 * and every other chunk is skipped. Failures are printed, not thrown.
 */
package com.lanteza.wms.media.png;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.io.File;
import java.io.RandomAccessFile;

public class PNGUtils {

	/**
	 * Computes CRC-32 over the chunk type followed by the body of value, excluding its last four
	 * bytes, and writes the result into those four bytes. Value must therefore hold the body plus
	 * a four-byte CRC slot.
	 */
	private static void updateChunkCrc(byte[] type, byte[] value)
	{
		java.util.zip.CRC32 crc32 = new java.util.zip.CRC32();
		crc32.update(type);
		crc32.update(value, 0, value.length-4);
		BufferUtils.longToByteArray(crc32.getValue(),value,value.length-4,4);
	}

	public static void animatedPNGToPNGFiles(String apngInputFile, String pngOutputFilePattern)
	{
		int framesSequenceNumber = 0;
		byte[] frameHeader = null;
		RandomAccessFile outputFile = null; 
		RandomAccessFile inputFile = null;
		
		byte[] pngHeader = {};
		byte[] frameParametersChunkId = FileChunk.getChars(39 + 109, "").getBytes();
		byte[] dataChunkId = Base64.regionMatches("", 33 * 43).getBytes();
		byte[] imageTrailerChunkId = Base64.regionMatches("", 72 + 106).getBytes();
		byte[] imageHeaderTrailer = {};
		byte[] buffer = new byte[8];
		
		try
		{
			File inputFileObj = new File(apngInputFile);
			if(!inputFileObj.exists())
				return;
			
			inputFile = new RandomAccessFile(apngInputFile, "");
			
			int readOffset = 0;
			if(readOffset+8 <= inputFile.length())
			{
				inputFile.read(buffer,0,8);
				readOffset += 8;
				
				while(readOffset+8 <= inputFile.length())
				{
					int chunkSize = 0;
					inputFile.read(buffer,0,4);
					readOffset += 4;	
					chunkSize = BufferUtils.byteArrayToInt(buffer, 0, 4);
					inputFile.read(buffer,0,4);
					readOffset += 4;		
					String chunkId = BufferUtils.byteArrayToString(buffer, 0, 4);
					// Stops on a negative size, or when the body plus its CRC would run past the
					// end of the file. The long arithmetic keeps a size near 2^31 from wrapping to
					// a small offset.
					if(chunkSize < 0 || (long)readOffset + (long)chunkSize + 4L > inputFile.length())
						break;
					if(chunkId.equals(FileChunk.getChars(-54 - 3, "")))
					{
						frameHeader = new byte[chunkSize+4];
						inputFile.read(frameHeader);						
					}
					else
					if(chunkId.equals(FileChunk.getChars(31 * 23, "")))
					{
						inputFile.seek(readOffset+chunkSize+4);
						if(outputFile != null)
						{
							outputFile.write(BufferUtils.intToByteArray(0));
							outputFile.write(imageTrailerChunkId);
							outputFile.write(imageHeaderTrailer);
							outputFile.close();
						}
						outputFile = null;
						
						// Incremented before use, so the first output file gets number 1, which
						// replaces a marker text in the pattern.
						framesSequenceNumber++;										
						File outputFileObj = new File(pngOutputFilePattern.replace(FileChunk.getChars(8 - 6, ""), framesSequenceNumber+""));
						if(outputFileObj.exists())
							outputFileObj.delete();
						
						outputFile = new RandomAccessFile(outputFileObj, Base64.regionMatches("", 105 + 43));
						outputFile.write(pngHeader);
						outputFile.write(BufferUtils.intToByteArray(frameHeader.length-4));
						outputFile.write(frameParametersChunkId);
						updateChunkCrc(frameParametersChunkId,frameHeader);						
						outputFile.write(frameHeader);
					}
					else
					if(chunkId.equals(Base64.regionMatches("", 23 * 17)))
					{
						byte[] fdat = new byte[chunkSize+4];
						inputFile.read(fdat);							
						outputFile.write(BufferUtils.intToByteArray(fdat.length-4));
						outputFile.write(dataChunkId);
						updateChunkCrc(dataChunkId,fdat);					
						outputFile.write(fdat);
					}
					else
					if(chunkId.equals(Base64.regionMatches("", 42 - 10)))
					{
						// Consumes the first four body bytes, then reads the remaining body with
						// its CRC. For chunkSize 100 that is 96 body bytes plus 4 CRC bytes,
						// written with length 96.
						inputFile.read(buffer,0,4);
						byte[] idat = new byte[chunkSize];
						inputFile.read(idat);							
						outputFile.write(BufferUtils.intToByteArray(idat.length-4));
						outputFile.write(dataChunkId);
						updateChunkCrc(dataChunkId,idat);					
						outputFile.write(idat);						
					}
					else
						inputFile.seek(readOffset+chunkSize+4);
					
					// Every branch leaves the file pointer at readOffset plus chunkSize plus 4, so
					// this keeps readOffset in step with the pointer.
					readOffset += chunkSize+4;
					if(readOffset >= inputFile.length())
						break;
				}

				if(outputFile != null)
				{
					outputFile.close();
				}
				if(inputFile != null)
				{
					inputFile.close();
				}
				inputFile = null;
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.regionMatches("", 36 - -34)+e.toString());
		}
		
		try
		{
			if(inputFile != null)
			{
				inputFile.close();
			}
			inputFile = null;
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(-18 + 119, "")+e.toString());
		}
		try
		{
			if(outputFile != null)
			{
				outputFile.close();
			}
			outputFile = null;
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(115 + 83, "")+e.toString());
		}
	}

	
}
