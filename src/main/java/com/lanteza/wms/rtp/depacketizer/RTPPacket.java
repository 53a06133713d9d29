/*
 * Holds one media frame as a list of payload fragments and writes it, with an FLV style header, to
 * a track's media stream. For H.264, write first rewrites Annex B start codes into 4-byte NAL
 * lengths. It then sets the key or inter frame type from whether an IDR slice is present. Video,
 * audio, codec and frame type decide the header bytes. getH264CodecConfigInfo reads the SPS and
 * PPS from the same length prefixed form.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

// One depacketized media frame (audio type 8, video type 9) gathered from RTP payload fragments
public class RTPPacket implements Cloneable
{
	private int type = 0;
	private int codec = 0;
	private int frameType = 0;
	/**
	 * The stored timecode is not used by write, which takes its timecode as an argument;
	 * timeoffset goes into the video header.
	 */
	private long timecode = 0;
	private long timecodeMillis = 0;
	private long timeoffset = 0;
	private int size = 0;
	private boolean debugLog = false;
	private boolean fixH264WrappingProblems = true;
	/**
	 * size follows addFragment and clearFragments, but setSize and incSize can move it away from
	 * the fragments. toArray and write always recount from the fragments.
	 */
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public RTPPacket clone()
	{
		try
		{
			RTPPacket packet = (RTPPacket)super.clone();
			// A new list holding the same fragment objects: adding or clearing fragments on the
			// clone leaves this frame alone, but the fragment buffers are shared.
			packet.fragments = new ArrayList<IPacketFragment>(fragments);
			return packet;
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	public void addFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public IPacketFragment getLastFragment()
	{
		return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
	}

	public byte[] toArray()
	{
		// An empty frame gives null rather than an empty array, and every caller here checks for
		// it.
		if (fragments.isEmpty())
			return null;
		int len = 0;
		for (IPacketFragment fragment : fragments)
			len += fragment.getLen();
		byte[] data = new byte[len];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}

	// replaces H.264 Annex B start codes by 4 byte NAL unit lengths
	public void h264StartCodesToLengths()
	{
		byte[] data = toArray();
		if (data == null)
			return;
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
		int nalStart = -1;
		int i = 0;
		// Runs one step past the end so the last NAL unit is flushed when i reaches data.length.
		while (i <= data.length)
		{
			boolean startCode = i + 2 < data.length && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1;
			if (startCode || i == data.length)
			{
				if (nalStart >= 0)
				{
					int nalEnd = i;
					// Zero bytes just before a start code are dropped, which also removes the
					// extra leading 00 of a 4-byte start code.
					while (startCode && nalEnd > nalStart && data[nalEnd - 1] == 0)
						nalEnd--;
					// Example: 00 00 00 01 67 AA 00 00 01 68 BB becomes length 2, 67 AA, length 2,
					// 68 BB. Bytes before the first start code are dropped, and adjacent start
					// codes give a zero-length unit.
					out.write(BufferUtils.intToByteArray(nalEnd - nalStart), 0, 4);
					out.write(data, nalStart, nalEnd - nalStart);
				}
				if (!startCode)
					break;
				i += 3;
				nalStart = i;
			}
			else
				i++;
		}
		// No start code found means nothing was written, and the frame keeps its fragments
		// unchanged.
		if (out.size() <= 0)
			return;
		// The frame becomes a single fragment over the new array.
		clearFragments();
		addFragment(new PacketFragment(out.toByteArray(), 0, out.size()));
	}

	private boolean startsWithStartCode()
	{
		byte[] data = toArray();
		// Accepts a 3-byte or 4-byte start code at the very front; frames shorter than 4 bytes
		// never match.
		return data != null && data.length >= 4 && data[0] == 0 && data[1] == 0 && (data[2] == 1 || (data[2] == 0 && data[3] == 1));
	}

	// an IDR slice among the length prefixed NAL units makes the frame a key frame
	private boolean isH264KeyFrame()
	{
		byte[] data = toArray();
		int pos = 0;
		while (data != null && pos + 4 < data.length)
		{
			int len = BufferUtils.byteArrayToInt(data, pos, 4);
			// The low 5 bits of the byte after each length are the H.264 NAL unit type.
			if ((data[pos + 4] & 0x1F) == H264Utils.NAL_IDR)
				return true;
			// A non-positive or oversized length stops the walk, so damaged data is read as a
			// non-key frame.
			if (len <= 0 || len > data.length)
				break;
			pos += 4 + len;
		}
		return false;
	}

	// finds the SPS and PPS NAL units in the length prefixed H.264 data
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		byte[] data = toArray();
		if (data == null)
			return null;
		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		int pos = 0;
		while (pos + 4 < data.length)
		{
			int len = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			// A length that runs past the end stops the scan; units read before it still count.
			if (len <= 0 || pos + len > data.length)
				break;
			int nalType = data[pos] & 0x1F;
			byte[] nal = new byte[len];
			System.arraycopy(data, pos, nal, 0, len);
			// Only the first SPS is kept, while every PPS is added in order.
			if (nalType == H264Utils.NAL_SPS && info.sps == null)
				info.sps = nal;
			else if (nalType == H264Utils.NAL_PPS)
				info.ppss.add(nal);
			pos += len;
		}
		// Returns null unless both an SPS and at least one PPS were found.
		return (info.sps != null && info.ppss.size() > 0) ? info : null;
	}

	public void write(RTPTrack track, long timecode)
	{
		write(track, timecode, false);
	}

	// writes the frame with its FLV style header to the track's media stream at timecode (milliseconds)
	public void write(RTPTrack track, long timecode, boolean flush)
	{
		// With no media stream attached, the frame is dropped and no conversion is done.
		IMediaStream stream = track.getRTPStream().getStream();
		if (stream == null)
			return;
		// Converted only when the data still starts with a start code, so frames already in length
		// form are left alone.
		if (type == IVHost.CONTENTTYPE_VIDEO && codec == IVHost.CODEC_VIDEO_H264 && fixH264WrappingProblems && startsWithStartCode())
			h264StartCodesToLengths();
		// Always replaces the frame type that setFrameType gave for H.264 video.
		if (type == IVHost.CONTENTTYPE_VIDEO && codec == IVHost.CODEC_VIDEO_H264)
			frameType = isH264KeyFrame() ? FLVUtils.FLV_KFRAME : FLVUtils.FLV_PFRAME;

		byte[] header = null;
		// For audio, frameType supplies the low four bits of the first byte. The extra byte 1 for
		// AAC marks a raw frame in the FLV AAC packet type.
		if (type == IVHost.CONTENTTYPE_AUDIO)
			header = codec == IVHost.CODEC_AUDIO_AAC ? new byte[]{(byte)((codec << 4) | (frameType & 0x0F)), 1} : new byte[]{(byte)((codec << 4) | (frameType & 0x0F))};
		else if (codec == IVHost.CODEC_VIDEO_H264 || codec == IVHost.CODEC_VIDEO_MPEG4 || codec == IVHost.CODEC_VIDEO_MPEG2)
		{
			// Five bytes: frame type and codec, packet type 1 for coded data, then the low 24 bits
			// of timeoffset as the composition offset.
			header = new byte[5];
			header[0] = (byte)((frameType << 4) | codec);
			header[1] = 1;
			BufferUtils.intToByteArray((int)timeoffset, header, 2, 3);
		}
		else
			header = new byte[]{(byte)((frameType << 4) | codec)};

		// Length is the header plus every fragment, set on the stream before any bytes are added.
		int len = header.length;
		for (IPacketFragment fragment : fragments)
			len += fragment.getLen();

		if (debugLog)
			WMSLoggerFactory.getLogger(RTPPacket.class).debug("" + timecode + "" + timeoffset + "" + len + "" + DebugUtils.formatBytesShort(header, 0, header.length));

		if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			// Audio and video each go through their own stream calls. A type that is neither gets
			// its header built but nothing written.
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(len);
			stream.startAudioPacket();
			stream.addAudioData(header, 0, header.length);
			for (IPacketFragment fragment : fragments)
				stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		}
		else if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(len);
			stream.startVideoPacket();
			stream.addVideoData(header, 0, header.length);
			for (IPacketFragment fragment : fragments)
				stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		}
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void incSize(int inc)
	{
		this.size += inc;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}
}
