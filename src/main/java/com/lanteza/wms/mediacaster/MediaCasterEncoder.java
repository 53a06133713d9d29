/*
 * MINA demux encoder that accepts only ByteBuffer messages and writes them out unchanged, logging
 * each call at info level.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	/**
	 * Built once in the static block and wrapped as unmodifiable; the demux factory uses it to
	 * route ByteBuffer writes to this encoder.
	 */
	private static final Set messageTypes;
	static
	{
		Set mt = new HashSet();
		mt.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(mt);
	}
	
    public MediaCasterEncoder()
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(62 - 31, ""));
    }
    

	public void encode(IoSession session, Object obj, ProtocolEncoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(45 - 23, ""));
		// The cast relies on the factory routing only ByteBuffer objects here.
		out.write((ByteBuffer) obj);
	}

	public Set getMessageTypes()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(104 + 58, ""));
		return messageTypes;
	}
}
