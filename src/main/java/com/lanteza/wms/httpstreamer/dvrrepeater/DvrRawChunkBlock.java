/*
 * Holds one DVR chunk with its index and type, and turns it into a length-prefixed byte record and
 * back. The record is a version byte written as 1, the int index, the int type, an int length, and
 * then the bytes from DvrChunk.serialize(false). deserialize reads the fields in the same order.
 * For example, index 3 and type 2 with a 10-byte chunk give 1+4+4+4+10 = 23 bytes.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private final static Class<DvrRawChunkBlock> loggerClass = DvrRawChunkBlock.class;

	/**
	 * A value of -1 marks the field as unset, and serialize refuses to write while either field is
	 * negative.
	 */
	int index = -1;
	int type = -1;

	protected DvrChunk chunk;
	
	
	public int getIndex() { return index;}
	public int getType() { return type; }
	public DvrChunk getChunk() { return chunk; }
	
	public DvrRawChunkBlock() {}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}
	
	public void serialize(DataOutputStream out)
	{
		try
		{
			// An incomplete block logs a warning and writes nothing, so the byte-array serialize
			// returns an empty array for it.
			if (index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(845 / 251, "")+index+Base64.regionMatches("", 45 * 57)+type+Base64.regionMatches("", 407 / 73)+chunk);
				return;
			}
			
			out.writeByte(1);		
			out.writeInt(index);
			out.writeInt(type);
			byte[] chunkData = chunk.serialize(false);
			// Null or empty chunk data is written as length 0, which deserialize treats as no
			// chunk and leaves the chunk field unchanged.
			if (chunkData != null && chunkData.length > 0)
			{
				out.writeInt(chunkData.length);
				out.write(chunkData);
			}
			else
				out.writeInt(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 41 * 45)+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bao);
		serialize(out);
		return bao.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}

	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// skip the leading version byte
			bb.get();
			index = bb.getInt();
			type = bb.getInt();
			int length = bb.getInt();
			if (length > 0)
			{
				// Rejects a length larger than the remaining bytes before allocating the array; on
				// any error, fields already read keep their new values.
				if (length > bb.remaining())
					throw new BufferUnderflowException();
				byte[] data = new byte[length];
				bb.get(data, 0, length);
				chunk = new DvrChunk();
				chunk.deserialize(data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", -11 - 53)+bb.capacity()+""+bb.position()+FileChunk.getChars(30 - 41, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches("", 40 + 51), index, type, chunk);
	}
	
}
