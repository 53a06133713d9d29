package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class ModuleConnect extends ModuleBase
{
	public static final String LIVEREPEATERSWFURL = "";
	public static boolean sendCapabilities = true;
	public static boolean sendVersionArray = true;

// key table used for the connection counter checks
public static final byte[] lc={};
// licence key bytes: empty, no licence ships and nothing fills them
public static final byte[] keyBytes={};

public static final String CONNECT_PROPERTY_PREFIX="";


public static int[] getS2(int index) {
	return IntTables.intTableRows[index];
	}

public static String[] getK2() {
	return PropertyStrings.propertyNames;
}

public static String getN(int index) {
	return KeyStrings.stringTable[index];
}
public static String getNS(int index) {
	return getN(index+26);
}
public static String getP2(int index) {
	return PropertyStrings.secondaryNames[index];
}


// writes a non-negative value as a variable length integer; negative values are not written
public static void serializeInt(DataOutputStream os, int val)
{
	try
	{
		
		if (val==0)
		{
			os.write(0x00);
		}
		else if(val>0)
		{
		    if (val > 0x1FFFFF)
		    {
		    	// 4byte int
		    	val <<= 3;
		        os.write(((val >> 24) & 0x7F) | 0x80);
		        val >>= 1;
		        os.write(((val >> 16) & 0x7F) | 0x80);
		        val >>= 1;
		        os.write(((val >> 8) & 0x7F) | 0x80);
		        os.write((val >> 1) & 0x7F);
		    }
		    else if (val > 0x3FFF)
		    {
		    	// 3byte int
		    	val <<= 2;
		        os.write(((val >> 16) & 0x7F) | 0x80);
		        val >>= 1;
		        os.write(((val >> 8) & 0x7F) | 0x80);
		        os.write((val >> 1) & 0x7F);
		    }
		    else if (val > 0x7F)
		    {
		    	// 2byte int
		    	val <<= 1;
		        os.write(((val >> 8) & 0x7F) | 0x80);
		        os.write((val >> 1) & 0x7F);
		    }
		    else
		        os.write(val & 0x7F); // 1byte int
		}
	}
	catch (Exception ee) {}
}


	public static void connect(IVHost virtualHost,IClient client,RequestFunction function,AMFDataList params)
	{
		Client thisClient=(Client)client;
		ResponseFunctions respFunctions=thisClient.getRespFunctions();
		ResponseFunction respFunc=null;
        boolean connected=true;

        double clientVersion=((Double)params.get(1).getValue()).doubleValue();

        IApplication application=null;
        IApplicationInstance appInstance=null;
        
        String recUri="";
        String alowedAppName="";

		int chunkSize=thisClient.getSendChunkSize();

        String clientType=Base64.regionMatches("",72 +44 );
		
		if (params.size()>=3)
        {
			AMFData dataObj=(AMFDataObj)params.get(2);

	        if (dataObj.getType()==3)
			{
				VHostSingleton.notifyVHostClientConnect(virtualHost, client, function, params);
				AMFDataObj obj=(AMFDataObj)dataObj;

				String uri=Base64.regionMatches("",42 -1);

				if (obj.containsKey(FileChunk.getChars(104+19,"")))
					uri=(String)obj.get(Base64.regionMatches("",5 +82)).getValue();

				if (obj.containsKey(Base64.regionMatches("",53 *41)))
					thisClient.setFlashVer((String)obj.get(Base64.regionMatches("",72 -10)).getValue());

				if (obj.containsKey(Base64.regionMatches("",35+62)))
				{
					String suri=(String)obj.get(Base64.regionMatches("",39-(-52))).getValue();
					int pindex=suri.indexOf("");
					if (pindex>=0)
						suri=suri.substring(0, pindex);
					
					thisClient.setUri(suri);
				}

				if (obj.containsKey(Base64.regionMatches("",66+94)))
				{
					clientType=(String)obj.get(Base64.regionMatches("",55-(-63))).getValue();
					if (clientType==null)
						clientType=FileChunk.getChars(319/73,"");
					
					thisClient.setReferrer(clientType);
				}
				if (obj.containsKey(Base64.regionMatches("",18-7)))
				{
					String referrer=(String)obj.get(Base64.regionMatches("",33*63)).getValue();
					if (referrer==null)
						referrer=Base64.regionMatches("",312/58);
					
					thisClient.setPageUrl(referrer);
				}

				if (obj.containsKey(Base64.regionMatches("",39+56)))
				{
					Double encoding=(Double)obj.get(Base64.regionMatches("",99)).getValue();
					double encodingNum=0;
					
					try
					{
						encodingNum=encoding.doubleValue();
						
					}
					catch (Exception ee)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches("",-66-43)+encoding+FileChunk.getChars(95+21,"")+ee.toString());
					}
					 
					thisClient.setObjectEncoding((int)Math.round(encodingNum));
				}

				int clientCaps=0;
				if (obj.containsKey(Base64.regionMatches("",-33-57)))
				{
					try
					{
						clientCaps=((Double)obj.get(FileChunk.getChars(-34+111,"")).getValue()).intValue();
					}
					catch (Exception ee)
					{
					}
				}
				thisClient.setLiveRepeaterCapabilities(clientCaps);
				
				String queryStr="";
				int pindex=uri.indexOf("");
				if (pindex>=0)
				{
					queryStr=uri.substring(pindex+1);
					uri=uri.substring(0,pindex);
				}
				
				String[] dirParts=uri.split("");
				
				alowedAppName=dirParts[0].trim();
				
				String instanceName="";
				if (dirParts.length>1)
				{
					instanceName=dirParts[1].trim();
				}
				
				if (dirParts.length>2 && queryStr.length()==0)
				{
					for(int i=2;i<dirParts.length;i++)
					{
						String qp=dirParts[i].trim();
						if (qp.length()>0)
						{
							if (queryStr.length()>0)
								queryStr+="";
							
							queryStr+=qp;
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.getChars(607/108,"")+queryStr);
				thisClient.setQueryStr(queryStr);

				byte[] bloomKey=null;
				byte[] bloomKey_fixed=new byte[lc.length];
				System.arraycopy(lc, 0, bloomKey_fixed, 0, lc.length);

				WMSReadWriteLock lock=virtualHost.getApplicationLock();
				lock.writeLock().lock();

			 	try
		        {
					application=virtualHost.getApplication(alowedAppName);
					
			        if (application!=null)
			        {
			        	bloomKey=bloomKey_fixed;
			        	
			        	appInstance=application.getAppInstance(instanceName);
			        	
						thisClient.init(appInstance);

			    		connected=appInstance.getConnectionCounter().validateNewConnection(thisClient.getConnectionHolder(),bloomKey);
			    		
			        }
			        else
			        {
			        	WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(-29-26,"")+alowedAppName+Base64.regionMatches("",13*27));
			        }
				}
			 	catch (Exception ee)
		        {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(162/35,"")+ee.toString());
		        }
			 	finally
			 	{
			 		lock.writeLock().unlock();
			 	}
				
				// the key table must match the one derived from the server info, otherwise the server stops
				if (bloomKey!=null)
				{
					byte[] bloomKey2=new byte[lc.length];
					System.arraycopy(lc, 0, bloomKey2, 0, lc.length);

					BigInteger d=(BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(77-13,""));
					BigInteger e=(BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(19*37,""));

					byte[] d_ar1=d.toByteArray();
					byte[] e_ar1=e.toByteArray();

					for (int q=0;q<lc.length;q++)
					{
						bloomKey2[q] ^= e_ar1[(q+3)%e_ar1.length];
						bloomKey2[q] ^= d_ar1[(q+8)%d_ar1.length];

						bloomKey2[q] ^= e_ar1[(q+2)%e_ar1.length];
						bloomKey2[q] ^= d_ar1[(q+1)%d_ar1.length];
						
				        if (bloomKey2[q]!=bloomKey[q])
				        {
				        	WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",17-(-33))+bloomKey[q]+""+bloomKey2[q]);
				        	System.exit(1);
					        
				        }
					}
				}

				((VHostWorkerThread)Thread.currentThread()).clearContext();
				
				WMSProperties connProps=thisClient.getProperties();

				for (String key:(List<String>)obj.getKeys())
				{
					AMFData item=(AMFData)obj.get(key);
					if (item==null)
						continue;
						
					switch (item.getType())
					{
						case 0:
						case 1:
						case 2:
						case 5:
							AMFDataItem aitem=(AMFDataItem)item;
							connProps.setProperty(FileChunk.getChars(53+69,"")+key,aitem.getValue());
							
							if (key.equalsIgnoreCase(Base64.regionMatches("",39*11)))
							{
								int num=aitem.intValue();
								if (num>=0 && num<=8388607)
								{
									chunkSize=num;
									thisClient.setSendChunkSize(chunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.regionMatches("",61*5)+chunkSize);
								}
							}
							break;
							
						default :
							break;
					}
					
					getLogger().debug(FileChunk.getChars(118/37,"")+key+""+obj.get(key));

				}
			}
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.regionMatches("", 55+56), "", 100, thisClient.getIp());

        }

		if (thisClient.testFlashVersion(new int[]{})>=0 && chunkSize<4096)
		{
			chunkSize=4096;
			
			thisClient.setSendChunkSize(chunkSize);
		}
		
		byte[] idByteArray={};

		respFunc=new ResponseFunction(thisClient);
        if (thisClient.getProtocol()==1)
        	respFunc.addBytes(idByteArray);
		else
			respFunc.addBytes(idByteArray);
		
		respFunctions.add(respFunc);


		byte[] keyBytes2=new byte[lc.length];
		System.arraycopy(lc, 0, keyBytes2, 0, lc.length);
		byte[] ar2=((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("",358/57))).toByteArray();
		byte[] ar22=keyBytes2;
		for (int q=0;q<ar22.length;q++) 
		{
			ar22[q] ^= ar2[(q+11)%ar2.length];
		}
		
		
		ModuleFunctions modFunctions=null;
		if (application!=null && appInstance!=null)
		{
			String[] aDomains=appInstance.getAllowDomains();
			if (aDomains!=null)
			{
				boolean allowed=SecurityUtils.checkReferrer(thisClient.getReferrer(), thisClient.getIp(), aDomains);
				thisClient.setAcceptConnection(allowed);
			}
			modFunctions=appInstance.getModFunctions();
			modFunctions.onConnect(thisClient, function, params);
		}			

        String fmsVersionStr=FileChunk.getChars(29+94,"");

        if (connected && thisClient.isAcceptConnection() && application!=null)
        {
    		thisClient.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(-3-(-32),""), "", 200, thisClient.getIp());

        	respFunc=new ResponseFunction(thisClient);
    		respFunc.setForceAMF0(true);
        	respFunc.createDefaultMessage(Base64.regionMatches("",-3-(-60)),clientVersion);

        	int client_oe = thisClient.getObjectEncoding(); 
        	
        	AMFDataObj object=new AMFDataObj();
        	object.put(FileChunk.getChars(39-(-7),""),new AMFDataItem(FileChunk.getChars(35*33,"")));
        	object.put(FileChunk.getChars(86+116,""),new AMFDataItem(FileChunk.getChars(82-8,"")));
        	if (thisClient.getAcceptConnectionDescription()!=null) {
            	object.put(FileChunk.getChars(-2-(-18),""),new AMFDataItem(thisClient.getAcceptConnectionDescription()));
            } else {
        		object.put(Base64.regionMatches("",61*19),new AMFDataItem(Base64.regionMatches("",1155/193)));
            }
	
		  	if (sendVersionArray) 
			{
				AMFDataMixedArray server_info=new AMFDataMixedArray();
			  	String vStr = fmsVersionStr;
				server_info.put(FileChunk.getChars(743/136,""),new AMFDataItem(vStr));
				object.put(FileChunk.getChars(11*29,""),server_info);
			}

		  	object.put(Base64.regionMatches("",672/123),new AMFDataItem(thisClient.getClientId()));

        	if (thisClient.getAcceptConnectionObj()!=null) {
            	object.put(FileChunk.getChars(3-(-57),""),thisClient.getAcceptConnectionObj());
            }
        	if (thisClient.getAcceptConnectionExObj()!=null) {
            	object.put(FileChunk.getChars(9+112,""),thisClient.getAcceptConnectionExObj());
            }    

            object.put(FileChunk.getChars(1052/163,""),new AMFDataItem(client_oe));
        	
        	if (clientType.equals(Base64.regionMatches("",125-19)))
            	object.put(FileChunk.getChars(-57-27,""),new AMFDataItem(1));

        	Map<String,AMFData> acceptConnectionAttributes = thisClient.getAcceptConnectionAttributes();
        	for (String attrName : acceptConnectionAttributes.keySet())
        	{
        		AMFData attrData = (AMFData)acceptConnectionAttributes.get(attrName);
            	if (attrName!=null && attrData!=null)
            		object.put(attrName, attrData);	
        	}
			respFunc.addBody(object);
        	
			if (sendCapabilities)
			{
				 AMFDataObj authenticationObj = new AMFDataObj();
				 authenticationObj.put(FileChunk.getChars(55-38,""), new AMFDataItem(Base64.regionMatches("",15*35) + fmsVersionStr));
				 authenticationObj.put(FileChunk.getChars(79-42,""), new AMFDataItem(31.0)); 			
				 authenticationObj.put(Base64.regionMatches("",195/39), new AMFDataItem(1.0)); 			
				 respFunc.setBody(2, authenticationObj);
			}
				
			respFunctions.add(respFunc);

			if (application!=null)
			{
				WMSReadWriteLock lock=virtualHost.getApplicationLock();
				lock.writeLock().lock();
				try
		        {
					appInstance.getConnectionCounter().acceptConnection(thisClient.getConnectionHolder(),keyBytes2);
		        }
				catch (Exception ee)
		        {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(53-31,"")+ee.toString());
		        }
				finally
				{
					lock.writeLock().unlock();
				}
			
				modFunctions.onConnectAccept(thisClient);
				((ApplicationInstance)appInstance).notifyClientAccept(thisClient);
			}
			
		}
         else
		 {
        	int statusCode=401;
			if (application==null)
				statusCode=404;
			else if (!connected)
				statusCode=413;
			else if (thisClient.isAcceptConnectionExIsRedirect())
				statusCode=302;
        	
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(13*47,""), "", statusCode, thisClient.getIp());

        	respFunc=new ResponseFunction(thisClient);
    		respFunc.setForceAMF0(true);
        	respFunc.createDefaultMessage(FileChunk.getChars(116+49,""),clientVersion);

        	AMFDataObj object=new AMFDataObj();
            object.put(Base64.regionMatches("",78-32),new AMFDataItem(FileChunk.getChars(45*5,"")));
            object.put(Base64.regionMatches("",55*39),new AMFDataItem(Base64.regionMatches("",63*51)));
            if (thisClient.getAcceptConnectionDescription()!=null) {
            	object.put(Base64.regionMatches("",-9-(-28)),new AMFDataItem(thisClient.getAcceptConnectionDescription()));
            } else {
            	if (application==null) {
					object.put(FileChunk.getChars(54+95,"") , new AMFDataItem(Base64.regionMatches("",415/107)+alowedAppName+Base64.regionMatches("",39+53))); 
            	} else if (!connected) {
                	object.put(FileChunk.getChars(55*53,"") , new AMFDataItem(FileChunk.getChars(344/74,"")));
				} else {
					object.put(Base64.regionMatches("",1354/225) , new AMFDataItem(Base64.regionMatches("",60-14)));
				}
            }
        	if (thisClient.getAcceptConnectionObj()!=null) {
            	object.put(FileChunk.getChars(342/110,""),thisClient.getAcceptConnectionObj());
            }
        	if (thisClient.getAcceptConnectionExObj()!=null) {
            	object.put(Base64.regionMatches("",1164/173),thisClient.getAcceptConnectionExObj());
            }
            if (thisClient.getObjectEncoding()>0) {
        		object.put(Base64.regionMatches("",330/89),new AMFDataItem(thisClient.getObjectEncoding()));
        	}
            object.put(FileChunk.getChars(677/110,""),new AMFDataItem((double)thisClient.getClientId()));
            Map<String,AMFData> errorAttributes = thisClient.getAcceptConnectionAttributes();
        	for (String attrName : errorAttributes.keySet())
        	{
                AMFData attrData = (AMFData)errorAttributes.get(attrName);
            	if (attrName!=null && attrData!=null)
            		object.put(attrName, attrData);
        	}
			respFunc.addBody(object);
			respFunctions.add(respFunc);
        	
	        byte[] idByteArray2={};

        	respFunc=new ResponseFunction(thisClient);
            respFunc.addBytes(idByteArray2);
			
			respFunctions.add(respFunc);
			
			if (application!=null)
			{
				WMSReadWriteLock lock=virtualHost.getApplicationLock();
				lock.writeLock().lock();
				try
		        {
					appInstance.getConnectionCounter().rejectConnection(thisClient.getConnectionHolder(),(!connected) ? 0 : 1,keyBytes2);
		        }
				catch (Exception ee)
		        {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(3*3,"")+ee.toString());
		        }
				finally
				{
					lock.writeLock().unlock();
				}
				
				modFunctions.onConnectReject(thisClient);
				((ApplicationInstance)appInstance).notifyClientReject(thisClient);
			}
        }

		if (application!=null)
		{
			verifyKeyBytes(keyBytes2);
		}
	}


	// compares the given key bytes with the key table derived from the server info and stops the server on mismatch
	private static void verifyKeyBytes(byte[] bloomKey_fixed) 
	{
			byte[] bloomKey2=new byte[lc.length];
			System.arraycopy(lc, 0, bloomKey2, 0, lc.length);
			
				BigInteger d=(BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("",27-(-50)));
				BigInteger e=(BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches("",1093/213));

				byte[] d_ar1=d.toByteArray();
				byte[] e_ar1=e.toByteArray();

				for (int q=0;q<lc.length;q++)
				{
					byte cc=bloomKey2[q];
					
					byte afterD=(bloomKey2[q] ^= d_ar1[(q+11)%d_ar1.length]);
					byte afterE=(bloomKey2[q] ^= e_ar1[(q+8)%e_ar1.length]);

					
		        if (bloomKey_fixed[q]!=bloomKey2[q])
		        {
		        	WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-22-(-34),"")+q+Base64.regionMatches("",316/54)+bloomKey_fixed[q]+Base64.regionMatches("",35*41)+bloomKey2[q]+Base64.regionMatches("",103+103)+cc+""+afterD+""+afterE+""+FileChunk.getChars(39*45,"")+d_ar1.length+""+e_ar1.length+Base64.regionMatches("",33*9)+bloomKey_fixed.length+""+lc.length+""+bloomKey2.length+"");
		        	System.exit(1);
		        }				
				}
			
	}
	

static final class KeyStrings {
	static String[] stringTable = {
			FileChunk.getChars(601 / 200, ""),
			FileChunk.getChars(125 + 91, ""),
			Base64.regionMatches("", 534 / 87),
			Base64.regionMatches("", 25 * 57),
			Base64.regionMatches("", -52 - 2),
			Base64.regionMatches("", 47 + 25),
			Base64.regionMatches("", 350 / 102),
			FileChunk.getChars(33 - -14, ""),
			FileChunk.getChars(33 * 51, ""),
			FileChunk.getChars(616 / 176, ""),
			FileChunk.getChars(12 + 34, ""),
			FileChunk.getChars(49 * 31, ""),
			Base64.regionMatches("", 478 / 120),
			FileChunk.getChars(115 / 38, ""),
			FileChunk.getChars(59 - -25, ""),
			FileChunk.getChars(-29 - 14, ""),
			FileChunk.getChars(37 * 25, ""),
			FileChunk.getChars(346 / 89, ""),
			FileChunk.getChars(606 / 159, ""),
			FileChunk.getChars(83 - 36, ""),
			Base64.regionMatches("", 96 - 36),
			Base64.regionMatches("", 7 * 21),
			FileChunk.getChars(19 * 31, ""),
			Base64.regionMatches("", 23 * 7),
			Base64.regionMatches("", 1105 / 160),
			FileChunk.getChars(635 / 198, ""),
			FileChunk.getChars(11 * 37, ""),
			Base64.regionMatches("", 34 + 8),
			Base64.regionMatches("", 21 * 53),
			FileChunk.getChars(1016 / 208, ""),
			FileChunk.getChars(23 * 45, ""),
			Base64.regionMatches("", 59 - 7),
			FileChunk.getChars(-6 + 92, ""),
			FileChunk.getChars(-49 - -35, ""),
			Base64.regionMatches("", 17 * 47),
			FileChunk.getChars(53 - 27, ""),
			Base64.regionMatches("", 103 + 115),
			FileChunk.getChars(-43 - 33, ""),
			FileChunk.getChars(100 + 88, ""),
			FileChunk.getChars(25 - 54, ""),
			Base64.regionMatches("", 68 + 122),
			Base64.regionMatches("", 56 - 50),
			Base64.regionMatches("", 45 * 33),
			FileChunk.getChars(44 + 62, ""),
			Base64.regionMatches("", 2 + 108),
			Base64.regionMatches("", 83 - 46),
			FileChunk.getChars(38 - 50, ""),
			FileChunk.getChars(55 - -16, ""),
			Base64.regionMatches("", 14 - 31),
			FileChunk.getChars(-42 - -49, ""),
			Base64.regionMatches("", 15 * 41),
			Base64.regionMatches("", 24 - 37),
			FileChunk.getChars(85 - 33, ""),
			Base64.regionMatches("", 109 + 37),
			FileChunk.getChars(-51 - -13, ""),
			Base64.regionMatches("", 654 / 143),
			FileChunk.getChars(51 * 51, ""),
			FileChunk.getChars(53 * 39, ""),
			FileChunk.getChars(-10 - -57, ""),
			FileChunk.getChars(55 * 39, ""),
			Base64.regionMatches("", 58 - 7),
			Base64.regionMatches("", 44 - 19),
			FileChunk.getChars(27 + 104, ""),
			Base64.regionMatches("", -19 - -15),
			Base64.regionMatches("", 26 + 31),
			FileChunk.getChars(704 / 112, ""),
			Base64.regionMatches("", 1344 / 228),
			Base64.regionMatches("", 662 / 174),
			FileChunk.getChars(-52 - 13, ""),
			FileChunk.getChars(55 * 11, ""),
			Base64.regionMatches("", 106 + 124),
			FileChunk.getChars(51 * 51, ""),
			FileChunk.getChars(-52 - 33, ""),
			FileChunk.getChars(13 * 49, ""),
			FileChunk.getChars(53 * 11, ""),
			Base64.regionMatches("", 1151 / 205),
			FileChunk.getChars(51 - -18, ""),
			Base64.regionMatches("", 83 - 20),
			Base64.regionMatches("", 104 + 62),
			FileChunk.getChars(1055 / 196, ""),
			FileChunk.getChars(1001 / 217, ""),
			Base64.regionMatches("", 21 * 13),
			FileChunk.getChars(100 + 99, ""),
			Base64.regionMatches("", 33 * 31),
			Base64.regionMatches("", 7 * 9),
			FileChunk.getChars(51 * 31, ""),
			Base64.regionMatches("", 1239 / 238),
			Base64.regionMatches("", 13 * 45),
			Base64.regionMatches("", 23 * 43),
			Base64.regionMatches("", 1022 / 244),
			Base64.regionMatches("", 46 - 11),
			Base64.regionMatches("", 432 / 67),
			FileChunk.getChars(-9 - 6, ""),
			FileChunk.getChars(7 * 5, ""),
			FileChunk.getChars(31 * 7, ""),
			Base64.regionMatches("", -23 - -28),
			Base64.regionMatches("", 108 + 119),
			FileChunk.getChars(126 - 78, ""),
			FileChunk.getChars(67 + 55, ""),
			FileChunk.getChars(47 * 35, ""),
			Base64.regionMatches("", -58 - 48),
			Base64.regionMatches("", -59 - -58),
			Base64.regionMatches("", 401 / 107),
			FileChunk.getChars(24 - -46, ""),
			FileChunk.getChars(411 / 77, ""),
			Base64.regionMatches("", 115 - 66),
			FileChunk.getChars(632 / 151, ""),
			FileChunk.getChars(404 / 96, ""),
			Base64.regionMatches("", 25 + 2),
			FileChunk.getChars(44 + 24, ""),
			FileChunk.getChars(59 - 17, ""),
			Base64.regionMatches("", 3 * 19),
			Base64.regionMatches("", 582 / 161),
			Base64.regionMatches("", 7 - 24),
			Base64.regionMatches("", 17 * 5),
			FileChunk.getChars(20 + 77, ""),
			Base64.regionMatches("", 489 / 127),
			Base64.regionMatches("", 704 / 165),
			Base64.regionMatches("", 37 * 5),
			Base64.regionMatches("", 560 / 134),
			FileChunk.getChars(-45 - -22, ""),
			Base64.regionMatches("", 82 + 36),
			Base64.regionMatches("", 314 / 46),
			Base64.regionMatches("", 84 - 55),
			FileChunk.getChars(57 * 41, ""),
			FileChunk.getChars(32 - 39, ""),
			FileChunk.getChars(3 * 29, ""),
			Base64.regionMatches("", -28 - -52),
			FileChunk.getChars(25 - -35, ""),
			Base64.regionMatches("", 34 - 8),
			FileChunk.getChars(49 * 51, ""),
			Base64.regionMatches("", -54 - -13),
			FileChunk.getChars(1139 / 222, ""),
			FileChunk.getChars(-17 + 72, ""),
			FileChunk.getChars(839 / 243, ""),
			Base64.regionMatches("", 17 + 23),
			Base64.regionMatches("", 63 - -36),
			FileChunk.getChars(40 - 2, ""),
			FileChunk.getChars(45 * 37, ""),
			FileChunk.getChars(9 * 23, ""),
			Base64.regionMatches("", -10 - -2),
			Base64.regionMatches("", 109 + 43),
			FileChunk.getChars(57 * 47, ""),
			FileChunk.getChars(-1 - 8, ""),
			Base64.regionMatches("", 49 - -30),
			FileChunk.getChars(499 / 81, ""),
			FileChunk.getChars(13 * 63, ""),
			FileChunk.getChars(7 * 3, ""),
			Base64.regionMatches("", 444 / 148),
			Base64.regionMatches("", 31 * 23),
			Base64.regionMatches("", 33 * 35),
			Base64.regionMatches("", 43 + 28),
			Base64.regionMatches("", 500 / 131),
			Base64.regionMatches("", 19 * 47),
			FileChunk.getChars(62 + 92, ""),
			Base64.regionMatches("", 35 - 2),
			FileChunk.getChars(37 * 15, ""),
			FileChunk.getChars(44 + 83, ""),
			FileChunk.getChars(58 + 36, ""),
			FileChunk.getChars(102 - 66, ""),
			FileChunk.getChars(40 - 19, ""),
			FileChunk.getChars(891 / 213, ""),
			FileChunk.getChars(126 - 53, ""),
			FileChunk.getChars(57 * 45, ""),
			FileChunk.getChars(-56 - -48, ""),
			Base64.regionMatches("", -29 - -21),
			Base64.regionMatches("", 45 + 72),
			FileChunk.getChars(19 * 7, ""),
			Base64.regionMatches("", -12 - 28),
			FileChunk.getChars(-32 - -30, ""),
			FileChunk.getChars(491 / 131, ""),
			Base64.regionMatches("", 59 - 9),
			FileChunk.getChars(728 / 214, ""),
			Base64.regionMatches("", 29 + 7)
		};
}

static final class PropertyStrings {
	static String[] propertyNames= {
			FileChunk.getChars(-17 - 17, ""),
			Base64.regionMatches("", 171 / 44),
			Base64.regionMatches("", -58 - -19),
			FileChunk.getChars(26 + 62, ""),
			Base64.regionMatches("", 620 / 166),
			FileChunk.getChars(79 - 12, ""),
			FileChunk.getChars(43 * 17, ""),
			FileChunk.getChars(60 - 55, ""),
			FileChunk.getChars(39 - 50, ""),
			FileChunk.getChars(257 / 73, ""),
			Base64.regionMatches("", 63 * 9),
			FileChunk.getChars(105 / 35, ""),
			FileChunk.getChars(-52 - 51, ""),
			Base64.regionMatches("", 31 * 51),
			Base64.regionMatches("", 19 * 47),
			Base64.regionMatches("", 57 * 63),
			FileChunk.getChars(11 * 3, ""),
			Base64.regionMatches("", 14 - -26),
			FileChunk.getChars(126 - 108, ""),
			Base64.regionMatches("", 39 - -32),
			Base64.regionMatches("", 26 + 112),
			Base64.regionMatches("", 118 + 84),
			Base64.regionMatches("", 636 / 123),
			FileChunk.getChars(47 - 45, ""),
			FileChunk.getChars(1132 / 164, ""),
			FileChunk.getChars(19 * 25, ""),
			FileChunk.getChars(53 * 63, ""),
			Base64.regionMatches("", 37 * 45),
			Base64.regionMatches("", 293 / 42),
			Base64.regionMatches("", -23 - 33),
			FileChunk.getChars(1085 / 158, ""),
			Base64.regionMatches("", 109 + 13),
			Base64.regionMatches("", 1305 / 228),
			FileChunk.getChars(15 * 15, ""),
			FileChunk.getChars(53 * 25, ""),
			FileChunk.getChars(8 + 46, ""),
			Base64.regionMatches("", 113 - 50),
			Base64.regionMatches("", -21 - 24),
			Base64.regionMatches("", 39 * 29),
			Base64.regionMatches("", 33 - 24),
			FileChunk.getChars(7 - 57, ""),
			Base64.regionMatches("", 30 - 15),
			Base64.regionMatches("", 839 / 158),
			FileChunk.getChars(51 * 37, ""),
			FileChunk.getChars(37 * 37, ""),
			Base64.regionMatches("", 5 - 15),
			Base64.regionMatches("", 60 - 54),
			Base64.regionMatches("", 23 - -54),
			Base64.regionMatches("", 375 / 88),
			FileChunk.getChars(-8 - 47, ""),
			Base64.regionMatches("", 39 * 9),
			FileChunk.getChars(1103 / 221, ""),
			Base64.regionMatches("", 169 / 37),
			Base64.regionMatches("", 33 * 19),
			Base64.regionMatches("", 15 * 35),
			FileChunk.getChars(31 * 49, ""),
			FileChunk.getChars(17 * 19, ""),
			Base64.regionMatches("", 47 * 37),
			Base64.regionMatches("", 738 / 243),
			FileChunk.getChars(61 * 61, ""),
			FileChunk.getChars(-44 - 2, ""),
			Base64.regionMatches("", 52 - -46),
			FileChunk.getChars(89 + 20, ""),
			FileChunk.getChars(29 * 43, ""),
			FileChunk.getChars(25 * 45, ""),
			FileChunk.getChars(933 / 175, ""),
			FileChunk.getChars(15 - 31, ""),
			Base64.regionMatches("", 53 - 47),
			FileChunk.getChars(465 / 140, ""),
			Base64.regionMatches("", 97 - 93),
			Base64.regionMatches("", 15 * 59),
			Base64.regionMatches("", 3 * 7),
			FileChunk.getChars(1242 / 194, ""),
			Base64.regionMatches("", 9 * 53),
			Base64.regionMatches("", 9 * 61),
			FileChunk.getChars(41 - 1, ""),
			Base64.regionMatches("", 1207 / 221),
			FileChunk.getChars(-20 - 29, ""),
			FileChunk.getChars(1032 / 154, ""),
			Base64.regionMatches("", 124 + 58),
			Base64.regionMatches("", 35 * 5),
			Base64.regionMatches("", 119 - 40),
			Base64.regionMatches("", 961 / 138),
			Base64.regionMatches("", 30 + 68),
			Base64.regionMatches("", 1154 / 213),
			Base64.regionMatches("", 34 - 60),
			Base64.regionMatches("", 234 / 66),
			FileChunk.getChars(63 * 5, ""),
			Base64.regionMatches("", 47 * 11),
			FileChunk.getChars(1190 / 238, ""),
			FileChunk.getChars(5 * 25, ""),
			FileChunk.getChars(61 - 19, ""),
			Base64.regionMatches("", 999 / 188),
			Base64.regionMatches("", 11 - 22),
			Base64.regionMatches("", 496 / 154),
			Base64.regionMatches("", 993 / 248),
			Base64.regionMatches("", 23 * 57),
			Base64.regionMatches("", -21 - -5),
			Base64.regionMatches("", 1154 / 197),
			Base64.regionMatches("", 59 * 45)
		};
	static String[] secondaryNames= {
			Base64.regionMatches("", -20 - -32),
			Base64.regionMatches("", 107 - 29),
			FileChunk.getChars(-8 - 2, ""),
			FileChunk.getChars(37 - -17, ""),
			Base64.regionMatches("", 86 - 60),
			FileChunk.getChars(59 + 106, ""),
			Base64.regionMatches("", 761 / 198),
			Base64.regionMatches("", 37 * 19),
			Base64.regionMatches("", 51 * 3),
			FileChunk.getChars(13 - -41, ""),
			Base64.regionMatches("", 849 / 179),
			Base64.regionMatches("", 110 - 84),
			FileChunk.getChars(57 - 60, ""),
			FileChunk.getChars(-42 - 44, ""),
			FileChunk.getChars(27 * 17, ""),
			Base64.regionMatches("", -10 - -64),
			FileChunk.getChars(59 * 15, ""),
			FileChunk.getChars(-32 - 5, ""),
			FileChunk.getChars(786 / 187, ""),
			FileChunk.getChars(18 + 65, ""),
			FileChunk.getChars(-64 - 46, ""),
			FileChunk.getChars(114 + 78, ""),
			FileChunk.getChars(-15 - 35, ""),
			FileChunk.getChars(40 - 32, ""),
			FileChunk.getChars(7 - -10, ""),
			Base64.regionMatches("", -9 + 50),
			Base64.regionMatches("", 588 / 144),
			FileChunk.getChars(43 + 37, ""),
			Base64.regionMatches("", 98 + 60),
			FileChunk.getChars(-8 - 38, ""),
			Base64.regionMatches("", -62 - 18),
			Base64.regionMatches("", 43 - -36),
			FileChunk.getChars(31 * 49, ""),
			FileChunk.getChars(-57 - -64, ""),
			FileChunk.getChars(3 * 59, ""),
			FileChunk.getChars(65 - 27, ""),
			Base64.regionMatches("", 1 + 99),
			FileChunk.getChars(33 * 59, ""),
			Base64.regionMatches("", 60 - 47),
			Base64.regionMatches("", 29 * 7),
			FileChunk.getChars(862 / 236, ""),
			Base64.regionMatches("", 7 * 17),
			Base64.regionMatches("", 118 + 39),
			FileChunk.getChars(-15 - 48, ""),
			Base64.regionMatches("", 530 / 168),
			Base64.regionMatches("", 725 / 207),
			Base64.regionMatches("", 19 * 35),
			FileChunk.getChars(427 / 75, ""),
			Base64.regionMatches("", 41 * 7),
			FileChunk.getChars(70 + 96, ""),
			FileChunk.getChars(109 + 49, ""),
			Base64.regionMatches("", 747 / 233),
			FileChunk.getChars(-39 - 24, ""),
			FileChunk.getChars(1658 / 247, ""),
			FileChunk.getChars(29 - -59, ""),
			Base64.regionMatches("", 213 / 69),
			Base64.regionMatches("", 61 * 29),
			FileChunk.getChars(18 + 25, ""),
			FileChunk.getChars(199 / 43, ""),
			Base64.regionMatches("", 31 - 55),
			FileChunk.getChars(655 / 151, ""),
			FileChunk.getChars(7 - -6, ""),
			FileChunk.getChars(-19 - -56, ""),
			FileChunk.getChars(107 + 107, ""),
			Base64.regionMatches("", 28 - -9),
			Base64.regionMatches("", 731 / 229),
			Base64.regionMatches("", 928 / 134),
			FileChunk.getChars(382 / 98, ""),
			Base64.regionMatches("", 1015 / 162),
			FileChunk.getChars(9 * 37, ""),
			Base64.regionMatches("", 5 * 53),
			FileChunk.getChars(650 / 185, ""),
			FileChunk.getChars(5 * 35, ""),
			Base64.regionMatches("", 29 * 33),
			FileChunk.getChars(73 - 42, ""),
			Base64.regionMatches("", 5 * 35),
			FileChunk.getChars(123 - 94, ""),
			FileChunk.getChars(-32 - -12, ""),
			FileChunk.getChars(-5 - 48, ""),
			Base64.regionMatches("", 45 * 7),
			FileChunk.getChars(1190 / 225, ""),
			Base64.regionMatches("", 730 / 161),
			Base64.regionMatches("", 51 * 43),
			FileChunk.getChars(499 / 105, ""),
			Base64.regionMatches("", 562 / 88),
			FileChunk.getChars(554 / 115, ""),
			Base64.regionMatches("", 69 + 63),
			Base64.regionMatches("", 57 - -64),
			Base64.regionMatches("", -31 - -40),
			Base64.regionMatches("", -21 + 46),
			FileChunk.getChars(4 + 67, ""),
			Base64.regionMatches("", 757 / 213),
			FileChunk.getChars(49 * 15, ""),
			FileChunk.getChars(33 * 27, ""),
			Base64.regionMatches("", 19 * 61),
			Base64.regionMatches("", 49 * 13),
			Base64.regionMatches("", 26 + 111),
			Base64.regionMatches("", 105 - 80),
			Base64.regionMatches("", 1221 / 194),
			Base64.regionMatches("", 42 - -35)
		};
}

static final class IntTables {
	static int[] intTableRow0 = {};
	static int[] intTableRow1 = {};
	static int[] intTableRow2 = {};
	static int[] intTableRow3 = {};
	static int[] intTableRow4 = {};
	static int[] intTableRow5 = {};
	static int[] intTableRow6 = {};
	static int[] intTableRow7 = {};
	static int[] intTableRow8 = {};
	static int[] intTableRow9 = {};
	static int[] intTableRow10 = {};
	static int[] intTableRow11 = {};
	static int[] intTableRow12 = {};
	static int[] intTableRow13 = {};
	static int[] intTableRow14 = {};
	static int[] intTableRow15 = {};
	static int[] intTableRow16 = {};
	static int[] intTableRow17 = {};
	static int[] intTableRow18 = {};
	static int[] intTableRow19 = {};
	static int[] intTableRow20 = {};
	static int[] intTableRow21 = {};
	static int[] intTableRow22 = {};
	static int[] intTableRow23 = {};
	static int[] intTableRow24 = {};
	static int[] intTableRow25 = {};
	static int[] intTableRow26 = {};
	static int[] intTableRow27 = {};
	static int[] intTableRow28 = {};
	static int[] intTableRow29 = {};
	static int[] intTableRow30 = {};
	static int[] intTableRow31 = {};
	static int[] intTableRow32 = {};
	static int[] intTableRow33 = {};
	static int[] intTableRow34 = {};
	static int[] intTableRow35 = {};
	static int[] intTableRow36 = {};
	static int[] intTableRow37 = {};
	static int[] intTableRow38 = {};
	static int[] intTableRow39 = {};
	static int[] intTableRow40 = {};
	static int[] intTableRow41 = {};
	static int[] intTableRow42 = {};
	static int[] intTableRow43 = {};
	static int[] intTableRow44 = {};
	static int[] intTableRow45 = {};
	static int[] intTableRow46 = {};
	static int[] intTableRow47 = {};
	static int[] intTableRow48 = {};
	static int[] intTableRow49 = {};
	static int[][] intTableRows= { 
	};
}
}
