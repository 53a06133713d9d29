/*
 * Carries one DVR repeater control message and converts it to and from a framed byte form.
 * serialize writes a payload of type byte, timecode, sequence and stream name, then a body that
 * depends on the type. It optionally transforms that payload with an encryption key and prefixes a
 * four-byte header of 16-bit length, version and flags. deserialize reverses these steps with the
 * same key and rebuilds the manifest, entries, ranges, state or message that belongs to the type.
 * addEntriesToRepeaterHolders splits long entry lists across several holders, and
 * sniffForEncryption reads only the header's flags byte.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;
	
	/**
	 * Type codes written as the payload's first byte; deserialize reads a body only for types 4,
	 * 5, 6, 7 and 100, while 1, 2, 3 and 8 carry only the common fields.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int REPEATER_MSG = 100;
	public static final String PING_MSG = "";
	
	/**
	 * Copied into both the serialized result and the payload; in this class only deserialize
	 * assigns it, so holders built by the constructors send 0.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private IDvrManifest manifest = null;
	/**
	 * Starts as an empty string so that writeUTF in serialize has a value when no name was given.
	 */
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries = null;
	private DvrManifestEntryRangeGroup entryRanges = null;
	private DvrStreamStoreState state = null;
	
	/**
	 * Used by deserialize and the message factories, which fill the fields afterwards.
	 */
	public DvrRepeaterHolder()
	{
		this.versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}

	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return this.entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return this.manifestEntries;
	}
	
	/**
	 * Tests bit 0 of the fourth header byte, which serialize sets when a non-empty key was used.
	 * Buffers shorter than four bytes count as unencrypted, and an offset outside the array is
	 * logged and also reported as false.
	 */
	public static boolean sniffForEncryption(byte[] pdata, int boffset, int blen)
	{
		boolean isEncrypted = false;
		try
		{
			if (blen >= 4)
			{
				isEncrypted= (pdata[boffset+3] & 0x01) == 0x01;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 179) + e.toString());
			e.printStackTrace();
			isEncrypted = false;
		}
		
		return isEncrypted;
	}

	
	/**
	 * Returns a holder with default fields when blen is under 4 or the declared length exceeds the
	 * buffer, and null when any step throws, for example on a short stream, a failed decrypt or a
	 * bad body. The key must match the one given to serialize, because the payload passes through
	 * decryptPayload before any field is read.
	 */
	public static DvrRepeaterHolder deserialize(byte[] pdata, int boffset, int blen, String encryptionKey)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		int netlen = 0;
		try
		{
			if (blen >= 4)
			{
				int offset = 0;
				// Example: a 70000-byte payload is sent with length 4464 (70000 & 0xFFFF); the
				// 70004-byte message gives blen-4 = 70000, whose low 16 bits match 4464, so netlen
				// becomes 70000.
				netlen = BufferUtils.byteArrayToInt(pdata, boffset+offset, 2);offset+=2;
				// the length field holds the payload length modulo 65536: a longer payload fills the rest of the message
				if (blen-4 > 0xFFFF && ((blen-4) & 0xFFFF) == netlen)
					netlen = blen-4;
				if (netlen > blen-offset)
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 4) + netlen + "" + blen);
				}
				else
				{
					int version = BufferUtils.byteArrayToInt(pdata, boffset+offset, 1); offset+=1;
					byte flags = pdata[boffset+offset]; offset+=1;
					boolean isEncrypted= (flags & 0x01) == 0x01;

					byte[] nbdata = new byte[netlen];
					System.arraycopy(pdata, boffset+offset, nbdata, 0, netlen);
					
					// Whether the payload is decrypted depends only on the encryptionKey argument.
					nbdata = decryptPayload(nbdata, encryptionKey);
					
					ByteArrayInputStream bis = new ByteArrayInputStream(nbdata);
					DataInputStream dis = new DataInputStream(bis);
					
					// The read order must match the writes in serialize: type byte, timecode,
					// sequence, then the modified-UTF stream name.
					repeaterHolder.repeaterType = (int)dis.readByte();
					repeaterHolder.timecode = dis.readLong();
					repeaterHolder.sequence = dis.readLong();
					repeaterHolder.versionedStreamName = dis.readUTF();
					
					switch(repeaterHolder.repeaterType)
					{
						case REPEATER_START:
						case REPEATER_END:
						case REPEATER_RESET:
							break;	
						case REPEATER_INITIAL_MANIFEST:
						{
							// A length of 0 leaves the manifest null.
							int len = dis.readInt();
							if (len > 0)
							{
								byte[] manifestData = readBlock(dis, len);
								repeaterHolder.manifest = new DvrInternalManifest();
								repeaterHolder.manifest.deserialize(manifestData);
							}
							break;
						}
						case REPEATER_ADD_MANIFEST_ENTRIES:
						{
							// Reads a count followed by that many length-prefixed entries; an
							// entry with length 0 is counted but not added, and a count of 0
							// leaves manifestEntries null.
							int len = dis.readInt();
							if (len > 0)
							{
								List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
								for(int i=0;i<len;i++)
								{
									int ienlen = dis.readInt();
									if (ienlen > 0)
									{
										byte[] entryData = readBlock(dis, ienlen);
										DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryData);
										entries.add(entry);
									}
								}
								repeaterHolder.manifestEntries = entries;
							}
							break;						
						}
						case REPEATER_REMOVE_MANIFEST_ENTRIES:
						{
							// A length of 0 leaves entryRanges null.
							int len = dis.readInt();
							if (len > 0)
							{
								byte[] manifestData = readBlock(dis, len);
								repeaterHolder.entryRanges = new DvrManifestEntryRangeGroup();
								repeaterHolder.entryRanges.deserialize(manifestData);
							}
							break;
						}
						case REPEATER_STATE_INFO:
						{
							// A length of 0 leaves the state null.
							int len = dis.readInt();
							if (len > 0)
							{
								byte[] stateData = readBlock(dis, len);
								repeaterHolder.state = DvrStreamStoreState.deserialize(stateData);
							}
							break;
						}
						// Type 8 and any unlisted type stop after the common fields.
						case REPEATER_MSG:
							repeaterHolder.repeaterMessage = dis.readUTF();
							break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(851, "") + e.toString());
			repeaterHolder = null;
		}
		return repeaterHolder;
	}

	public static DvrRepeaterHolder deserialize(byte[] pdata, int boffset, int blen)
	{
		return deserialize(pdata, boffset, blen, null);
	}

	/**
	 * Rejects a negative length or one larger than the bytes left in the stream with EOFException,
	 * so a corrupt length fails before any array is allocated.
	 */
	private static byte[] readBlock(DataInputStream dis, int len) throws IOException
	{
		if (len < 0 || len > dis.available())
			throw new EOFException();
		byte[] data = new byte[len];
		dis.readFully(data);
		return data;
	}
	
	/**
	 * Builds a REPEATER_MSG holder with sequence 0 and an empty stream name; the overload below
	 * also sets the sequence.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		repeaterHolder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(repeaterMessage);
		return repeaterHolder;
	}

	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String repeaterMessage)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		repeaterHolder.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(repeaterMessage);
		repeaterHolder.sequence = sequence;
		return repeaterHolder;
	}

	/**
	 * Upper bound on entries in each REPEATER_ADD_MANIFEST_ENTRIES holder.
	 */
	private static final int MAX_REPEATER_HOLDER_ENTRIES = 100;

	/**
	 * Appends one holder per block of up to 100 entries, so for 250 entries i takes 0, 100 and
	 * 200, giving blocks of 100, 100 and 50. Each holder keeps a subList view of manifestEntries,
	 * so the source list must not be structurally changed while those holders are in use. A null
	 * or empty list adds nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries != null && !manifestEntries.isEmpty())
		{
			// Break added manifest entries into groups
			int mlen = manifestEntries.size();
			for(int i=0;i<mlen;i+=MAX_REPEATER_HOLDER_ENTRIES)
			{
				int endIndex = Math.min(i + MAX_REPEATER_HOLDER_ENTRIES, mlen);
				repeaterHolders.add(new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, manifestEntries.subList(i, endIndex)));
			}
		}
		
	}
	
	/**
	 * The type in the returned object becomes 9 for every type listed in the switch and stays the
	 * holder's own type otherwise, as with REPEATER_RESET, which also writes no body. If any step
	 * throws, the error is logged and the result comes back with only timecode and type set.
	 */
	public DvrRepeaterHolderSerialized serialize(String encryptionKey)
	{
		DvrRepeaterHolderSerialized repeaterHolderSerialized = new DvrRepeaterHolderSerialized();
		repeaterHolderSerialized.timecode = this.timecode;
		repeaterHolderSerialized.type = this.repeaterType;
		
		try
		{
			// Bit 0 of flags marks a transformed payload and is the bit sniffForEncryption tests.
			byte flags = 0x00;
			if (!StringUtils.isEmpty(encryptionKey))
				flags |= 0x01;
			
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(payload);

			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);	
			dos.writeUTF(versionedStreamName);
			
			switch(this.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_END:
					repeaterHolderSerialized.type = 9;
					break;
				case REPEATER_INITIAL_MANIFEST:
				{
					repeaterHolderSerialized.type = 9;
					if (this.manifest == null)
					{
						dos.writeInt(0);
					}
					else
					{
						byte[] manifestData = this.manifest.serialize(true);
						dos.writeInt(manifestData.length);
						dos.write(manifestData);
					}
					break;
				}
				case REPEATER_INITIAL_MANIFEST_END:
				{
					repeaterHolderSerialized.type = 9;
					break;
				}
				case REPEATER_ADD_MANIFEST_ENTRIES:
				{
					repeaterHolderSerialized.type = 9;
					if (this.manifestEntries == null || this.manifestEntries.isEmpty())
					{
						dos.writeInt(0);
					}
					else
					{
						// Each entry is written as its length and then its bytes, matching the
						// loop in deserialize.
						dos.writeInt(this.manifestEntries.size());
						for(DvrManifestEntry entry:this.manifestEntries)
						{
							byte[] entryData = entry.serialize();
							dos.writeInt(entryData.length);
							dos.write(entryData);
						}
					}
					break;
				}
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
				{
					repeaterHolderSerialized.type = 9;
					if (this.entryRanges == null)
					{
						dos.writeInt(0);
					}
					else
					{
						byte[] manifestData = this.entryRanges.serialize();
						dos.writeInt(manifestData.length);
						dos.write(manifestData);
					}
					break;
				}
				case REPEATER_STATE_INFO:
				{
					repeaterHolderSerialized.type = 9;
					if (this.state != null)
					{
						byte[] stateData = this.state.serialize();
						dos.writeInt(stateData.length);
						dos.write(stateData);
					}
					break;
				}
				
				case REPEATER_MSG:
					repeaterHolderSerialized.type = 9;
					dos.writeUTF(this.repeaterMessage);
					break;
			}
			
			// The header's length covers the transformed bytes, so the reader copies exactly these
			// before decrypting.
			byte[] bdata = encryptPayload(payload, encryptionKey);
						
			// build header
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(bos);
			ds.writeShort(bdata.length); // low 16 bits; the reader takes a longer length from the message size
			ds.writeByte(1); // version
			ds.writeByte(flags);
			ds.write(bdata);
			
			byte[] headerData = bos.toByteArray();
			int hlen = headerData.length;
			// The header array holds the whole message, header and payload together, so hoffset is
			// 0 and hlen is the full size.
			repeaterHolderSerialized.header = headerData;
			repeaterHolderSerialized.hoffset = 0;
			repeaterHolderSerialized.hlen = hlen;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(41, "") + e.toString());
			e.printStackTrace();
		}
		
		return repeaterHolderSerialized;
	}
	
	/**
	 * Returns the payload bytes unchanged when StringUtils.isEmpty reports the key empty,
	 * otherwise the result of the key-based transform; decryptPayload applies the inverse call
	 * after the same test.
	 */
	private static byte[] encryptPayload(ByteArrayOutputStream payload, String encryptionKey)
	{
		byte[] finalOutputData = null;
		if (!StringUtils.isEmpty(encryptionKey))
		{
			byte[] payloadData = payload.toByteArray();
			finalOutputData = CupertinoEncInfo.repeaterKeyToEncryptionKey(payloadData, encryptionKey);
		}
		else
		{
			finalOutputData = payload.toByteArray();
		}
		
		return finalOutputData;
	}

	private static byte[] decryptPayload(byte[] payloadData, String encryptionKey)
	{
		byte[] finalOutputData = null;
		if (!StringUtils.isEmpty(encryptionKey))
		{
			finalOutputData = CupertinoEncInfo.encryptionKeyToRepeaterKey(payloadData, encryptionKey);
		}
		else
		{
			finalOutputData = payloadData;
		}
		
		return finalOutputData;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName() {
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrStreamStoreState getState()
	{
		return state;
	}

	/**
	 * Maps each type constant to a display label, with one fallback label for any other value,
	 * including 0.
	 */
	public static String repeaterTypeToString(int repeaterType) {
		switch(repeaterType)
		{
			case REPEATER_START:
				return FileChunk.getChars(55, "");
			case REPEATER_END:
				return Base64.regionMatches("", 3009);
			case REPEATER_RESET:
				return FileChunk.getChars(-117, "");
			case REPEATER_INITIAL_MANIFEST:
				return Base64.regionMatches("", 3);
			case REPEATER_INITIAL_MANIFEST_END:
				return Base64.regionMatches("", 6);
			case REPEATER_ADD_MANIFEST_ENTRIES:
				return FileChunk.getChars(9, "");
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				return Base64.regionMatches("", 1505);
			case REPEATER_STATE_INFO:
				return Base64.regionMatches("", 100);
			case REPEATER_MSG:
				return FileChunk.getChars(6, "");
			default:
				return FileChunk.getChars(2091, "");
		}
	}

	/**
	 * The entry count is 0 when manifestEntries is null.
	 */
	@Override
	public String toString() {
		return String.format(Base64.regionMatches("", 703), sequence, timecode, DvrRepeaterHolder.repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, (manifestEntries == null ? 0 : manifestEntries.size()));
	}
}
