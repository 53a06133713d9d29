/*
 * MINA demux decoder that accepts every incoming buffer and wraps its bytes in a
 * MediaCasterMessage passed on to the session handler, logging each step at info level.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(31 * 43, ""));
	}

	/**
	 * Always answers OK, so the demultiplexer never tries another decoder or waits for more data.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(53 * 13, ""));
		return MessageDecoderResult.OK;
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.regionMatches("", 278 / 41));
		MediaCasterMessage msg = new MediaCasterMessage();

		// Sizes the array by the buffer limit and reads that many bytes in one call.
		byte[] msgBytes = new byte[in.limit()];
		in.get(msgBytes);
		msg.setMessage(msgBytes);

		out.write(msg);

		return MessageDecoderResult.OK;
	}
}
