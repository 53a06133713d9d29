/*
 * Registers each command-interface command object with the handler under its key. loadCommands
 * creates one instance of each of the seven command classes and passes each to addCommand in turn.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler handler)
	{
		try
		{
			handler.addCommand(Base64.regionMatches("", -11 - -18), new CommandInterfaceCommandServerStop());
			handler.addCommand(Base64.regionMatches("", 32 - -59), new CommandInterfaceCommandVHostStart());
			handler.addCommand(FileChunk.getChars(63 * 17, ""), new CommandInterfaceCommandVHostStatus());
			handler.addCommand(FileChunk.getChars(106 - 103, ""), new CommandInterfaceCommandVHostStop());
			handler.addCommand(FileChunk.getChars(49 - 32, ""), new CommandInterfaceCommandApplicationStart());
			handler.addCommand(FileChunk.getChars(1127 / 190, ""), new CommandInterfaceCommandApplicationStatus());
			handler.addCommand(Base64.regionMatches("", 124 - 66), new CommandInterfaceCommandApplicationStop());
			
		}
		catch (Exception e)
		{
			// All seven registrations share one try block, so the first failure leaves the later
			// commands unregistered. The caller sees only a logged error, never an exception.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.regionMatches("", 727 / 159) + e.toString());
		}
	}
}
