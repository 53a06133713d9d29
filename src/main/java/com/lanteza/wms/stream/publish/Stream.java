/*
 * Publishes a playlist under one name from a background daemon thread. play appends items and
 * starts the thread on first use. run opens a provider for the current item and calls its play
 * every sleepTime ms until it returns false, then moves to the next item; with repeat set it
 * starts over at the front. All playlist and provider state is guarded by lock. closeAndWait stops
 * the loop, waits for the thread and then closes the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A server-side stream: publishes a playlist of files or live streams under one name, item after
 * item in real time, optionally starting over at the end.
 */
public class Stream implements Runnable
{
	private Publisher publisher = null;
	private String name = null;
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	/**
	 * Index of the item that is playing or about to open. It may run past the end; run then waits
	 * for more items, or wraps when repeat is on.
	 */
	private int itemIndex = 0;
	private IPublishingProvider provider = null;
	private boolean repeat = false;
	private long timeOffsetBetweenItems = 0;
	private boolean sendOnMetadata = true;
	/**
	 * Timecode where the next item starts, so each item continues after the previous one instead
	 * of restarting at zero. Example: a last timecode of 10000 with 500 between items gives 10500.
	 */
	private long timeOffset = 0;
	/**
	 * Milliseconds to sleep between provider play calls.
	 */
	private int sleepTime = 50;
	private Thread thread = null;
	/**
	 * Marked volatile because closeAndWait clears it from another thread while run tests it
	 * outside the lock.
	 */
	private volatile boolean running = false;
	private Object lock = new Object();

	public static Stream createInstance(IVHost vhost, String applicationName, String name)
	{
		Publisher publisher = Publisher.createInstance(vhost, applicationName);
		// Returns null when no publisher can be made for the application.
		if (publisher == null)
			return null;
		return new Stream(publisher, name);
	}

	private Stream(Publisher publisher, String name)
	{
		this.publisher = publisher;
		this.name = name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public String getName()
	{
		return name;
	}

	public void setRepeat(boolean repeat)
	{
		this.repeat = repeat;
	}

	public void setTimeOffsetBetweenItems(long timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	/**
	 * Adds an item (start and length in seconds; start -1 a live stream, -2 live if there is one
	 * else the file); reset first empties the playlist.
	 */
	public boolean play(String itemName, int start, int length, boolean reset)
	{
		synchronized(lock)
		{
			if (reset)
			{
				playlist.clear();
				itemIndex = 0;
				// Reset ends the playing item, so run opens the new first item on its next pass.
				// endItem also advances timeOffset, which keeps timecodes rising across the
				// switch.
				if (provider != null)
					endItem();
			}
			// The item's position in the list is passed as its last argument.
			playlist.add(new PlaylistItem(itemName, start, length, playlist.size()));
			// The thread is started only once. After closeAndWait clears it, a later play starts a
			// new thread.
			if (thread == null)
			{
				running = true;
				thread = new Thread(this);
				thread.setDaemon(true);
				thread.start();
			}
		}
		return true;
	}

	private void closeProvider()
	{
		if (provider != null)
			provider.close();
		provider = null;
	}

	// closes the playing item; the next one starts after its last timecode
	private void endItem()
	{
		closeProvider();
		// The flush comes before the maximum timecode is read, so the next item's offset is taken
		// after the ended item's packets have been pushed out.
		publisher.flush();
		timeOffset = publisher.getMaxTimecode() + timeOffsetBetweenItems;
	}

	private IPublishingProvider openProvider(PlaylistItem item)
	{
		IPublishingProvider newProvider = null;
		// Start -2 counts as live only while a stream of that name exists in the application;
		// otherwise the file is read.
		boolean live = item.getStart() == -1 || (item.getStart() == -2 && publisher.getAppInstance().getStreams().getStream(item.getName()) != null);
		if (live)
			newProvider = new PublishingProviderLive(publisher, timeOffset, item.getName());
		else
		{
			newProvider = new PublishingProviderMediaReader(publisher, timeOffset, item.getName());
			// Start and length are seconds, converted to ms, and 0 means from the beginning or the
			// full length. Example: start 30 seeks to 30000, and length 20 limits play to 20000.
			if (item.getStart() > 0)
				newProvider.seek(item.getStart() * 1000L);
		}
		if (item.getLength() > 0)
			newProvider.setDuration(item.getLength() * 1000L);
		newProvider.setSendOnMetadata(sendOnMetadata);
		return newProvider;
	}

	public void run()
	{
		// Publishing under the name begins before the first item opens, and publish(null) ends it
		// when the loop exits.
		publisher.publish(name);
		while (running)
		{
			synchronized(lock)
			{
				// Wraps to the first item only when nothing is playing, the end was reached,
				// repeat is on and the list is not empty.
				if (provider == null && itemIndex >= playlist.size() && repeat && playlist.size() > 0)
					itemIndex = 0;
				if (provider == null && itemIndex < playlist.size())
				{
					try
					{
						provider = openProvider(playlist.get(itemIndex));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Stream.class).error(name + ": " + e.toString());
						// An item that fails to open is skipped rather than retried, so a bad
						// entry cannot stall the playlist.
						itemIndex++;
					}
				}
				// A false result from play means the item is finished; endItem then sets the
				// offset for the next one.
				if (provider != null && !provider.play(publisher))
				{
					endItem();
					itemIndex++;
				}
			}
			try
			{
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the loop just as running going false does.
				break;
			}
		}
		// Closing under the lock keeps a concurrent play with reset from touching the provider at
		// the same moment.
		synchronized(lock)
		{
			closeProvider();
		}
		publisher.publish(null);
	}

	public void closeAndWait()
	{
		Thread runThread = null;
		synchronized(lock)
		{
			// The thread reference is cleared under the lock, so a play arriving now starts a
			// fresh thread.
			running = false;
			runThread = thread;
			thread = null;
		}
		try
		{
			// join waits for run to close the provider and unpublish, so the publisher is closed
			// after that. If the wait is interrupted, it is cut short and the publisher is closed
			// anyway.
			if (runThread != null)
				runThread.join();
		}
		catch (InterruptedException e)
		{
		}
		publisher.close();
	}
}
