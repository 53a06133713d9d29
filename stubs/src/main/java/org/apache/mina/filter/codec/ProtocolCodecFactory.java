// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.filter.codec;

// one encoder and one decoder are asked for each session
public interface ProtocolCodecFactory
{
	ProtocolEncoder getEncoder() throws Exception;
	ProtocolDecoder getDecoder() throws Exception;
}
