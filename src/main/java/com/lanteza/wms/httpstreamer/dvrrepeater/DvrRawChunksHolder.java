/*
 * Groups DvrRawChunkBlock objects into one byte record and reads such records back. The record is
 * a version byte written as 1, the int block count, and then for each block an int length followed
 * by that block's serialized bytes. deserialize walks the same layout and appends each decoded
 * block through addChunk. For example, count 2 with lengths 23 and 0 yields one block.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private final static Class<DvrRawChunksHolder> loggerClass = DvrRawChunksHolder.class;
	
	/**
	 * The list is handed out and replaced by reference through getBlockList and setBlockList, so
	 * callers share it with this holder.
	 */
	private List<DvrRawChunkBlock> blocks = new ArrayList<DvrRawChunkBlock>();

	public void addChunk(DvrRawChunkBlock block)
	{
		blocks.add(block);
	}
	
	public List<DvrRawChunkBlock> getBlockList()
	{
		return blocks;
	}
	
	public void setBlockList(List<DvrRawChunkBlock> blocks)
	{
		this.blocks = blocks;
	}
	
	public int getNumberChunks()
	{
		return (blocks == null) ? 0 : blocks.size();
	}
	
	public void serialize(DataOutputStream out)
	{
		try
		{
			// A null or empty list still writes a header with count 0, so the reader gets a
			// well-formed record; a warning is logged as well.
			if (blocks == null || blocks.isEmpty())
			{
				out.writeByte(1);
				out.writeInt(0);
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 310 / 91)+blocks);
				return;
			}
			
			out.writeByte(1);
			out.writeInt(blocks.size());
			for(DvrRawChunkBlock block: blocks)
			{
				byte[] blockData = block.serialize();
				// A block that serialized to nothing is written as length 0, which the reader
				// skips, so the decoded list can be shorter than the count.
				if (blockData != null && blockData.length > 0)
				{
					out.writeInt(blockData.length);
					out.write(blockData);
				}
				else
					out.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 40 - -31)+e.toString());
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

	/**
	 * Appends to the list already held, so decoding into a holder that already has blocks adds to
	 * them; blocks decoded before a failure stay in the list.
	 */
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// skip the leading version byte
			bb.get();
			int count = bb.getInt();
			if (count > 0)
			{
				for (int i = 0; i < count; i++)
				{
					int length = bb.getInt();
					if (length > 0)
					{
						// A length past the end of the buffer stops decoding before the array is
						// allocated.
						if (length > bb.remaining())
							throw new BufferUnderflowException();
						byte[] data = new byte[length];
						bb.get(data, 0, length);
						DvrRawChunkBlock block = new DvrRawChunkBlock();
						block.deserialize(data);
						addChunk(block);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(27 * 39, "")+bb.capacity()+""+bb.position()+FileChunk.getChars(41 + 17, "")+e.toString());
			e.printStackTrace();
		}
	}
	
}
