// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.filter.codec;

import org.apache.mina.common.IoSession;

public interface ProtocolEncoder
{
	void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception;

	default void dispose(IoSession session) throws Exception {}
}
