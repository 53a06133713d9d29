package com.lanteza.wms.mediareader;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.mediareader.h264.hint.QTHintEntries;
import com.lanteza.wms.mediareader.h264.hint.QTHintEntry;

/** MP4 (H.264) file reading: pieces that work on plain bytes read from the file. */
public class MediaReaderH264Test
{
	@Test
	public void hintSampleParsedAtItsOffset()
	{
		// a hint sample that starts 4 bytes into the read buffer: one RTP packet with one sample-mode data entry
		byte[] buf = {
			0, 0, 0, 0,						// end of the bytes before this sample
			0, 1, 0, 0,						// packet count, reserved
			0, 0, 0, 10,					// relative transmission time
			0, 96, 0x12, 0x34,				// RTP header bits and payload type, sequence number
			0, 0, 0, 1,						// flags, data entry count
			2, 0, 0, 100, 0, 0, 0, 3,		// sample mode, track ref, length, sample number
			0, 0, 0, 0, 0, 1, 0, 1};		// offset, bytes / samples per compression block
		QTHintEntries entries = new QTHintEntries();
		entries.parseEntry(buf, 4, buf.length - 4);

		assertEquals(1, entries.entryCount);
		QTHintEntry entry = entries.hintEntries[0];
		assertEquals(0x1234, entry.seqNum);
		assertEquals(1, entry.dataCount);
		assertEquals(100, entry.dataEntries[0].length);
		assertEquals(2, entry.dataEntries[0].sampleNumber);
	}
}
