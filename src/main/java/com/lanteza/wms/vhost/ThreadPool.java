package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The Class ThreadPool.
 *
 */
public class ThreadPool
{
	
	/** The executor. */
	private ThreadPoolExecutor executor = null;
	
	/** The queue. */
    private LinkedBlockingQueue queue = null;
	
	/** The vhost. */
	private IVHost vhost = null;
	
	/** The thread name prefix. */
	private String threadNamePrefix = FileChunk.getChars(69 + 88, "");
	
	/** The thread counter. */
	private int threadCounter = 0;

	/**
	 * Instantiates a new thread pool.
	 *
	 * @param vhost the vhost
	 * @param threadNamePrefix the thread name prefix
	 */
	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
	/**
	 * Inits the pool.
	 *
	 * @param size the size
	 */
	@NoMBean
	public void init(int size)
	{
		int keepAliveTime = 5000;
        
        class SimpleThreadFactory implements ThreadFactory
        {
            public Thread newThread(Runnable r)
            {
            	Thread result = null;
            	
            	try
            	{
            		result = new VHostWorkerThread(r, vhost);
            		result.setPriority(Thread.MAX_PRIORITY);
            		result.setName(threadNamePrefix + "" + (++threadCounter));
            	}
            	catch(Exception e)
            	{
            		WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(35 + 39, "") + e.toString());
            	}
            	
            	if(result == null)
            		WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(436/128, ""));
            	
                return result;
            }
        }
        SimpleThreadFactory factory = new SimpleThreadFactory();

        queue = new LinkedBlockingQueue();
        
        executor = new ThreadPoolExecutorReinit(size, size, keepAliveTime, TimeUnit.MILLISECONDS, queue);
        
        executor.setThreadFactory(factory);
    }
	
	/**
	 * Terminate.
	 */
	@NoMBean
	public void terminate()
	{
        if (executor != null)
        {
        	try 
        	{
				executor.shutdown();
			} 
        	catch (Exception e) 
        	{
        		WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(34 + 75, "") + e.toString());
			}
        }
	}
	
	/**
	 * Execute.
	 *
	 * @param command the command
	 */
	@NoMBean
	public void execute(Runnable command) 
	{
        if (executor != null)
        {
        	try
        	{
        		executor.execute(command);
        	}
        	catch (Exception e) 
        	{
        		WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.regionMatches("", 654/94) + e.toString());
			}
        }
    }

	/**
	 * Gets the executor.
	 *
	 * @return the executor
	 */
	@NoMBean
	public Executor getExecutor() 
	{
		return executor;
	}
	
	/**
	 * Gets the active count of worker threads.
	 *
	 * @return the active count
	 */
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	/**
	 * Gets the queue size.
	 *
	 * @return the queue size
	 */
	public int getQueueSize()
	{
		return queue.size();
	}
}
