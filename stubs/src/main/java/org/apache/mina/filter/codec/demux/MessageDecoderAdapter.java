// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.filter.codec.demux;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public abstract class MessageDecoderAdapter implements MessageDecoder
{
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception
	{
	}
}
