package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;

// DVR chunk repeater: the RTMP chunk writer of the repeater player, the repeater message format and the
// chunk blocks the origin serves to an edge.
public class DvrChunkRepeaterTest
{
	@Test
	public void timestampAbove24BitsIsWrittenAsExtendedTimestamp()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long timecode = 5L * 3600 * 1000;	// 5 hours in ms, above 0xFFFFFF
		byte[] data = new byte[10];
		new DvrLiveRepeaterPlayer().packetOutput(out, new byte[0], 0, 0, data, 0, data.length, timecode, 9, new AMFObj(5, 0), new byte[128], 128);
		byte[] b = out.toByteArray();
		// 12-byte type 0 header with 0xFFFFFF as timestamp, then the 4-byte extended timestamp, then the data
		assertEquals(12 + 4 + data.length, b.length);
		assertEquals(0xFFFFFF, ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF));
		assertEquals(timecode, ((b[12] & 0xFFL) << 24) | ((b[13] & 0xFF) << 16) | ((b[14] & 0xFF) << 8) | (b[15] & 0xFF));
	}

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
