/*
 * Writes EBML elements into a WebMWriterOutputStream, each as an id, a size and a payload encoded
 * from a long, int, double, string or byte array. A master element either gets an 8 byte size up
 * front (writeGroupStart) or a placeholder from pushGroupStart that popGroupStart fills in. Each
 * push therefore needs a matching pop after its last child has been written.
 */
package com.lanteza.wms.mediawriter.webm.util;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/** EBML (Matroska/WebM) element writing: ids as given (length marker included), sizes as variable length integers. */
public class WebMWriterUtils
{
	private static final SecureRandom random = new SecureRandom();

	public static void writeId(WebMWriterOutputStream out, long id)
	{
		int len = 1;
		// The id already carries its length marker, so only its significant bytes are written, at
		// most 4: 0x86 takes one byte and 0x1A45DFA3 takes four.
		while (len < 4 && (id >> (8 * len)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(id >> (8 * i)) & 0xff);
	}

	/** Size as an EBML variable length integer of len bytes (1..8). */
	public static void writeSize(WebMWriterOutputStream out, long size, int len)
	{
		// The marker bit sits just above the 7 * len data bits. Size 5 in 8 bytes sets bit 56,
		// which gives 0x01, six zero bytes and 0x05.
		long value = size | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >> (8 * i)) & 0xff);
	}

	public static void writeSize(WebMWriterOutputStream out, long size)
	{
		int len = 1;
		// The length grows until the size falls below that length's all-ones value, which is
		// reserved for unknown sizes: 126 fits in one byte, 127 needs two.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		writeSize(out, size, len);
	}

	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		writeSize(out, size, 8);
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		int sizePosition = out.getPosition();
		// The placeholder has a fixed 8 byte width, so patching it later never shifts the content
		// after it.
		writeSize(out, 0, 8);
		return new WebMWriterGroupItem(id, sizePosition, out.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem item)
	{
		int end = out.getPosition();
		out.setPosition(item.sizePosition);
		// The size counts from dataPosition to the current end, including any nested elements
		// written in between.
		writeSize(out, end - item.dataPosition, 8);
		out.setPosition(end);
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] data)
	{
		writeId(out, id);
		writeSize(out, data.length);
		out.write(data);
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		int len = 1;
		// Picks the smallest byte count that holds the value, at least one: 0 takes one byte and
		// 300 takes two (0x01 0x2C).
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeId(out, id);
		writeSize(out, len);
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >>> (8 * i)) & 0xff);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		// The int is taken as unsigned, so -1 is written as the four bytes 0xFFFFFFFF.
		writeUnsignedLong(out, id, value & 0xffffffffL);
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		long bits = Double.doubleToLongBits(value);
		writeId(out, id);
		writeSize(out, 8);
		for (int i = 7; i >= 0; i--)
			out.write((int)(bits >>> (8 * i)) & 0xff);
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		writeBytes(out, id, value.getBytes(StandardCharsets.UTF_8));
	}

	/** Random unique id bytes (a track/segment UID). */
	public static byte[] generateUUID(int len)
	{
		byte[] uuid = new byte[len];
		random.nextBytes(uuid);
		// Setting the low bit keeps the first byte, and so the whole UID, from being zero.
		uuid[0] |= 0x01;
		return uuid;
	}

	public static byte[] generateUUID()
	{
		return generateUUID(8);
	}
}
