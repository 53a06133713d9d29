/*
 * Applies a batch of shared-object property changes sent in one call, then wakes each affected
 * client once. The first argument is a mixed array whose keys combine a shared object name and a
 * property name; an optional boolean second argument chooses which shared object set to search.
 * Each key is split, the named shared object is looked up and its property set, and its subscribed
 * clients are gathered into a set; after the loop each gathered client gets doIdle.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	/**
	 * Clients are woken only after every key has been processed. An exception at any point is
	 * logged, leaves the properties already set in place and skips all doIdle calls.
	 */
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
	{	
		try
		{
			Set<IClient> changedClients = new HashSet<IClient>();
			Set<String> changedSONames = new HashSet<String>();
			
			AMFDataMixedArray props = (AMFDataMixedArray)params.get(PARAM1);
			boolean isPersistentObject = false;
			// The flag is optional: a list that ends at PARAM1 passes false to getSharedObjects.
			if (PARAM2 < params.size())
				isPersistentObject = params.getBoolean(PARAM2);
			
			WMSLogger logger = null;
			// The logger is kept only when info logging is on; each later message checks this
			// local for null.
			if (getLogger().isInfoEnabled())
				logger = getLogger();
			
			if (logger != null)
				logger.debug(Base64.regionMatches("", -12 - -57));
	
			ISharedObjects sharedObjectsByType = client.getAppInstance().getSharedObjects(isPersistentObject);
			
			int propertyLen = props.size();
			String lastSOName = "";
			ISharedObject so = null;
			
			for(int i=0;i<propertyLen;i++)
			{
				String soPropName = props.getKey(i);
				AMFData soPropValue = props.get(i);
				
				// Keys without the separator are skipped; the text before pos names the shared
				// object and the text from pos+1 on names the property.
				int pos = soPropName.indexOf("");
				if(pos>=0)
				{
					String soName = soPropName.substring(0, pos);
					String propName = soPropName.substring(pos+1);
	
					ISharedObject curso = null;
					// Reuses the last lookup when consecutive keys share a name; a null result is
					// reused too, so a run of keys for an unknown name is looked up once.
					if(soName.equals(lastSOName))
					{
						curso = so;
					}
					else
					{
						curso = sharedObjectsByType.get(soName);
						lastSOName = soName;
						so = curso;
					}
					
					if (curso != null)
					{
						if (logger != null)
							logger.debug(Base64.regionMatches("", 266 / 63)+soName+FileChunk.getChars(41 * 39, "")+propName+"");
						
						curso.setProperty(propName, soPropValue);
		
						// collect the clients of each changed shared object only once
						if (!changedSONames.contains(soName))
						{
							Iterator<SharedObjectClient> soClientsItr = curso.getClients().iterator();
							while(soClientsItr.hasNext())
							{
								SharedObjectClient soClient = soClientsItr.next();
								changedClients.add(soClient.getClient());
							}
							changedSONames.add(soName);
						}
					}
					else
					{
						// A key naming an unknown shared object is only logged; the rest of the
						// batch still applies.
						if (logger != null)
							logger.debug(Base64.regionMatches("", 53 * 43)+soName+Base64.regionMatches("", 469 / 97)+propName+Base64.regionMatches("", 37 * 45));
					}
				}
			}
			
			Iterator<IClient> itr = changedClients.iterator();
			while(itr.hasNext())
			{
				// The cast to Client gives access to doIdle, and because changedClients is a set,
				// a client subscribed to several changed objects is woken once.
				Client c = (Client)itr.next();
				if (logger != null)
					logger.debug(Base64.regionMatches("", 29 - -18)+c.getClientId());
				
				c.doIdle();
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.getChars(23 * 31, "")+e.toString());
			e.printStackTrace();
		}
	}	
}
