package com.lanteza.wms.mediareader;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.server.ServerTestSupport;

/** MP3 file play: the vhost's reader list opens an MP3 (ID3v2 tag + MPEG-1 layer 3 frames), seeks and reads frames with their timecodes. */
public class MediaReaderMP3Test
{
	public static final int FRAMES = 40, FRAME_SIZE = 417;	// 128 kbps, 44.1 kHz, no padding: 144 * 128000 / 44100

	/**
	 * The file reader the server's reader factory would make, opening the file read-only: the program's own
	 * DirectRandomAccessReader opens with a hidden (empty) mode string, which RandomAccessFile refuses.
	 */
	public static class FileReader extends DirectRandomAccessReader
	{
		public void open() throws IOException
		{
			synchronized (randomFileLock)
			{
				randomFile = new RandomAccessFile(file, "r");
			}
		}
	}

	/** The MP3 reader with the file reader class its (hidden) property would name. */
	public static class Reader extends MediaReaderMP3
	{
		public Reader()
		{
			randomAccessReaderClass = FileReader.class.getName();
		}
	}

	File dir;
	IApplicationInstance appInstance;
	MediaStreamLive stream;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("mp3t").toFile();
		new Server();
		VHost vhost = new VHost("mp3reader");
		ServerTestSupport.license();	// a licensed server: instance creation reads its licence mask
		appInstance = new Application("app", vhost).getAppInstance("inst");
		appInstance.setStreamStorageDir(dir.getAbsolutePath());
		stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		MediaReaderItem item = new MediaReaderItem("mp3", Reader.class.getName());
		item.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("mp3", item);
	}

	@After
	public void tearDown()
	{
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	static void textFrame(ByteArrayOutputStream out, String id, String text)
	{
		byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
		out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
		out.writeBytes(new byte[]{0, 0, 0, (byte)(t.length + 1), 0, 0, 0});
		out.writeBytes(t);
	}

	public static byte[] mp3File()
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		textFrame(frames, "TIT2", "Night Tune");
		textFrame(frames, "TPE1", "The Testers");
		byte[] tagBody = frames.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte)tagBody.length});
		out.writeBytes(tagBody);
		for (int i = 0; i < FRAMES; i++)
		{
			byte[] frame = new byte[FRAME_SIZE];
			frame[0] = (byte)0xff; frame[1] = (byte)0xfb; frame[2] = (byte)0x90; frame[3] = (byte)0x00;
			frame[4] = (byte)i;	// marks the frame
			out.writeBytes(frame);
		}
		return out.toByteArray();
	}

	@Test
	public void openSeekReadAndTags() throws Exception
	{
		try (FileOutputStream f = new FileOutputStream(new File(dir, "song.mp3")))
		{
			f.write(mp3File());
		}
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), "mp3");
		reader.init(appInstance, stream, "mp3", appInstance.getStreamStoragePath(), "song");
		reader.open(appInstance.getStreamStoragePath(), "song");
		assertTrue(reader.isOpen());
		assertEquals(Math.round(1000.0 * FRAMES * 1152 / 44100), reader.getDuration());

		// the tag's title and artist are handed on in the reader's metadata (the data packets a player gets first)
		boolean tagsSeen = false;
		for (Object o : reader.getMetadata())
		{
			AMFDataList list = new AMFDataList(((ByteBuffer)o).array());
			AMFDataObj obj = list.getObject(1);
			if (obj != null && obj.get("TIT2") != null)
			{
				assertEquals("Night Tune", obj.getString("TIT2"));
				assertEquals("The Testers", obj.getString("TPE1"));
				tagsSeen = true;
			}
		}
		assertTrue(tagsSeen);

		// seek to 500 ms: the result lands on a frame start near it
		PlaylistSeekResult seek = reader.seek(500, 1);
		assertEquals(500, seek.getResultTimecode(), 1000.0 * 1152 / 44100);
		reader.setStreamPosition(seek.getStreamPos());

		PlaylistCursor cursor = new PlaylistCursor();
		cursor.getWriteControl().setMaxTC(Long.MAX_VALUE);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		assertTrue(cursor.getWriteResults().isHitEnd());

		int first = packets.get(0).getData()[5] & 0xff;	// frame marker after the FLV audio byte and the 4 header bytes
		assertEquals(500, first * 1152 * 1000.0 / 44100, 1000.0 * 1152 / 44100);	// the frame read first is the one at 500 ms
		assertEquals(FRAMES - first, packets.size());
		for (int i = 0; i < packets.size(); i++)
		{
			AMFPacket p = packets.get(i);
			assertEquals(8, p.getType());
			assertEquals(1 + FRAME_SIZE, p.getSize());
			assertEquals(first + i, p.getData()[5] & 0xff);
			assertEquals(seek.getResultTimecode() + Math.round(i * 1152 * 1000.0 / 44100), p.getAbsTimecode(), 1);
		}
		reader.close();
	}
}
