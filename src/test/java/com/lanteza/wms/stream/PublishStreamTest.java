package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.MediaReaderMP3Test;
import com.lanteza.wms.stream.publish.PublishingProviderMediaReader;
import com.lanteza.wms.stream.publish.Stream;

/**
 * Server-side playlist stream: a publish Stream plays two MP3 files one after the other into the live stream it
 * publishes through its Publisher, and an RTMP client playing that live stream gets the frames of both files in order.
 */
public class PublishStreamTest
{
	LivePlayTest live = new LivePlayTest();	// its licensed vhost with the live application and its playing RTMP client
	Stream stream;
	ByteArrayOutputStream sent = new ByteArrayOutputStream();	// what the server sent the client since it joined
	Level level = Logger.getRootLogger().getLevel();

	@Before
	public void setUp() throws Exception
	{
		// the server's log level (conf/log4j.properties): at log4j's unconfigured DEBUG the live player's timecode
		// debug lines pad their numbers with a hidden ("") string and never end
		Logger.getRootLogger().setLevel(Level.INFO);
		live.setUp();
	}

	@After
	public void tearDown()
	{
		if (stream != null)
			stream.closeAndWait();
		live.tearDown();
		Logger.getRootLogger().setLevel(level);
	}

	// the playing client of a publish Stream "list1" of the live application, its MP3 files "one" and "two" written
	Client playStream() throws Exception
	{
		IApplicationInstance appInstance = live.vhost.getApplication("live").getAppInstance("");
		appInstance.setStreamStorageDir(live.rtmp.dir.getAbsolutePath());
		FilePlaylistTest.writeFiles(live.rtmp.dir);
		// the item names can't carry a reader prefix (its separator is hidden) and the default extension the
		// provider falls back on is the hidden "": the vhost's reader list holds the MP3 reader under that name
		MediaReaderItem item = new MediaReaderItem("", MediaReaderMP3Test.Reader.class.getName());
		item.setFileExtension("mp3");
		live.vhost.getMediaReaders().getMediaReaderDefs().put("", item);

		Client client = live.play(appInstance, "list1");
		stream = Stream.createInstance(live.vhost, "live", "list1");
		stream.getPublisher().setStreamType("live");
		return client;
	}

	// the MP3 frames the client got so far, once it has count of them or 8 s pass: {frame marker, timecode}
	List<long[]> frames(Client client, int count) throws Exception
	{
		List<long[]> frames = new ArrayList<long[]>();
		for (long end = System.currentTimeMillis() + 8000; frames.size() < count && System.currentTimeMillis() < end; Thread.sleep(50))
		{
			sent.write(live.request(3, null));
			frames.clear();
			for (Object[] m : LivePlayTest.media(sent.toByteArray(), client.getSendChunkSize()))
			{
				byte[] b = (byte[])m[2];
				if ((Integer)m[0] == 8 && b.length == 1 + MediaReaderMP3Test.FRAME_SIZE)
					frames.add(new long[] {b[5] & 0xff, (Long)m[1]});
			}
		}
		return frames;
	}

	@Test
	public void clientGetsFramesOfBothItems() throws Exception
	{
		Client client = playStream();
		stream.play("one", 0, -1, true);
		stream.play("two", 0, -1, false);

		int n = MediaReaderMP3Test.FRAMES;
		List<long[]> frames = frames(client, 2 * n);
		assertEquals(2 * n, frames.size());
		for (int i = 0; i < 2 * n; i++)
			assertEquals(i < n ? i : 100 + i - n, frames.get(i)[0]);
	}

	@Test
	public void resetWhileItemPlaysKeepsTimecodesRising() throws Exception
	{
		Client client = playStream();
		stream.play("one", 0, -1, true);
		int played = frames(client, 5).size();
		stream.play("two", 0, -1, true);	// replaces the playlist while "one" is still being published
		List<long[]> frames = frames(client, played + 10);

		int first = 0;
		while (first < frames.size() && frames.get(first)[0] < 100)
			first++;
		assertTrue(first >= 5 && first < frames.size());
		assertTrue(frames.get(first)[1] >= frames.get(first - 1)[1]);	// "two" goes on from the last frame of "one"
	}

	// a seek into an item's file that the reader carries out reports success
	@Test
	public void mediaReaderSeekReportsSuccess() throws Exception
	{
		playStream();
		stream.getPublisher().createStream();
		assertTrue(new PublishingProviderMediaReader(stream.getPublisher(), 0, "one").seek(100));
	}
}
