/*
 * extractSEIMessages parses every SEI NAL unit of a packet into type and payload pairs.
 * injectSEIMessages rewrites the packet: it drops the old SEI units and writes the held messages
 * back as one escaped SEI unit. Both skip the first five packet bytes, and the rewrite copies them
 * through unchanged.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The SEI messages (payload type and payload) of the SEI NAL units of an H.264 video packet (5 byte FLV header). */
public class H264SEIMessages
{
	public static class SEIMessage
	{
		public int payloadType = 0;
		public byte[] payload = null;

		public SEIMessage(int payloadType, byte[] payload)
		{
			this.payloadType = payloadType;
			this.payload = payload;
		}
	}

	private List<SEIMessage> messages = new ArrayList<SEIMessage>();
	private boolean modified = false;

	public boolean isModified()
	{
		return modified;
	}

	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalLen)
	{
		byte[] data = packet.getData();
		// Returns null when no bytes follow the header; a packet without SEI units gives an object
		// with no messages.
		if (data == null || packet.getSize() <= 5)
			return null;
		H264SEIMessages ret = new H264SEIMessages();
		for (int[] nal : H264Utils.splitNALUnits(data, 5, packet.getSize() - 5, nalLen))
		{
			if ((data[nal[0]] & 0x1f) != H264Utils.NAL_SEI)
				continue;
			// Skips the one-byte NAL header and removes emulation prevention bytes before parsing.
			byte[] rbsp = H264Utils.nalUnescape(data, nal[0] + 1, nal[1] - 1);
			int pos = 0;
			// 0x80 is the trailing-bits byte that ends the message list.
			while (pos < rbsp.length && (rbsp[pos] & 0xff) != 0x80)
			{
				int type = 0, size = 0;
				// Type and size use 0xFF continuation bytes: FF 05 gives 255 + 5 = 260.
				while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
					type += rbsp[pos++] & 0xff;
				if (pos >= rbsp.length)
					break;
				type += rbsp[pos++] & 0xff;
				while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
					size += rbsp[pos++] & 0xff;
				if (pos >= rbsp.length)
					break;
				size += rbsp[pos++] & 0xff;
				// A truncated message ends parsing of this NAL unit; messages already read are
				// kept.
				if (pos + size > rbsp.length)
					break;
				byte[] payload = new byte[size];
				System.arraycopy(rbsp, pos, payload, 0, size);
				ret.messages.add(new SEIMessage(type, payload));
				pos += size;
			}
		}
		return ret;
	}

	private static void writeFF(ByteArrayOutputStream out, int value)
	{
		// Inverse of the parser's coding: 300 is written as FF 2D.
		while (value >= 255)
		{
			out.write(0xff);
			value -= 255;
		}
		out.write(value);
	}

	/** Replaces the SEI NAL units of the packet by one holding the current messages (after an access unit delimiter). */
	public void injectSEIMessages(AMFPacket packet, int nalLen)
	{
		byte[] data = packet.getData();
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (SEIMessage message : messages)
		{
			writeFF(rbsp, message.payloadType);
			writeFF(rbsp, message.payload.length);
			rbsp.write(message.payload, 0, message.payload.length);
		}
		rbsp.write(0x80);
		byte[] body = rbsp.toByteArray();
		// The body is escaped as a whole, so the NAL unit written below is already in raw form.
		byte[] sei = H264Utils.nalEscape(body, 0, body.length);

		ByteArrayOutputStream out = new ByteArrayOutputStream(packet.getSize() + sei.length + 8);
		out.write(data, 0, 5);
		// With no messages, written starts true, so the old SEI units are removed and none is
		// added.
		boolean written = messages.size() == 0;
		for (int[] nal : H264Utils.splitNALUnits(data, 5, packet.getSize() - 5, nalLen))
		{
			int nalType = data[nal[0]] & 0x1f;
			if (nalType == H264Utils.NAL_SEI)
				continue;
			// The new SEI goes before the first unit that is not a delimiter, i.e. after any AUD;
			// if only AUDs or nothing follow, it is appended at the end.
			if (!written && nalType != H264Utils.NAL_AUD)
			{
				// The one-byte header 0x06 is an SEI unit with nal_ref_idc 0.
				writeNAL(out, new byte[]{H264Utils.NAL_SEI}, sei, nalLen);
				written = true;
			}
			writeNAL(out, null, data, nal[0], nal[1], nalLen);
		}
		if (!written)
			writeNAL(out, new byte[]{H264Utils.NAL_SEI}, sei, nalLen);
		packet.setDataBuffer(out.toByteArray());
		modified = false;
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] head, byte[] body, int nalLen)
	{
		int len = head.length + body.length;
		// Big-endian length in nalLen bytes, covering header and body; nalLen 4 and length 20 give
		// 00 00 00 14.
		for (int i = nalLen - 1; i >= 0; i--)
			out.write((len >> (8 * i)) & 0xff);
		out.write(head, 0, head.length);
		out.write(body, 0, body.length);
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] head, byte[] data, int offset, int len, int nalLen)
	{
		for (int i = nalLen - 1; i >= 0; i--)
			out.write((len >> (8 * i)) & 0xff);
		out.write(data, offset, len);
	}
}
