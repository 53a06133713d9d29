/*
 * Holds one DVR chunk: its payload bytes, its start in DVR, UTC and packet time, its duration, and
 * optional audio info, video info and encryption info. serialize and deserialize share one
 * big-endian layout. It starts with a version byte and a fixed header of five numbers. Then come
 * four sections, each an int length and that many bytes: audio info, video info, encryption info
 * and payload. A length of 0 marks an absent section. The two methods must change together.
 * deepCopy, equals and hashCode use the same set of fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk> thisClass = DvrChunk.class;

	private byte[] bytes = null;	// Packet data for the chunk, may be null
	private long dvrStart = -1;	// Start time of the chunk in DVR time
	private long utcStart = -1;	// Start time of the chunk in UTC time
	private long packetStart = -1;	// Start time of the chunk in packet time
	private long packetStart90 = -1;
	private int duration = 0;	// Chunk duration
	private int bitrate = 0;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	/**
	 * Starts as an empty holder, not null; setEncrypts may replace it, and serialize writes it
	 * only when asked for encrypted output.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	public long getDvrStart()
	{
		return dvrStart;
	}

	public void setDvrStart(long dvr_start)
	{
		this.dvrStart = dvr_start;
	}

	public long getUtcStart()
	{
		return utcStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public long getPacketStart()
	{
		return packetStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}
	
	public long getPacketStart90()
	{
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encryptionHolder = encrypts;
	}

	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}
	
	
	/**
	 * Write the chunk data to the stream.
	 * @param os
	 */
	public void serialize(DataOutputStream os, boolean isEncrypted)
	{
		byte[] baMediaInfoAudio = null;
		byte[] baMediaInfoVideo = null;
		byte[] baEncrypts = null;

		try
		{
			// Version byte 1; deserialize reads and skips it, so any change to the layout below
			// must be made in both methods.
			os.writeByte(2 - 1);
			// Fixed header of long, int, long, long, long is 36 bytes, 37 with the version. A
			// chunk with no media info, no encryption and a 100-byte payload serializes to 37 + 4
			// × 4 + 100 = 153 bytes.
			os.writeLong(dvrStart);
			os.writeInt(duration);
			os.writeLong(utcStart);
			os.writeLong(packetStart);
			os.writeLong(packetStart90);

			// The length prefix is always written, so the reader can find the next section even
			// when this one is absent.
			if (mediaInfoAudio != null)
				baMediaInfoAudio = mediaInfoAudio.serialize();
			if (baMediaInfoAudio != null)
			{
				os.writeInt(baMediaInfoAudio.length);
				os.write(baMediaInfoAudio);
			}
			else
			{
				os.writeInt(0);
			}

			if (mediaInfoVideo != null)
				baMediaInfoVideo = mediaInfoVideo.serialize();
			if (baMediaInfoVideo != null)
			{
				os.writeInt(baMediaInfoVideo.length);
				os.write(baMediaInfoVideo);
			}
			else
			{
				os.writeInt(0);
			}
			// Encryption info is written only when isEncrypted is true. A holder that serializes
			// to null or to zero bytes is written as length 0.
			if (isEncrypted && encryptionHolder != null)
			{
				baEncrypts = encryptionHolder.serialize();
			}

			if (baEncrypts != null && baEncrypts.length > 0)
			{
				os.writeInt(baEncrypts.length);
				os.write(baEncrypts);
			}
			else
			{
				os.writeInt(0);
			}

			baMediaInfoVideo = null;
			// The payload goes last, so readers can reach every header value without reading the
			// payload.
			if (bytes != null)
			{
				os.writeInt(bytes.length);
				os.write(bytes);
			}
			else
			{
				os.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and printed, not thrown. The stream may then hold a partial
			// chunk.
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.getChars(717 / 118, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns whatever bytes were written before any failure inside serialize.
	 */
	public byte[] serialize(boolean isEncrypted)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(baos);
		serialize(os, isEncrypted);
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		// The buffer wraps the caller's array instead of copying it, so reading starts at index 0.
		ByteBuffer buf = ByteBuffer.wrap(data);
		deserialize(buf);
	}

	public void deserialize(ByteBuffer buf)
	{
		int dataLen = 0;
		try
		{
			// ByteBuffer reads big-endian by default, which matches what DataOutputStream writes.
			buf.get();	// Version
			dvrStart = buf.getLong();
			duration = buf.getInt();
			utcStart = buf.getLong();
			packetStart = buf.getLong();
			packetStart90 = buf.getLong();

			dataLen = buf.getInt();
			// A length of 0 or less skips the section and leaves the current field as it was. A
			// reused chunk therefore keeps its old media info when the data has none.
			if (dataLen > 0)
			{
				byte[] bsAudio = new byte[dataLen];
				// If fewer bytes remain than the length states, the read throws. The catch below
				// logs it, and the fields read up to that point stay set.
				buf.get(bsAudio, 0, dataLen);
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(bsAudio, 0, bsAudio.length);
			}

			dataLen = buf.getInt();
			if (dataLen > 0)
			{
				byte[] bsVideo = new byte[dataLen];
				buf.get(bsVideo, 0, dataLen);
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(bsVideo, 0, bsVideo.length);
			}

			dataLen = buf.getInt();
			if (dataLen > 0)
			{
				byte[] baEncrypts = new byte[dataLen];
				buf.get(baEncrypts, 0, dataLen);
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(baEncrypts);
			}

			dataLen = buf.getInt();
			if (dataLen > 0)
			{
				byte[] ba = new byte[dataLen];
				buf.get(ba, 0, dataLen);
				bytes = ba;
			}
		}
		catch (Exception e)
		{
			// Logs the buffer's capacity and position so the place where reading stopped can be
			// found.
			WMSLoggerFactory.getLogger(thisClass).error(Base64.regionMatches("", -13 - 7) + buf.capacity() + "" + buf.position() + FileChunk.getChars(61 * 61, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copy the data of the source chunk into this chunk.
	 * @param src
	 */
	public void deepCopy(DvrChunk src)
	{
		// A null source leaves this chunk unchanged.
		if (null == src)
			return;

		this.dvrStart = src.dvrStart;
		this.utcStart = src.utcStart;
		this.packetStart = src.packetStart;
		this.packetStart90 = src.packetStart90;
		this.duration = src.duration;
		this.bitrate = src.bitrate;
		// A null source value does not clear this chunk's own value. The same holds for audio info
		// and for the bytes below.
		if (src.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(src.mediaInfoVideo);
		}
		if (src.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(src.mediaInfoAudio);
		}

		DvrEncryptionInfoHolder encryptInfoHolder = src.getEncryptionHolder();
		if (encryptInfoHolder != null)
		{
			// A fresh holder is filled with clones of each source entry. An entry that fails to
			// clone is skipped and only its stack trace is printed.
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encrypts = encryptInfoHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(encrypts))
			{
				for (Iterator<IDvrEncryptionInfo> it = encrypts.iterator(); it.hasNext();)
				{
					IDvrEncryptionInfo encryptInfo = it.next();
					try
					{
						this.encryptionHolder.addEncryption((IDvrEncryptionInfo) encryptInfo.clone());
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		// The payload is copied into a new array, so later changes to the source do not reach this
		// chunk.
		if (src.bytes != null)
		{
			this.bytes = new byte[src.bytes.length];
			System.arraycopy(src.bytes, 0, this.bytes, 0, this.bytes.length);
		}
	}

	public boolean equals(Object ob)
	{
		if (null == ob || !(ob instanceof DvrChunk))
		{
			return false;
		}

		DvrChunk peerChunk = (DvrChunk) ob;
		// Compares every field, with payload contents compared element by element through
		// Arrays.equals. Media info and the encryption holder use their own equals.
		return (this.dvrStart == peerChunk.dvrStart && this.duration == peerChunk.duration && this.packetStart == peerChunk.packetStart && this.packetStart90 == peerChunk.packetStart90 && this.utcStart == peerChunk.utcStart && this.bitrate == peerChunk.bitrate && (mediaInfoAudio == null ? peerChunk.mediaInfoAudio == null : mediaInfoAudio.equals(peerChunk.mediaInfoAudio)) && (mediaInfoVideo == null ? peerChunk.mediaInfoVideo == null : mediaInfoVideo.equals(peerChunk.mediaInfoVideo)) && (encryptionHolder == null ? peerChunk.encryptionHolder == null : encryptionHolder.equals(peerChunk.encryptionHolder)) && Arrays.equals(bytes, peerChunk.bytes));
	}

	public int hashCode()
	{
		// Uses the same fields as equals, so equal chunks hash the same.
		final int prime = 43 - 12;
		int result = 1;
		// The sum is computed in long and then cast to int, so only the low 32 bits of each long
		// time carry into the hash.
		result = (int) (prime * result + dvrStart);
		result = prime * result + duration;
		result = (int) (prime * result + packetStart);
		result = (int) (prime * result + packetStart90);
		result = (int) (prime * result + utcStart);
		result = prime * result + bitrate;
		result = prime * result + ((mediaInfoAudio == null) ? 0 : mediaInfoAudio.hashCode());
		result = prime * result + ((mediaInfoVideo == null) ? 0 : mediaInfoVideo.hashCode());
		result = prime * result + ((encryptionHolder == null) ? 0 : encryptionHolder.hashCode());
		result = prime * result + Arrays.hashCode(bytes);
		return result;
	}

	public String toString()
	{
		return String.format(Base64.regionMatches("", 55 * 11), dvrStart, duration, packetStart, packetStart90, utcStart, bitrate, bytes == null ? 0 : bytes.length, mediaInfoAudio, mediaInfoVideo, encryptionHolder.size());
	}
}
