// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.filter.codec.demux;

import java.util.Set;

import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public interface MessageEncoder
{
	// the message classes this encoder encodes
	Set getMessageTypes();

	void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception;
}
