package com.lanteza.wms.media.mp3;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText;

/** ID3v2 frame bodies read up to the frame end (deserializeBody gets the end offset, not a length). */
public class ID3V2FramesTest
{
	@Test
	public void recommendedBufferSizeReadsFieldsEndingAtFrameEnd()
	{
		// buffer size 4096, embedded flag 1, offset to next tag 256: a full 8 byte body
		byte[] body = { 0, 0x10, 0, 1, 0, 0, 1, 0 };
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(4096, frame.getBufferSize());
		assertEquals(256, frame.getOffsetToNextTag());

		// the offset is optional: a 4 byte body still carries the flag
		frame = new ID3V2FrameRecommendedBufferSize();
		frame.deserializeBody(body, 0, 4);
		assertEquals(1, frame.getEmbeddedFlag());
	}

	@Test
	public void synchronizedTextKeepsLastDescriptor()
	{
		// encoding 0, language, timestamp format 2 (ms), content type 1 (lyrics), then "a" at 1000 ms and "b" at 2000 ms
		byte[] body = { 0, 'x', 'x', 'x', 2, 1, 'a', 0, 0, 0, 0x03, (byte)0xE8, 'b', 0, 0, 0, 0x07, (byte)0xD0 };
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText();
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("b", frame.getContentDescriptors().get(1).getValue());
		assertEquals(2000, frame.getContentDescriptors().get(1).getTimecode());
	}
}
