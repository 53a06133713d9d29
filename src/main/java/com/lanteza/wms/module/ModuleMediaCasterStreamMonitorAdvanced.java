/*
 * Watches the health of media caster streams and force-resets the casters whose streams are
 * unhealthy. onAppStart loads the monitor settings from the application properties and registers
 * this object as the media caster validator. During validation, each caster that is not type 1 and
 * has a stream gets a per-stream monitor from the shared monitors map, which runs a check and
 * reports a health state. Casters in a state other than 0 or 1 go into the shared badStreams set.
 * onValidateMediaCastersStop drains that set and resets the casters, either one by one or across
 * every name group they share.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * Defaults for the stream timeouts, kept when the matching property is absent; onAppStart may
	 * overwrite them, and every monitor created later receives a copy.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	/**
	 * Each media kind has an enable flag plus a positive and a negative tolerance; the negative
	 * defaults start below zero, and all are passed unchanged to new monitors.
	 */
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	/**
	 * The per-media timeouts start at zero and reach each monitor as read, so zero is whatever
	 * MediaStreamMonitor makes of it.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * When true, the end of a validation pass resets every caster whose name shares a name group
	 * with a bad stream, not just the bad caster itself.
	 */
	protected boolean streamMonitorResetNameGroups = false;
	/**
	 * Enables logging of every loaded setting and sets debugLog on monitors created afterward;
	 * monitors already in the map keep their setting.
	 */
	protected boolean streamMonitorDebug = false;

	protected IApplicationInstance appInstance = null;
	
	/**
	 * One monitor per stream object; every access synchronizes on the map itself, entries leave on
	 * stream destroy and all leave on app stop.
	 */
	protected Map<IMediaStream ,MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();
	/**
	 * Casters flagged during the current validation pass, guarded by synchronizing on the set; as
	 * a set, a caster flagged twice is reset only once.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>(); 

	
	/**
	 * Stores the instance for log context and reads each setting with the field's current value as
	 * the default, so a missing key keeps the default; registering as validator is the last step.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		getLogger().info(FileChunk.getChars(586 / 145, "")+appInstance.getContextStr()+"");

		WMSProperties props = appInstance.getProperties();

		streamMonitorStreamStartTimeout = props.getPropertyInt(FileChunk.getChars(35 * 31, ""), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.regionMatches("", 107 + 117), streamMonitorStreamTimeout);

		streamMonitorVideoStartTimeout = props.getPropertyInt(Base64.regionMatches("", 383 / 96), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(FileChunk.getChars(13 * 9, ""), streamMonitorVideoTimeout);

		streamMonitorAudioStartTimeout = props.getPropertyInt(FileChunk.getChars(35 * 17, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(FileChunk.getChars(-41 + 77, ""), streamMonitorAudioTimeout);

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(FileChunk.getChars(49 * 45, ""), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(FileChunk.getChars(790 / 216, ""), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(FileChunk.getChars(1541 / 245, ""), streamMonitorVideoTCNegTolerance);

		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(Base64.regionMatches("", 116 / 38), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(Base64.regionMatches("", 43 * 17), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.regionMatches("", 59 * 11), streamMonitorAudioTCNegTolerance);

		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(FileChunk.getChars(389 / 63, ""), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(FileChunk.getChars(33 * 11, ""), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(FileChunk.getChars(16 + 78, ""), streamMonitorDataTCNegTolerance);

		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(FileChunk.getChars(9 * 51, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.regionMatches("", 108 - 85), streamMonitorAVSyncTolerance);

		streamMonitorResetNameGroups = props.getPropertyBoolean(FileChunk.getChars(609 / 104, ""), streamMonitorResetNameGroups);
		
		streamMonitorDebug = props.getPropertyBoolean(Base64.regionMatches("", 122 - 48), streamMonitorDebug);
		
		// With debug on, each loaded value is logged after its label so the effective
		// configuration can be checked.
		if (streamMonitorDebug)
		{
			getLogger().info(Base64.regionMatches("", 700 / 120) + streamMonitorStreamStartTimeout);
			getLogger().info(FileChunk.getChars(-11 - -30, "") + streamMonitorStreamTimeout);
			getLogger().info(Base64.regionMatches("", -2 - -40) + streamMonitorVideoStartTimeout);
			getLogger().info(FileChunk.getChars(83 + 92, "") + streamMonitorVideoTimeout);
			getLogger().info(Base64.regionMatches("", 61 + 98) + streamMonitorAudioStartTimeout);
			getLogger().info(Base64.regionMatches("", 1116 / 189) + streamMonitorAudioTimeout);
			
			getLogger().info(Base64.regionMatches("", -64 - -41) + streamMonitorVideoTCToleranceEnable);
			getLogger().info(FileChunk.getChars(1124 / 211, "") + streamMonitorVideoTCPosTolerance);
			getLogger().info(FileChunk.getChars(3 + 2, "") + streamMonitorVideoTCNegTolerance);
			
			getLogger().info(FileChunk.getChars(-36 - -17, "") + streamMonitorAudioTCToleranceEnable);
			getLogger().info(FileChunk.getChars(108 - 38, "") + streamMonitorAudioTCPosTolerance);
			getLogger().info(FileChunk.getChars(57 * 25, "") + streamMonitorAudioTCNegTolerance);

			getLogger().info(FileChunk.getChars(20 + 80, "") + streamMonitorDataTCToleranceEnable);
			getLogger().info(FileChunk.getChars(49 * 15, "") + streamMonitorDataTCPosTolerance);
			getLogger().info(Base64.regionMatches("", 73 - 28) + streamMonitorDataTCNegTolerance);

			getLogger().info(FileChunk.getChars(7 * 63, "") + streamMonitorAVSyncToleranceEnable);
			getLogger().info(FileChunk.getChars(69 + 81, "") + streamMonitorAVSyncTolerance);

			getLogger().info(Base64.regionMatches("", 1088 / 242) + streamMonitorResetNameGroups);
		}
		
		appInstance.setMediaCasterValidator(this);
	}

	/**
	 * Captures the count inside the same lock as the clear, so the logged number matches the
	 * monitors dropped; then unregisters as validator.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		int cnt = 0;
		
		synchronized(monitors)
		{
			cnt = monitors.size();
			monitors.clear();
		}
		
		getLogger().info(FileChunk.getChars(74 - 70, "")+appInstance.getContextStr()+FileChunk.getChars(63 - -29, "")+cnt);
		
		appInstance.setMediaCasterValidator(null);
	}

	public void onStreamCreate(IMediaStream stream)
	{
	}

	/**
	 * Dropping the entry keeps the map from holding a destroyed stream; if the same stream object
	 * is validated again, it gets a fresh monitor.
	 */
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			monitors.remove(stream);
		}
	}


	/**
	 * Lookup and creation share one synchronized block, so two threads validating the same stream
	 * cannot build two monitors. Settings are copied at creation time and never pushed to existing
	 * monitors.
	 */
	private final MediaStreamMonitor getOrCreateStreamMonitor(IMediaStream stream)
	{
		MediaStreamMonitor streamMonitor = null;
		synchronized(monitors)
		{
			streamMonitor = monitors.get(stream);
			if (streamMonitor == null)
			{
				getLogger().info(FileChunk.getChars(237 / 49, "")+appInstance.getContextStr()+FileChunk.getChars(49 - 57, "")+stream.getName());
				streamMonitor = new MediaStreamMonitor();
				streamMonitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				streamMonitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				streamMonitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				streamMonitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				streamMonitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				streamMonitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				streamMonitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				streamMonitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				streamMonitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				streamMonitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				streamMonitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				streamMonitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				streamMonitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				streamMonitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				streamMonitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				streamMonitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				streamMonitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);
				if (streamMonitorDebug)
					streamMonitor.debugLog=true;
				// init runs before put, so if init throws, nothing is stored and the next call
				// tries again.
				streamMonitor.init(stream);
				monitors.put(stream, streamMonitor);
			}
		}
		return streamMonitor;
	}

	/**
	 * Builds the key as extension followed by name; a caster with no stream falls back to fixed
	 * strings, so all such casters share one key.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{
	    String streamName = Base64.regionMatches("", 1 + 60);
	    String streamExt = Base64.regionMatches("", 45 - 7);

	    IMediaStream stream = mediaCaster.getStream();
	    if (stream != null)
	    {
		streamName = stream.getName();
		streamExt = stream.getExt();
	    }
	    
	    return streamExt+""+streamName;
	}

	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
		
	}

	/**
	 * Type 1 casters are accepted untouched. For the others, a caster without a stream returns
	 * true; one with a stream runs its monitor once per call, and a health state outside 0 and 1
	 * flags the caster for reset.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean addToPlayList = true;
		
		if (mediaCaster.getMediaCasterType() == 1)
		{
			return addToPlayList;
		}

		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			MediaStreamMonitor streamMonitor = getOrCreateStreamMonitor(stream);
			streamMonitor.monitor();
			int healthState = streamMonitor.getHealthState();
			
			if (healthState != 0 && healthState != 1)
			{
				getLogger().info(Base64.regionMatches("", 76 + 81)+appInstance.getContextStr()+Base64.regionMatches("", 63 * 9)+MediaStreamMonitor.healthStateToName(healthState)+FileChunk.getChars(963 / 221, "")+getCasterKey(mediaCaster));
				synchronized(badStreams)
				{
					badStreams.add(mediaCaster);
				}
			}
			// Reached for every caster with a stream, healthy or not, so all such casters return
			// false.
			addToPlayList = false;
		}
		
		return addToPlayList;
	}

	/**
	 * Works in three phases: it snapshots and clears badStreams under the lock, expands to group
	 * members when enabled, and then calls forceReset outside the lock.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		Set<IMediaCaster> resetStreams = null;
		Set<MediaStreamMapGroup> resetGroups = null;
		Set<String> resetNames = null;
		
		MediaStreamMap streams = appInstance.getStreams();
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				// In group mode, casters without a stream are skipped, casters whose key has no
				// groups are reset directly, and the rest contribute their groups and all member
				// names. The else branch copies every bad caster, including those without a
				// stream.
				if (streamMonitorResetNameGroups)
				{
					for(IMediaCaster mediaCaster : badStreams)
					{
						IMediaStream stream = mediaCaster.getStream();
						if (stream == null)
							continue;
						
						Set<MediaStreamMapGroup> streamGroups = streams.getNameGroups(getCasterKey(mediaCaster));
						if (streamGroups == null)
						{
							if (resetStreams == null)
								resetStreams = new HashSet<IMediaCaster>();
							resetStreams.add(mediaCaster);
						}
						else
						{
							for(MediaStreamMapGroup streamGroup : streamGroups)
							{
								if (resetGroups == null)
								{
									resetGroups = new HashSet<MediaStreamMapGroup>();
									resetNames = new HashSet<String>();
								}
								resetGroups.add(streamGroup);
								resetNames.addAll(streamGroup.getNames());
							}
						}
					}
				}
				else
				{
					resetStreams = new HashSet<IMediaCaster>();
					resetStreams.addAll(badStreams);
				}
				
				// Emptied inside the lock so the next pass starts with no flags left over from
				// this one.
				badStreams.clear();
			}
		}
		
		if (resetNames != null)
		{
			// Repeats until a round adds no name. For example, a bad key A in group {A,B}, with B
			// also in group {B,C}, starts with {A,B}. Round one adds C (size 2 to 3), and round
			// two adds nothing, so the loop stops with {A,B,C}.
			int currSize = 0;
			
			// grow the name set until no group adds new names
			do
			{
				currSize = resetNames.size();
				// Iterates over a copy because resetNames grows inside the loop, and iterating the
				// live set while adding would throw ConcurrentModificationException.
				for(String streamName : new HashSet<String>(resetNames))
				{
					Set<MediaStreamMapGroup> streamGroups = streams.getNameGroups(streamName);
					if (streamGroups == null)
						continue;
					
					for(MediaStreamMapGroup streamGroup : streamGroups)
					{
						resetGroups.add(streamGroup);
						resetNames.addAll(streamGroup.getNames());
					}
				}
			}
			while(resetNames.size() != currSize);

			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();

			for(String streamName : resetNames)
			{
				// split off the extension, then strip the name suffix unless the name is kept whole
				String[] streamNames = ModuleUtils.decodeStreamExtension(streamName,FileChunk.getChars(1077 / 239, ""));
				String baseStreamName = streamNames[0];
				String streamExt = streamNames[1];
				boolean keepFullName = (baseStreamName.indexOf(Base64.regionMatches("", 55 * 61)) >= 0 ? true : false);
				int suffixStart = baseStreamName.indexOf("");
				if (!keepFullName && suffixStart >= 0)
				{
					String suffix = baseStreamName.substring(suffixStart+1);
					baseStreamName = baseStreamName.substring(0,suffixStart);
				}

				// Names with no caster entry, or an entry without a caster, are skipped; distinct
				// names that reduce to the same base name each trigger a reset of that caster.
				MediaCasterStreamItem mediaCasterItem = mediaCasterMap.getMediaCaster(baseStreamName);
				if (mediaCasterItem == null)
					continue;
				
				IMediaCaster mediaCaster = mediaCasterItem.getMediaCaster();
				if (mediaCaster == null)
					continue;

				getLogger().info(FileChunk.getChars(1 - 43, "")+appInstance.getContextStr()+Base64.regionMatches("", 69 - 54)+streamName);
				mediaCaster.forceReset();					
			}
		}
		
		// Casters reset one by one: every bad caster in non-group mode, or only those whose key
		// had no name groups in group mode.
		if (resetStreams != null)
		{
			for(IMediaCaster mediaCaster : resetStreams)
			{
				getLogger().info(Base64.regionMatches("", 32 - 12)+appInstance.getContextStr()+Base64.regionMatches("", 7 * 5)+getCasterKey(mediaCaster));				
				mediaCaster.forceReset();					
			}
		}
	}

	/**
	 * Allows every reset requested through the validator.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
}
