package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;

// DVR chunk repeater: the repeater message format and the chunk blocks the origin serves to an edge
// (its player's RTMP chunk writer is checked with the other repeater players' in LiveRepeaterChunkWriterTest).
public class DvrChunkRepeaterTest
{
	@Test
	public void entryGroupLongerThan65535BytesRoundTrips()
	{
		// a full group of 100 onMetaData entries of 1000 bytes each
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 100; i++)
			entries.add(new DvrManifestOnMetadataEntry(i, i * 2000L, i * 2000L, i * 2000L, new DvrChunkArtifact("c", "a", 1), new byte[1000]));
		DvrRepeaterHolderSerialized ser = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 7, "s", entries).serialize(null);
		assertTrue(ser.getHlen() > 0xFFFF);

		DvrRepeaterHolder back = DvrRepeaterHolder.deserialize(ser.getHeader(), ser.getHoffset(), ser.getHlen());
		assertNotNull(back);
		assertEquals(7, back.getSequence());
		assertEquals(100, back.getManifestEntries().size());
	}

	@Test
	public void chunkBlockCarriesItsOwnStreamType() throws Exception
	{
		Method add = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("addChunkToHolder", DvrRawChunksHolder.class, int.class, int.class, DvrChunk.class);
		add.setAccessible(true);
		HTTPStreamerAdapterDvrChunkStreamer adapter = new HTTPStreamerAdapterDvrChunkStreamer();
		DvrRawChunksHolder holder = new DvrRawChunksHolder();
		add.invoke(adapter, holder, 8, 3, new DvrChunk());
		add.invoke(adapter, holder, 9, 3, new DvrChunk());
		assertEquals(8, holder.getBlockList().get(0).getType());
		assertEquals(9, holder.getBlockList().get(1).getType());
	}
}
