/*
 * Keeps the registry of media streams for one application instance: a map from a 64-bit index to
 * each stream, a separate map from published name to stream, live packetizers and DVR recorders
 * keyed by name pairs, stream name groups, and license holders per stream and per packetizer.
 * Streams owned by a client or net connection are indexed as (owner id << 32) + stream id, while
 * clientless streams use the bare stream id. getNextStreamIndex reserves a slot by storing null,
 * and a later getStream call with create set replaces it with the real stream. streamLock guards
 * the index map and both license maps, streamNamesLock guards the name map and the name groups,
 * and the packetizer, recorder and listener collections each synchronize on themselves. Creation
 * paths run module hooks and notifications after the stream is stored; destroyStream runs the
 * destroy hooks, shuts the stream down, drops its entry and licenses, then detaches it from its
 * client or connection.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("unchecked")
public class MediaStreamMap
{
	/**
	 * Class handle used only as the logger key in getDvrRecorders.
	 */
	private static final Class<MediaStreamMap> ownClass = MediaStreamMap.class;

	/**
	 * Matches the 16-bit mask in getNextStreamIndex(), which hands out clientless ids 1 through
	 * 65535.
	 */
	public static final int MAXSTREAMINDEX = 65536;

	/**
	 * Index to stream, guarded by streamLock. A null value marks an index reserved by
	 * getNextStreamIndex but not yet filled, so readers that copy the values drop or skip nulls,
	 * and getCount includes them.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Published name to the stream that currently holds it, guarded by streamNamesLock; a later
	 * setStreamName for the same name replaces the earlier stream.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	
	/**
	 * License holders per stream index, then per license type; filled by addLicense(IMediaStream,
	 * int), emptied by destroyStream, guarded by streamLock.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Same two-level structure keyed by packetizer object; filled by
	 * addLicense(ILiveStreamPacketizer, int), released in removeLiveStreamPacketizer, also guarded
	 * by streamLock.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	
	/**
	 * Both group structures stay null until an add or remove call runs initNameGroups, and readers
	 * treat null as no groups; streamNameToGroup indexes each name to every group that lists it.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next group id, used for groups that arrive with a negative id and by getNextNameGroupId;
	 * starts at 1, only grows, and changes only under streamNamesLock.
	 */
	protected long nameGroupId = 1;

	/**
	 * Two independent locks: this one for streams and the license maps, streamNamesLock for
	 * streamNames and the name groups. No method in this class holds both at once.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by its own monitor; the notify methods copy it before calling any listener.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Counter behind clientless ids; only its low 16 bits are used, so it may grow past the id
	 * range without harm to the result.
	 */
	protected AtomicLong nextStreamId =  new AtomicLong();
	/**
	 * Keyed by buildPacketizerKey. The map itself is the monitor for every access here and is
	 * handed out by getLiveStreamPacketizerLock.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * Keyed by buildDvrRecorderKey and synchronized on itself, like the packetizer map.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	/**
	 * @param appInstance application instance
	 * @see com.lanteza.wms.application.ApplicationInstance
	 */
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		// May be null: the stream creation and destruction paths then skip module hooks and
		// notifications, and the name getters return fallback strings.
		this.appInstance = appInstance;
	}
	
	/*
	 * can be used to lock the map for multiple lookup operations
	 */
	public WMSReadWriteLock getStreamListLock() {
		// Holding this read lock across several calls keeps the index map from changing between
		// them; the getters here lock it again, which a reentrant read-write lock permits for the
		// same thread.
		return streamLock;
	}
	
	/*
	 * can be used to lock the map for multiple lookup operations
	 */
	public WMSReadWriteLock getStreamNameLock() {
		// Same use for the name map and the name groups.
		return streamNamesLock;
	}
	
	public List<String> getPublishStreamNames()
	{
		List<String> names = null;
		streamNamesLock.readLock().lock();
		try
		{
			// Copies the key set under the read lock, so the caller gets a snapshot that later
			// setStreamName or clearStreamName calls do not change; null is returned only if the
			// copy throws.
			names = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 27 - -33) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return names;
	}
	
	/**
	 * Get list of all streams
	 * @return list of streams
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> list = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			list.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 41 * 27) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Walks from the end so a removal does not shift elements not yet checked, stripping the
		// null reservations left by getNextStreamIndex. Example: [A, null, B] keeps B at i=2,
		// removes index 1, keeps A, giving [A, B].
		int i = list.size() - 1;
		while (i >= 0)
		{
			if (list.get(i) == null)
				list.remove(i);
			i--;
		}

		return list;
	}

	/**
	 * Get a media stream from client id and stream id
	 * @param client a client object
	 * @param streamId stream id of media stream
	 * @return media stream
	 * @see com.lanteza.wms.client.IClient
	 * @see com.lanteza.wms.client.Client
	 */
	public IMediaStream getStream(IClient client, int streamId)
	{
		// Lookup only: with create false the three-argument overload reads the client's stream
		// cache instead of the shared map.
		return getStream(client,streamId, false);
	}
	
	/*
	 doesn't use streamCache
	*/
	public IMediaStream getStreamClientless(int streamId, String streamType)
	{
		IMediaStream stream = null;

		streamLock.readLock().lock();
		try
		{
			// Uses the bare stream id as index, the same key space as getNextStreamIndex() and
			// removeStream(int), and never touches a client's stream cache.
			stream = streams.get(new Long(streamId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 1170 / 205) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// The read and write locks are taken separately, so the stream is built with no lock held;
		// the put then replaces whatever sits at the index, including a null reservation.
		if (stream == null)
		{
			stream = MediaStreamFactory.createStream(streamType, this, streamId);
			streamLock.writeLock().lock();
			
			try
			{
				streams.put(new Long(streamId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(57 * 3, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			// The module hook runs before the listeners, and both run after the stream is in the
			// map so they can look it up by index.
			if (appInstance != null) {
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}
		
		return stream;
	}
	
	/**
	 * Get a media stream from client id and stream id
	 * @param client a client object
	 * @param streamId stream id of media stream
	 * @param create if true create the stream if it doesn't exist
	 * @return media stream
	 * @see com.lanteza.wms.client.IClient
	 * @see com.lanteza.wms.client.Client
	 */
	public IMediaStream getStream(IClient client, int streamId, boolean create)
	{
		IMediaStream stream = null;

		// Example: client id 5 and stream id 3 give 5 × 2^32 + 3 = 21474836483; with no client the
		// index is just 3, the clientless key space.
		long streamIndex = streamId;
		if(client != null)
			streamIndex = (((long)client.getClientId()) << 32) + streamId;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
			// With create false the client's cache result replaces the map result, so a stream
			// present only in the shared map is not returned. With a null client the cast yields
			// null, getStreamCache throws, the catch logs it, and the map result stands.
			if (!create) // fetch from the client's stream cache
			{
				Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
				synchronized (streamCache)
				{
					stream = streamCache.get(new Long(streamIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 806 / 234) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && create)
		{
			String streamType = null;
			// Default type, replaced by the client's own stream type when there is a client that
			// reports one.
			String streamType2 = FileChunk.getChars(-32 - 7, "");
			
			if (client != null)
				streamType = client.getStreamType();

			if (streamType != null)
				streamType2 = streamType;

			stream = MediaStreamFactory.createStream(streamType2, this, streamId);
			streamLock.writeLock().lock();
			
			try
			{
				streams.put(new Long(streamIndex), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 1108 / 244) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (client != null)
			{
				// Client-owned streams take buffer time and packetizer and transcoder lists from
				// the client, are registered with it, and enter its cache under the same index so
				// the non-create lookup and removeStream(IClient, int) find them.
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client) client).registerStream(stream);
				stream.setClient(client);
				Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
				synchronized (streamCache)
				{
					streamCache.put(new Long(streamIndex), stream);
				}
			}
			
			// Same hook and listener order as getStreamClientless, after the client wiring above.
			if (appInstance != null) {
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}


	/**
	 * Get a media stream from netconnection and stream id
	 * @param netConnection a netconnection object
	 * @param streamId a stream id
	 * @return media stream
	 * @see com.lanteza.wms.netconnection.INetConnection
	 */
	public IMediaStream getStream(INetConnection netConnection, int streamId)
	{
		return getStream(netConnection, streamId, false);
	}
	
	/**
	 * Get a media stream from netconnection and stream id
	 * @param netConnection a netconnection object
	 * @param streamId a stream id
	 * @param create if true create the stream if it doesn't exist
	 * @return media stream
	 * @see com.lanteza.wms.netconnection.INetConnection
	 */
	public IMediaStream getStream(INetConnection netConnection, int streamId, boolean create)
	{
		IMediaStream stream = null;

		// Same index layout as the client overload, using the connection id as the high 32 bits.
		long streamIndex = streamId;
		if(netConnection != null)
			streamIndex = (((long)netConnection.getNetConnectionId()) << 32) + streamId;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 55 * 25) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && create)
		{
			if (netConnection != null)
			{
				// Default type, replaced by the connection's stream type when it reports one.
				String streamType2 = Base64.regionMatches("", 63 * 39);

				String streamType = netConnection.getStreamType();
				if (streamType != null)
					streamType2 = streamType;

				stream = MediaStreamFactory.createStream(streamType2, this, streamId);
			}
			else
			{
				try
				{
					// Without a connection the stream class is loaded by name and instantiated
					// reflectively; any failure there is swallowed, then the bare stream id is set
					// as the stream's source.
					Class<?> streamClass = Class.forName(FileChunk.getChars(39 * 23, ""));
					if (streamClass != null)
						stream = (IMediaStream) streamClass.newInstance();
				}
				catch (Exception e)
				{
				}

				stream.setSrc(streamId);
			}

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndex), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(47 * 3, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Registers the stream with its connection; this path fires the onStreamCreate module
			// hook but does not call notifyMediaStreamCreate.
			if (netConnection != null)
				netConnection.registerStream(stream);
			
			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(stream);
		}

		return stream;
	}
	
	/**
	 * Get a media stream from stream name
	 * @param streamName a stream name
	 * @return media stream
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream stream = null;

		streamNamesLock.readLock().lock();
		try
		{
			// Only names entered through setStreamName are found here; streams reachable only by
			// index return null.
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(69 - 2, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return stream;
	}

	public void setStreamName(IMediaStream stream, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Replaces any stream already holding the name; the previous holder is not told.
			streamNames.put(streamName, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 39 - -20) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Removes the name whoever holds it; the two-argument overload removes it only when
			// the given stream still owns it.
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(-54 - -64, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	public long streamToIndex(IMediaStream stream)
	{
		// Rebuilds the index from the source id and the client, in the same layout as
		// getStream(IClient, ...). Example: client id 2 and source 1 give 2 × 2^32 + 1 =
		// 8589934593; with no client the index is the source alone.
		long streamIndex = stream.getSrc(); 
		IClient client = stream.getClient();
		if (client != null)
			streamIndex = (((long)client.getClientId()) << 32) + streamIndex;
		return streamIndex;
	}

	public void clearStreamName(String streamName, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream existingStream = streamNames.get(streamName);
			if (existingStream != null){
				// Compares indexes rather than references and removes only when the named stream
				// is the caller's, so a newer stream that took over the name is not unlisted by an
				// older stream's cleanup.
				if (streamToIndex(stream) == streamToIndex(existingStream))
					streamNames.remove(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 228 / 33) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public int getNextStreamIndex(INetConnection netConnection)
	{
		// Probes stream ids upward from 1 for this connection and returns the first free one.
		// Example: with (7 << 32) + 1 and + 2 taken, connection 7 gets 3 and null is stored at (7
		// << 32) + 3.
		int streamIndex = 0;
		Long streamIndexLong;

		while (true)
		{
			streamIndex++;
			streamIndexLong = new Long((((long)netConnection.getNetConnectionId()) << 32) + streamIndex);

			streamLock.readLock().lock();
			try
			{
				// A cheap read-locked check skips ids already taken. Another thread may claim the
				// id between this check and the write lock, so the check is repeated under the
				// write lock before null is stored as the reservation.
				if (streams.containsKey(streamIndexLong))
					streamIndexLong = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 47 + 30) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (streamIndexLong != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(streamIndexLong))
						streamIndexLong = null;
					else
						streams.put(streamIndexLong, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", -57 - -4) + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

				// Non-null here means this call made the reservation; otherwise the loop moves on
				// to the next id.
				if (streamIndexLong != null)
				{
					return streamIndex;
				}
			}
		}
	}

	public int getNextStreamIndex(IClient client)
	{
		// Same probe-and-reserve scheme as the connection overload, with the client id as the high
		// 32 bits.
		int streamIndex = 0;
		Long streamIndexLong;

		while (true)
		{
			streamIndex++;
			streamIndexLong = new Long((((long)client.getClientId()) << 32) + streamIndex);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamIndexLong))
					streamIndexLong = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 4 + 73) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (streamIndexLong != null)
			{
				streamLock.writeLock().lock();
				try
				{
					// Second check under the write lock, needed because the read lock was released
					// before it was taken.
					if (streams.containsKey(streamIndexLong))
						streamIndexLong = null;
					else
						streams.put(streamIndexLong, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 585 / 111) + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

				if (streamIndexLong != null)
				{
					return streamIndex;
				}
			}
		}
	}

	public int getNextStreamIndex()
	{
		int streamIndex = 0;
		Long streamIndexLong;

		while (true)
		{
			// Ids rotate through the 16-bit range instead of restarting at the lowest free one,
			// and 0 is skipped. Example: counter 65535 gives 65535, 65536 masks to 0 and is
			// skipped, 65537 gives 1.
			streamIndex = (int)(nextStreamId.incrementAndGet() & 0xFFFF);

			if(streamIndex == 0)
				continue;
			
			streamIndexLong = new Long(streamIndex);

			streamLock.readLock().lock();
			try
			{
				// Ids still held by live or reserved entries are skipped the same way as in the
				// owner-keyed overloads.
				if (streams.containsKey(streamIndexLong))
					streamIndexLong = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 66 - 3) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (streamIndexLong != null)
			{
				streamLock.writeLock().lock();
				try
				{
					if (streams.containsKey(streamIndexLong))
						streamIndexLong = null;
					else
						streams.put(streamIndexLong, null);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 1190 / 235) + e.toString());
				}
				finally
				{
					streamLock.writeLock().unlock();
				}

				if (streamIndexLong != null)
				{
					return streamIndex;
				}
			}
		}
	}

	public int getCount()
	{
		int count = 0;

		streamLock.readLock().lock();
		try
		{
			// Counts null reservations as well as real streams.
			count = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(29 - -20, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		return count;
	}

	public void removeStream(INetConnection netConnection, int streamId)
	{
		// Connection-owned index; no cache is involved on this path, so only the shared map is
		// cleared.
		long streamIndex = (((long)netConnection.getNetConnectionId()) << 32) + streamId;

		destroyStream(streamIndex, FileChunk.getChars(33 + 124, ""));
	}

	public void removeStream(IClient client, int streamId)
	{
		long streamIndex = (((long)client.getClientId()) << 32) + streamId;

		// The cache entry is dropped before destruction so getStream(client, id) without create
		// stops returning the stream.
		Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
		
		synchronized (streamCache)
		{
			streamCache.remove(new Long(streamIndex));
		}

		destroyStream(streamIndex, FileChunk.getChars(18 - 50, ""));
	}

	public void removeStream(int streamIndex)
	{
		// The int is widened to a long, so this reaches only clientless indexes.
		destroyStream(streamIndex, Base64.regionMatches("", 45 + 120));
	}

	private final void destroyStream(long streamIndex, String text)
	{
		IMediaStream stream = null;

		streamLock.readLock().lock();
		try
		{
			// Only the lookup is locked; the hooks and shutdown below run with no lock held.
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 7 - -3) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream != null)
		{
			// Module hook and listeners run before shutdown, so they still see a live stream.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			stream.shutdown();
		}
		else
		{
			// A missing stream only warns, naming the caller's text and the index; the removal
			// below still runs, so a null reservation at that index is cleared too.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(FileChunk.getChars(47 * 9, "") + text + FileChunk.getChars(262 / 41, "") + streamIndex);
		}

		Map<Integer, LicenseHolder> licenseMap = null;
		Long streamIndexLong = new Long(streamIndex);
		// The map entry and its license map are removed in one write-locked step; the licenses are
		// released after the lock is dropped.
		streamLock.writeLock().lock();
		try
		{
			streams.remove(streamIndexLong);
			licenseMap = streamLicenses.remove(streamIndexLong);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(5 * 27, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if(licenseMap != null)
		{
			releaseLicenses(licenseMap);
		}

		if (stream != null)
		{
			// After removal the stream is detached from its client's registration, play and
			// publish lists and from its connection, when it has them.
			Client client = (Client) stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}
	
			INetConnection netConnection = stream.getNetConnection();
			if (netConnection != null)
			{
				netConnection.unregisterStream(stream);
			}
	
			// Logs the destroyed stream with its source id.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.regionMatches("", 74 - 2), "", 200, stream.getSrc() + "");
		}
	}

	public String getAppName()
	{
		if (appInstance != null)
			return appInstance.getApplication().getName();
		// Fallback name when there is no application instance; getAppInstanceName below does the
		// same.
		return Base64.regionMatches("", 86 + 24);
	}

	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		return FileChunk.getChars(-66 - -17, "");
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();

		return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void notifyPlayUnpublish(IMediaStream stream)
	{
		Boolean shouldNotify = false;
		String streamName = stream.getName();
		
		IMediaStream stream2 = null;

		streamNamesLock.readLock().lock();
		try
		{
			// Only the name holder is looked up under the lock; the index comparison runs after it
			// is released.
			stream2 = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 11 + 97) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		// Notifies only when this stream is the current holder of its name, compared by index, so
		// a stream that lost the name to a newer publisher triggers nothing.
		if(stream2 != null)
			shouldNotify = streamToIndex(stream2) == streamToIndex(stream);

		if (shouldNotify)
			notifyPlayUnpublish(streamName);
	}
	
	private final List<IMediaStream> getStreamsByName(String streamName)
	{
		List<IMediaStream> list = new ArrayList<IMediaStream>();
		List<IMediaStream> streamCopy = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try
		{
			// Takes a snapshot under the read lock and filters outside it, so no lock is held
			// while stream methods run. Null reservations are skipped and only play streams with
			// an equal name are kept.
			streamCopy.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 15 * 33) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for(IMediaStream stream : streamCopy)
		{
			if (stream != null && stream.isPlay() && stream.getName().equals(streamName))
			{
				list.add(stream);
			}
		}
		streamCopy.clear();
		streamCopy = null;

		return list;
	}

	public void notifyPlayUnpublish(String streamName)
	{
		// Each player on the name is reset without lookup, and each connected client gets a status
		// message queued.
		List<IMediaStream> streamList = getStreamsByName(streamName);
		
		for(IMediaStream stream : streamList)
		{
			IMediaStreamPlay play = stream.getPlayer();
			if (play != null)
			{
				play.resetNoLookup();
			}
			
			IClient client = stream.getClient();
			// Streams with no client get the player reset but no message.
			if (client == null)
				continue;
	
			// The client id is stored as a double for the message body's numeric field.
			double clientId = client.getClientId();
			if (client.isConnected())
			{
				ResponseFunction func = new ResponseFunction(client, stream.getRespAMFDataObj());
				func.createDefaultMessage(Base64.regionMatches("", 121 + 120), 0.0);
				func.setSrc(stream.getSrc());
	
				AMFDataObj obj = null;
	
				obj = new AMFDataObj();
				// The body object has four entries, the last being the client id; it is added to
				// the client's response function list, not sent by this method.
				obj.put(FileChunk.getChars(8 + 71, ""), new AMFDataItem(Base64.regionMatches("", 66 + 94)));
				obj.put(Base64.regionMatches("", 9 * 63), new AMFDataItem(FileChunk.getChars(1013 / 187, "")));
				obj.put(FileChunk.getChars(57 * 53, ""), new AMFDataItem(streamName + FileChunk.getChars(260 / 56, "")));
				obj.put(FileChunk.getChars(21 * 59, ""), new AMFDataItem(clientId));
				func.addBody(obj);
				
				Client theClient = (Client)client;
	
				theClient.getRespFunctions().add(func);
			}
		}
	}
	
	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		List<IMediaStream> streamList = getStreamsByName(stream.getName());
		// Picks the lowest object encoding among the clients playing the stream's name, with -1 as
		// the not-yet-set marker. Example: clients with encodings 3 and 0 give 0; no clients gives
		// -1, turned into 0 below.
		int encoding = -1;
		
		for(IMediaStream s : streamList)
		{
			IClient client = s.getClient();
			if (client == null)
				continue;
			int clientEnc = client.getObjectEncoding();
			if (encoding == -1) {
				encoding = clientEnc;
			} else {
				if (clientEnc < encoding)
					encoding = clientEnc;
			}
		}

		if (encoding == -1)
			encoding = 0;
		
		return encoding;
	}
	
	public void broadcasePlayMessage(IMediaStream stream, long timeCode, ByteBuffer body, int streamEncoding)
	{
		// Each connected client playing the same name gets a broadcast message queued with the
		// given body and time code and its own stream's source id.
		List<IMediaStream> streamList = getStreamsByName(stream.getName());

		for(IMediaStream s : streamList)
		{
			IClient client = s.getClient();
			if (client == null)
				continue;

			if (!client.isConnected())
				continue;

			ResponseFunction func = new ResponseFunction(client, s.getRespAMFDataObj());
			func.createBroadcastMessage(body);
			func.setSrc(s.getSrc());
			func.setTimecode(timeCode);
			// Encoding 0 selects message type 18, any other value 15.
			if (streamEncoding == 0)
				func.setType(18);
			else
				func.setType(15);
			

			Client theClient = (Client)client;
	
			theClient.getRespFunctions().add(func);
		}
	}
	
	public void notifyPlayPublish(IMediaStream stream)
	{
		// Resets every player on the publisher's name with reset(true), then queues a status
		// message per connected client in the same shape as notifyPlayUnpublish; the name entry
		// uses the publisher's stream name.
		List<IMediaStream> streamList = getStreamsByName(stream.getName());
		
		for(IMediaStream s : streamList)
		{
			IMediaStreamPlay play = s.getPlayer();
			if (play != null)
			{
				play.reset(true);
			}

			IClient client = s.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();
			if (client.isConnected())
			{
				ResponseFunction func = new ResponseFunction(client, s.getRespAMFDataObj());
				func.createDefaultMessage(Base64.regionMatches("", -7 - 50), 0.0);
				func.setSrc(s.getSrc());

				AMFDataObj obj = null;

				obj = new AMFDataObj();
				obj.put(FileChunk.getChars(39 * 61, ""), new AMFDataItem(FileChunk.getChars(730 / 163, "")));
				obj.put(FileChunk.getChars(872 / 200, ""), new AMFDataItem(Base64.regionMatches("", 49 - -17)));
				obj.put(Base64.regionMatches("", 17 + 116), new AMFDataItem(stream.getName() + FileChunk.getChars(1042 / 174, "")));
				obj.put(Base64.regionMatches("", 61 * 41), new AMFDataItem(clientId));
				func.addBody(obj);
				
				Client theClient = (Client)client;

				theClient.getRespFunctions().add(func);
			}
		}
	}
	
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			// Add and remove synchronize on the list, matching the copy taken in the notify
			// methods.
			mediaStreamListeners.add(listener);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.remove(listener);
		}
	}

	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listeners = null;

		synchronized(mediaStreamListeners)
		{
			// The list is copied under the monitor and listeners run outside it, so a listener may
			// add or remove listeners during the callback without a concurrent modification error.
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
					
		for(IMediaStreamNotify listener : listeners)
			listener.onMediaStreamCreate(stream);
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listeners = null;

		synchronized(mediaStreamListeners)
		{
			// Same copy-then-call pattern as notifyMediaStreamCreate.
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		
		for(IMediaStreamNotify listener : listeners)
			listener.onMediaStreamDestroy(stream);
	}
	

	private final String buildPacketizerKey(String streamName, String packetizerName)
	{
		// One key per (packetizer, stream) pair, so a single map holds every packetizer of every
		// stream in this instance.
		return packetizerName + "" + streamName;
	}
	
	
	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> keys = new ArrayList<String>();
		List<String> keysCopy = new ArrayList<String>();

		synchronized(liveStreamPacketizers)
		{
			// Keys are copied under the monitor and matched outside it.
			keysCopy.addAll(liveStreamPacketizers.keySet());
		}
		
		String tryTo = "" + streamName;
		
		for(String key : keysCopy)
		{
			// Matching is by key suffix against the stream name only.
			if (key.endsWith(tryTo))
			{
				keys.add(key);
			}
		}
		
		return keys;
	}
	
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keys = findPacketizerKeys(streamName);
		
		for(String key : keys)
		{
			// Each matching key is turned back into a packetizer name and passed to the
			// two-argument overload, which does the actual teardown.
			int i = key.indexOf("");
			if (i < 0)
				continue;
			String packetizerName = key.substring(0, i);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer packetizer = null;
		
		String key = buildPacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers)
		{
			// Removal under the monitor comes first, so only one caller receives a given
			// packetizer and runs the teardown below.
			packetizer = liveStreamPacketizers.remove(key);
		}
		
		if (packetizer != null)
		{
			// Destroy notification precedes shutdown; only positive ids are then returned to the
			// server's client id generator.
			appInstance.notifyLiveStreamPacketizerDestroy(packetizer);

			packetizer.shutdown();
			int packetizerId = packetizer.getLiveStreamPacketizerId();
			if (packetizerId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
			
			
			Map<Integer, LicenseHolder> licenseMap = null;
			streamLock.writeLock().lock();
			try
			{
				// Packetizer licenses live under streamLock like stream licenses and are released
				// after it is dropped.
				licenseMap = packetizerLicenses.remove(packetizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", -3 - 6) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if(licenseMap != null)
			{
				releaseLicenses(licenseMap);
			}
			
			
			// Logs application, instance, stream and packetizer names.
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(37 - -55, "") + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + Base64.regionMatches("", 238 / 57) + packetizerName);
		}
		
		return packetizer;
	}
	
	public Object getLiveStreamPacketizerLock()
	{
		// The packetizer map is its own monitor; a caller that synchronizes on this object
		// excludes the get and remove paths here.
		return liveStreamPacketizers;
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		ILiveStreamPacketizer packetizer = null;
		boolean doInit = false;
		LiveStreamPacketizerItem packetizerObj = null;
		
		// Local copy of the instance field; the creation path uses it without a null check.
		IApplicationInstance appInstance = getAppInstance();

		String key = buildPacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.get(key);
		}
		
		if (packetizer == null && create)
		{
			try
			{
				// The packetizer definition is looked up by name on the virtual host; an unknown
				// name only warns, and null is returned.
				packetizerObj = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if(packetizerObj == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(50 - 6, "") + packetizerName + "" + streamName);
				}
				else
				{
					String className = packetizerObj.getBaseClass();
					Class<?> packetizerClass = Class.forName(className);
					if (packetizerClass == null){
						WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(43 * 37, "") + packetizerName + "" + streamName + FileChunk.getChars(3 - -48, "") + className);
					} else {
						// The instance and its id are made without holding the monitor. The map is
						// rechecked inside it, and if another thread inserted first that
						// packetizer is used and this id is released, so each key ends with one
						// packetizer and one id.
						packetizer = (ILiveStreamPacketizer) packetizerClass.newInstance();
						int packetizerId = Server.getInstance().getClientIdGenerator().getNextId();

						synchronized(liveStreamPacketizers)
						{
							ILiveStreamPacketizer packetizer2 = liveStreamPacketizers.get(key);
							if (packetizer2 == null)
							{
								liveStreamPacketizers.put(key, packetizer);
								packetizer.setLiveStreamPacketizerId(packetizerId);
								doInit = true;
							}
							else
							{
								packetizer = packetizer2;
								Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 51 * 37) + packetizerName + "" + streamName + FileChunk.getChars(-32 - -5, "") + e.toString());
			}
		}

		// Only the thread that inserted runs init, outside the monitor, in the order create
		// notification, init, init notification.
		if(doInit && packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(packetizer, streamName);
			packetizer.init(streamName, packetizerName, appInstance, packetizerObj);

			appInstance.notifyLiveStreamPacketizerInit(packetizer, streamName);
			
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", -52 - 11) + packetizerName + "" + streamName);
		}
		
		return packetizer;
	}
	
	private final void initNameGroups()
	{
		// Creates the group list and name index on first use; callers hold the streamNamesLock
		// write lock.
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}

	private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup existingGroup = null;

		if (nameGroups == null)
			return existingGroup;
		
		// Groups match when their toHashString values are equal, not by reference or id; the first
		// match in list order is returned.
		String nameHash = group.toHashString();
		
		for(MediaStreamMapGroup checkGroup : nameGroups)
		{
			if (nameHash.equals(checkGroup.toHashString()))
			{
				existingGroup = checkGroup;
				break;
			}
		}
		
		return existingGroup;
	}
	
	private final MediaStreamMapGroup findNameGroupById(int groupId)
	{
		MediaStreamMapGroup existingGroup = null;

		if (nameGroups == null)
			return existingGroup;
		
		for(MediaStreamMapGroup checkGroup : nameGroups)
		{
			// Linear search of the list by id; returns null when none matches or no group was ever
			// added.
			if (groupId == checkGroup.getId())
			{
				existingGroup = checkGroup;
				break;
			}
		}
		
		return existingGroup;
	}
	
	public long getNextNameGroupId(MediaStreamMapGroup group)
	{
		long groupId = -1;
		
		streamNamesLock.writeLock().lock();
		try {
			// Returns the current value and advances it under the write lock. Example: with
			// nameGroupId at 1 the caller gets 1 and the next caller gets 2.
			groupId = nameGroupId;
			nameGroupId++;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", -32 - 55) + e.toString());
		} finally {
			streamNamesLock.writeLock().unlock();
		}
		
		return groupId;		
	}
	
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup existingGroup = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			// A stored group with the same hash string is unindexed and replaced by the argument,
			// so this method never leaves two such groups in the list; the argument, not the old
			// group, is returned.
			existingGroup = findNameGroup(group);
			if (existingGroup != null)
			{
				unindexNameGroup(existingGroup);
			}
			
			existingGroup = group;
			// Negative ids are replaced from the counter. Example: nameGroupId 4 and a group id of
			// -1 give the group id 4 and leave the counter at 5.
			if(existingGroup.getId() < 0)
			{
				existingGroup.setId(nameGroupId);
				nameGroupId++;
			}

			nameGroups.add(existingGroup);
			// Indexes the group under every name it lists, creating the per-name set on first use.
			for(String name : existingGroup.getNames())
			{
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(name);
				if (groupSet == null)
				{
					groupSet = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name,groupSet);
				}
				
				groupSet.add(existingGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 53 * 13) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return existingGroup;
	}
	
	private final void unindexNameGroup(MediaStreamMapGroup group)
	{
		// Removes the group from the list and from each name's set, dropping sets that become
		// empty so getNameGroups(String) returns null rather than an empty set.
		nameGroups.remove(group);
		for(String name : group.getNames())
		{
			Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(name);
			if (groupSet == null)
				continue;
			
			groupSet.remove(group);
			if (groupSet.size() <= 0)
			{
				streamNameToGroup.remove(name);
			}
		}
	}
	
	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		MediaStreamMapGroup existingGroup = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			// Returns the group that was removed, or null when no group has that id.
			existingGroup = findNameGroupById(groupId);
			if (existingGroup != null)
			{
				unindexNameGroup(existingGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(113 + 30, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return existingGroup;
	}
	
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup existingGroup = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			// Returns the stored group that matched by hash string, which may be a different
			// object from the argument.
			existingGroup = findNameGroup(group);
			if (existingGroup != null)
			{
				unindexNameGroup(existingGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 100 - 22) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return existingGroup;
	}
	
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> groups = null;

		streamNamesLock.readLock().lock();
		try
		{
			// Null when groups were never initialized; otherwise a copy, which may be empty.
			if (nameGroups != null)
			{
				groups = new HashSet<MediaStreamMapGroup>();
				groups.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(18 - 57, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groups;
	}
	
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup returnedGroup = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for (MediaStreamMapGroup group : nameGroups) {
					// Returns the first group whose name equals the argument, or null.
					if (groupName.equals(group.getName()))
					{
						returnedGroup = group;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 7 + 72) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return returnedGroup;
	}
	
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> groups = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				// A copy, so callers may change it without touching the index; null when no group
				// lists the name.
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamName);
				if(groupSet != null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					groups.addAll(groupSet);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 49 + 83) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groups;
	}
	
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		HashSet<String> groupNames = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamName);
				if(groupSet != null)
				{
					// Merges, through addNamesToSet, the names of every group that lists the given
					// stream name; null when none does.
					if (groupNames == null)
						groupNames = new HashSet<String>();
					for(MediaStreamMapGroup curGroup : groupSet)
					{
						curGroup.addNamesToSet(groupNames);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 628 / 206) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groupNames;
	}
	
	//Live DVR Storage
	private final String buildDvrRecorderKey(String streamName, String dvrRecorderName)
	{
		// Same key layout as buildPacketizerKey, in a separate map.
		return dvrRecorderName + "" + streamName;
	}

	
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrRecorderName, boolean create)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		boolean doInit = false;
		DvrRecorderItem dvrRecorderItem = null;	
		
		// Context text for the log lines: the instance's context string with the stream name when
		// there is an instance, otherwise the recorder name with the stream name.
		String context = dvrRecorderName + "";
		if (appInstance != null)
			context = appInstance.getContextStr() + "";
		context += streamName;
				
		IApplicationInstance appInstance = getAppInstance();

		String key = buildDvrRecorderKey(streamName, dvrRecorderName);
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(key);
		}
		
		if (dvrRecorder == null && create)
		{
			try
			{
				// The recorder definition is looked up by name on the virtual host; an unknown
				// name logs a warning and null is returned.
				dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorderName);
				if(dvrRecorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(43 + 63, "") + context);
				}
				else
				{
					String className = dvrRecorderItem.getBaseClass();
					Class<?> dvrRecorderClass = Class.forName(className);
					if (dvrRecorderClass == null){
						WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", -58 - -10) + context + Base64.regionMatches("", 53 * 5) + className);
					} else {
						dvrRecorder = (ILiveStreamDvrRecorder) dvrRecorderClass.newInstance();
						int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();

						// Same double-checked insert as the packetizer path: the loser of a race
						// takes the stored recorder and releases its own id.
						synchronized(dvrRecorders)
						{
							ILiveStreamDvrRecorder dvrRecorder2 = dvrRecorders.get(key);
							if (dvrRecorder2 == null)
							{
								dvrRecorders.put(key, dvrRecorder);
								dvrRecorder.setDvrRecorderId(dvrRecorderId);
								doInit = true;
							}
							else
							{
								dvrRecorder = dvrRecorder2;
								Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 7 * 13) + context + Base64.regionMatches("", 63 * 47) + e.toString());
			}
		}

		// Only the inserting thread initializes, outside the monitor, in the order create
		// notification, init, init notification.
		if(doInit && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			dvrRecorder.init(streamName, dvrRecorderName, appInstance, dvrRecorderItem);

			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(32 - -25, "") + context);
		}
		
		return dvrRecorder;
	}
	
	
	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> keys = new ArrayList<String>();
		List<String> keysCopy = new ArrayList<String>();

		synchronized(dvrRecorders)
		{
			// Keys are copied under the monitor and matched by stream-name suffix outside it.
			keysCopy.addAll(dvrRecorders.keySet());
		}
		
		String tryTo = "" + streamName;
		
		for(String key : keysCopy)
		{
			if (key.endsWith(tryTo))
			{
				keys.add(key);
			}
		}
		
		return keys;
	}
	
	public void removeDvrRecorder(String streamName)
	{
		List<String> keys = findDvrRecorderKeys(streamName);
		
		for(String key : keys)
		{
			// Each matching key is turned back into a recorder name and passed to the two-argument
			// overload.
			int i = key.indexOf("");
			if (i < 0)
				continue;
			String dvrRecorderName = key.substring(0, i);
			removeDvrRecorder(streamName, dvrRecorderName);
		}
	}
	
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		String key = buildDvrRecorderKey(streamName, dvrRecorderName);
		synchronized(dvrRecorders)
		{
			// Removed under the monitor first, so one caller runs the destroy notification and
			// shutdown; this path releases no id and no licenses.
			dvrRecorder = dvrRecorders.remove(key);
		}
		
		if (dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);

			dvrRecorder.shutdown();

			String context = dvrRecorderName + "";
			if (appInstance != null)
				context = appInstance.getContextStr() + "";
			context += streamName;

			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 863 / 131) + context + FileChunk.getChars(28 - -62, "") + key);
		}
		
		return dvrRecorder;
	}
	
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> dvrRecorders1 = new ArrayList<ILiveStreamDvrRecorder>();
		try {
			synchronized(dvrRecorders)
			{
				// Snapshot of the recorder values, taken under the map's monitor.
				dvrRecorders1.addAll(dvrRecorders.values());
			}
		}catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).info(Base64.regionMatches("", -12 - 17) + e.toString());
		}
		
		return dvrRecorders1;
	}
	
	/*
	 * License counting
	 */
	
	@SuppressWarnings("unused")
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenseMap)
	{
		// Handles each license type in the map in turn, skipping null holders; an exception for
		// one type is logged and the loop goes on with the next.
		for (int fieldToExtract : licenseMap.keySet()) 
		{
			LicenseHolder holder = licenseMap.get(fieldToExtract);
			if (holder == null)
				continue;
			
			try
			{
				// Two BigInteger values from MediaStreamBase.sinfo are turned into byte arrays,
				// and a copy of ModuleConnect.lc is XORed with by1, byte i taking by1[(i + 11) %
				// by1.length] and wrapping when lc is longer. Example: by1 length 4 and i = 2 give
				// index 13 % 4 = 1.
				BigInteger prod = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(31 * 25, ""));
				BigInteger ver2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 119 + 51));

				byte by1[] = prod.toByteArray();
				byte by2[] = ver2.toByteArray();
				byte by3[] = null;
				byte peverInfoB[] = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, peverInfoB, 0, ModuleConnect.lc.length);
				for (int i = 0; i < peverInfoB.length; i++)
				{
					peverInfoB[i] ^= by1[(i + 11) % by1.length];
				}
				
				// Locks the server-wide counter for this type, the same getter addLicense locks
				// on, while the application's counter disconnects the holder with the prepared
				// array.
				synchronized (Server.getInstance().getLicenseCounter(fieldToExtract))
				{
					LicenseCounter licenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(fieldToExtract);
					licenseCounter.disconnect(holder, peverInfoB);
				}				
				
				// Recomputes lc XOR by1 at offset 11 then by2 at offset 8 and compares each byte
				// with the array given to disconnect, so the check passes only if disconnect
				// applied the by2 step to it; any mismatch logs the bytes and lengths and exits
				// the JVM with status 1.
				byte[] verifyInfoB = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, verifyInfoB, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++) {
					byte b = verifyInfoB[i];
					byte b1 = verifyInfoB[i] ^= by1[(i + 11) % by1.length];
					byte b2 = verifyInfoB[i] ^= by2[(i + 8) % by2.length];
					if (peverInfoB[i] != verifyInfoB[i]) {
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(49 * 39, "") + i + Base64.regionMatches("", 74 + 12) + peverInfoB[i] + FileChunk.getChars(50 - 61, "") + verifyInfoB[i] + FileChunk.getChars(7 * 13, "") + b + "" + b1 + "" + b2 + "" + FileChunk.getChars(640 / 127, "") + by1.length + "" + by2.length + FileChunk.getChars(332 / 76, "") + peverInfoB.length + "" + ModuleConnect.lc.length + "" + verifyInfoB.length + "");

						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 113 - 88) + e.toString());
			}
		}
	}

	
	public LicenseHolder addLicense(IMediaStream stream, int licenseType)
	{
		LicenseHolder licenseHolder = null;
		boolean lookupLicense = true;

		// Uses the stream's client-based index; a holder is created only if a stream is registered
		// at that index, otherwise null is returned.
		long streamIndex = streamToIndex(stream);
		Long streamIndexLong = new Long(streamIndex);

		Integer fieldToExtract = new Integer(licenseType);
		streamLock.writeLock().lock();
		try
		{
			IMediaStream existingStream = streams.get(streamIndexLong);
			if (existingStream != null)
			{
				Map<Integer, LicenseHolder> licenseMap = streamLicenses.get(streamIndexLong);
				if (licenseMap == null)
				{
					licenseMap = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamIndexLong, licenseMap);
				}
				// An existing holder for this type is returned without counting again. Example:
				// the first call for type 1 creates and counts a holder; a second call returns the
				// same holder and skips the counting below.
				licenseHolder = licenseMap.get(fieldToExtract);
				if (licenseHolder == null)
				{
					licenseHolder = new LicenseHolder();
					licenseMap.put(fieldToExtract, licenseHolder);
				}
				else
				{
					lookupLicense = false;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(582 / 174, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (licenseHolder != null && lookupLicense)
		{
			try {
				BigInteger prod = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches("", 1209 / 180));
				BigInteger ver2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("", 7 * 61));

				byte by1[] = prod.toByteArray();
				byte by2[] = ver2.toByteArray();
			
				byte[] byteArray = null;
				byte[] byteArray2 = null;
				byte byteArray3[] = null;

				
				// byteArray2 is a plain copy of lc and byteArray3 a copy XORed with by1 at offset
				// (i + 11), the same transform as in releaseLicenses.
				byteArray2 = new byte[ModuleConnect.lc.length];
				byteArray3 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, byteArray2, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, byteArray3, 0, ModuleConnect.lc.length);
				for (int i = 0; i < byteArray3.length; i++) {
					byteArray3[i] ^= by1[(i + 11) % by1.length];
				}
				boolean bl = false;

				LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(licenseType);
				LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				// Under the server-wide counter's monitor the application counter validates with
				// byteArray2, then accepts or rejects with byteArray3; the holder is returned in
				// either case, carrying whatever state the counter gave it.
				synchronized (licenseCounter)
				{
					if (appLicenseCounter.validateNewConnection(licenseHolder, byteArray2))
					{
						appLicenseCounter.acceptConnection(licenseHolder, byteArray3);
					}
					else
					{
						appLicenseCounter.rejectConnection(licenseHolder, 0, byteArray3);
					}
				}
				
				// byteArray2 began as a plain copy, so this passes only if validation turned it
				// into lc XOR by2 at i + 3, by1 at i + 8, by2 at i + 2 and by1 at i + 1; any
				// differing byte logs and exits with status 1.
				if (byteArray2 != null) {
					byteArray = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, byteArray, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++) {
						byteArray[i] ^= by2[(i + 3) % by2.length];
						byteArray[i] ^= by1[(i + 8) % by1.length];
						byteArray[i] ^= by2[(i + 2) % by2.length];
						byteArray[i] ^= by1[(i + 1) % by1.length];
						if (byteArray[i] != byteArray2[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 803 / 179) + byteArray2[i] + "" + byteArray[i]);
							System.exit(1);
						}
					}
				}
				// byteArray3 must end as lc XOR by1 at i + 11 XOR by2 at i + 8, so the passing
				// case is accept or reject having applied the by2 step; a mismatch logs the
				// details and exits with status 1.
				if (byteArray3 != null) {
					byteArray = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, byteArray, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++) {
						byte b = byteArray[i];
						byte b1 = byteArray[i] ^= by1[(i + 11) % by1.length];
						byte b2 = byteArray[i] ^= by2[(i + 8) % by2.length];

						if (byteArray3[i] != byteArray[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 695 / 197) + i + FileChunk.getChars(418 / 84, "") + byteArray3[i] + Base64.regionMatches("", -37 - 23) + byteArray[i] + FileChunk.getChars(79 + 6, "") + b + "" + b1 + "" + b2 + "" + FileChunk.getChars(59 * 35, "") + by1.length + "" + by2.length + Base64.regionMatches("", 109 - 81) + byteArray3.length + "" + ModuleConnect.lc.length + "" + byteArray.length + "");

							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception in the counting or checks is logged and the holder is still
				// returned.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 13 + 108) + e.toString());
			}
		}

		return licenseHolder;
	}

	public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int licenseType)
	{
		LicenseHolder licenseHolder = null;
		boolean lookupLicense = true;

		Integer fieldToExtract = new Integer(licenseType);
		streamLock.writeLock().lock();
		try
		{
			// Unlike the stream overload there is no registration check: any packetizer object
			// gets a map entry and a holder, reused on later calls for the same type.
			Map<Integer, LicenseHolder> licenseMap = packetizerLicenses.get(packetizer);
			if (licenseMap == null)
			{
				licenseMap = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(packetizer, licenseMap);
			}
			licenseHolder = licenseMap.get(fieldToExtract);
			if (licenseHolder == null)
			{
				licenseHolder = new LicenseHolder();
				licenseMap.put(fieldToExtract, licenseHolder);
			}
			else
			{
				lookupLicense = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches("", 662 / 147) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (licenseHolder != null && lookupLicense)
		{
			try {
				BigInteger prod = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(48 - 10, ""));
				BigInteger ver2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(53 * 53, ""));

				byte by1[] = prod.toByteArray();
				byte by2[] = ver2.toByteArray();
			
				byte[] byteArray = null;
				byte[] byteArray2 = null;
				byte byteArray3[] = null;

				
				// Same array preparation, counting under the server-wide monitor, and two
				// exit-on-mismatch checks as the stream overload.
				byteArray2 = new byte[ModuleConnect.lc.length];
				byteArray3 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, byteArray2, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, byteArray3, 0, ModuleConnect.lc.length);
				for (int i = 0; i < byteArray3.length; i++) {
					byteArray3[i] ^= by1[(i + 11) % by1.length];
				}
				boolean bl = false;

				LicenseCounter licenseCounter = Server.getInstance().getLicenseCounter(licenseType);
				LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				synchronized (licenseCounter)
				{
					if (appLicenseCounter.validateNewConnection(licenseHolder, byteArray2))
					{
						appLicenseCounter.acceptConnection(licenseHolder, byteArray3);
					}
					else
					{
						appLicenseCounter.rejectConnection(licenseHolder, 0, byteArray3);
					}
				}
				
				if (byteArray2 != null) {
					byteArray = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, byteArray, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++) {
						byteArray[i] ^= by2[(i + 3) % by2.length];
						byteArray[i] ^= by1[(i + 8) % by1.length];
						byteArray[i] ^= by2[(i + 2) % by2.length];
						byteArray[i] ^= by1[(i + 1) % by1.length];
						if (byteArray[i] != byteArray2[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", -40 - -44) + byteArray2[i] + "" + byteArray[i]);
							System.exit(1);
						}
					}
				}
				if (byteArray3 != null) {
					byteArray = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, byteArray, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++) {
						byte b = byteArray[i];
						byte b1 = byteArray[i] ^= by1[(i + 11) % by1.length];
						byte b2 = byteArray[i] ^= by2[(i + 8) % by2.length];

						if (byteArray3[i] != byteArray[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 63 + 40) + i + Base64.regionMatches("", 67 + 54) + byteArray3[i] + Base64.regionMatches("", 9 * 7) + byteArray[i] + Base64.regionMatches("", 27 + 121) + b + "" + b1 + "" + b2 + "" + FileChunk.getChars(42 - -48, "") + by1.length + "" + by2.length + FileChunk.getChars(61 * 57, "") + byteArray3.length + "" + ModuleConnect.lc.length + "" + byteArray.length + "");

							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Exceptions are logged and the holder is returned as it stands.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(7 * 37, "") + e.toString());
			}
		}

		return licenseHolder;
	}

}
