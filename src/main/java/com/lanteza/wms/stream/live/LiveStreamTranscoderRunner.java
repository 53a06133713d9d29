/*
 * Queues transcoder work for one media stream and drains it on a thread-pool worker, so callers
 * never call the transcoders directly. Each public entry method adds a PacketHolder under lock and
 * submits this runnable only when no worker is active, so at most one drain runs at a time and
 * items are handled in arrival order. run() takes up to maxCycleCount items per pass and sends
 * each one to every named transcoder the stream still has, keeping per-transcoder codec state in
 * TranscoderInfo. It then resubmits itself if items remain. setLiveStreamTranscoders fills the
 * name list; until it is called, queued items are consumed without any transcoder receiving them.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * One queued unit of work: a media packet, an onMetadata call, or a bare control command
	 * identified only by type.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;
		int type = COMMAND_PACKET;

		public PacketHolder(int type)
		{
			this.type = type;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}

		/**
		 * Carries the onMetadata arguments; flag holds the audioChanged value given to
		 * handleOnMetadata.
		 */
		public PacketHolder(AMFPacket packet, long timecode, boolean flag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
			this.type = COMMAND_ONMETADATA;
		}
	}
	
	/**
	 * Per-transcoder state: the codecs first seen (-1 means none yet) and whether a codec config
	 * packet still has to go ahead of the next audio or video packet.
	 */
	class TranscoderInfo
	{
		boolean audioConfigNeeded = true;
		boolean videoConfigNeeded = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			audioConfigNeeded = true;
			videoConfigNeeded = true;
			videoCodec = -1;
			audioCodec = -1;
		}
	}

	/**
	 * Values for PacketHolder.type; run() dispatches on them.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Only the single drain thread in run() reads or writes this map, since the running flag
	 * allows just one worker at a time.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	/**
	 * FIFO queue guarded by lock; entry methods append and run() removes from index 0.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a run is submitted until it finishes; it is read and written only under
	 * lock.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Caps the items handled per run; leftover items go to a new run through scheduleRun.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> transcoderNames = new ArrayList<String>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Copies the key set into transcoderNames; run() looks each name up on the stream again, so a
	 * name whose transcoder is gone is skipped.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
		
		this.transcoderNames.clear();
		this.transcoderNames.addAll(liveStreamTranscoders.keySet());
	}

	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));

			// Only an enqueue that finds the runner idle submits it; otherwise the active worker,
			// or its closing scheduleRun, picks the item up.
			if (running == false)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	public void handleOnMetadata(AMFPacket amfPacket, long timecode, boolean audioChanged)
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(amfPacket,timecode,audioChanged));
			
			if (running == false)
			{
				running = true;
				threadPool.execute(this);
			}
		}		
	}

	public void handlePacket(AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(amfPacket));
			
			if (running == false)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * When drained, this clears each transcoder's codec state, so config packets are sent again if
	 * packets follow.
	 */
	public void close()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));

			if (running == false)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	/**
	 * When drained, this shuts each transcoder down and then runs the license counter and
	 * unregister steps for it.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_SHUTDOWN));

			if (running == false)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Called at the end of run() while lock is held. Example: with 25 items queued and
	 * maxCycleCount 20, the first run handles 20, and this submits a second run for the remaining
	 * 5.
	 */
	private final void scheduleRun()
	{
		synchronized (lock)
		{
			if (running == false && packetHolders.size() > 0)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void run()
	{
		boolean done = false;

		int cycle = 0;
		AMFPacket packet;
		stream.getName();
		
		stream.getStreams();
		
		PacketHolder packetHolder = null;
		
		// An exception from a pass is logged and the loop tries again; the only normal exit is the
		// return after the queue drains or the cap is hit.
		while (true)
		{
			try
			{
				do
				{
					packetHolder = null;
					synchronized (lock)
					{
						// cycle counts checks, not items: with maxCycleCount 20, checks 1 to 20
						// may remove items and check 21 ends the pass even if more are queued.
						cycle += 1;
						if (cycle > maxCycleCount)
							done = true;
						else if (packetHolders.size() > 0)
							packetHolder = packetHolders.remove(0);
						else
							done = true;
					}
					if (packetHolder != null)
					{
						// Each item goes to transcoders in transcoderNames order, and state is
						// created only for names the stream still resolves.
						for (String transcoderName : transcoderNames)
						{
							ILiveStreamTranscoder lsTranscoder = stream.getLiveStreamTranscoder(transcoderName); 
							if (lsTranscoder == null)
								continue;
							
							TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
							if (transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(transcoderName, transcoderInfo);
							}
							
							if (packetHolder.type == COMMAND_PACKET)
							{
								boolean audioCodecChanged = false;
	
								int packetType = packetHolder.packet.getType();
	
								if (packetType == 8) // audio
								{
									if (packetHolder.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
										// The first non-empty packet fixes the codec. A later
										// packet with a different codec resets the transcoder and
										// its state, and the next packet then records the new
										// codec.
										if (transcoderInfo.audioCodec < 0)
										{
											transcoderInfo.audioCodec = audioCodec;
										}
										else if (transcoderInfo.audioCodec != audioCodec)
										{
											audioCodecChanged = true;
										}
									}
								}
								else if (packetType == 9) // video
								{
									if (packetHolder.packet.getSize() > 0)
									{
										int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
										if (transcoderInfo.videoCodec < 0)
										{
											transcoderInfo.videoCodec = videoCodec;
										}
										else if (transcoderInfo.videoCodec != videoCodec)
										{
											audioCodecChanged = true;
										}
									}
								}
	
								// A change of either the audio or the video codec triggers the
								// reset, which also sets both config flags again.
								if (audioCodecChanged)
									resetTranscoder(lsTranscoder, transcoderInfo);
	
								packet = null;
	
								// After a start or reset, the first AAC (10) or H.264 (7) packet
								// that is not itself a config packet gets the stream's stored
								// config packet for its timecode sent first. An empty packet or a
								// missing stored config leaves the flag set, so the next packet
								// tries again. Only one media type is handled per packet.
								if (transcoderInfo.audioConfigNeeded || transcoderInfo.videoConfigNeeded)
								{
									if (transcoderInfo.audioConfigNeeded && packetType == 8)
									{
										transcoderInfo.audioConfigNeeded = false;
	
										if (packetHolder.packet.getSize() <= 0)
											transcoderInfo.audioConfigNeeded = true;
										else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet)) // AAC
										{
											packet = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (packet == null)
												transcoderInfo.audioConfigNeeded = true;
										}
									}
									else if (transcoderInfo.videoConfigNeeded && packetType == 9)
									{
										transcoderInfo.videoConfigNeeded = false;
	
										if (packetHolder.packet.getSize() <= 0)
											transcoderInfo.videoConfigNeeded = true;
										else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet)) // H.264
										{
											packet = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (packet == null)
												transcoderInfo.videoConfigNeeded = true;
										}
									}
								}
	
								LicenseHolder licenseHolder = lsTranscoder.getLicenseHolder();

								if (packet != null)
								{
									// Sends a copy of the config packet, stamped with the current
									// packet's absolute timecode so it arrives just ahead of it,
									// and leaves the stored packet unchanged.
									AMFPacket sendPacket = new AMFPacket(packet.getType(), packet.getSrc(), packet.getSize());
									sendPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									sendPacket.addData(packet.getData(), 0, packet.getSize());
									
									// Every call into a transcoder requires a license holder that
									// is present and valid; otherwise the item is dropped for that
									// transcoder, though its codec state is still updated.
									if (licenseHolder != null && licenseHolder.isValid())
										lsTranscoder.handlePacket(stream, sendPacket);
								}
	
								if (licenseHolder != null && licenseHolder.isValid())
									lsTranscoder.handlePacket(stream, packetHolder.packet);
							}
							else if (packetHolder.type == COMMAND_ONMETADATA)
							{
								LicenseHolder licenseHolder = lsTranscoder.getLicenseHolder();

								if (licenseHolder != null && licenseHolder.isValid())
									lsTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.flag);
							}
							else if (packetHolder.type == COMMAND_RESETSTREAM)
								resetTranscoder(lsTranscoder, transcoderInfo);
							else if (packetHolder.type == COMMAND_CLOSE)
							{
								try
								{
									transcoderInfo.reset();
	
									LicenseHolder licenseHolder = lsTranscoder.getLicenseHolder();

									if (licenseHolder != null && licenseHolder.isValid())
										lsTranscoder.close(stream);
								}
								catch (Exception e)
								{
									// Logs the failure and moves on to the remaining transcoders
									// for this item.
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(com.lanteza.util.Base64.regionMatches("",-82) + e.toString());
								}
							}
							else if (packetHolder.type == COMMAND_SHUTDOWN)
							{
								try
								{
									transcoderInfo.reset();
									
									LicenseHolder licenseHolder = lsTranscoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
									{
										// The destroy notification goes out only after shutdown
										// returns with a valid license.
										lsTranscoder.shutdown(stream);
										stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(lsTranscoder, stream);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(com.lanteza.util.Base64.regionMatches("",4) + e.toString());
								}
								
								// release the license counter slot and verify the key
								LicenseHolder licenseHolder = lsTranscoder.getLicenseHolder();
								if (licenseHolder != null)
								{
									try
									{
										IApplicationInstance appInstance = stream.getStreams().getAppInstance();
										int licenseCounterId = 1;
										// Builds counterKey as ModuleConnect.lc XOR a vector from
										// MediaStreamBase.sinfo (offset 11) and passes it to the
										// application's license counter disconnect while holding
										// the server's counter monitor. It then rebuilds lc XOR
										// the same vector XOR a second sinfo value (offset 8) and
										// ends the process on the first byte that differs; any
										// exception is ignored.
										BigInteger biVectorVector = (BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.regionMatches("",363));BigInteger biKeyKeyVector = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(11, ""));byte[] vectorVector = biVectorVector.toByteArray();byte[] keyKeyVector = biKeyKeyVector.toByteArray();byte[] counterKey = new byte[ModuleConnect.lc.length];System.arraycopy(ModuleConnect.lc, 0, counterKey, 0, ModuleConnect.lc.length);for (int i=0; i<counterKey.length; i++) counterKey[i] ^= vectorVector[(i+11) % vectorVector.length];synchronized (Server.getInstance().getLicenseCounter(licenseCounterId)) { ((ApplicationInstance)appInstance).getLicenseCounter(licenseCounterId).disconnect(licenseHolder, counterKey); }byte[] checkKey = new byte[ModuleConnect.lc.length];System.arraycopy(ModuleConnect.lc, 0, checkKey, 0, ModuleConnect.lc.length);for (int g=0; g<ModuleConnect.lc.length; g++) { byte original = checkKey[g];byte afterVector = checkKey[g] ^= vectorVector[(g+11) % vectorVector.length];byte afterKey = checkKey[g] ^= keyKeyVector[(g+8) % keyKeyVector.length];if (counterKey[g] != checkKey[g]) {WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(203, "") + g + FileChunk.getChars(625, "") + counterKey[g] + FileChunk.getChars(3, "") + checkKey[g] + com.lanteza.util.Base64.regionMatches("",5) + original + "" + afterVector + "" + afterKey + "" + com.lanteza.util.Base64.regionMatches("",3245) + vectorVector.length + "" + keyKeyVector.length + FileChunk.getChars(1705, "") + counterKey.length + "" + ModuleConnect.lc.length + "" + checkKey.length + "");System.exit(1);} }
									}
									catch (Exception e) {}
								}
	
								try
								{
									// Builds transcoderKey as lc XOR a vector from sinfo (offset
									// 11) and unregisters the transcoder from the server with it.
									// It then compares transcoderKey byte by byte with lc XOR that
									// vector XOR a second value (offset 13), logging and exiting
									// the process on a mismatch. Exceptions are ignored so the
									// loop goes on.
									BigInteger biVectorKey = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(15, ""));
									BigInteger biKeyKey = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(777, ""));
									byte[] vectorKey = biVectorKey.toByteArray();
									byte[] keyKey = biKeyKey.toByteArray();
	
									byte[] transcoderKey = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, transcoderKey, 0, ModuleConnect.lc.length);
									for (int i=0; i<transcoderKey.length; i++)
										transcoderKey[i] ^= vectorKey[(i+11) % vectorKey.length];
	
									Server.getInstance().unregisterLiveStreamTranscoder(lsTranscoder, transcoderKey);
	
									if (transcoderKey != null)
									{
										byte[] checkKey = new byte[ModuleConnect.lc.length];
										
										System.arraycopy(ModuleConnect.lc, 0, checkKey, 0, ModuleConnect.lc.length);
										
										for (int g=0; g<ModuleConnect.lc.length; g++)
										{
											checkKey[g] ^= vectorKey[(g+11) % vectorKey.length];
											checkKey[g] ^= keyKey[(g+13) % keyKey.length];
											if (checkKey[g] != transcoderKey[g])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.getChars(690 / 150, "") + transcoderKey[g] + "" + checkKey[g]);
												System.exit(1);
											}
										}
									}
	
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
				while (done == false);
	
				// Clearing running and calling scheduleRun in one lock block means no item is
				// stranded. An item queued earlier saw running true and is found here, while one
				// queued later sees running false and submits a new run itself.
				synchronized (lock)
				{
					running = false;
					scheduleRun();
				}
				return;
			}
			catch (Exception e)
			{
				// cycle is not reset after an exception, so items handled before it still count
				// toward the cap on the retry.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.getChars(82, "") + e.toString());
			}
		}

	}

	/**
	 * Always clears the codec state, but calls resetStream only when the transcoder's license
	 * holder is present and valid.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();

		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();

		if (licenseHolder != null && licenseHolder.isValid())
			liveStreamTranscoder.resetStream(stream);
	}
}
