/*
 * Carries one step of a live Smooth Streaming track between servers and converts it to bytes and
 * back. serialize writes a two-byte length, then a fixed block of version, kind, content type,
 * sequence, fragment id and start/end times, then kind-specific fields, and puts bulky sample or
 * header bytes in a separate data array. deserialize reads the same layout from one buffer in
 * which the data bytes directly follow the header. Each write helper must match its read
 * counterpart field for field, because field order alone defines the format. Only kinds with named
 * constants carry extra fields; any other kind is just the fixed block.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// one step of a live track for repeaters: fragment start (1), sample (2), header (3), end (4), clear (5),
// PlayReady key info (6) or a repeater message (100); sent as a header block followed by its data bytes
public class SmoothStreamingRepeaterHolder
{
	public static final int REPEATER_MEDIAPACKET = 2;
	public static final int REPEATER_HEADER = 3;
	public static final int REPEATER_PLAYREADY = 6;
	public static final int REPEATER_MSG = 100;

	private int repeaterType = 0;
	private int type = 0;
	private long sequence = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	/**
	 * Builds a message holder. All other fields stay zero or null, so its timecode is 0 and it
	 * serializes to the fixed block plus the string.
	 */
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.repeaterMessage = repeaterMessage;
		return holder;
	}

	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized hSer = new SmoothStreamingRepeaterHolderSerialized();
		// getTimecode is in 100 ns units, so dividing by 10000 gives milliseconds; for example,
		// 2000000000 becomes 200000. The content type is always set to video, whatever the track.
		hSer.timecode = getTimecode() / 10000;
		hSer.type = IVHost.CONTENTTYPE_VIDEO;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			// Placeholder for the length prefix, overwritten below once the header size is known.
			out.writeShort(0);
			// Format version byte; deserialize reads and discards it.
			out.writeByte(1);
			out.writeByte(repeaterType);
			out.writeByte(type);
			out.writeLong(sequence);
			out.writeLong(fragmentId);
			out.writeLong(startTime);
			out.writeLong(endTime);

			byte[] data = null;
			switch (repeaterType)
			{
				case REPEATER_MEDIAPACKET:
					// Packet metadata goes in the header and the payload bytes become the data
					// part; mediaPacket must be non-null for this kind.
					out.writeByte(mediaPacket.getType());
					out.writeLong(mediaPacket.getTimecode());
					out.writeInt(mediaPacket.getCTTS());
					out.writeInt(mediaPacket.getFrameType());
					data = mediaPacket.getFragmentList().toByteArray();
					break;
				case REPEATER_HEADER:
					// Media info is written only for audio or video content types, and deserialize
					// branches on the same type, so both sides must agree on it; fragmentHeader
					// must be set for this kind.
					if (type == IVHost.CONTENTTYPE_AUDIO)
						writeMediaInfoAudio(out, mediaInfoAudio);
					else if (type == IVHost.CONTENTTYPE_VIDEO)
						writeMediaInfoVideo(out, mediaInfoVideo);
					IPacketFragment headerData = fragmentHeader.getHeaderData();
					data = new byte[headerData.getLen()];
					// Copies only the header's window of its buffer, so the data part starts at
					// offset 0.
					System.arraycopy(headerData.getBuffer(), headerData.getOffset(), data, 0, data.length);
					break;
				case REPEATER_PLAYREADY:
					// A null key info is written as length -1 and read back as null.
					writeBytes(out, playReadyKeyInfo == null ? null : playReadyKeyInfo.serialize());
					break;
				case REPEATER_MSG:
					// writeUTF cannot take null, so a missing message is sent as an empty string
					// and comes back as "" rather than null.
					out.writeUTF(repeaterMessage == null ? "" : repeaterMessage);
					break;
			}

			byte[] header = baos.toByteArray();
			// The prefix counts the bytes after itself. With no kind-specific fields that is
			// 1+1+1+4*8 = 35, so the first two bytes are 0x00 0x23. Only 16 bits are kept, so the
			// header after the prefix must stay under 65536 bytes to parse back.
			int len = header.length - 2;
			header[0] = (byte)(len >> 8);
			header[1] = (byte)len;
			hSer.header = header;
			hSer.hoffset = 0;
			hSer.hlen = header.length;
			// Kinds without a data payload leave the data fields at their defaults.
			if (data != null)
			{
				hSer.data = data;
				hSer.doffset = 0;
				hSer.dlen = data.length;
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; the caller still gets hSer, filled as far as serialization
			// got.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(e.toString());
		}
		return hSer;
	}

	public static SmoothStreamingRepeaterHolder deserialize(byte[] buf, int offset, int len)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			// Big-endian 16-bit header length, masked to avoid sign extension; len covers the
			// prefix, the header and the data.
			int headerLen = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
			int dataOffset = offset + 2 + headerLen;
			// Whatever follows the header is the data part; a negative remainder means the buffer
			// is shorter than the declared header.
			int dataLen = len - 2 - headerLen;
			if (dataLen < 0)
				throw new IOException();
			// The stream is bounded to the header, so reading past it throws EOFException and the
			// whole holder is discarded.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf, offset + 2, headerLen));
			in.readByte();
			holder.repeaterType = in.readByte() & 0xFF;
			// type is read as a signed byte, unlike repeaterType, so only values up to 127
			// round-trip unchanged.
			holder.type = in.readByte();
			holder.sequence = in.readLong();
			holder.fragmentId = in.readLong();
			holder.startTime = in.readLong();
			holder.endTime = in.readLong();

			switch (holder.repeaterType)
			{
				case REPEATER_MEDIAPACKET:
					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					mediaPacket.setType(in.readByte());
					mediaPacket.setTimecode(in.readLong());
					mediaPacket.setCTTS(in.readInt());
					mediaPacket.setFrameType(in.readInt());
					// All data bytes are copied into one fragment, so the rebuilt packet holds a
					// single fragment that is independent of buf.
					mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(copy(buf, dataOffset, dataLen)));
					holder.mediaPacket = mediaPacket;
					break;
				case REPEATER_HEADER:
					if (holder.type == IVHost.CONTENTTYPE_AUDIO)
						holder.mediaInfoAudio = readMediaInfoAudio(in);
					else if (holder.type == IVHost.CONTENTTYPE_VIDEO)
						holder.mediaInfoVideo = readMediaInfoVideo(in);
					holder.fragmentHeader = new SmoothStreamingFragmentHeader();
					holder.fragmentHeader.setHeaderData(new PacketFragment(copy(buf, dataOffset, dataLen)));
					break;
				case REPEATER_PLAYREADY:
					holder.playReadyKeyInfo = readPlayReadyKeyInfo(readBytes(in));
					break;
				case REPEATER_MSG:
					holder.repeaterMessage = in.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			// Any parse failure, including a short buffer, yields null rather than a partial
			// holder.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(e.toString());
			holder = null;
		}
		return holder;
	}

	private static byte[] copy(byte[] buf, int offset, int len)
	{
		// Detached copy, so later changes to buf do not reach the holder.
		byte[] ret = new byte[len];
		System.arraycopy(buf, offset, ret, 0, len);
		return ret;
	}

	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException
	{
		// Length -1 encodes null, which keeps it distinct from an empty array; an empty array
		// writes 0 and reads back as a zero-length array.
		out.writeInt(bytes == null ? -1 : bytes.length);
		if (bytes != null)
			out.write(bytes);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException
	{
		int len = in.readInt();
		// Any negative length, not only -1, is read as null.
		if (len < 0)
			return null;
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		return bytes;
	}

	private static void writeString(DataOutputStream out, String str) throws IOException
	{
		// A presence flag precedes the string so that null survives the round trip, which writeUTF
		// alone cannot do.
		out.writeBoolean(str != null);
		if (str != null)
			out.writeUTF(str);
	}

	private static String readString(DataInputStream in) throws IOException
	{
		return in.readBoolean() ? in.readUTF() : null;
	}

	private static void writeMediaInfoAudio(DataOutputStream out, SmoothStreamingMediaInfoAudio info) throws IOException
	{
		// The leading flag lets a null info round-trip; the field order here must match
		// readMediaInfoAudio exactly.
		out.writeBoolean(info != null);
		if (info == null)
			return;
		out.writeInt(info.getAudioBitrate());
		writeString(out, info.getAudioFourCC());
		out.writeInt(info.getAudioSamplingRate());
		out.writeInt(info.getAudioChannels());
		out.writeInt(info.getAudioBitsPerSample());
		out.writeInt(info.getAudioPacketSize());
		writeString(out, info.getAudioTag());
		writeBytes(out, info.getAudioWaveFormatEx());
		out.writeLong(info.getAudioTrackDuration());
	}

	private static SmoothStreamingMediaInfoAudio readMediaInfoAudio(DataInputStream in) throws IOException
	{
		if (!in.readBoolean())
			return null;
		SmoothStreamingMediaInfoAudio info = new SmoothStreamingMediaInfoAudio();
		info.setAudioBitrate(in.readInt());
		info.setAudioFourCC(readString(in));
		info.setAudioSamplingRate(in.readInt());
		info.setAudioChannels(in.readInt());
		info.setAudioBitsPerSample(in.readInt());
		info.setAudioPacketSize(in.readInt());
		info.setAudioTag(readString(in));
		info.setAudioWaveFormatEx(readBytes(in));
		info.setAudioTrackDuration(in.readLong());
		return info;
	}

	private static void writeMediaInfoVideo(DataOutputStream out, SmoothStreamingMediaInfoVideo info) throws IOException
	{
		// Same flag-then-fields scheme as the audio writer; the order must match
		// readMediaInfoVideo.
		out.writeBoolean(info != null);
		if (info == null)
			return;
		out.writeInt(info.getVideoBitrate());
		writeString(out, info.getVideoFourCC());
		out.writeInt(info.getVideoWidth());
		out.writeInt(info.getVideoHeight());
		out.writeInt(info.getDisplayWidth());
		out.writeInt(info.getDisplayHeight());
		writeBytes(out, info.getVideoCodecPrivateData());
		out.writeLong(info.getVideoTrackDuration());
	}

	private static SmoothStreamingMediaInfoVideo readMediaInfoVideo(DataInputStream in) throws IOException
	{
		if (!in.readBoolean())
			return null;
		SmoothStreamingMediaInfoVideo info = new SmoothStreamingMediaInfoVideo();
		info.setVideoBitrate(in.readInt());
		info.setVideoFourCC(readString(in));
		info.setVideoWidth(in.readInt());
		info.setVideoHeight(in.readInt());
		info.setDisplayWidth(in.readInt());
		info.setDisplayHeight(in.readInt());
		info.setVideoCodecPrivateData(readBytes(in));
		info.setVideoTrackDuration(in.readLong());
		return info;
	}

	// reads what PlayReadyKeyInfo.serialize writes
	private static PlayReadyKeyInfo readPlayReadyKeyInfo(byte[] bytes) throws IOException
	{
		if (bytes == null)
			return null;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		// The first 16-bit field is read and ignored.
		in.readShort();
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setAlgorithmId(in.readInt());
		keyInfo.setIvLen(in.readInt());
		keyInfo.setKeyId(readShortBytes(in));
		keyInfo.setSeed(readShortBytes(in));
		keyInfo.setContentKey(readShortBytes(in));
		keyInfo.setChecksum(readShortBytes(in));
		byte[] url = readShortBytes(in);
		// The URL bytes are decoded with the platform default charset.
		keyInfo.setLicenseURL(url == null ? null : new String(url));
		return keyInfo;
	}

	private static byte[] readShortBytes(DataInputStream in) throws IOException
	{
		// Zero length maps to null, so an empty field and an absent one read back the same;
		// lengths can reach 65535.
		int len = in.readUnsignedShort();
		if (len == 0)
			return null;
		byte[] bytes = new byte[len];
		in.readFully(bytes);
		return bytes;
	}

	// ordering time of the holder (100ns units): the sample's timecode, else the fragment start
	public long getTimecode()
	{
		return mediaPacket != null ? mediaPacket.getTimecode() : startTime;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
