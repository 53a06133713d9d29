/*
 * Counts licensed connections for one license type and gates every counting path on a byte key.
 * incrementAccept, incrementReject, disconnect and decrement each first compare the caller's key
 * with a module key built once from ModuleConnect.lc, then XOR the caller's array in place. They
 * then update the counters under this object's monitor and afterwards notify the registered
 * license listeners outside it. A key mismatch logs the differing bytes and ends the process. An
 * optional validator decides whether a new connection may be accepted; when none is set, every
 * connection passes.
 */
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

public class LicenseCounter extends ConnectionCounterBase
{
	// Attributes		
	private int		licenseType = 0;
	private long	total						= 0; 
	private long 	totalAccepted 				= 0;
	private long 	totalRejected 				= 0;
	/**
	 * Sized 2, so only rejection reasons 0 and 1 are valid indexes here and in the two parallel
	 * by-reason arrays.
	 */
	private long 	rejectedCountByReason[] 	= new long[2];
	
	/**
	 * Rises on each counted accept and falls only when a disconnect reports the connection as
	 * counted.
	 */
	private long 	current 					= 0;		
	private Date 	lastConnectAcceptedTime 	= null;
	private long 	lastConnectAcceptedStamp 	= 0;
	private Date 	lastConnectRejectedTime 	= null;
	private long	lastConnectRejectedStamp 	= 0;
	private Date 	lastDisconnectTime 			= null;
	private long 	lastDisconnectStamp 		= 0;	
	private Date 	lastConnectRejectedByReasonTimes[] 		= new Date[2];
	private long 	lastConnectRejectedByReasonStamps[] 	= new long[2];
	/**
	 * When null, validateNewConnection returns true for every connection.
	 */
	private ILicenseValidator	licenseValidator			= null;
	/**
	 * Guarded by its own monitor rather than by this object's, so adding or removing a listener
	 * never waits on a counter update.
	 */
	private List<ILicenseNotify> licenseListeners			= new ArrayList<ILicenseNotify>();
	/**
	 * Built lazily on the first key check and reused after that; the write side of keyLock guards
	 * its creation and the read side guards the comparisons.
	 */
	private byte[]								moduleKey 	= null;
	private WMSReentrantReadWriteLock			keyLock 	= new WMSReentrantReadWriteLock();
	
	// Constructor
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		initCounters();
	}
	
	private final void initCounters()
	{
		for (int i=0;i<rejectedCountByReason.length;i++)
		{
			rejectedCountByReason[i]					= 0;
			lastConnectRejectedByReasonTimes[i]			= null;
			lastConnectRejectedByReasonStamps[i]		= 0;
		}
	}
	
	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator validator)
	{
		licenseValidator = validator;
	}

	/**
	 * The validator receives this counter, the holder and the caller's key, and its answer is
	 * returned unchanged.
	 */
	@NoMBean
	public boolean validateNewConnection(LicenseHolder holder,byte[] key){
		if (licenseValidator == null)
			return true;
		return licenseValidator.validateLicense(this, holder, key);
	}

	@NoMBean
	public void acceptConnection(LicenseHolder holder,byte[] key) 
	{
		// The holder decides whether this call owns the connection. Only when grabConnection(true)
		// returns true is the accept counted; otherwise the key is still transformed in place, but
		// no counter or listener is touched.
		if (holder.grabConnection(true))
			incrementAccept(holder, new Date(), System.currentTimeMillis(), key);
		else
		{
			BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("q6", 523/141));
			byte[] xkey = clientCaps.toByteArray();
			// Each key byte is XORed with a byte of the fetched BigInteger starting at offset 8;
			// with a 5-byte xkey, key[0] uses xkey[3] and key[1] uses xkey[4].
			for(int i=0;i<key.length;i++)
				key[i] ^= xkey[(i+8)%xkey.length];			
		}
	}
	
	private final void verifyModuleKey(byte[] key)
	{
		// Double-checked creation: the unlocked null test skips the write lock once the key
		// exists, and the repeated test inside the lock stops two racing threads from both
		// building it.
		if (moduleKey == null)
		{
			keyLock.writeLock().lock();
			try
			{
				if (moduleKey == null)
				{
					moduleKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, moduleKey, 0, ModuleConnect.lc.length);
					BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("q5", 401/104));
					byte[] xkey = clientCaps.toByteArray();
					// The copy of ModuleConnect.lc is XORed starting at offset 11; with a 4-byte
					// xkey, byte 0 uses xkey[3] and byte 1 uses xkey[0].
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
			// Only the first ModuleConnect.lc.length bytes of the caller's key are compared.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if (key[i] != moduleKey[i])
				{
					// At the first byte that differs, both values are logged and the JVM exits
					// with status 1, so nothing after this call runs.
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("Twwt~\u007fiwpnBmvjqcu(lrbx7", -23-(-46))+key[i]+":"+moduleKey[i]);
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
	public void incrementAccept(LicenseHolder holder,Date stampTime,long stamp, byte[] key) 
	{
		// Verification must come before the loop below, because that loop alters key in place;
		// checking afterwards would compare the transformed bytes.
		verifyModuleKey(key);
		BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("4u", 19+83));
		byte[] xkey = clientCaps.toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= xkey[(i+8)%xkey.length];			

		updateAccept(holder, stampTime, stamp); 
	}
	
	@NoMBean
	private final void updateAccept(final LicenseHolder holder,Date stampTime,long stamp)
	{
		// The stamps and the three counters change together under the same monitor the
		// synchronized getters use, so readers always see total equal to totalAccepted plus
		// totalRejected.
		synchronized(this)
		{
			lastConnectAcceptedTime = stampTime;
			lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}
		// Listeners run after the monitor is released, so a slow listener does not block getters
		// or other updates.
		fireAcceptLicense(holder, stampTime, stamp);
	}

	@NoMBean
	public void rejectConnection(LicenseHolder holder,int reason,byte[] key)
	{
		// Same ownership test as acceptConnection, but with false; when the grab is refused, no
		// counter or listener changes.
		if (holder.grabConnection(false))
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), key);
		else
		{
			BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("v7", 828/190));
			byte[] xkey = clientCaps.toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] ^= xkey[(i+8)%xkey.length];			
		}
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder holder,int reason,Date stampTime,long stamp, byte[] key) 
	{
		verifyModuleKey(key);
		BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("q6", 810/240));
		byte[] xkey = clientCaps.toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= xkey[(i+8)%xkey.length];			
		updateReject(holder, reason, stampTime, stamp); 
	}

	@NoMBean
	private final void updateReject(final LicenseHolder holder,int reason,Date stampTime,long stamp)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = stampTime;
			lastConnectRejectedStamp = stamp;
			// Any reason other than 0 or 1 throws here, after the two overall reject fields above
			// have been written and before any counter or listener changes.
			lastConnectRejectedByReasonTimes[reason] = stampTime;
			lastConnectRejectedByReasonStamps[reason] = stamp;
			rejectedCountByReason[reason]++;
			total++;
			totalRejected++;
		}
		fireRejectLicense(holder, reason, stampTime, stamp);
	}

	@NoMBean
	public void disconnect(LicenseHolder holder,byte[] key) 
	{
		// Unlike acceptConnection, this method checks and transforms the key before it consults
		// the holder, so the key changes even when nothing is released.
		verifyModuleKey(key);
		
		BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("7t", 57*13));
		byte[] xkey = clientCaps.toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= xkey[(i+8)%xkey.length];			
		
		// ar[0] gates the update and ar[1] becomes netConnectionCounted; the disconnect time is
		// taken here rather than supplied by the caller.
		boolean[] ar = holder.releaseConnection();
		if (ar[0])
		{
			Date lastConnectAcceptedTime = new Date();
			long lastConnectAcceptedStamp = System.currentTimeMillis();
			updateDisconnect(holder, ar[1], lastConnectAcceptedTime, lastConnectAcceptedStamp); 
		}
	}

	/**
	 * Does not consult the holder: the caller's flag alone decides whether current drops, and the
	 * caller's time becomes the last disconnect time.
	 */
	@NoMBean
	public void decrement(LicenseHolder holder,boolean netConnectionCounted,Date lastConnectAcceptedTime,long lastConnectAcceptedStamp, byte[] key)
	{
		verifyModuleKey(key);
		
		BigInteger clientCaps = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(448/93, "v7"));
		byte[] xkey = clientCaps.toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= xkey[(i+8)%xkey.length];			
		updateDisconnect(holder, netConnectionCounted, lastConnectAcceptedTime, lastConnectAcceptedStamp); 
	}
	
	@NoMBean
	private final void updateDisconnect(final LicenseHolder holder,boolean netConnectionCounted,Date lastConnectAcceptedTime,long lastConnectAcceptedStamp)
	{
		synchronized(this) 
		{
			this.lastDisconnectTime = lastConnectAcceptedTime;
			this.lastDisconnectStamp = lastConnectAcceptedStamp;
			// Only a connection flagged as counted lowers current; the disconnect time is recorded
			// either way.
			if (netConnectionCounted)
				this.current--;
		}	
		
		fireDisconnect(holder, netConnectionCounted, lastConnectAcceptedTime, lastConnectAcceptedStamp);
	}
	
	// Getters
	public synchronized long getCurrent()   														{ return  current; }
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
	public synchronized long getLastDisconnectStamp()												{ return lastDisconnectStamp;   }
	public synchronized Date getLastDisconnectTime()												{ return lastDisconnectTime; }
	public synchronized String getLastDisconnectTimeString()										{ return formatDate(lastDisconnectTime); }
	public synchronized long getTotal()																{ return total; }
	public synchronized long getTotalAccepted()														{ return totalAccepted; }
	public synchronized long getTotalRejected()														{ return totalRejected; }
	
	/**
	 * A null date gives a fixed placeholder; any other date is formatted by FastDateFormat using
	 * the default time zone and locale from SystemUtils.
	 */
	private final String formatDate(Date date)
	{
		if (date == null)
			return Base64.regionMatches("4>*8,", 57-(-33));
		else 
			return FastDateFormat.getInstance(Base64.regionMatches("FA@*'EDG+h-wvih2[\\/{z\"ji;F", 790/204), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);		
	}
	
	/**
	 * Zero means the event has not happened yet; otherwise the age is passed on, so a stamp taken
	 * 5000 ms ago becomes stampToString(5000).
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return FileChunk.getChars(9-63, "$.:(<");
		else
			return StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

	public int getLicenseType()
	{
		return licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.add(listener);
		}
	}
		
	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(listener);
		}		
	}
	
	/**
	 * Copies the list under its lock and iterates the copy, so a listener can add or remove
	 * listeners during a callback without a ConcurrentModificationException; such changes take
	 * effect from the next event.
	 */
	private final void fireAcceptLicense(LicenseHolder holder, Date lastConnectAcceptedTime2, long lastConnectAcceptedStamp2)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized(licenseListeners) 
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(Iterator it = listeners.iterator(); it.hasNext();) 
		{
			ILicenseNotify listener = (ILicenseNotify)it.next();
			listener.onAcceptLicense(this, holder, lastConnectAcceptedTime2, lastConnectAcceptedStamp2);
		}
	}
	
	private final void fireRejectLicense(LicenseHolder holder, int reason, Date lastConnectAcceptedTime2, long lastConnectAcceptedStamp2)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized(licenseListeners) 
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(Iterator it = listeners.iterator(); it.hasNext();) 
		{
			ILicenseNotify listener = (ILicenseNotify)it.next();
			listener.onRejectLicense(this, holder, reason, lastConnectAcceptedTime2, lastConnectAcceptedStamp2);
		}
	}
	
	/**
	 * netConnectionCounted is passed through so that listeners can tell whether current actually
	 * dropped.
	 */
	private final void fireDisconnect(LicenseHolder holder, boolean netConnectionCounted, Date lastConnectAcceptedTime2, long lastConnectAcceptedStamp2)
	{
		ArrayList<ILicenseNotify> listeners = null;
		synchronized(licenseListeners) 
		{
			listeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		for(Iterator it = listeners.iterator(); it.hasNext();) 
		{
			ILicenseNotify listener = (ILicenseNotify)it.next();
			listener.onDisconnect(this, holder, netConnectionCounted, lastConnectAcceptedTime2, lastConnectAcceptedStamp2);
		}
	}

}
