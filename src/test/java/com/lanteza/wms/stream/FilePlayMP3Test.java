package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.MediaReaderMP3Test;
import com.lanteza.wms.request.RtmpAdapterTest;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.server.ServerTestSupport;

/** Play files: a client plays an MP3 file through the 'default' stream type's file player and gets its frames as RTMP audio. */
public class FilePlayMP3Test
{
	File dir;
	Client client;
	IMediaStream stream;

	@After
	public void tearDown()
	{
		if (stream != null)
			stream.getPlayer().shutdown();
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	/** a connected client of an application instance storing its files in a new dir, and its stream 1 on the file player */
	void setUp(String vhostName) throws Exception
	{
		dir = Files.createTempDirectory("mp3play").toFile();
		Server server = new Server();
		server.getClientIdGenerator().init(server.getProperties());	// as the server start does
		VHost vhost = new VHost(vhostName);
		// the stream type and reader entries the vhost's (hidden-named) config files would hold
		vhost.getStreamTypes().getStreamDefs().put("default", new StreamItem("default", MediaStreamLive.class.getName(), MediaStreamFilePlay.class.getName()));
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3Test.Reader.class.getName());
		item.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("mp3", item);
		ServerTestSupport.license();	// a licensed server: instance creation reads its licence mask
		IApplicationInstance appInstance = new Application("app", vhost).getAppInstance("inst");
		appInstance.setStreamStorageDir(dir.getAbsolutePath());

		// a connected client creates a stream as ModuleCore.createStream does
		client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		client.setIsConnected(true);
		client.setStreamType("default");
		stream = appInstance.getStreams().getStream(client, 1, true);
		assertTrue(stream.getPlayer() instanceof MediaStreamFilePlay);
	}

	/** "mp3:name" played as ModuleCore.playNamedStream does: play id 1 starts a new playlist, 0 (reset=false) appends the item */
	void play(String name, int playId)
	{
		synchronized (stream)
		{
			stream.setOpen(true);
			stream.setPlay(true);
			stream.setName(name, null, "mp3", "", -2, -1, playId);
			if (playId == 1)
			{
				client.addPlayStreams(stream);
				stream.getPlayer().reset(true);
				stream.getPlayer().interruptPlay();
				stream.getPlayer().startPlay();
			}
			else
				stream.getPlayer().reset(false);
		}
	}

	/** the client's idle passes write the play responses: the MP3 audio messages among them, {timecode, size, frame marker} */
	List<long[]> idle(int passes) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < passes; i++)
		{
			client.getPlayResponse();
			client.getRespStreams().output(out, client);
		}
		List<long[]> audio = new ArrayList<long[]>();
		for (Object[] m : RtmpAdapterTest.messages(out.toByteArray(), client.getSendChunkSize()))
		{
			byte[] msg = (byte[])m[2];
			if ((Integer)m[0] == 8 && msg.length > 0)
			{
				assertEquals(0x2f, msg[0] & 0xff);	// FLV audio tag byte for MP3, 44 kHz, 16 bit, stereo
				audio.add(new long[]{(Long)m[1], msg.length, msg[5] & 0xff});
			}
		}
		return audio;
	}

	@Test
	public void clientReceivesMp3FramesInOrder() throws Exception
	{
		setUp("fileplay");
		Files.write(new File(dir, "song.mp3").toPath(), MediaReaderMP3Test.mp3File());
		play("song", 1);
		List<long[]> audio = idle(20);
		assertEquals(MediaReaderMP3Test.FRAMES, audio.size());
		for (int i = 0; i < audio.size(); i++)
		{
			assertEquals(1 + MediaReaderMP3Test.FRAME_SIZE, audio.get(i)[1]);
			assertEquals(i, audio.get(i)[2]);
			assertEquals(Math.round(i * 1152 * 1000.0 / 44100), audio.get(i)[0], 1);
		}
	}
}
