package com.lanteza.wms.amf;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

import com.lanteza.util.FLVUtils;

public class AMFRoundTripTest
{
	static AMFDataObj object()
	{
		AMFDataObj nested = new AMFDataObj();
		nested.put("name", "inner");
		nested.put("size", 7.0);
		AMFDataObj obj = new AMFDataObj();
		obj.put("name", "outer");
		obj.put("rate", 29.97);
		obj.put("live", true);
		obj.put("nested", nested);
		return obj;
	}

	static void assertObject(AMFDataObj obj)
	{
		assertEquals("outer", obj.getString("name"));
		assertEquals(29.97, obj.getDouble("rate"), 0);
		assertTrue(obj.getBoolean("live"));
		assertEquals("inner", obj.getObject("nested").getString("name"));
		assertEquals(7.0, obj.getObject("nested").getDouble("size"), 0);
		assertEquals("nested", obj.getKey(3));
	}

	// AMF0 command body carried in a data packet filled in two parts, read back from the packet
	@Test
	public void amf0CommandThroughPacket()
	{
		AMFDataList list = new AMFDataList();
		list.add("onData");
		list.add(4.0);
		list.add(object());
		byte[] body = list.serialize();
		AMFPacket packet = new AMFPacket(0x14, 1, body.length);
		assertEquals(body.length - 10, packet.addData(body, 0, 10));
		assertEquals(0, packet.addData(body, 10, body.length));
		AMFDataList read = new AMFDataList(packet.getDataBuffer());
		assertEquals(3, read.size());
		assertEquals("onData", read.getString(0));
		assertEquals(4.0, read.getDouble(1), 0);
		assertObject(read.getObject(2));
	}

	// AMF3 command body as ResponseFunction writes it for an AMF3 client: AMF0 list, objects switched to AMF3;
	// the key names repeated in the nested object go by string reference
	@Test
	public void amf3ObjectInCommand()
	{
		AMFDataList list = new AMFDataList();
		list.add("onData");
		list.add(object());
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(3);
		byte[] body = list.serialize(context);
		assertEquals(AMFData.DATA_TYPE_AMF3, body[9]);
		AMFDataList read = new AMFDataList(body);
		assertEquals(2, read.size());
		assertEquals("onData", read.getString(0));
		assertObject(read.getObject(1));
	}

	// FLV tags written by FLVUtils read back whole from a stream that hands out short reads, with the
	// extended timestamp byte as the timecode's top byte, and the next tag after them
	@Test
	public void flvTagsReadBackOverShortReads()
	{
		byte[] payload = new byte[5000];
		for (int i = 0; i < payload.length; i++)
			payload[i] = (byte)i;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FLVUtils.writeChunk(out, ByteBuffer.wrap(payload), payload.length, 0x01000010L, (byte)9);
		FLVUtils.writeChunk(out, ByteBuffer.wrap(new byte[] {0x2f, 1}), 2, 0x01000050L, (byte)8);
		InputStream in = new FilterInputStream(new ByteArrayInputStream(out.toByteArray()))
		{
			@Override
			public int read(byte[] b, int off, int len) throws IOException
			{
				return super.read(b, off, Math.min(len, 1000));
			}
		};
		AMFPacket video = FLVUtils.readChunk(in);
		assertArrayEquals(payload, video.getData());
		assertEquals(0x01000010L, video.getTimecode());
		AMFPacket audio = FLVUtils.readChunk(in);
		assertEquals(8, audio.getType());
		assertEquals(0x01000050L, audio.getTimecode());
	}
}
