package com.lanteza.wms.transcoder;

import static org.junit.Assert.*;

import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;

import java.lang.reflect.Proxy;

import org.junit.Test;

// Starting a live transcoder the way a live stream does (LiveStreamTranscoderFactory with the transcoder class as
// base class). No codec library can be bound on this host, and the licence check behind it refuses: the start ends
// inside the transcoder's construction, the factory hands back no transcoder and nothing escapes to the caller.
public class TranscoderStartTest
{
	@Test
	public void transcoderStartEndsWithoutTranscoderAndWithoutError()
	{
		final MediaStreamMap streams = new MediaStreamMap(null);
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class},
			(proxy, method, args) -> method.getName().equals("getName") ? "cam1" : method.getName().equals("getStreams") ? streams : null);
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName());

		// twice: the first start fails while initialising the native session class, later ones find it unusable
		for (int i = 0; i < 2; i++)
			assertNull(LiveStreamTranscoderFactory.createInstance(stream, item));

		// constructed directly it stops at the native session class (natives unbound) or, past it, at the licence check
		try
		{
			new LiveStreamTranscoder();
			fail("a transcoder was created");
		}
		catch (Throwable t)
		{
			assertTrue(t.toString(), t instanceof LinkageError || t instanceof LicensingException);
		}
	}
}
