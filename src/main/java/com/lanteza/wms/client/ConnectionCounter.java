package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	// Members		
	private long total = 0; 
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long rejectedCountByReason[] = new long[2];
	private long current = 0;		
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;	
	private Date lastConnectRejectedByReasonTimes[] = new Date[2];
	private long lastConnectRejectedByReasonStamps[] = new long[2];
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;
	private byte moduleKey[] = null;
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();
   
	// Constructor	
	public ConnectionCounter()
	{
		initCounters();
	}

	private void initCounters()
	{
		for (int i=0;i<rejectedCountByReason.length;i++)
		{
			rejectedCountByReason[i]					= 0;
			lastConnectRejectedByReasonTimes[i]			= null;
			lastConnectRejectedByReasonStamps[i]		= 0;
		}
	}

	// Public Methods	
	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(listener);
		}		
	}
		
	private final void fireAcceptConnection(ConnectionHolder holder, Date lastConnectAcceptedTime2, long lastConnectAcceptedStamp2)
	{
		ArrayList listeners = null;
		synchronized(connectionListeners) 
		{
			listeners = new ArrayList(connectionListeners);
		}
		for(Iterator it = listeners.iterator(); it.hasNext();) 
		{
			IConnectionNotify listener = (IConnectionNotify)it.next();
			listener.onAcceptConnection(this, holder, lastConnectAcceptedTime2, lastConnectAcceptedStamp2);
		}
	}

	private final void fireRejectConnection(ConnectionHolder holder, int reason, Date lastConnectAcceptedTime2, long lastConnectAcceptedStamp2)
	{
		ArrayList listeners = null;
		synchronized(connectionListeners) 
		{
			listeners = new ArrayList(connectionListeners);
		}
		for(Iterator it = listeners.iterator(); it.hasNext();) 
		{
			IConnectionNotify listener = (IConnectionNotify)it.next();
			listener.onRejectConnection(this, holder, reason, lastConnectAcceptedTime2, lastConnectAcceptedStamp2);
		}
	}

	private final void fireDisconnect(ConnectionHolder holder, boolean netConnectionCounted, Date lastConnectAcceptedTime2, long lastConnectAcceptedStamp2)
	{
		ArrayList listeners = null;
		synchronized(connectionListeners) 
		{
			listeners = new ArrayList(connectionListeners);
		}
		for(Iterator it = listeners.iterator(); it.hasNext();) 
		{
			IConnectionNotify listener = (IConnectionNotify)it.next();
			listener.onDisconnect(this, holder, netConnectionCounted, lastConnectAcceptedTime2, lastConnectAcceptedStamp2);
		}
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator validator)
	{
		connectionValidator = validator;
	}

	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] key)
	{
		if (connectionValidator == null)
			return true;
		return connectionValidator.validateConnection(this, holder, key);
	}

	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] key) 
	{
		if (holder.grabConnection(true))
			incrementAccept(holder, new Date(), System.currentTimeMillis(), key);
		else
		{
			BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(1128/192, "w4"));
			byte[] xkey = clientCaps.toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] ^= xkey[(i+8)%xkey.length];			
		}
	}
	
	private final void verifyModuleKey(byte[] key)
	{
		if (moduleKey == null)
		{
			keyLock.writeLock().lock();
			try
			{
				if (moduleKey == null)
				{
					moduleKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, moduleKey, 0, ModuleConnect.lc.length);
					BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(76+64, "~<"));
					byte[] xkey = clientCaps.toByteArray();
					for(int i=0;i<moduleKey.length;i++)
						moduleKey[i] ^= xkey[(i+11)%xkey.length];			
				}				
			}
			catch(Exception e)
			{}
			finally
			{
				keyLock.writeLock().unlock();				
			}
		}
		keyLock.readLock().lock();
		try
		{
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if (key[i] != moduleKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("Uxvw\u007fxhtqq\u0003.7-0 4g-1#?v", 89-35)+key[i]+":"+moduleKey[i]);
					System.exit(1);
				}
			}			
		}
		catch(Exception e)
		{}
		finally
		{
			keyLock.readLock().unlock();				
		}
	}
	   	
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date stampTime, long stamp, byte[] key) 
	{
		verifyModuleKey(key);
		BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("q6", -37-(-40)));
		byte[] xkey = clientCaps.toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= xkey[(i+8)%xkey.length];			

		updateAccept(holder, stampTime, stamp); 
	}
	
	@NoMBean
	private final void updateAccept(ConnectionHolder holder, Date stampTime, long stamp) 
	{
		synchronized(this)
		{
			lastConnectAcceptedTime = stampTime;
			lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}

		fireAcceptConnection(holder, stampTime, stamp);		
	}
	
	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte[] key) 
	{
		if (holder.grabConnection(false))
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), key);
		else
		{
			BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(64+114, "`!"));
			byte[] xkey = clientCaps.toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] ^= xkey[(i+8)%xkey.length];			
		}
	}
	   			
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date stampTime, long stamp, byte[] key) 
	{
		verifyModuleKey(key);

		BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("k(", 23*47));
		byte[] xkey = clientCaps.toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= xkey[(i+8)%xkey.length];			

		updateReject(holder, reason, stampTime, stamp); 
	}

	@NoMBean
	private final void updateReject(ConnectionHolder holder, int reason, Date stampTime, long stamp) 
	{
		synchronized(this)
		{
			lastConnectRejectedTime = stampTime;
			lastConnectRejectedStamp = stamp;
			lastConnectRejectedByReasonTimes[reason] = stampTime;
			lastConnectRejectedByReasonStamps[reason] = stamp;
			rejectedCountByReason[reason]++;
			total++;
			totalRejected++;
		}

		fireRejectConnection(holder, reason, stampTime, stamp);		
	}
		
	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] key) 
	{
		verifyModuleKey(key);
		
		BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-62-(-46), "\"c"));
		byte[] xkey = clientCaps.toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= xkey[(i+8)%xkey.length];			
		
		boolean[] ar = holder.releaseConnection();
		if (ar[0])
		{
			Date lastConnectAcceptedTime2 = new Date();
			long lastConnectAcceptedStamp2 = System.currentTimeMillis();
			updateDisconnect(holder, ar[1], lastConnectAcceptedTime2, lastConnectAcceptedStamp2); 
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder holder, boolean netConnectionCounted, Date lastConnectAcceptedTime2, long lastConnectAcceptedStamp2, byte[] key)
	{
		verifyModuleKey(key);
		
		BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("y>", 43*33));
		byte[] xkey = clientCaps.toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= xkey[(i+8)%xkey.length];			
		
		updateDisconnect(holder, netConnectionCounted, lastConnectAcceptedTime2, lastConnectAcceptedStamp2); 
	}
	
	@NoMBean
	private final void updateDisconnect(ConnectionHolder holder, boolean netConnectionCounted, Date lastConnectAcceptedTime2, long lastConnectAcceptedStamp2)
	{
		synchronized(this)
		{
			lastDisconnectTime = lastConnectAcceptedTime2;
			lastDisconnectStamp = lastConnectAcceptedStamp2;
			if (netConnectionCounted)
				current--;
		}

		fireDisconnect(holder, netConnectionCounted, lastConnectAcceptedTime2, lastConnectAcceptedStamp2); 		
	}
	
	// Getters
	public synchronized long getCurrent()															{ return current; }
	public synchronized long getLastConnectAcceptedStamp()											{ return lastConnectAcceptedStamp; }
	public synchronized String getLastConnectAcceptedStampString()									{ return formatStamp(lastConnectAcceptedStamp); }
	public synchronized Date getLastConnectAcceptedTime()											{ return lastConnectAcceptedTime; }
	public synchronized String getLastConnectAcceptedTimeString()									{ return formatDate(lastConnectAcceptedTime); }
	public synchronized long getLastConnectRejectedStamp()											{ return lastConnectRejectedStamp; }
	public synchronized String getLastConnectRejectedStampString()									{ return formatStamp(lastConnectRejectedStamp); }
	public synchronized Date getLastConnectRejectedTime()											{ return lastConnectRejectedTime; }
	public synchronized String getLastConnectRejectedTimeString()									{ return formatDate(lastConnectRejectedTime); }
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)				{ return formatStamp(lastConnectRejectedByReasonStamps[reason]); }
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)						{ return lastConnectRejectedByReasonStamps[reason]; }
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)							{ return lastConnectRejectedByReasonTimes[reason]; }
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)					{ return formatDate(lastConnectRejectedByReasonTimes[reason]); }
	public synchronized String getLastDisconnectStampString()										{ return formatStamp(lastDisconnectStamp); }
	public synchronized long getLastDisconnectStamp()												{ return lastDisconnectStamp;	}
	public synchronized Date getLastDisconnectTime()												{ return lastDisconnectTime; }
	public synchronized String getLastDisconnectTimeString()										{ return formatDate(lastDisconnectTime); }
	public synchronized long getTotal()																{ return total; }
	public synchronized long getTotalAccepted()														{ return totalAccepted;	}
	public synchronized long getTotalRejected()														{ return totalRejected;	}
	
	private final String formatDate(Date date)
	{
		if (date == null)
			return FileChunk.getChars(63+21, ":0 2*");
		else 
			return FastDateFormat.getInstance(FileChunk.getChars(19*35, "\\_^0=SRM!f#}|\u007f~(AB1a`4|c1H"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);		
	}
	
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return FileChunk.getChars(57*59, "mascu");
		else
			return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}
