/*
 * Wraps an existing AMFPacket with a UTC time. Size, data, type, source, sequence and timecode
 * calls are forwarded to the wrapped packet. The methods shown here use only the wrapped packet
 * and utcTime, not the state set up by super(). clone clones the wrapped packet and keeps the same
 * UTC time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
	/**
	 * This is the target of every forwarding method below, so setters called on the wrapper change
	 * this packet.
	 */
	private AMFPacket packet;
	/**
	 * A time value carried alongside the packet; it is never passed to the wrapped packet.
	 */
	private long utcTime;

	public DvrAMFPacket(AMFPacket packet, long utcTime)
	{
		super();
		this.packet = packet;
		this.utcTime = utcTime;
	}

	/**
	 * Only the wrapped packet is cloned; utcTime is a primitive and is copied by value.
	 */
	public AMFPacket clone()
	{
		return new DvrAMFPacket(this.packet.clone(), this.utcTime);
	}
	
	public long getUtcTime()
	{
		return utcTime;
	}

	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getSize() 
	{
		return packet.getSize();
	}
	
	public void setSize(int size)
	{
		packet.setSize(size);
	}

	public void truncatePacket(int len) 
	{
		packet.truncatePacket(len);
	}
	
	public int getMissing() 
	{
		return packet.getMissing();
	}

	public void setDataBuffer(ByteBuffer data) 
	{
		packet.setDataBuffer(data);
	}
	
	public void setDataBuffer(byte[] data) 
	{
		packet.setDataBuffer(data);
	}

	public int addData(byte[] data,int n,int len)
	{
		return packet.addData(data, n, len);
	}

	public int getType()
	{
		return packet.getType();
	}

	public void setType(int t)
	{
		packet.setType(t);
	}

	public int getSrc()
	{
		return packet.getSrc();
	}

	public void setSrc(int s)
	{
		packet.setSrc(s);
	}

	public long getTimecode()
	{
		return packet.getTimecode();
	}

	public void setTimecodes(long tc,long atc)
	{
		packet.setTimecodes(tc, atc);
	}

	public void setTimecode(long tc)
	{
		packet.setTimecode(tc);
	}

	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}

	public void setAbsTimecode(long atc)
	{
		packet.setAbsTimecode(atc);
	}

	public long getSeq()
	{
		return packet.getSeq();
	}

	public void setSeq(long seq)
	{
		packet.setSeq(seq);
	}
	
	public boolean isAudio()
	{
		return packet.isAudio();
	}
	
	public boolean isVideo()
	{
		return packet.isVideo();
	}

	public ByteBuffer getDataBuffer() 
	{
		return packet.getDataBuffer();
	}

	public byte[] getData() 
	{
		return packet.getData();
	}

	public int getFirstByte() 
	{
		return packet.getFirstByte();
	}
	
	public int getSecondByte() 
	{
		return packet.getSecondByte();
	}
	
    public int addDataEx(byte[] data,int n,int len,int srcpos)
    {
        return packet.addDataEx(data, n, len, srcpos);
    }
    
    /**
     * Passes seven values to a fixed format string, in this order: size, type, source, sequence,
     * absolute timecode, timecode and utcTime.
     */
    public String toString()
    {
        return String.format(Base64.regionMatches("",84 - 58),packet.getSize(),packet.getType(),packet.getSrc(),
				                packet.getSeq(),packet.getAbsTimecode(),packet.getTimecode(),utcTime);
    }

}
