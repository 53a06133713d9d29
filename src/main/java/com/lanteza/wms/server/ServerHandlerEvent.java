/*
 * Holds one IoHandler event as its type code plus whichever of the message, idle status and cause
 * apply; the other fields stay null, and nothing changes after construction.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

// one IoHandler event queued for a session by ServerHandlerThreaded
public class ServerHandlerEvent
{
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType() { return type; }
	public Object getMessage() { return message; }
	public IdleStatus getStatus() { return status; }
	public Throwable getCause() { return cause; }
}
