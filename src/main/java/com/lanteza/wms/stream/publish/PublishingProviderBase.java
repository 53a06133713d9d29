/*
 * Holds the onMetadata flag shared by providers; it stays true until a Stream sets it.
 */
package com.lanteza.wms.stream.publish;

public class PublishingProviderBase
{
	protected boolean sendOnMetadata = true;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
