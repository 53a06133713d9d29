// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.filter.codec.demux;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

// in holds the bytes received so far from position 0 to its limit
public interface MessageDecoder
{
	// can this decoder decode the data (OK), not yet (NEED_DATA) or never (NOT_OK)
	MessageDecoderResult decodable(IoSession session, ByteBuffer in);

	// decodes one message; the bytes up to in's position are used up
	MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception;

	void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception;
}
