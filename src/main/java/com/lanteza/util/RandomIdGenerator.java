package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * RandomIdGenerator returns random unique Ids.
 */
public class RandomIdGenerator
{
	/**
	 * Timeout to use when reusing an ID
	 */
	public static final long TIMEOUT = 1000 * 60 * 10;

	private long timeout = TIMEOUT;
	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	private Map<Integer, IdHolder> recycledIds = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	private Random random = null;

	/**
	 * RandomIdGenerator default constructor
	 */
	public RandomIdGenerator()
	{
	}

	/**
	 * RandomIdGenerator constructor that defines the maximum id of the generator
	 * 
	 * @param maxId
	 *            Maximum id to use
	 */
	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}

	/**
	 * Initialize the RandomIdGenerator using the given properties
	 * 
	 * @param props
	 *            Properties for tuning the generator
	 */
	public void init(WMSProperties props)
	{
		random = new Random(System.currentTimeMillis());
		timeout = props.getPropertyLong(FileChunk.getChars(47 * 17, ""), timeout); //$NON-NLS-1$
		if (timeout <= 0)
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(FileChunk.getChars(27 - 7, "")); //$NON-NLS-1$
	}

	/**
	 * Try to get an id. If id is available return it, otherwise return -1
	 * 
	 * @param id
	 *            Id to verify is not in use
	 * @return Id if not in use otherwise return -1
	 */
	public int tryToGetId(final int id)
	{
		Integer iId = new Integer(id);
		synchronized (this)
		{
			if (usedIds.contains(iId))
			{
				return -1;
			}

			usedIds.add(iId);

			if (timeout > 0)
			{
				IdHolder idHolder = recycledIds.remove(iId);
				if (idHolder != null)
				{
					recycleQueue.remove(idHolder);
				}
			}
		}
		return id;
	}

	/**
	 * Get the next random id
	 * 
	 * @return The next random id
	 */
	public int getNextId()
	{
		int id = -1;

		while (true)
		{
			id = random.nextInt(maxId);
			if (id <= 0)
				continue;
			Integer iId = new Integer(id);
			if (timeout > 0)
			{
				synchronized (this)
				{
					if (usedIds.contains(iId) || recycledIds.containsKey(iId))
						continue;
					usedIds.add(iId);
				}
				break;
			}

			synchronized (this)
			{
				if (usedIds.contains(iId))
					continue;
				usedIds.add(iId);
			}
			break;
		}
		return id;
	}

	/**
	 * Release the given id back into the pool
	 * 
	 * @param id
	 *            Id to release
	 */
	public void releaseId(int id)
	{
		Integer iId = new Integer(id);
		if (timeout > 0)
		{
			IdHolder idHolder = new IdHolder();
			idHolder.id = iId;
			idHolder.timestamp = System.currentTimeMillis();
			synchronized (this)
			{
				recycledIds.put(iId, idHolder);
				recycleQueue.add(idHolder);
			}
		}
		synchronized (this)
		{
			usedIds.remove(iId);
		}
	}

	/**
	 * Returns the size of the released ids
	 * 
	 * @return Recycled ids size
	 */
	public int getRecycleSize()
	{
		synchronized (this)
		{
			return recycledIds.size();
		}
	}

	/**
	 * Returns the delayed size from the recycle queue
	 * 
	 * @return Recycle queue size
	 */
	public int getRecycleDelaySize()
	{
		synchronized (this)
		{
			return recycleQueue.size();
		}
	}

	/**
	 * Drops released ids whose recycle delay has expired.
	 */
	public void doIdle()
	{
		if (timeout > 0)
		{
			List<IdHolder> idList = new ArrayList<IdHolder>();
			synchronized (this)
			{
				idList.addAll(recycleQueue);
			}
			long now = System.currentTimeMillis();
            Iterator<IdHolder> iter = idList.iterator();
            while(iter.hasNext()) {
            	IdHolder idHolder = iter.next();
				if (idHolder.timestamp + timeout < now)
				{
					synchronized (this)
					{
						recycledIds.remove(idHolder.id);
						recycleQueue.remove(idHolder);
					}
				}
				else
					break;
			}
		}
	}

	/**
	 * Returns the delay used for recycling the ids
	 * 
	 * @return Timeout value in ms
	 */
	public long getRandomIdGeneratorTimeout()
	{
		return timeout;
	}

	/**
	 * Set the delay used for recycling ids
	 * 
	 * @param timeout
	 *            Timeout in ms
	 */
	public void setRandomIdGeneratorTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	class IdHolder
	{
		long timestamp = -1;
		Integer id = null;
	}
}
