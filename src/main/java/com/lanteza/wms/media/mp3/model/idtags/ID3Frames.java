/*
 * Keeps ID3v2 frames keyed by each frame's getMapIdStr value, so a frame with an existing key
 * replaces the old one, and writes them out as tag bytes. Every map access holds lock, which
 * getLock exposes so callers can group several calls; the serializing methods re-enter it, which
 * Java's synchronized allows. serialize sizes its array from getSize, then writes an optional
 * header, the frames in HashMap iteration order and an optional footer.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	/**
	 * 1024 is 0x0400, written as the two version bytes of header and footer.
	 */
	public static final int ID3HEADER_VERSION = 1024;
	public static final int ID3HEADER_SIZE = 10;
	public static final int ID3FOOTER_SIZE = 10;
	
	public static final int ID3HEADERFLAGS_DEFAULT = 0x00;
	public static final int ID3HEADERFLAGS_UNSYNC = 0x80;
	public static final int ID3HEADERFLAGS_EXTENDED = 0x40;
	public static final int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;
	public static final int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;
	
	private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();
	
	private Object lock = new Object();
	
	public ID3Frames()
	{}

	public Object getLock()
	{
		return lock;
	}
	
	public void clear()
	{
		synchronized(lock)
		{
			frames.clear();
		}
	}
	
	public boolean isEmpty()
	{
		boolean r = false;
		synchronized(lock)
		{
			r = frames.size() <= 0;
		}
		return r;
	}
	
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frames.put(frame.getMapIdStr(),frame);
		}
	}

	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			return frames.remove(frame.getMapIdStr());
		}
	}
	
	/**
	 * Returns a snapshot; changing the list leaves the held frames alone.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> list = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			list.addAll(frames.values());
		}
		return list;
	}
	
	public List<String> getFrameMapIds()
	{
		List<String> list = new ArrayList<String>();
		synchronized(lock)
		{
			list.addAll(frames.keySet());
		}
		return list;		
	}
	
	public int getSize()
	{
		int s = 0;
		synchronized(lock)
		{
			for(IID3V2Frame f : frames.values())
			{
				s += f.getSize();
			}
		}
		return s;
	}
	
	/**
	 * The buffer needs getSize() bytes from offset; if a frame throws, the loop stops and the
	 * bytes written so far are returned.
	 */
	public int serializeTags(byte[] buffer, int offset)
	{
		int len = 0;
		synchronized(lock)
		{
			try
			{
				for(IID3V2Frame f : frames.values())
				{
					len += f.serialize(buffer, offset+len);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.regionMatches("", 41 * 31)+e.toString());
			}
		}
		return len;
	}
	
	/**
	 * Writes 10 bytes: 3 identifier bytes, 2 version bytes, the low byte of flags and size in 4
	 * bytes via ID3V2Utils.intToByteArraySafeSync; serialize passes getSize(), so size counts
	 * frame bytes only, not header or footer.
	 */
	public static int serializeHeader(byte[] buffer, int offset, int flags, int size)
	{
		int len = 0;
		try
		{
	        // header
			System.arraycopy(FileChunk.getChars(41 * 49, "").getBytes(), 0, buffer, offset + len, 3);
			len += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, offset + len, 2);
			len += 2;
			buffer[offset + len] = (byte) (flags & 0xff);
			len++;
			ID3V2Utils.intToByteArraySafeSync(size, buffer, offset+len, 4);
			len += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.regionMatches("", 104 + 72)+e.toString());
		}
        return len;
	}

	/**
	 * Same 10-byte layout as the header with its own identifier.
	 */
	public static int serializeFooter(byte[] buffer, int offset, int flags, int size)
	{
		int len = 0;
		try
		{
	        // footer
			System.arraycopy(FileChunk.getChars(197 / 43, "").getBytes(), 0, buffer, offset + len, 3);
			len += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, buffer, offset + len, 2);
			len += 2;
			buffer[offset + len] = (byte) (flags & 0xff);
			len++;
			ID3V2Utils.intToByteArraySafeSync(size, buffer, offset+len, 4);
			len += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(24 - -40, "")+e.toString());
		}
        return len;
	}
	
	public byte[] serialize()
	{
		return serialize(false,false,ID3HEADERFLAGS_DEFAULT);
	}
	
	public byte[] serialize(boolean addHeader, boolean addFooter, int flags)
	{
		byte[] b = null;
		synchronized(lock)
		{
			try
			{
				// A footer forces the footer-present flag, so the header written next announces it
				// too.
				if (addFooter)
					flags |= ID3HEADERFLAGS_FOOTERPRESENT;
				int size = getSize();
				b = new byte[size+(addHeader ? ID3HEADER_SIZE : 0)+(addFooter ? ID3FOOTER_SIZE : 0)];
				int offset = 0;
				
				if(addHeader)
					offset += serializeHeader(b, offset, flags, size);
				
				offset += serializeTags(b, offset);
				
				if (addFooter)
					offset += serializeFooter(b, offset, flags, size);
			}
			catch(Exception e)
			{
				// After logging, the array is still returned, possibly partly filled, or null if
				// allocation failed.
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(-35 - 55, "")+e.toString());
				e.printStackTrace();
			}
		}
		return b;
	}
	
	
	
}
