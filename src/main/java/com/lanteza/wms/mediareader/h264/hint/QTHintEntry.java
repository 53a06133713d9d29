/*
 * Represents one RTP packet described by a hint sample and writes that packet into a caller's byte
 * array. QTHintEntries.parseEntry fills the header fields and data entries. getPacketSize gives
 * the buffer space needed, which is 12 header bytes plus each data entry's payload. fillPacket
 * writes the header and then has each data entry append its bytes; the DATAMODE constants here
 * choose which field group QTHintDataEntry uses.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

/*
 * Quicktime hint packet
 */
public class QTHintEntry
{
	public static final byte DATAMODE_NOOP=0;
	public static final byte DATAMODE_IMMEDIATE=1;
	public static final byte DATAMODE_SAMPLE=2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION=3;
	
	/* size of dataEntries array determined at runtime */
	public QTHintDataEntry[] dataEntries=null;
	/**
	 * This is the number of current dataEntries; the array can be longer because it only grows.
	 */
	public int dataCount=0;
	
	public int relativeTransmissionTime=0; // time that packet should be transmitted 
	public int timecodeOffset=0;
	
	public byte[] headerInfo=new byte[2]; // V,P,X,CC,M,PT
	public int seqNum=0;	
	public byte[] flags=new byte[2];	
	public boolean hasTLV=false;
	public boolean isBFrame=false;
	public boolean isRFrame=false;
	
	
	public QTHintEntry()
	{
		// Starts with 8 reusable entries; setDataCount enlarges the array when a packet needs
		// more.
		dataEntries=new QTHintDataEntry[8];
		for(int index=0;index < dataEntries.length; index++)
			dataEntries[index]=new QTHintDataEntry();
	}
	
	/**
	 * Grows the data entries array so it can hold dataCount entries.
	 */
	private final void growDataEntries()
	{
		// Same grow-only rule as QTHintEntries: existing objects are kept and new slots are added
		// only past the old length.
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] newEntries=new QTHintDataEntry[dataCount];
			for(int index=0;index < newEntries.length; index++)
			{
				if (index < dataEntries.length)
					newEntries[index]=dataEntries[index];
				else
					newEntries[index]=new QTHintDataEntry();
			}
			dataEntries=newEntries;
		}
		
	}
	
	public void setDataCount(int cnt)
	{
		dataCount=cnt;
		growDataEntries();
	}
	
	public int getPacketSize()
	{
		// For example, 12 plus an immediate entry of 10 and a sample entry of 1200 gives 1222.
		int packetSize=12;
		for(int count=0;count<dataCount;count++)
			packetSize+=dataEntries[count].getPacketSize();
		return packetSize; // 12-byte RTP header plus data
	}

	/**
	 * 
	 * @return the first positive data entry offset, or 0
	 */
	public int getPacketOffset()
	{
		int packetOffset=0;
		for(int count=0;count<dataCount;count++)
		{
			int entryOffset=dataEntries[count].getPacketOffset();
			// Zero is skipped, so an immediate or no-op entry before a sample entry does not hide
			// that sample entry's offset.
			if (entryOffset > 0)
			{
				packetOffset=entryOffset;
				break;
			}
		}
		return packetOffset; 				
	}
	
	/**
	 * Writes the 12-byte header at offset: the two stored header bytes, a 16-bit sequence number,
	 * the timecode and the SSRC, each with the most significant byte first. The advanced offset
	 * stays local, so the caller learns the written size from getPacketSize.
	 */
	public void fillPacket(byte[] packetData, byte[] sampleData, int offset, long timecode, int ssrc, RandomAccessFile file, QTMediaCursor mediaCursor)
	{
		// RTP Header (12 bytes)
		// -- headerInfo, seqNum, timecode, ssrc
		System.arraycopy(headerInfo,0,packetData,offset, headerInfo.length);// RTP versions +..
		offset+=headerInfo.length;
		
		packetData[offset+0]=(byte)((seqNum>>8)& 0xFF); // seq#
		packetData[offset+1]=(byte)(seqNum & 0xFF);
		offset+=2;
		
		// timestamp
		packetData[offset+0]=(byte)((timecode>>24)& 0xFF);
		packetData[offset+1]=(byte)((timecode>>16)& 0xFF); 
		packetData[offset+2]=(byte)((timecode>>8)& 0xFF); 
		packetData[offset+3]=(byte)(timecode & 0xFF); 
		offset+=4;
		
		// ssrc
		packetData[offset+0]=(byte)((ssrc >> 24)& 0xFF);
		packetData[offset+1]=(byte)((ssrc >> 16)& 0xFF);
		packetData[offset+2]=(byte)((ssrc >> 8)& 0xFF);
		packetData[offset+3]=(byte)(ssrc & 0xFF);
		offset+=4;
		
		// Hint data stuff
		for(int count=0;count<dataCount;count++)
		{
			try
			{
				// A data entry that throws is reported and skipped, and offset does not advance
				// for it, so the next entry is written where that one would have gone.
				offset+=dataEntries[count].fillPacket(packetData,sampleData,offset,file,mediaCursor);
			}
			catch(Exception e)
			{
				System.out.println(FileChunk.getChars(674 / 212, "")+e.toString());
			}
		}
		
	}
	
	@Override
	public String toString()
	{
		StringBuffer dumpBuf = new StringBuffer();
		// Dumps the header fields and flags, then each current data entry with its index.
		dumpBuf.append(Base64.regionMatches("", 38 + 33)+relativeTransmissionTime+"\n");
		dumpBuf.append(FileChunk.getChars(1517 / 251, "")+ DebugUtils.formatBytesShort(headerInfo)+"\n");
		dumpBuf.append(FileChunk.getChars(7 * 5, "")+seqNum+"\n");
		dumpBuf.append(FileChunk.getChars(119 + 3, "")+ DebugUtils.formatBytesShort(flags)+"\n");
		dumpBuf.append(Base64.regionMatches("", 9 * 23)+hasTLV+"\n");
		dumpBuf.append(FileChunk.getChars(43 * 37, "")+isBFrame+"\n");
		dumpBuf.append(Base64.regionMatches("", 177 / 36)+isRFrame+"\n");
		dumpBuf.append(Base64.regionMatches("", -45 - -48)+timecodeOffset+"\n");
		dumpBuf.append(Base64.regionMatches("", 21 * 11)+dataCount+"\n");
		for(int index=0;index<dataCount;index++)
		{
			dumpBuf.append(Base64.regionMatches("", 55 - 15)+index+"\n");
			dumpBuf.append(dataEntries[index].toString());
		}
		return dumpBuf.toString();
	}
	
	
}
