/*
 * Holds one parsed data entry of a hint packet and copies its payload into an RTP packet buffer.
 * dataSource picks which field group is meaningful: the immediate group (dataSize, data), the
 * sample group, or the sample-description group. QTHintEntries.parseEntry fills these fields, and
 * QTHintEntry adds up their sizes and calls fillPacket for each one. fillPacket copies inline
 * bytes, copies a slice of an in-memory sample array, or moves the media cursor to the referenced
 * sample and reads from the file at the sample's location plus offset.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

/**
 * Data entry of a Quicktime hint packet
 */
public class QTHintDataEntry
{
	/**
	 * The no-op default means an entry that was never parsed adds nothing to size, offset or
	 * packet content.
	 */
	public byte	dataSource=QTHintEntry.DATAMODE_NOOP;
	
	/* DATAMODE_IMMEDIATE */
	public int dataSize=0;
	/**
	 * This is a fixed 14-byte inline buffer; parseEntry clamps dataSize to its length, so
	 * fillPacket copies at most 14 bytes from it.
	 */
	public byte[] data=new byte[16-2];
	
	/* DATAMODE_SAMPLE */
	public byte trackRefIndex=0;
	public int length=0;
	/**
	 * This is zero-based, because parseEntry subtracts one from a positive stored value.
	 */
	public int sampleNumber=0;
	public int offset=0;
	public int bytesPerCompressionBlock=0;
	public int samplesPerCompressionBlock=0;

	/* DATAMODE_SAMPLEDESCRIPTION */
	public int sampleDescriptionIndex=0;
	public int reserved=0;

	
	public QTHintDataEntry()
	{
	}

	/**
	 * Returns the bytes this entry adds to the RTP payload: the inline count in immediate mode,
	 * the referenced length in both reference modes, and zero otherwise. QTHintEntry adds these
	 * values to its 12-byte header.
	 */
	public int getPacketSize()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return dataSize;			
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
			default:
				return 0;
		}		
	}

	/**
	 * Unlike getPacketSize, immediate mode counts zero here, so the result covers only bytes taken
	 * from referenced media and not bytes stored inside the entry.
	 */
	public int getDataSize()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return 0;			
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
			default:
				return 0;
		}		
	}

	public int getPacketOffset()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return 0;			
			case QTHintEntry.DATAMODE_SAMPLE:
				return offset;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return offset;
			default:
				return 0;
		}		
	}

	/**
	 * Copies this entry's payload into the packet buffer.
	 *
	 * @param packetData
	 * @param sampleData
	 * @param offset
	 * @param file
	 * @param mediaCursor
	 * @return number of bytes written
	 * @throws Exception
	 */
	public int fillPacket(byte[] packetData, byte[] sampleData, int offset, RandomAccessFile file,QTMediaCursor mediaCursor) throws Exception
	{
		int len=0;
		// The parameter offset is the write position in packetData, while this.offset is the read
		// position within the referenced sample.
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(data,0,packetData,offset, dataSize);
				len+=dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				try
				{
					// A negative track reference reads from the caller's sampleData instead of the
					// file; for example, trackRefIndex -1, this.offset 20 and length 100 copy
					// sampleData[20..119].
					if (trackRefIndex < 0)
					{
						System.arraycopy(sampleData,this.offset,packetData,offset, this.length);								
					}
					else
					{
						// Moves the cursor to the zero-based sample so that getFileLoc and getSize
						// describe it; the file read starts this.offset bytes into that sample.
						boolean isMoved = mediaCursor.moveToSample(sampleNumber);
						file.seek(mediaCursor.getFileLoc()+this.offset);
						int sampleSize=(int)mediaCursor.getSize();
						if(!isMoved)
						{
							throw(new Exception(FileChunk.getChars(446 / 128, "")));
						}
						// Rejects a slice that runs past the sample. With sampleSize 1000, offset
						// 950 and length 100, the long sum is 1050, which exceeds 1000, so an
						// exception is thrown before any read.
						if (length > sampleSize || length < 0 || this.offset < 0 || (long)this.offset + length > sampleSize)
						{
							throw(new Exception(Base64.regionMatches("", 9 * 45)+length+""+sampleSize));								
						}
						file.read(packetData,offset, this.length);											
					}
				}
				catch(Exception e)
				{
					// Errors in sample mode are printed and not rethrown, so the method still
					// returns normally.
					System.out.println(Base64.regionMatches("", 108 + 55)+e.toString());
				}
				// length is counted even when the copy above failed, so the caller's write
				// position still advances by the expected amount.
				len+=length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				// Sample-description mode always throws, so the caller gets no byte count from
				// this entry.
				throw((new Exception(FileChunk.getChars(-65 - 42, ""))));
		}
		return len;			
	}
	
	@Override
	public String toString()
	{
		StringBuffer dumpBuf = new StringBuffer();
		// Dumps the mode first and then only the fields that belong to that mode.
		dumpBuf.append(Base64.regionMatches("", 53 * 33)+dataSource+"\n");
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				dumpBuf.append(Base64.regionMatches("", 40 - -5)+dataSize+"\n");
				dumpBuf.append(FileChunk.getChars(63 * 19, "")+DebugUtils.formatBytesShort(data)+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				dumpBuf.append(FileChunk.getChars(-24 - 12, "")+trackRefIndex+"\n");
				dumpBuf.append(FileChunk.getChars(758 / 242, "")+length+"\n");
				dumpBuf.append(FileChunk.getChars(9 * 33, "")+sampleNumber+"\n");
				dumpBuf.append(FileChunk.getChars(-64 - -21, "")+offset+"\n");
				dumpBuf.append(Base64.regionMatches("", 25 - -26)+bytesPerCompressionBlock+"\n");
				dumpBuf.append(FileChunk.getChars(79 + 110, "")+samplesPerCompressionBlock+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				dumpBuf.append(Base64.regionMatches("", -29 - 39)+trackRefIndex+"\n");
				dumpBuf.append(Base64.regionMatches("", 1065 / 252)+length+"\n");
				dumpBuf.append(Base64.regionMatches("", 70 + 34)+sampleDescriptionIndex+"\n");
				dumpBuf.append(FileChunk.getChars(77 + 82, "")+offset+"\n");
				dumpBuf.append(Base64.regionMatches("", 34 + 114)+reserved+"\n");
				break;
		}
		return dumpBuf.toString();
	}
	
}
