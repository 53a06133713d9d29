package com.lanteza.wms.stream;

import static org.junit.Assert.*;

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
import com.lanteza.wms.stream.publish.Stream;

/**
 * Server-side playlist stream: a publish Stream plays two MP3 files one after the other into the live stream it
 * publishes through its Publisher, and an RTMP client playing that live stream gets the frames of both files in order.
 */
public class PublishStreamTest
{
	LivePlayTest live = new LivePlayTest();	// its licensed vhost with the live application and its playing RTMP client
	Stream stream;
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

	@Test
	public void clientGetsFramesOfBothItems() throws Exception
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
		stream.play("one", 0, -1, true);
		stream.play("two", 0, -1, false);

		int n = MediaReaderMP3Test.FRAMES;
		List<Integer> markers = new ArrayList<Integer>();
		for (long end = System.currentTimeMillis() + 8000; markers.size() < 2 * n && System.currentTimeMillis() < end; Thread.sleep(50))
			for (Object[] m : LivePlayTest.media(live.request(3, null), client.getSendChunkSize()))
			{
				byte[] b = (byte[])m[2];
				if ((Integer)m[0] == 8 && b.length == 1 + MediaReaderMP3Test.FRAME_SIZE)
					markers.add(b[5] & 0xff);
			}
		assertEquals(2 * n, markers.size());
		for (int i = 0; i < 2 * n; i++)
			assertEquals(i < n ? i : 100 + i - n, (int)markers.get(i));
	}
}
