/*
 * Polls one media stream's play packet list and turns what it finds into a single health code.
 * Each monitor() call reads only the packets added since the previous call. It compares each
 * packet's timecode with the last one of the same type, and checks startup and idle timeouts. All
 * tracking fields, counters and settings are guarded by one lock, which the getters and setters
 * also take, so a changed setting applies on the next pass. A stream must be bound through init()
 * or setStream() before passes find packets; reset() returns the monitor to the not-started state
 * and restarts its clocks.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor {
	/**
	 * Set to true by init() when the logger has debug enabled, and never cleared here; when true,
	 * each monitor() pass logs a summary of its counts and drifts.
	 */
	public boolean debugLog = false;

	/**
	 * Codes stored in healthState and returned by getHealthState(); monitor() picks at most one
	 * failing code per pass, and healthStateToName() maps each code to a display string.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
	
	/**
	 * Every field below is read and written while holding this object, by monitor(), reset() and
	 * all getters and setters.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;

	protected int healthState = MONITORSTATE_NOTSTARTED;
	/**
	 * Sequence number of the newest packet already examined, or -1 when nothing has been read
	 * since the last reset; monitor() uses it to skip packets it has seen before.
	 */
	protected long lastSeq = -1;
	
	/**
	 * Absolute timecode of the last packet of each type, or -1 until one arrives; -1 also marks a
	 * track as not yet started for the start timeouts.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;

	/**
	 * Wall-clock milliseconds of the monitor() pass that last saw each type, and of the last pass
	 * that found any new packet.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	protected long lastNewPacketsRT = -1;
	
	/**
	 * Wall-clock milliseconds of the first and the latest monitor() pass since construction or
	 * reset; the first one is the start point for all startup timeouts.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	
	/**
	 * Becomes true on the first pass that finds any packet in the list, and stays true until
	 * reset().
	 */
	protected boolean isStreamStarted = false;
	/**
	 * Running totals since reset(); they grow on every detected jump, whether or not the matching
	 * enable flag is set.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	/**
	 * Millisecond limits compared with differences of System.currentTimeMillis(); a value of zero
	 * or less turns the check off.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;

	/**
	 * All four per-track limits start at zero, so the video and audio start and gap checks are off
	 * until a setter changes them.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * A step above Pos or below Neg is out of tolerance: with 3000 and -500, a step from 1000 to
	 * 4500 (+3500) or to 400 (-600) counts; the enable flag only decides whether such a jump
	 * changes healthState.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;

	/**
	 * Largest allowed distance in milliseconds between the latest video and the latest audio
	 * timecode.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	public void init(IMediaStream stream)
	{
		this.stream = stream;

		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Lets a caller hold the monitor lock across several getter or setter calls so that no
	 * monitor() pass runs in between.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * With no stream, later passes find no packets, so a started stream reaches the stream timeout
	 * once streamMonitorStreamTimeout has elapsed.
	 */
	public void close()
	{
		stream =  null;
	}
	
	/**
	 * Used by reset() and by monitor() when the packet list can no longer be lined up with
	 * lastSeq; counters, the start flag and the monitor times are left unchanged.
	 */
	private final void resetTrackingState()
	{
		lastSeq = -1;
		
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;

		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.getChars(487 / 150, "")+describeStream()+"");

		synchronized(lock)
		{
			// The next pass that finds packets sets isStreamStarted again and moves the state to
			// healthy.
			healthState = MONITORSTATE_NOTSTARTED;
			resetTrackingState();

			// Clearing firstMonitorTC makes the next pass the new start point for the startup
			// timeouts; clearing lastMonitorTC makes that pass report a time frame of 0.
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}
	
	private final String describeStream()
	{
		// Uses the stream's context string, or a fixed string when no stream is bound, so log
		// lines still work after close().
		return stream==null ? Base64.regionMatches("", 534 / 142) : stream.getContextStr();

	}
	
	/**
	 * Meant to be called repeatedly. Under the lock it reads the new packets, updates per-type
	 * positions and counters, and then picks at most one code in this priority order: stream
	 * startup timeout, stream timeout, video timeouts, audio timeouts, and then the tolerance
	 * flags.
	 */
	public void monitor()
	{
		long currentTC = System.currentTimeMillis();
		long timeFrame = 0;
		// timeFrame is the gap since the previous pass, and stays 0 on the first pass after
		// construction or reset.
		if (lastMonitorTC > 0)
			timeFrame = (currentTC-lastMonitorTC);
		
		lastMonitorTC = currentTC;
		if (firstMonitorTC < 0)
			firstMonitorTC = currentTC;
		
		try
		{
			boolean packetsAvailable = false;
			boolean newPackets = false;
			boolean videoPos = false;
			boolean audioPos = false;
			boolean dataPos = false;

			boolean videoNeg = false;
			boolean audioNeg = false;
			boolean dataNeg = false;
			
			boolean avSync = false;
			
			long firstSeq = -1;
			long lastSeqRead = -1;
			int numPackets = 0;
			int numVideoPackets = 0;
			int numAudioPackets = 0;
			int numDataPackets = 0;
			long audioDrift = 0;
			long videoDrift = 0;
			long dataDrift = 0;
			
			synchronized(lock)
			{
				if (stream != null)
				{
					// When the stream or its list is null, no packet is examined and the pass only
					// evaluates timeouts.
					List<AMFPacket> packets = stream.getPlayPackets();
					if (packets != null)
					{
						int packetCount = packets.size();
						if (packetCount > 0)
						{
							packetsAvailable = true;
							
							AMFPacket lastPacket = packets.get(packetCount-1);
							// This local shadows the field; this.lastSeq still holds the position
							// reached by the previous pass.
							long lastSeq = lastPacket.getSeq();
							// index of the first packet not seen by the previous call
							int playIndex = this.lastSeq<0 ? 0 : (int)(packetCount - (lastSeq-this.lastSeq));
							
							// Negative when more packets arrived than the list still holds: 10
							// packets ending at seq 120 with this.lastSeq 100 give 10-20 = -10.
							// The old positions can't be matched, so they are cleared and the
							// whole list is read again.
							if (playIndex < 0)
							{
								resetTrackingState();
								playIndex = 0;
							}
							
							// Example: 10 packets ending at seq 105 with this.lastSeq 100 give
							// playIndex 5, so indices 5 to 9 are read. If nothing arrived,
							// playIndex equals packetCount and the loop is skipped.
							for(int i = playIndex; i < packetCount; i++)
							{
								AMFPacket packet = packets.get(i);
								lastSeqRead = packet.getSeq();
								// Updated for each packet, so an exception part way through still
								// leaves the position after the last packet handled.
								this.lastSeq = lastSeqRead;
								numPackets++;
								
								int packetType = packet.getType();
								long packetTC = packet.getAbsTimecode();

								if (firstSeq < 0)
									firstSeq = lastSeqRead;

								// Types other than 8, 9, 15 and 18 are counted and move the
								// sequence forward, but touch no per-type timecode.
								switch(packetType)
								{
									case 9: // video
										// The first packet of a type only sets the baseline.
										// videoDrift keeps the last out-of-range step found in
										// this pass.
										if (lastVideoTC >= 0)
										{
											if ((packetTC - lastVideoTC ) > streamMonitorVideoTCPosTolerance)
											{
												videoPos = true;
												videoDrift = packetTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if ((packetTC - lastVideoTC ) < streamMonitorVideoTCNegTolerance)
											{
												videoNeg = true;
												videoDrift = packetTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										// The baseline is stored even after a jump, so one jump is
										// flagged once and the following packets are measured from
										// the new timecode.
										lastVideoTC = packetTC;
										lastVideoRT = currentTC;
										numVideoPackets++;
										break;
										
									case 8: // audio
										if (lastAudioTC >= 0)
										{
											if ((packetTC - lastAudioTC ) > streamMonitorAudioTCPosTolerance)
											{
												audioPos = true;
												audioDrift = packetTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if ((packetTC - lastAudioTC ) < streamMonitorAudioTCNegTolerance)
											{
												audioNeg = true;
												audioDrift = packetTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = packetTC;
										lastAudioRT = currentTC;
										numAudioPackets++;
										break;
										
									case 15: // data
									// Types 15 and 18 share one baseline, so a step between a type
									// 15 packet and a type 18 packet is measured too.
									case 18:
										if (lastDataTC >= 0)
										{
											if ((packetTC - lastDataTC ) > streamMonitorDataTCPosTolerance)
											{
												dataPos = true;
												dataDrift = packetTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if ((packetTC - lastDataTC ) < streamMonitorDataTCNegTolerance)
											{
												dataNeg = true;
												dataDrift = packetTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = packetTC;
										lastDataRT = currentTC;
										numDataPackets++;
										break;
								}
								
								
								// Checked after each audio or video packet once both tracks have a
								// timecode. For example, video at 5000 and audio at 3200 differ by
								// 1800, which is above the default 1500, so each such packet adds
								// to the count.
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
								{
									if ((packetType == 9 || packetType == 8))
									{
										if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
										{
											avSync = true;
											avSyncOutOfToleranceCount++;
										}
									}
								}
							}

							// A pass that re-reads the whole list after a tracking reset also
							// counts as having new packets.
							if (numPackets > 0)
								newPackets = true;
							else
								newPackets = false;
						}
					}
				}
				
				// -1 means no failure found yet; each later check runs only while the value is
				// still -1, so the earliest check that fails sets the code.
				int state = -1;
				
				if (!isStreamStarted)
				{
					if (packetsAvailable)
					{
						isStreamStarted = true;
					}
					else if ((currentTC - firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
					{
						state = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}
				
				if (isStreamStarted && state < 0)
				{
					// New packets refresh the idle clock. Without them, the stream times out once
					// lastNewPacketsRT is more than streamMonitorStreamTimeout ms old, which at
					// the default means 12001 ms.
					if (newPackets)
					{
						lastNewPacketsRT = currentTC;
					}
					else if ((currentTC - lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
					{
						state = MONITORSTATE_STREAMTIMEOUT;
					}
				
					if (state < 0)
					{
						// A track never seen is timed from the first pass (start timeout). A track
						// seen before but absent from this pass is timed from the pass that last
						// saw it (gap timeout). Audio below follows the same pattern.
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0 && (currentTC - firstMonitorTC) > streamMonitorVideoStartTimeout)
								state = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else if (!(numVideoPackets>0))
						{
							if (streamMonitorVideoTimeout > 0 && (currentTC - lastVideoRT) > streamMonitorVideoTimeout)
								state = MONITORSTATE_VIDEOTIMEOUT;
						}

						if (state < 0)
						{
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && (currentTC - firstMonitorTC) > streamMonitorAudioStartTimeout)
									state = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else if (!(numAudioPackets>0))
							{
								if (streamMonitorAudioTimeout > 0 && (currentTC - lastAudioRT) > streamMonitorAudioTimeout)
									state = MONITORSTATE_AUDIOTIMEOUT;
							}
							
							// These checks overwrite one another, so AV sync outranks data, data
							// outranks audio and audio outranks video; within one type, a backward
							// jump outranks a forward one.
							if (state < 0)
							{
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoNeg)
										state = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoPos)
										state = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}

								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioNeg)
										state = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioPos)
										state = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
	
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataNeg)
										state = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataPos)
										state = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
	
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSync)
										state = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
				
				// A failure code replaces the stored state, but a pass without failure only moves
				// not-started to healthy, so an earlier failure code stays until reset().
				if (state >= 0)
				{
					healthState = state;
				}
				else
				{
					if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
						healthState = MONITORSTATE_HEALTHY;
				}
				
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.regionMatches("", 8 + 42)+describeStream()+Base64.regionMatches("", 1086 / 244));
					sb.append(Base64.regionMatches("", 25 * 45)+timeFrame);
					// Here lastSeq is the field, because the local of the same name is out of
					// scope.
					sb.append(Base64.regionMatches("", 61 * 55)+firstSeq+""+lastSeqRead+""+lastSeq);
					sb.append(FileChunk.getChars(49 * 11, "")+healthState);
					sb.append(Base64.regionMatches("", 7 * 57)+numPackets+""+numAudioPackets+""+numVideoPackets+""+numDataPackets);
					sb.append(FileChunk.getChars(844 / 132, "")+audioOutOfToleranceCount+""+streamMonitorAudioTCToleranceEnable+""+audioDrift);
					sb.append(Base64.regionMatches("", 875 / 157)+videoOutOfToleranceCount+""+streamMonitorVideoTCToleranceEnable+""+videoDrift);
					sb.append(FileChunk.getChars(19 * 35, "")+dataOutOfToleranceCount+""+streamMonitorDataTCToleranceEnable+""+dataDrift);
					sb.append(Base64.regionMatches("", 17 * 57)+avSyncOutOfToleranceCount+""+streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}			
			}
		}
		catch(Exception e)
		{
			// A failing pass is only logged; counters and positions changed before the exception
			// are kept, and healthState is not updated unless the exception came after it was set.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.regionMatches("", -38 - -24)+e.toString());
		}

	}
	
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}
	
	/**
	 * Static; any code other than the fifteen defined ones returns the default string assigned
	 * first.
	 */
	public static String healthStateToName(int state)
	{
		String result = FileChunk.getChars(256 / 83, "");
		
		switch(state)
		{
		case MONITORSTATE_HEALTHY: result = Base64.regionMatches("", 27 * 61); break;
		case MONITORSTATE_NOTSTARTED: result = FileChunk.getChars(107 + 33, ""); break;
		case MONITORSTATE_STREAMSTARTUPTIMEOUT: result = Base64.regionMatches("", 1008 / 232); break;
		case MONITORSTATE_STREAMTIMEOUT: result = Base64.regionMatches("", 85 + 22); break;
		case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE: result = Base64.regionMatches("", 48 - 42); break;
		case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE: result = FileChunk.getChars(35 * 7, ""); break;
		case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE: result = FileChunk.getChars(19 * 53, ""); break;
		case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE: result = Base64.regionMatches("", 5 * 31); break;
		case MONITORSTATE_DATAOUTOFNEGTOLERANCE: result = FileChunk.getChars(31 + 107, ""); break;
		case MONITORSTATE_DATAOUTOFPOSTOLERANCE: result = FileChunk.getChars(656 / 218, ""); break;
		case MONITORSTATE_AVSYNCOUTOFTOLERANCE: result = Base64.regionMatches("", 11 * 5); break;
		case MONITORSTATE_VIDEOSTARTUPTIMEOUT: result = Base64.regionMatches("", 40 + 54); break;
		case MONITORSTATE_VIDEOTIMEOUT: result = FileChunk.getChars(93 + 106, ""); break;
		case MONITORSTATE_AUDIOSTARTUPTIMEOUT: result = FileChunk.getChars(-65 - 7, ""); break;
		case MONITORSTATE_AUDIOTIMEOUT: result = Base64.regionMatches("", 512 / 114); break;
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * Each getter and setter below reads or writes one setting while holding the lock, and
	 * monitor() reads settings under the same lock, so a change applies on the next pass.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		int result = 0;
		synchronized(lock)
		{
			result = streamMonitorStreamStartTimeout;
		}
		return result;
	}

	/**
	 * Zero or less disables the startup timeout, so such a stream stays not-started indefinitely
	 * while no packet appears.
	 */
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		int result = 0;
		synchronized(lock)
		{
			result = streamMonitorStreamTimeout;
		}
		return result;
	}

	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = streamMonitorVideoTCToleranceEnable;
		}
		return result;
	}

	/**
	 * The enable flags for video, audio and data only decide whether a jump changes healthState;
	 * the out-of-tolerance counters grow either way.
	 */
	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		int result = 0;
		synchronized(lock)
		{
			result = streamMonitorVideoTCPosTolerance;
		}
		return result;
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		int result = 0;
		synchronized(lock)
		{
			result = streamMonitorVideoTCNegTolerance;
		}
		return result;
	}

	/**
	 * Compared with the signed step between timecodes, so with the default -500 a step of -600
	 * counts and a step of -400 does not.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = streamMonitorAudioTCToleranceEnable;
		}
		return result;
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		int result = 0;
		synchronized(lock)
		{
			result = streamMonitorAudioTCPosTolerance;
		}
		return result;
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		int result = 0;
		synchronized(lock)
		{
			result = streamMonitorAudioTCNegTolerance;
		}
		return result;
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = streamMonitorDataTCToleranceEnable;
		}
		return result;
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		int result = 0;
		synchronized(lock)
		{
			result = streamMonitorDataTCPosTolerance;
		}
		return result;
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		int result = 0;
		synchronized(lock)
		{
			result = streamMonitorDataTCNegTolerance;
		}
		return result;
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = streamMonitorAVSyncToleranceEnable;
		}
		return result;
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		int result = 0;
		synchronized(lock)
		{
			result = streamMonitorAVSyncTolerance;
		}
		return result;
	}

	/**
	 * Compared with the absolute difference, so it applies whether video runs ahead of audio or
	 * behind it.
	 */
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}

	/**
	 * Returns -1 before the first monitor() pass and after reset().
	 */
	public long getFirstMonitorTC()
	{
		long result = 0;
		synchronized(lock)
		{
			result = firstMonitorTC;
		}
		return result;
	}

	/**
	 * Like the other count getters, this returns the total since construction or the last reset().
	 */
	public int getAudioOutOfToleranceCount()
	{
		int result = 0;
		synchronized(lock)
		{
			result = audioOutOfToleranceCount;
		}
		return result;
	}

	public int getVideoOutOfToleranceCount()
	{
		int result = 0;
		synchronized(lock)
		{
			result = videoOutOfToleranceCount;
		}
		return result;
	}

	public int getDataOutOfToleranceCount()
	{
		int result = 0;
		synchronized(lock)
		{
			result = dataOutOfToleranceCount;
		}
		return result;
	}

	public int getAvSyncOutOfToleranceCount()
	{
		int result = 0;
		synchronized(lock)
		{
			result = avSyncOutOfToleranceCount;
		}
		return result;
	}

	/**
	 * Tracking state is not cleared here, so the next pass lines up the new list against the
	 * sequence number last read from the previous stream.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	/**
	 * Measured from the first monitor() pass and checked only while no video packet has been seen;
	 * zero or less disables it.
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		int result = 0;
		synchronized(lock)
		{
			result = streamMonitorVideoStartTimeout;
		}
		return result;
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * Measured from the last pass that saw a video packet, and checked only on passes that read no
	 * video; zero or less disables it.
	 */
	public int getStreamMonitorVideoTimeout()
	{
		int result = 0;
		synchronized(lock)
		{
			result = streamMonitorVideoTimeout;
		}
		return result;
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	/**
	 * Measured from the first monitor() pass and checked only while no audio packet has been seen;
	 * zero or less disables it.
	 */
	public int getStreamMonitorAudioStartTimeout()
	{
		int result = 0;
		synchronized(lock)
		{
			result = streamMonitorAudioStartTimeout;
		}
		return result;
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	/**
	 * Measured from the last pass that saw an audio packet, and checked only on passes that read
	 * no audio; zero or less disables it.
	 */
	public int getStreamMonitorAudioTimeout()
	{
		int result = 0;
		synchronized(lock)
		{
			result = streamMonitorAudioTimeout;
		}
		return result;
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
	
}
