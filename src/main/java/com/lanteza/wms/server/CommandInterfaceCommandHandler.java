/*
 * Keeps a registry from command names to ordered lists of command objects, so that several
 * commands can share one name. getCommand walks a name's list in order and returns the first
 * command whose canHandle accepts the request, or null. Every read and write of the map happens
 * under one lock object. getCommandNames and getCommands return copies, so callers can iterate
 * over them without holding that lock.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String, List<ICommandInterfaceCommand>> commandsByName = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	/**
	 * A position of -1 is out of range, so the command is appended to the end of its list.
	 */
	public void addCommand(String commandName, String className)
	{
		addCommand(commandName, className, -1);
	}
	
	public void addCommand(String commandName, ICommandInterfaceCommand command)
	{
		addCommand(commandName, command, -1);
	}
	
	/**
	 * Loads the class by name and creates it through its no-argument constructor; a missing class,
	 * a failing constructor or a class that is not an ICommandInterfaceCommand is logged and
	 * nothing is registered.
	 */
	public void addCommand(String commandName, String className, int pos)
	{
		ICommandInterfaceCommand command = null;
		
		try
		{
			Class<?> classObj = Class.forName(className);
			if (classObj == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.regionMatches("", -38 - -21) + className);
				return;
			}
			command = (ICommandInterfaceCommand)classObj.newInstance();
			if(command == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.getChars(498 / 102, "") + className);
				return;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(FileChunk.getChars(37 * 45, "")+e.toString());
		}
		
		if(command != null)
			addCommand(commandName, command, pos);
	}

	public void addCommand(String commandName, ICommandInterfaceCommand command, int pos)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commandList = commandsByName.get(commandName);
			if(commandList == null)
			{
				commandList = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(commandName, commandList);
			}
			
			// An in-range position inserts there, and anything else appends; with two entries, pos
			// 0 puts the command first, while pos 2, pos 5 and pos -1 all append.
			if(pos >= 0 && pos < commandList.size())
				commandList.add(pos, command);
			else
				commandList.add(command);
		}
	}
	
	public Set<String> getCommandNames()
	{
		Set<String> returnedSet = new HashSet<String>();

		synchronized (lock)
		{
			returnedSet.addAll(commandsByName.keySet());
		}
		
		return returnedSet;
	}
	
	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> commands = new ArrayList<ICommandInterfaceCommand>();

		synchronized(lock)
		{
			List<ICommandInterfaceCommand> values = commandsByName.get(name);
			if(values != null)
				commands.addAll(values);
		}
		
		return commands;
	}

	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage request)
	{
		ICommandInterfaceCommand foundCommand = null;

		synchronized(lock)
		{
			List<ICommandInterfaceCommand> values = commandsByName.get(name);
			if(values != null)
			{
				for(ICommandInterfaceCommand command : values)
				{
					try
					{
						// An exception from canHandle is swallowed and the next command is tried;
						// the lock stays held while each canHandle runs.
						if(command.canHandle(request))
						{
							foundCommand = command;
							break;
						}
					}
					catch(Exception e) {}
				}
			}
		}

		return foundCommand;
	}
}
