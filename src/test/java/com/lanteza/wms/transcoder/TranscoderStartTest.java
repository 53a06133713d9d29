package com.lanteza.wms.transcoder;

import static org.junit.Assert.*;

import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderWorkerAudioEncoder;
import com.lanteza.wms.transcoder.model.TranscoderWorkerBase;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

// Transcoder starts on the native codec stand-in (stubs/native, built into target/lib-native). The setup loads it in
// place of the native session class's own loader, whose library list names nothing it loads. Both starts end at
// their licence checks: no transcoder, no codec work, nothing escapes to the caller. An audio encoder worker, set up
// by hand on a session of the stand-in, publishes what it is handed.
public class TranscoderStartTest
{
	@BeforeClass
	public static void loadNativeStandIn()
	{
		File lib = new File("target/lib-native/libtranscoder-stub.so");
		assertTrue("native stand-in not built (stubs/native/transcoder_stub.c): " + lib.getAbsolutePath(), lib.isFile());
		System.load(lib.getAbsolutePath());
	}

	// live: LiveStreamTranscoderFactory with the transcoder class as base class, as a live stream starts it
	@Test
	public void liveTranscoderStartEndsAtLicenceCheck()
	{
		final MediaStreamMap streams = new MediaStreamMap(null);
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class},
			(proxy, method, args) -> method.getName().equals("getName") ? "cam1" : method.getName().equals("getStreams") ? streams : null);
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName());

		for (int i = 0; i < 2; i++)
			assertNull(LiveStreamTranscoderFactory.createInstance(stream, item));

		// the native session binds to the stand-in; the construction's licence check refuses (its message is a hidden
		// string: composing it in RTMPRequestAdapter.fN can fail before the LicensingException is made)
		try
		{
			new LiveStreamTranscoder();
			fail("a transcoder was created");
		}
		catch (Exception e)
		{
			assertTrue(e.toString(), e instanceof LicensingException
				|| Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getMethodName().equals("fN") && f.getClassName().equals(RTMPRequestAdapter.class.getName())));
		}
	}

	// VOD: a destination of a transcoder VOD session creates its native instance on the stand-in, then stops at the
	// licence check (caught and reported by init) before any challenge is answered; shutdown releases the instance
	@Test
	public void vodDestinationStartEndsAtLicenceCheck() throws Exception
	{
		TranscoderVODSession session = new TranscoderVODSession();
		session.setContextStr("vod/mp4:sample.mp4");
		TranscoderVODDestination dest = session.addDestination("800000");

		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(trace, true));
		try
		{
			dest.init();
		}
		finally
		{
			System.setErr(err);
		}
		// the instance the stand-in handed out is kept; init's own trace: an exception thrown in init itself (the licence read)
		assertNotEquals(0L, nativeInstance(dest));
		assertTrue(trace.toString(), Pattern.compile("Exception.*\\R\\s+at " + Pattern.quote(TranscoderVODDestination.class.getName() + ".init(")).matcher(trace.toString()).find());

		dest.shutdown();
		assertEquals(0L, nativeInstance(dest));
	}

	private static long nativeInstance(TranscoderVODDestination dest) throws Exception
	{
		Field f = TranscoderVODDestination.class.getDeclaredField("nativeInstance");
		f.setAccessible(true);
		return f.getLong(dest);
	}

	private static void setField(Object obj, Class<?> cls, String name, Object value) throws Exception
	{
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, value);
	}

	// codec config handed to sendAACFrame as data (no packet sorter) is published with its own length, not the frame's
	@Test
	public void aacCodecConfigIsPublishedWithItsOwnLength() throws Exception
	{
		final List<Integer> sizes = new ArrayList<Integer>();
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class},
			(proxy, method, args) -> { if (method.getName().equals("setAudioSize")) sizes.add((Integer)args[0]); return null; });
		Constructor<Publisher> pc = Publisher.class.getDeclaredConstructor();
		pc.setAccessible(true);
		Publisher publisher = pc.newInstance();
		setField(publisher, Publisher.class, "stream", stream);

		TranscoderStreamDestination dst = new TranscoderStreamDestination();
		dst.setName("aac");
		dst.setStreamName("mp4:cam1_aac");
		TranscoderSession session = new TranscoderSession();
		TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(session, dst);
		setField(sessionDestination, TranscoderSessionDestination.class, "publisher", publisher);

		TranscoderWorkerAudioEncoder encoder = new TranscoderWorkerAudioEncoder();
		setField(encoder, TranscoderWorkerBase.class, "transcodingSession", session);
		setField(encoder, TranscoderWorkerAudioEncoder.class, "sessionDestination", sessionDestination);
		setField(encoder, TranscoderWorkerAudioEncoder.class, "sampleRate", 44100);

		TranscoderPacket frame = new TranscoderPacket();
		frame.buffer = new byte[200];
		frame.len = 200;
		assertTrue(encoder.sendAACFrame(frame, new byte[] {(byte)0xaf, 0, 0x12, 0x10}));
		assertEquals(Arrays.asList(4), sizes);
	}
}
