// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.Set;

import org.apache.mina.common.support.IWriteListener;

public interface IoSession
{
	WriteFuture write(Object message);
	// closes after the queued writes are sent
	IoFuture close();
	boolean isConnected();
	boolean isClosing();

	IoHandler getHandler();
	IoFilterChain getFilterChain();
	IoSessionConfig getConfig();
	SocketAddress getRemoteAddress();
	SocketAddress getLocalAddress();

	Object getAttribute(String key);
	Object setAttribute(String key, Object value);
	Object removeAttribute(String key);
	boolean containsAttribute(String key);
	Set<String> getAttributeKeys();

	long getCreationTime();
	long getLastIoTime();
	long getLastReadTime();
	long getLastWriteTime();
	long getReadBytes();
	long getWrittenBytes();
	int getScheduledWriteRequests();
	int getScheduledWriteBytes();
	// id of the oldest queued write request, -1 when none is queued
	long getFirstWriteRequestId();
	// received bytes not yet decoded into messages
	long getMessageBytesWaiting();

	void setIdleTime(IdleStatus status, int seconds);
	void setIdleTimeInMillis(IdleStatus status, long millis);
	long getIdleTimeInMillis(IdleStatus status);
	int getIdleCount(IdleStatus status);
	long getLastIdleTime(IdleStatus status);

	void addWriteListener(IWriteListener listener);
	void removeWriteListener(IWriteListener listener);
	void clearWriteListeners();
}
