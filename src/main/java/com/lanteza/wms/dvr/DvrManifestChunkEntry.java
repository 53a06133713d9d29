/*
 * Manifest entry for a stored chunk: besides the common timing fields it carries an optional
 * DvrChunkArtifact and an optional DvrEncryptionInfoHolder. serialize writes a version byte, type,
 * index and the four timing longs. It then writes the artifact's container and artifact strings
 * with int lengths plus an int size, and the encryption holder as an int length and its bytes.
 * DvrManifestEntryFactory reads this order back for types 8, 9 and 18. getManifestRepresentation
 * joins the shared prefix, the stop time, and the artifact and encryption lines; each of these
 * lines is empty when its value is absent.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry>	ownerClass = DvrManifestChunkEntry.class;

	protected DvrChunkArtifact					artifact;
	protected DvrEncryptionInfoHolder			encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		this(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrStart, dvrStop, packetTime, utcTime);

		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public void serialize(DataOutputStream daos)
	{
		try
		{
			daos.writeByte(SERIALIZE_CURRENT_VERSION);
			daos.writeInt(type);
			daos.writeInt(index);
			daos.writeLong(dvrStart);
			daos.writeLong(dvrStop);
			daos.writeLong(packetTime);
			daos.writeLong(utcTime);

			// A missing artifact is written as three zero ints (container length, artifact length,
			// size). The factory reads zero lengths as null strings and then builds no artifact.
			if (artifact != null)
			{
				daos.writeInt(artifact.container.length());
				// writeBytes emits one byte per char, and the prefix is the char count, so the
				// length matches the bytes written only for names of single-byte characters.
				daos.writeBytes(artifact.container);
				daos.writeInt(artifact.artifact.length());
				daos.writeBytes(artifact.artifact);
				daos.writeInt(artifact.size);
			}
			else
			{
				daos.writeInt(0);
				daos.writeInt(0);
				daos.writeInt(0);
			}

			// Encryptions are nested as the holder's own versioned bytes behind an int length. A
			// null holder writes length 0, which the factory reads back as no holder.
			if (encryptions != null)
			{
				byte[] b = encryptions.serialize();
				daos.writeInt(b.length);
				daos.write(b);
			}
			else
			{
				daos.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.regionMatches("", 743 / 225)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String strStopLine = String.format(FileChunk.getChars(127 + 109, ""), FileChunk.getChars(873 / 163, ""), dvrStop);
		String strArtifactsLine = getArtifactsTextRepresentation();
		String strEncryptions = getEncryptionsTextRepresentation();

		return getCommonInitialTextRepString() + strStopLine + strArtifactsLine + strEncryptions + FileChunk.getChars(82 - 51, "");
	}
	
	protected String getEncryptionsTextRepresentation()
	{
		String strEncryptionsLine = "";
		// An empty holder adds no text, so this line appears only when at least one record exists.
		// The holder's serialized bytes are passed through Base64.encodeBytes.
		if ((encryptions != null) && (!encryptions.isEmpty()))
		{
			strEncryptionsLine = String.format(Base64.regionMatches("", 97 + 35), Base64.regionMatches("", 667 / 159), Base64.encodeBytes(encryptions.serialize()));
		}
		return strEncryptionsLine;
	}

	protected String getArtifactsTextRepresentation()
	{
		String strArtifactsLine = "";
		if (artifact != null)
		{
			strArtifactsLine = String.format(Base64.regionMatches("", 57 + 60), Base64.regionMatches("", -33 - 50), artifact.size, FileChunk.getChars(46 - 4, ""), artifact.artifact);
		}
		return strArtifactsLine;
	}

	@Override
	public String toString()
	{
	    // The logged duration is dvrStop minus dvrStart, the same value getDuration returns.
	    return String.format(FileChunk.getChars(865 / 137, ""), Base64.regionMatches("", 106 - 91), type, index, dvrStart, dvrStop, dvrStop - dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
	}
}
