// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

// Events are handled in the I/O thread of the session unless an ExecutorFilter is in the chain.
public interface ThreadModel
{
	ThreadModel MANUAL = new ThreadModel() {};
}
