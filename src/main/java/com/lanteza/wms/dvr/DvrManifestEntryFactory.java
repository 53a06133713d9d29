/*
 * Rebuilds manifest entries from the binary layout written by their serialize methods. It reads a
 * version byte and an int type, then picks a branch by type: 8, 9 and 18 give chunk entries, 999
 * codec entries, 0 metadata entries and 998 time-map entries. Each branch reads fields in the same
 * order the writer emits them. Packet and UTC times, and for type 998 a metadata index, are read
 * only when the version byte is above 1. Any read error is logged and null is returned, and an
 * unmatched type also returns null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory>	ownerClass = DvrManifestEntryFactory.class;
	
	public static DvrManifestEntry deserialize(byte[] data)
	{
		return DvrManifestEntryFactory.deserialize(ByteBuffer.wrap(data));
	}
	
	public static DvrManifestEntry deserialize(ByteBuffer buf)
	{
		try
		{
			DvrManifestEntry entry = null;
			
			int byteCount;
			DvrChunkArtifact dvrArtifact;
			DvrEncryptionInfoHolder encryptionsInfo;

			long dvrStart = 0, dvrStop = 0, packetTime = 0, utcTime = 0;
			int index = 0, type = 0;
			String artifact, container;

			// Version 1 data lacks packet and UTC times, so these stay 0.
			byte machineVer = buf.get();
		
			type = buf.getInt();
			switch (type)
			{
				case 8:
				case 9:
				case 18:
					index = buf.getInt();
					dvrStart = buf.getLong();
					dvrStop = buf.getLong();

					if (machineVer > 1)
					{
						packetTime = buf.getLong();
						utcTime = buf.getLong();
					}
					
					// Strings are stored as an int byte count followed by raw bytes, and a count
					// of 0 leaves the string null.
					byteCount = buf.getInt();
					container = null;
					
					if (byteCount > 0)
					{
						byte[] stringBytes = new byte[byteCount];
						buf.get(stringBytes, 0, byteCount);
						// new String(byte[]) decodes with the platform default charset.
						container = new String(stringBytes);
					}
					
					byteCount = buf.getInt();
					artifact = null;
					
					if (byteCount > 0)
					{
						byte[] stringBytes = new byte[byteCount];
						buf.get(stringBytes, 0, byteCount);
						artifact = new String(stringBytes);
					}
					
					// The size int is always present, even when no artifact was written.
					int size = buf.getInt();
					
					// An artifact is built only when both strings were non-empty. This matches the
					// three zero ints a writer emits for a missing artifact.
					if (container != null && artifact != null)
						dvrArtifact = new DvrChunkArtifact(container, artifact, size);
					else
						dvrArtifact = null;
					
					encryptionsInfo = null;
					
					// The encryption block has its own version byte and count, which
					// DvrEncryptionInfoHolder parses.
					byteCount = buf.getInt();
					if (byteCount > 0)
					{
						byte[] stringBytes = new byte[byteCount];
						buf.get(stringBytes, 0, byteCount);
						encryptionsInfo = new DvrEncryptionInfoHolder();
						encryptionsInfo.deserialize(stringBytes);
					}
					
					entry = new DvrManifestChunkEntry(type, index, dvrStart, dvrStop, packetTime, utcTime, dvrArtifact, encryptionsInfo);
					
					break;
					
				// Codec entries store no stop time; the constructor sets stop equal to start.
				case 999:
					index = buf.getInt();
					dvrStart = buf.getLong();

					if (machineVer > 1)
					{
						packetTime = buf.getLong();
						utcTime = buf.getLong();
					}
					
					// Video is read before audio, the order DvrManifestCodecEntry.serialize uses,
					// even though the constructor takes audio first.
					MediaCodecInfoVideo videoCodecInfo = null;
					byteCount = buf.getInt();
					if (byteCount > 0)
					{
						byte[] stringBytes = new byte[byteCount];
						buf.get(stringBytes, 0, byteCount);
						videoCodecInfo = new MediaCodecInfoVideo();
						videoCodecInfo.deserialize(stringBytes,0,byteCount);
					}
					
					MediaCodecInfoAudio audioCodecInfo = null;
					byteCount = buf.getInt();
					if (byteCount > 0)
					{
						byte[] stringBytes = new byte[byteCount];
						buf.get(stringBytes, 0, byteCount);
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.deserialize(stringBytes,0,byteCount);
					}
					
					entry = new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, audioCodecInfo, videoCodecInfo);
					
					break;
					
				case 0:
					index = buf.getInt();
					dvrStart = buf.getLong();
					
					if (machineVer > 1)
					{
						packetTime = buf.getLong();
						utcTime = buf.getLong();
					}
					
					byteCount = buf.getInt();
					container = null;
					
					if (byteCount > 0)
					{
						byte[] stringBytes = new byte[byteCount];
						buf.get(stringBytes, 0, byteCount);
						container = new String(stringBytes);
					}
					
					byteCount = buf.getInt();
					artifact = null;
					
					if (byteCount > 0)
					{
						byte[] stringBytes = new byte[byteCount];
						buf.get(stringBytes, 0, byteCount);
						artifact = new String(stringBytes);
					}
					
					size = buf.getInt();
					
					if (container != null && artifact != null)
						dvrArtifact = new DvrChunkArtifact(container, artifact, size);
					else
						dvrArtifact = null;
					
					// A type 0 entry is created only when the metadata block is non-empty. With a
					// zero count, entry stays null and null is returned.
					byteCount = buf.getInt();
					if (byteCount > 0)
					{
				    	byte [] onMetadataBytes = new byte [byteCount];
						buf.get(onMetadataBytes, 0, byteCount);
						
						entry = new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, dvrArtifact, onMetadataBytes);
					}
					
					break;
					
				case 998:
					index = buf.getInt();
					dvrStart = buf.getLong();
					
					// metaIndex stays 0 for version 1 data. In later versions it is read before
					// the packet and UTC times.
					int metaIndex = 0;
					if (machineVer > 1)
					{
						metaIndex = buf.getInt();
						packetTime = buf.getLong();
						utcTime = buf.getLong();
					}
					
					TimeMapRecord timeMapRecord = null;
					
			    	byteCount = buf.getInt();
			    	if (byteCount > 0)
			    	{
				    	byte [] timeMapBytes = new byte [byteCount];
						buf.get(timeMapBytes, 0, byteCount);
						
						timeMapRecord = new TimeMapRecord();
						timeMapRecord.deserialize(timeMapBytes,0,byteCount);
			    	}

			    	// The entry is created even when no time-map bytes were present, and it then
			    	// holds a null record.
			    	entry = new DvrManifestTimeMapEntry(index, metaIndex, dvrStart, packetTime, utcTime, timeMapRecord);
					
					break;
			}
			// Types that match no case fall through the switch and return null.
			return entry;
		}
		catch (Exception e)
		{
			// A short buffer surfaces as an exception from the ByteBuffer reads, which is logged
			// here and turned into a null result.
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.regionMatches("", 15 - 3)+e.toString());
			e.printStackTrace();
		}
		
		return null;
	}

}
