package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediacaster.shoutcast.IShoutCastFrameReceiver;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import stubs.shoutcast.ShoutCastServerStub;

public class ShoutCastPullTest
{
	// What the Shoutcast MediaCaster's decoder makes of a Shoutcast source: the bytes read from the source
	// (stub on 127.0.0.1) go to ShoutCastDecoder as the receiver's session hands them on, and whole MP3
	// frames with their format come out for the stream.
	@Test
	public void mp3FramesFromShoutcastSourceReachTheStream() throws Exception
	{
		final List<byte[]> frames = new ArrayList<byte[]>();
		final int[] format = new int[3];
		IShoutCastFrameReceiver fr = new IShoutCastFrameReceiver()
		{
			public void onMetaData(Map<String, String> metaData) {}
			public void onHeaderData(Map<String, String> metaData) {}
			public void onCodecConfigAAC(AACFrame aacFrame, byte[] data, long offset) {}
			public void onFrameAAC(AACFrame aacFrame, byte[] data, long offset) {}
			public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] syncHeader, byte[] config, byte[] data)
			{
				format[0] = frequency; format[1] = samplesPerFrame; format[2] = channels;
				frames.add(data);
			}
			public void onTrim() {}
		};
		// the receiver's stream: its name is all the decoder asks of it (in warnings)
		final IMediaStream radio = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class},
				(p, m, a) -> m.getName().equals("getName") ? "radio" : null);
		ShoutCastDecoder decoder = new ShoutCastDecoder(new ShoutCastReceiver() { public IMediaStream getStream() { return radio; } }, fr);
		ShoutCastServerStub source = new ShoutCastServerStub("Test Title", 417 * 20, 60);
		try (Socket s = new Socket("127.0.0.1", source.getPort()))
		{
			s.setSoTimeout(5000);
			s.getOutputStream().write("GET / HTTP/1.0\r\nIcy-MetaData:1\r\n\r\n".getBytes());
			InputStream in = s.getInputStream();
			byte[] buf = new byte[1500];
			int n;
			while ((n = in.read(buf)) > 0)
				decoder.addData(buf, 0, n);
		}
		finally
		{
			source.close();
		}
		assertEquals("[44100, 1152, 2]", Arrays.toString(format));
		// frame bodies (after the 4 byte header) whole and in order, across the ICY metadata blocks;
		// the last frame waits for the next frame's sync
		assertEquals(59, frames.size());
		for (int i = 0; i < frames.size(); i++)
		{
			byte[] f = ShoutCastServerStub.mp3Frame(i);
			assertArrayEquals(Arrays.copyOfRange(f, 4, f.length), frames.get(i));
		}
	}

	// A variable bitrate source: the receiver batches MP3 frames into packets (4 a packet) in a buffer sized from
	// the first frame, a small one (32 kbit/s); the later 320 kbit/s frames must still reach the stream whole.
	@Test
	public void variableBitrateFramesAreBatchedWhole() throws Exception
	{
		final int[] audioBytes = new int[1];
		final IMediaStream radio = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class},
				(p, m, a) -> {
					if (m.getName().equals("addAudioData"))
						audioBytes[0] += (Integer)a[2];
					return m.getName().equals("getName") ? "radio" : m.getName().equals("getMediaIOPerformance") ? new IOPerformanceCounter() : null;
				});
		ShoutCastReceiver receiver = new ShoutCastReceiver() { public IMediaStream getStream() { return radio; } };
		ByteArrayOutputStream source = new ByteArrayOutputStream();
		source.write("ICY 200 OK\r\ncontent-type:audio/mpeg\r\n\r\n".getBytes("ISO-8859-1"));
		source.write(vbrFrame(0x10, 104));
		for (int i = 0; i < 12; i++)
			source.write(vbrFrame(0xE0, 1044));
		receiver.onData(ByteBuffer.wrap(source.toByteArray()));
		// 12 frames (the last waits for the next sync) in 3 packets, each with a 1 byte codec header
		assertEquals(104 + 11 * 1044 + 3, audioBytes[0]);
	}

	// MPEG-1 Layer III, 44.1 kHz, stereo, at the bitrate of the header's third byte
	private static byte[] vbrFrame(int bitrateByte, int size)
	{
		byte[] f = new byte[size];
		f[0] = (byte)0xFF; f[1] = (byte)0xFB; f[2] = (byte)bitrateByte;
		return f;
	}
}
