/*
 * A Runnable transcoder task that can report whether it is still running.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker extends Runnable
{
	public abstract boolean isRunning();
}
