// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.filter.codec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public interface ProtocolDecoder
{
	// in: the bytes received; decoded messages go to out
	void decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception;

	default void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {}

	default void dispose(IoSession session) throws Exception {}
}
