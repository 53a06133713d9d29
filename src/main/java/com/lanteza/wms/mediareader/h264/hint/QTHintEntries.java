/*
 * Parses the packet table of one hint sample into a reusable array of QTHintEntry objects and
 * their data entries. parseEntry reads a packet count and sizes the array through setEntryCount.
 * For each packet it then reads the header fields, flags, an optional TLV block and a run of
 * 16-byte data entries, moving one shared buffer offset forward. The arrays only grow, so objects
 * are reused between calls and only the first entryCount entries hold current data.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

/*
 * The size of the entries array is adjusted at runtime
 * Size is entryCount = number of entries in the array
 */
public class QTHintEntries
{
	/**
	 * These bit masks are tested against the second flags byte of each packet.
	 */
	public static final int FLAG_ISRFRAME=0x0001;
	public static final int FLAG_ISBFRAME=0x0002;
	public static final int FLAG_HASTLV=0x0004;

	public int entryCount=0;
	public QTHintEntry[] hintEntries=null;
	
	public QTHintEntries()
	{
		hintEntries=new QTHintEntry[8];
		for(int index=0;index < hintEntries.length; index++)
			hintEntries[index]=new QTHintEntry();
	}
	
	/**
	 * Grows the entries array so it can hold entryCount entries.
	 */
	private final void growEntries()
	{
		// The array only grows; a smaller or negative count leaves it unchanged. For example, with
		// 8 slots and entryCount 10, a new 10-slot array keeps the 8 existing objects and adds 2
		// new ones.
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] newHintEntries=new QTHintEntry[entryCount];
			for(int index=0;index < newHintEntries.length; index++)
			{
				if (index < hintEntries.length)
					newHintEntries[index]=hintEntries[index];
				else
					newHintEntries[index]=new QTHintEntry();
			}
			hintEntries=newHintEntries;
		}
		
	}
	
	public void setEntryCount(int cnt)
	{
		entryCount=cnt;
		growEntries();
	}
	
	public void parseEntry(byte[] fileBuf,int fileOffset, int size)
	{
		// Fields are read in file order with bufOffset as the only cursor, so every branch must
		// advance it by exactly the bytes it consumes.
		int bufOffset=fileOffset;
		
		// The packet count is two bytes followed by two padding bytes, which is why the offset
		// advances by 4.
		int packetCount=BufferUtils.byteArrayToInt(fileBuf,bufOffset,2);
		bufOffset+=4; // packets + pad
		
		setEntryCount(packetCount);

		for(int index=0;index<packetCount;index++)
		{
			QTHintEntry hintEntry=hintEntries[index];
			
			hintEntry.relativeTransmissionTime=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,4);
			
			bufOffset+=4;

			// RTP header and payload data
			System.arraycopy(fileBuf,bufOffset, hintEntry.headerInfo,0,2); // V,P,X,CC,M,PT
			bufOffset+=2;
			hintEntry.headerInfo[0] |= 0x80; // set the RTP version bit

			hintEntry.seqNum=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,2);
			bufOffset+=2;
			
			/// hint stuff
			System.arraycopy(fileBuf,bufOffset, hintEntry.flags,0,2); 
			bufOffset+=2;

			// This is the number of data entries for the packet; setDataCount grows the packet's
			// array before the loop below indexes into it.
			int packetEntryCount=BufferUtils.byteArrayToInt(fileBuf,bufOffset,2);
			bufOffset+=2;
			hintEntry.setDataCount(packetEntryCount);
			
			// Quicktime Hint Flags
			hintEntry.hasTLV=(hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			hintEntry.isBFrame=(hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			hintEntry.isRFrame=(hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
			
			
			///  TLV stuff
			///- tlvCount+TLV: Tag+Value which is 4byte+4byteString+ByteData
			hintEntry.timecodeOffset=0;
			if (hintEntry.hasTLV)
			{
				// The total length includes its own 4 bytes, which is why size2 starts at 4.
				int totalTLVLength=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,4);
				bufOffset+=4;
				
				int tlvLength=0;
				int size2=4; // includes the 4-byte total length field
				byte[] tagBuf=new byte[4];
				do
				{
					tlvLength=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,4);
					// The loop stops on a length too small to hold its own 8-byte header or larger
					// than the rest of the buffer; in that case bufOffset stays at that length
					// field.
					if (tlvLength < 8 || tlvLength > fileBuf.length - bufOffset)
						break;
					bufOffset+=4;
					size2+=4;
					System.arraycopy(fileBuf,bufOffset,tagBuf,0,4);// tag name
					bufOffset+=4;
					size2+=4;
					if (new String(tagBuf).equals(FileChunk.getChars(72 + 30, "")))
					{
						// For the matching tag, the first four value bytes become timecodeOffset.
						hintEntry.timecodeOffset=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,4);
					}
					size2+=tlvLength-8;
					// Skips the value, because tlvLength includes the 8 header bytes. For example,
					// a total of 16 with one 12-byte TLV gives size2 = 4+4+4+4 = 16, and the loop
					// ends.
					bufOffset+=tlvLength-8; // 4-byte length + 4-byte name
				}
				while(size2 < totalTLVLength);
			}
			
			for(int index2=0;index2<packetEntryCount;index2++)
			{
				QTHintDataEntry hintDataEntry=hintEntry.dataEntries[index2];
				
				// Each known data entry takes 16 bytes: the source byte plus 15 mode-specific
				// bytes, and each case below consumes exactly 15. Any other mode consumes only the
				// source byte.
				hintDataEntry.dataSource=(byte)fileBuf[bufOffset];
				bufOffset++;
				
				switch (hintDataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_IMMEDIATE:
						// Reads a one-byte count, then clamps it to 0..14 so it fits the data
						// buffer.
						hintDataEntry.dataSize=(int)BufferUtils.byteArrayToShort(fileBuf,bufOffset,1);
						if (hintDataEntry.dataSize < 0)
							hintDataEntry.dataSize=0;
						else if (hintDataEntry.dataSize > hintDataEntry.data.length)
							hintDataEntry.dataSize=hintDataEntry.data.length;
						bufOffset+=1;
						
						// All 14 bytes are copied whatever dataSize is, which keeps the 16-byte
						// stride.
						System.arraycopy(fileBuf,bufOffset,hintDataEntry.data,0,14);						
						bufOffset+=14;
						break;
						
					case QTHintEntry.DATAMODE_SAMPLE:

						hintDataEntry.trackRefIndex=(byte)fileBuf[bufOffset];
						bufOffset++;
						hintDataEntry.length=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,2);
						bufOffset+=2;
						
						hintDataEntry.sampleNumber=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,4);
						bufOffset+=4;
						// Converts to zero-based for moveToSample; a stored 0 stays 0.
						if (hintDataEntry.sampleNumber > 0)
							hintDataEntry.sampleNumber-=1; // make sampleNumber 0-based

						hintDataEntry.offset=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,4);
						bufOffset+=4;

						hintDataEntry.bytesPerCompressionBlock=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,2);
						bufOffset+=2;
						
						hintDataEntry.samplesPerCompressionBlock=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,2);
						bufOffset+=2;
						break;
						
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:

						hintDataEntry.trackRefIndex=(byte)fileBuf[bufOffset];
						bufOffset++;
						
						hintDataEntry.length=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,2);
						bufOffset+=2;
						
						hintDataEntry.sampleDescriptionIndex=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,4);
						bufOffset+=4;

						hintDataEntry.offset=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,4);
						bufOffset+=4;

						hintDataEntry.reserved=(int)BufferUtils.byteArrayToInt(fileBuf,bufOffset,4);
						bufOffset+=4;
						
						break;
				}
				
			}
		}
		
	}
	
	@Override
	public String toString()
	{
		// Dumps the count and then each current entry with its index.
		StringBuffer dumpBuf = new StringBuffer();

		dumpBuf.append(FileChunk.getChars(52 - 55, "")+entryCount+"\n");
		for(int index=0; index< entryCount; index++)
		{
			dumpBuf.append(FileChunk.getChars(23 * 17, "")+index+"\n");
			dumpBuf.append(hintEntries[index].toString());
		}
		
		return dumpBuf.toString();
	}



}
