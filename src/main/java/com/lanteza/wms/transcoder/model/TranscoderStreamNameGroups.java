/*
 * Keeps a registry of name groups keyed by group name under one lock. On init it sends each group
 * that has members and is ready, and hands the rest to a background thread that keeps polling
 * them. Every accessor copies the map's keys or values while holding the lock and then works on
 * the copy, so group init, send and shutdown run outside the lock. The same lock object is given
 * to each group when it is added, so the registry and its groups synchronize on one monitor.
 * Groups must be added before init; shutdown stops the polling thread and then shuts down each
 * group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	/**
	 * Monitor guarding members; addNameGroup also hands it to each group via setLock.
	 */
	protected Object lock = new Object();
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	/**
	 * Polling thread that init starts when some groups were not ready; shutdown clears it, and so
	 * does the thread when its run ends.
	 */
	protected DelayStart delayStart = null;

	public TranscoderStreamNameGroups()
	{
	}
	
	public void init(LiveStreamTranscoder transcoderAgent, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroup> groups = new ArrayList<TranscoderStreamNameGroup>();

		// Copy under the lock so that group init and send run without holding it.
		synchronized (lock)
		{
			groups.addAll(members.values());
		}

		List<TranscoderStreamNameGroup> delayedStart = new ArrayList<TranscoderStreamNameGroup>();
		for (TranscoderStreamNameGroup group : groups)
		{
			group.init(transcoderAgent, transcoderStream);
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			group.checkRediness(rediness);
			// A group with no members is neither sent nor queued for a delayed start.
			if (group.getMemberCount() > 0)
			{
				if (rediness.isReady())
					group.send(transcoderAgent);
				else
					delayedStart.add(group);
			}
		}
		
		// A thread is started only when at least one group is pending; it is a daemon, so it does
		// not keep the JVM alive.
		if (delayedStart.size() > 0)
		{
			delayStart = new DelayStart();
			// The thread name includes the agent's context string.
			delayStart.setName(Base64.regionMatches("", 126 + 10) + transcoderAgent.getContextStr() + "");
			delayStart.setDaemon(true);
			delayStart.pendingGroups = delayedStart;
			// The agent's timeout replaces the thread's default of 5000 ms.
			delayStart.timeoutMs = transcoderAgent.getStreamNameGroupDelayStartTimeout();
			delayStart.transcoder = transcoderAgent;
			delayStart.start();
		}
	}

	public void shutdown(LiveStreamTranscoder transcoderAgent)
	{
		// Clearing running makes the thread leave its loop at its next check; the thread is not
		// joined.
		if (delayStart != null)
			delayStart.running = false;
		delayStart = null;

		List<TranscoderStreamNameGroup> groups = new ArrayList<TranscoderStreamNameGroup>();

		synchronized (lock)
		{
			groups.addAll(members.values());
		}

		for (TranscoderStreamNameGroup group : groups)
		{
			group.shutdown(transcoderAgent);
		}
	}

	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized (lock)
		{
			// put replaces any group already stored under the same name.
			members.put(nameGroup.getName(), nameGroup);
			nameGroup.setLock(lock);
		}
	}

	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{

		TranscoderStreamNameGroup removedGroup = null;
		synchronized (lock)
		{
			// The group is removed by name, so another group object with the same name is removed
			// too; the result is null if nothing matched.
			removedGroup = members.remove(nameGroup.getName());
		}
		return removedGroup;
	}

	public TranscoderStreamNameGroup removeNameGroup(String name)
	{

		TranscoderStreamNameGroup removedGroup = null;
		synchronized (lock)
		{
			removedGroup = members.remove(name);
		}
		return removedGroup;
	}
	
	public TranscoderStreamNameGroup getNameGroup(String name)
	{

		TranscoderStreamNameGroup existingGroup = null;
		synchronized (lock)
		{
			existingGroup = members.get(name);
		}
		return existingGroup;
	}
	
	public Set<String> getNameGroupNames()
	{
		Set<String> groupNames = new HashSet<String>();
		synchronized (lock)
		{
			// The caller gets a snapshot; later changes to the registry do not show in it.
			groupNames.addAll(members.keySet());
		}
		return groupNames;
	}
	
	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> groups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			groups.addAll(members.values());
		}
		return groups;
	}
	
	
	// Polls the pending name groups and sends each once it is ready; gives up after the timeout.
	class DelayStart extends Thread
	{
		/**
		 * Groups not yet sent; each one is removed from this list once it is sent.
		 */
		List<TranscoderStreamNameGroup> pendingGroups = null;

		int pollInterval = 75;
		long timeoutMs = 5000;
		LiveStreamTranscoder transcoder = null;
		boolean running = true;

		@Override
		public void run()
		{
			// keyTime stays -1 until media is flowing, so the timeout runs from that moment and
			// not from the thread's start.
			long keyTime = -1;
			do
			{
				long nowTime = System.currentTimeMillis();
				if (keyTime < 0)
				{
					TranscoderSession session = transcoder.getTranscodingSession();
					if (session != null)
					{
						// Media counts as flowing once both audio and video have processed more
						// than 2 packets, or either one has processed more than 15. For example,
						// audio 20 and video 0 starts the clock.
						if (session.getMediaPacketsAudioProcessed() > 2 && session.getMediaPacketsVideoProcessed() > 2)
							keyTime = nowTime;
						else if (session.getMediaPacketsAudioProcessed() > 15 || session.getMediaPacketsVideoProcessed() > 15)
							keyTime = nowTime;
					}
				}

				List<TranscoderStreamNameGroup> groups = new ArrayList<TranscoderStreamNameGroup>();
				// A copy is iterated so that pendingGroups can be changed inside the loop.
				groups.addAll(pendingGroups);
				for (TranscoderStreamNameGroup group : groups)
				{
					TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
					group.checkRediness(rediness);
					// A group is sent when it is ready, or, once the timeout has passed since
					// media began, when only its bitrate check passes.
					if (rediness.isReady() || (keyTime >= 0 && (nowTime - keyTime) > timeoutMs && rediness.isBitrateOk()))
					{
						group.send(transcoder);
						pendingGroups.remove(group);
					}

					if (!running)
						break;
				}
				
				// After the timeout the remaining groups are logged with their readiness and
				// polling stops. For example, with keyTime 1000 and timeoutMs 5000 this happens at
				// the first pass where nowTime is above 6000.
				if (keyTime >= 0 && (nowTime - keyTime) > timeoutMs)
				{
					for (TranscoderStreamNameGroup group : pendingGroups)
					{
						TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
						group.checkRediness(rediness);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.regionMatches("", 88 + 117) + transcoder.getContextStr() + Base64.regionMatches("", -23 - -24) + group.getName() + FileChunk.getChars(39 * 25, "") + rediness + "");
					}					
					break;
				}
				else if (pendingGroups.size() > 0 && running)
				{
					try
					{
						Thread.currentThread().sleep(pollInterval);
					}
					catch (Exception e)
					{
					}
					continue;
				}
				
				break;
			}
			while(running);
			
			delayStart = null;			
		}
	}
	
}
