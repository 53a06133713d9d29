package com.lanteza.wms.httpstreamer;

import java.io.File;
import java.nio.file.Files;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.server.ServerTestSupport;

// Builds what the config loaders would have built (hidden XPaths load nothing): a vhost on a temp home, one
// application instance, HTTP streamer definitions; and FLV-style AVC/AAC packets of a live stream.
public class HttpStreamerTestEnv
{
	public static final byte[] SPS = {0x67, 0x42, 0x00, 0x1e, (byte)0xdc, 0x14, 0x1f, (byte)0x90};	// baseline 320x240
	public static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	public File home;
	public VHost vhost;
	public IApplicationInstance appInstance;

	public HttpStreamerTestEnv() throws Exception
	{
		if (Server.getInstance() == null)
			new Server();
		home = Files.createTempDirectory("httpstreamerhome").toFile();
		new File(home, "app").mkdirs();
		vhost = new VHost("httpstreamer");
		vhost.init(home.getPath() + File.separator);
		ServerTestSupport.license();	// a licensed server: instance creation reads its licence mask
		appInstance = vhost.getApplication("app").getAppInstance("_definst_");
	}

	// an HTTP streamer definition as HTTPStreamers.xml would give it, under the name its users look it up by
	public HTTPStreamerItem addStreamer(String name, String adapterClass, String contextClass)
	{
		HTTPStreamerItem item = new HTTPStreamerItem(name, adapterClass);
		item.setApplicationContextClass(contextClass);
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(name, item);
		vhost.getHTTPStreamerList().getOrder().add(name);
		return item;
	}

	public void shutdown()
	{
		vhost.shutdown();
	}

	// a live AVC (25 fps, key frame every 2 s) + AAC stream of the given length into a packetizer
	public void feed(ILiveStreamPacketizer packetizer, IMediaStream stream, int millis)
	{
		packetizer.startStream(stream);
		packetizer.handlePacket(stream, avcConfig());
		packetizer.handlePacket(stream, aacConfig());
		for (int t = 0; t <= millis; t += 20)
		{
			if (t % 40 == 0)
				packetizer.handlePacket(stream, avcFrame(t, t % 2000 == 0, 300));
			packetizer.handlePacket(stream, aacFrame(t));
		}
	}

	public MediaStreamDisconnected stream(String name)
	{
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(name);
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		return stream;
	}

	public static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		packet.setTimecodes(timecode, timecode);
		return packet;
	}

	public static AMFPacket avcConfig()
	{
		byte[] d = new byte[5 + 11 + SPS.length + PPS.length];
		byte[] h = {0x17, 0, 0, 0, 0, 1, SPS[1], SPS[2], SPS[3], (byte)0xff, (byte)0xe1, 0, (byte)SPS.length};
		System.arraycopy(h, 0, d, 0, h.length);
		System.arraycopy(SPS, 0, d, h.length, SPS.length);
		int p = h.length + SPS.length;
		d[p] = 1; d[p + 2] = (byte)PPS.length;
		System.arraycopy(PPS, 0, d, p + 3, PPS.length);
		return packet(9, 0, d);
	}

	// one access unit: a single 4-byte-length NAL (IDR slice on key frames), composition offset 0
	public static AMFPacket avcFrame(long timecode, boolean key, int size)
	{
		byte[] d = new byte[9 + size];
		d[0] = (byte)(key ? 0x17 : 0x27);
		d[1] = 1;
		d[7] = (byte)(size >> 8); d[8] = (byte)size;	// big-endian NAL length
		d[9] = (byte)(key ? 0x65 : 0x41);
		for (int i = 10; i < d.length; i++)
			d[i] = (byte)i;
		return packet(9, timecode, d);
	}

	public static AMFPacket aacConfig()
	{
		return packet(8, 0, new byte[]{(byte)0xaf, 0, 0x12, 0x10});	// AAC LC, 44.1 kHz, stereo
	}

	public static AMFPacket aacFrame(long timecode)
	{
		byte[] d = new byte[2 + 64];
		d[0] = (byte)0xaf; d[1] = 1;
		return packet(8, timecode, d);
	}
}
