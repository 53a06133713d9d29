// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

public class IoHandlerAdapter implements IoHandler
{
	public void sessionCreated(IoSession session) throws Exception {}
	public void sessionOpened(IoSession session) throws Exception {}
	public void sessionClosed(IoSession session) throws Exception {}
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {}
	/**
	 * Exceptions are dropped silently here, unlike MINA's adapter, which logs them as a warning.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {}
	public void messageReceived(IoSession session, Object message) throws Exception {}
	public void messageSent(IoSession session, Object message) throws Exception {}
}
