// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

public interface IoHandler
{
	void sessionCreated(IoSession session) throws Exception;
	void sessionOpened(IoSession session) throws Exception;
	void sessionClosed(IoSession session) throws Exception;
	void sessionIdle(IoSession session, IdleStatus status) throws Exception;
	void exceptionCaught(IoSession session, Throwable cause) throws Exception;
	void messageReceived(IoSession session, Object message) throws Exception;
	void messageSent(IoSession session, Object message) throws Exception;
}
