// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

import java.net.SocketAddress;

import org.apache.mina.common.support.IWriteListener;

public interface IoSession
{
	WriteFuture write(Object message);
	// closes after the queued writes are sent
	IoFuture close();
	boolean isConnected();

	IoHandler getHandler();
	IoFilterChain getFilterChain();
	SocketAddress getRemoteAddress();
	SocketAddress getLocalAddress();

	Object getAttribute(String key);
	Object setAttribute(String key, Object value);
	Object removeAttribute(String key);

	long getLastIoTime();
	long getLastReadTime();
	long getReadBytes();
	long getWrittenBytes();
	int getScheduledWriteRequests();
	int getScheduledWriteBytes();
	// id of the oldest queued write request, -1 when none is queued
	long getFirstWriteRequestId();
	// received bytes not yet decoded into messages
	long getMessageBytesWaiting();

	void setIdleTimeInMillis(IdleStatus status, long millis);
	long getIdleTimeInMillis(IdleStatus status);

	void addWriteListener(IWriteListener listener);
	void clearWriteListeners();
}
