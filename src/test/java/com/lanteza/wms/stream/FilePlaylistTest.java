package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.mediareader.MediaReaderMP3Test;

/**
 * Playlists: a client plays one MP3 file and appends a second with play(reset=false); the file player's playlist
 * plays file 1, then file 2 with its timecodes continuing from the last one file 1 was sent with.
 */
public class FilePlaylistTest
{
	FilePlayMP3Test player = new FilePlayMP3Test();	// its vhost, client, play and idle passes

	@After
	public void tearDown()
	{
		player.tearDown();
	}

	/** one.mp3 with its frames marked 0, 1, ... and two.mp3 with them marked 100, 101, ... */
	static void writeFiles(File dir) throws Exception
	{
		byte[] mp3 = MediaReaderMP3Test.mp3File();
		Files.write(new File(dir, "one.mp3").toPath(), mp3);
		int tag = mp3.length - MediaReaderMP3Test.FRAMES * MediaReaderMP3Test.FRAME_SIZE;
		for (int i = 0; i < MediaReaderMP3Test.FRAMES; i++)
			mp3[tag + i * MediaReaderMP3Test.FRAME_SIZE + 4] += 100;
		Files.write(new File(dir, "two.mp3").toPath(), mp3);
	}

	@Test
	public void secondItemFollowsFirstWithContinuingTimecodes() throws Exception
	{
		player.setUp("fileplaylist");
		writeFiles(player.dir);
		player.play("one", 1);
		player.play("two", 0);

		List<long[]> audio = player.idle(40);
		int n = MediaReaderMP3Test.FRAMES;
		assertEquals(2 * n, audio.size());
		// item 2 starts at the stop timecode the player kept for item 1 (its last frame's) and runs on from there
		long stop1 = audio.get(n - 1)[0];
		assertEquals(Math.round((n - 1) * 1152 * 1000.0 / 44100), stop1, 1);
		for (int i = 0; i < 2 * n; i++)
		{
			long[] a = audio.get(i);
			assertEquals(i < n ? i : 100 + i - n, a[2]);
			assertEquals((i < n ? 0 : stop1) + Math.round((i % n) * 1152 * 1000.0 / 44100), a[0], 1);
		}
	}

	// a seek past an item whose extension no reader reads lands in the item after it
	@Test
	public void seekPassesItemWithoutReader() throws Exception
	{
		player.setUp("fileplaylistseek");
		writeFiles(player.dir);
		player.play("one", 1);
		player.stream.setName("gone", null, "flv", "", 500, -1, 0);
		player.play("two", 0);
		player.stream.getPlayer().seek(1500);

		List<long[]> audio = player.idle(40);
		assertFalse(audio.isEmpty());
		assertTrue(audio.get(0)[2] >= 100);	// a frame of "two"
	}
}
