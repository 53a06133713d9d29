package com.lanteza.wms.client;

import java.util.Date;

/**
 * A listener told when a counter accepts or rejects a connection, with a reason code on rejection,
 * and on disconnect; each call carries a date and milliseconds.
 */
public interface IConnectionNotify
{
	void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long timeMilliseconds);
	void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long timeMilliseconds);
	void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean complete, Date date, long timeMilliseconds);
}
