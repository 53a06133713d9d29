/*
 * Pairs a test on a request message with the code that answers it.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
	boolean canHandle(CommandInterfaceRequestMessage message);
}
