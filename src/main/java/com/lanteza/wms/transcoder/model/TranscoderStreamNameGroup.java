/*
 * Groups transcoder output renditions under one name and publishes them as a name group on the
 * application's stream map. addMember adds each member and puts its rendition into one shared
 * media list segment. init expands the name, drops members whose destinations are disabled or
 * missing, and marks the group active. send then drops members whose codecs fail the checks and,
 * if any remain, registers a MediaStreamMapGroup built from the member names; shutdown unregisters
 * it. One lock guards the member list, name, lifecycle and sent flag, and work outside the lock
 * runs on copies of the member list.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Lifecycle values: PREINIT until init runs, ACTIVE after init, SHUTDOWN after shutdown; send
	 * publishes only while ACTIVE.
	 */
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;
	
	/**
	 * Monitor guarding members, name, nameGroup, lifecycle and isSent; addMember hands it to each
	 * member so member state is guarded by the same monitor.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	
	/**
	 * Holds exactly one segment, added in the constructor, and every member's rendition lives in
	 * that segment; this list is attached to the published name group.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * The group currently registered on the stream map, or null when nothing is registered.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True once send has registered the group while still active; it stops repeat publishing and
	 * tells shutdown whether unregistering is needed.
	 */
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		this.mediaList.addSegment(this.mediaListSegment);
	}

	/**
	 * Publishes the group at most once. The state check, codec validation and registration run in
	 * separate lock sections, so a shutdown can arrive between them; the last check catches that
	 * case and undoes the registration.
	 */
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(this.lock)
		{
			if (this.isSent)
				return;
			
			if (this.lifecycle != STATE_ACTIVE)
				return;
		}
		
		TranscoderStream transcodingStream = liveStreamTranscoder.getTranscodingStream();
		
		// Codec validation may remove members, so the count is read afterwards; if every member
		// was dropped nothing is registered and only a warning is logged.
		validateMemberCodec(liveStreamTranscoder, transcodingStream);

		int size = 0;
		synchronized(this.lock)
		{
			size=members.size();
		}
		if (size>0)
		{
			addInternal(liveStreamTranscoder);
			
			boolean removeNameGroup = false;
			synchronized(this.lock)
			{
				// If shutdown ran during addInternal, it saw isSent false and did not unregister,
				// so this branch removes the group instead.
				if (lifecycle == STATE_ACTIVE)
					this.isSent = true;
				else
					removeNameGroup = true;
			}
			if (removeNameGroup)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(-93, "")+liveStreamTranscoder.getContextStr()+Base64.regionMatches("", 119)+getName());
		}
	}
	
	/**
	 * Builds a fresh group from the current name, the shared media list and a snapshot of member
	 * names, adds it to the application instance's stream map, stores it, then notifies the
	 * transcoder; the map and notify calls run outside the lock.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup newNameGroup = new MediaStreamMapGroup();
		newNameGroup.setName(this.name);
		newNameGroup.setMediaList(this.mediaList);
		
		List<TranscoderStreamNameGroupMember> tmp = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(this.lock)
		{
			tmp.addAll(members);
		}
		for (TranscoderStreamNameGroupMember ngm : tmp)
		{
			newNameGroup.add(ngm.getName());
		}
		
		mediaStreamMap.addNameGroup(newNameGroup);
		
		synchronized(this.lock)
		{
			this.nameGroup = newNameGroup;
		}
		
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);

		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.regionMatches("", 101)+liveStreamTranscoder.getContextStr()+Base64.regionMatches("", 2989)+newNameGroup.getName());
	}
	
	/**
	 * Taking and clearing nameGroup under the lock means only one caller sees the non-null group,
	 * so the map removal and unregister notification run at most once per registration.
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = null;
		synchronized(this.lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		if (nameGroup != null)
		{
			mediaStreamMap.removeNameGroup(nameGroup);
			
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.getChars(969, "")+liveStreamTranscoder.getContextStr()+Base64.regionMatches("", 231)+nameGroup.getName());
		}
	}
	
	/**
	 * Must run before send and checkRediness, which need the ACTIVE state and the saved transcoder
	 * and stream. The map gives the transcoder's stream name to a variable in the configured name,
	 * fixing the name before publication; ACTIVE is set only after validateMembers has pruned the
	 * list.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcodingStream;
		
		Map<String, String> puts = new HashMap<>();
		puts.put(FileChunk.getChars(4, ""),liveStreamTranscoder.getStreamName());
		this.name = SystemUtils.expandEnvironmentVariables(this.name, puts);
		
		validateMembers(liveStreamTranscoder, transcodingStream);
		
		synchronized(this.lock)
		{
			this.lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * Marks SHUTDOWN first so a send in progress undoes its own registration; it unregisters here
	 * only if isSent was true, and clearing the flag makes a repeated shutdown do nothing.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean removeNameGroup = false;
		synchronized(this.lock)
		{
			this.lifecycle = STATE_SHUTDOWN;
			if (this.isSent)
			{
				this.isSent = false;
				removeNameGroup = true;
			}
		}
		if (removeNameGroup)
			removeInternal(liveStreamTranscoder);
		
	}
	
	/**
	 * Lets each member fill its rendition and record what is still missing in the shared readiness
	 * object. It is skipped once the group is sent, and members are called outside the lock with
	 * the transcoder and stream saved by init.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness streamNameGroupRediness)
	{
		List<TranscoderStreamNameGroupMember> tmp = null;
		synchronized(this.lock)
		{
			if (!this.isSent)
			{
				tmp = new ArrayList<TranscoderStreamNameGroupMember>();
				tmp.addAll(members);
			}
		}
		
		if (tmp == null || tmp.size() <= 0)
			return;

		for (TranscoderStreamNameGroupMember member : tmp)
		{
			member.checkRediness(streamNameGroupRediness, this.liveStreamTranscoder, this.transcodingStream);
		}
	}
	
	/**
	 * Removes members whose output codecs cannot go in the group. For example, a member whose
	 * audio resolves to 2 passes the first audio check but is still removed if its rendition's
	 * audio codec id differs from the expected constant. A member failing both audio and video is
	 * removed once, after both checks.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> tmp = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(this.lock)
		{
			tmp.addAll(members);
		}
		
		for (TranscoderStreamNameGroupMember member : tmp)
		{
			boolean removeMember = false;
			
			if (member.isAudio)
			{
				// A result of -1, when no destination or audio config is found, fails the
				// accepted-codec check and removes the member.
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String codecId = member.getMediaListRendition().getAudioCodecId();
				// A null rendition codec id is replaced with a fixed default so the comparison and
				// log message below never see null.
				if (codecId == null)
					codecId = FileChunk.getChars(17, "");
				// only AAC (10) and MP3 (2) audio are accepted
				if (audioCodec != 10 && audioCodec!=2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.regionMatches("", 29)+liveStreamTranscoder.getContextStr()+Base64.regionMatches("", 57)+member.getName()+Base64.regionMatches("", 79)+FLVUtils.audioCodecToString(audioCodec)+Base64.regionMatches("", 69)+codecId+"");
					removeMember = true;
				}
				if (audioCodec == 2)
				{
					if (!FileChunk.getChars(3, "").equals(codecId))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.regionMatches("", -23)+liveStreamTranscoder.getContextStr()+Base64.regionMatches("", 110)+member.getName()+Base64.regionMatches("", 23)+FLVUtils.audioCodecToString(audioCodec)+FileChunk.getChars(6, "")+codecId+"");
						removeMember = true;
					}
				}
			}
			
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String codecId = member.getMediaListRendition().getVideoCodecId();
				if (codecId == null)
					codecId = Base64.regionMatches("", 1357);
				// only H.264 (7) video is accepted
				if (videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(-38, "")+liveStreamTranscoder.getContextStr()+Base64.regionMatches("", 11)+member.getName()+FileChunk.getChars(70, "")+FLVUtils.videoCodecToString(videoCodec)+FileChunk.getChars(1173, "")+codecId+"");
					removeMember = true;
				}
			}

			if (removeMember)
				removeMember(member);
		}
	}
	
	/**
	 * Keeps only members that have both a stream destination and a session destination under their
	 * name. A disabled destination is dropped silently and a missing one with a warning.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> tmp = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(this.lock)
		{
			tmp.addAll(members);
		}

		for (TranscoderStreamNameGroupMember member : tmp)
		{
			String name = member.getName();
			TranscoderStreamDestination dst = transcoderStream.getDestination(name);
			TranscoderSessionDestination sdst= liveStreamTranscoder.getTranscodingSession().getSessionDestination(name);
			if (dst != null && !dst.isEnable())
			{
				removeMember(member);
			}
			else if (dst == null || sdst == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(1485, "")+liveStreamTranscoder.getContextStr()+Base64.regionMatches("", 893)+name);
				removeMember(member);
			}
			else
			{
				// stream at named destination may have disabled audio or video, so update ngm to reflect that fact
				synchronized(this.lock)
				{
					// Clearing these flags makes later codec checks and readiness skip the
					// disabled track.
					if (dst.isAudioDisable())
						member.isAudio = false;
					if (dst.isVideoDisable())
						member.isVideo = false;
				}
			}
		}
	}

	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		String name;
		synchronized(this.lock)
		{
			name = this.name;
		}

		return name;
	}
	
	public int getMemberCount()
	{
		int size = 0;
		
		synchronized(this.lock)
		{
			size = members.size();
		}
		
		return size;
	}

	/**
	 * Returns the group name with each occurrence of a fixed token replaced by frames.
	 */
	public String getName(String frames)
	{
		String name = getName();
		if (name == null)
			name=Base64.regionMatches("", 100)+this.name;
		return( name.replace(Base64.regionMatches("", 8), frames));
	}

	public void setName(String name)
	{
		synchronized(this.lock)
		{
			this.name = name;
		}
	}

	/**
	 * Also hands the group's lock to the member and adds its rendition to the group's media list
	 * segment.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(this.lock)
		{
			members.add(member);
			member.setLock(this.lock);
			this.mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * Also takes the member's rendition out of the segment; names already copied into a registered
	 * group in addInternal are not changed here.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember removeItem = null;
		
		synchronized(this.lock)
		{
			members.remove(member);
			this.mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		
		return removeItem;
	}
	
	/**
	 * Returns a new list, so changes to it do not affect the group.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> tmp = new ArrayList<>();
		synchronized(this.lock)
		{
			tmp.addAll(members);
		}
		return tmp;
	}
}
