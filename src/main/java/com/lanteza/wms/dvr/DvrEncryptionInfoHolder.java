/*
 * Keeps an ordered list of IDvrEncryptionInfo records and converts it to and from a binary form: a
 * version byte, an int count, then for each record an int length followed by that record's own
 * serialized bytes. serialize(DataOutputStream) writes this layout, and serialize() gathers it
 * into a byte array. deserializeBase64 turns text into bytes through Base64.decode and hands them
 * to deserialize, which rebuilds each record through DvrEncryptionInfoFactory. Deserializing
 * appends to the current list rather than replacing it, so a caller who wants only the decoded
 * records should start from a new holder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder>	ownerClass = DvrEncryptionInfoHolder.class;

	private List<IDvrEncryptionInfo> encryptionList = new ArrayList<IDvrEncryptionInfo>();
	
	public DvrEncryptionInfoHolder()
	{
		
	}
	
 	public int size()
	{
		return CollectionUtils.size(encryptionList);
	}

 	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptionList);
	}
 	
	/**
	 * Linear scan that returns the first record whose type matches. If two records share a type,
	 * the later one is never returned. A null result means no match or an empty list.
	 */
	public IDvrEncryptionInfo getEncryption(int encryptionType)
	{
		if ((encryptionList != null) && (size() > 0))
		{
			for (IDvrEncryptionInfo encryptContainer : encryptionList)
			{
				if (encryptContainer.getEncryptionType() == encryptionType)
					return encryptContainer;
			}
		}
		return null;
	}
	
	/**
	 * Replaces the list with a new ArrayList filled from the argument, so later changes to the
	 * caller's list do not reach this holder.
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encryptions)
	{
		encryptionList = new ArrayList<IDvrEncryptionInfo>();
		encryptionList.addAll(encryptions);
	}
	
	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		encryptionList.add(encryption);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		encryptionList.addAll(encryptions);
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it alter what is later
	 * serialized.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encryptionList;
	}
	
	/**
	 * Must match the byte count serialize writes for a non-empty list: 1 version byte and 4 count
	 * bytes, then 4 length bytes per record plus that record's size. For two records of 10 and 6
	 * bytes this gives 5 + 14 + 10 = 29.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		if (CollectionUtils.size(encryptionList) > 0)
		{
			size = 1+4;

			for(IDvrEncryptionInfo encryptContainer : encryptionList)
			{
				size += 4 + encryptContainer.getSerializeSize();
			}
		}
		return size;
	}
	
	public void serialize(DataOutputStream daos)
	{
		try
		{
			// version 1
			daos.writeByte(1);
			
			int nLSize = CollectionUtils.size(encryptionList);
			daos.writeInt(nLSize);
			if (nLSize > 0)
			{
				for(IDvrEncryptionInfo encrypt : encryptionList)
				{
					byte[] b = encrypt.serialize();
					// A null record body is written as length 0. deserialize skips zero lengths,
					// so such a record is not restored on reading back.
					if (b != null)
					{
						daos.writeInt(b.length);
						daos.write(b);
					}
					else
						daos.writeInt(0);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.regionMatches("", 392 / 101)+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(new DataOutputStream(out));
		return out.toByteArray();
	}
	
	public void deserializeBase64(String strData)
	{
		try
		{
			if (StringUtils.isEmpty(strData))
				return;
			byte[] dataArray = Base64.decode(strData);
			if (ArrayUtils.isEmpty(dataArray))
				return;
			deserialize(dataArray);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.regionMatches("", 11 - 51)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}
	
	public void deserialize(ByteBuffer buf)
	{
		try
		{
			// version
			buf.get();
			
			int listSize = buf.getInt();
			if (listSize > 0)
			{
				for (int n=0; n<listSize; n++)
				{
					int encryptDataSize = buf.getInt();
					// Zero or negative lengths carry no body and are skipped without adding a
					// record.
					if (encryptDataSize > 0)
					{
						byte[] encryptDataBytes = new byte[encryptDataSize];
						buf.get(encryptDataBytes, 0, encryptDataSize);
						IDvrEncryptionInfo encryption = DvrEncryptionInfoFactory.deserialize(encryptDataBytes);
						addEncryption(encryption);
					}
				}
			}
		}
		catch (Exception e)
		{
			// A failure partway through, such as a buffer shorter than a declared length, is
			// logged with the buffer capacity and position. Records added before the failure stay
			// in the list.
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.regionMatches("", -42 - -33)+buf.capacity()+""+buf.position()+Base64.regionMatches("", 19 * 33)+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString()
	{
	    return String.format(Base64.regionMatches("", -40 - -57), FileChunk.getChars(1042 / 170, ""), CollectionUtils.size(encryptionList), encryptionList);
	}
	
}
