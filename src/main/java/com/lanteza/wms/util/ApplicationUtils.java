/*
 * Loads an application instance's XML configuration into that instance, and separately prompts on
 * the console for a key that is then saved under the server home. loadConfigFile parses the file
 * and fills the instance's property containers. It then runs loadModuleList and loadAccessSettings
 * on the root element, and finally applies scalar, RTP, domain, transcoder and DVR settings. Each
 * scalar setting is read with the instance's current value as its default, so elements missing
 * from the file keep the existing value. Load errors are logged rather than thrown, so settings
 * applied before a failure stay in place, while gs can end the whole process through System.exit.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{

	/**
	 * Reports whether MediaStreamBase.sinfo holds a non-null value under the lookup key used here;
	 * a key mapped to null counts the same as a missing key.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}
	
	/**
	 * Prompts on the console for a key until one is accepted, then writes it to the key file under the
	 * server home. Exits the process if the server home is missing or the key file cannot be written.
	 * @param response The last rejected input. Empty on the first call.
	 */
	public static void gs(String response)
	{
		// Set only when the system property checked below matches, in which case the method exits
		// before any prompting.
		boolean propertyMatches = false;
		// Holds the last line read; it starts empty so the write step after the loop is skipped
		// when nothing was read.
		String u = "";
		
		// A null server home and a home directory that does not exist both end the process with
		// exit status 0 after logging an error.
		String b = Bootstrap.getServerHome(2);
		if (b == null)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 33 * 53)+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+Base64.regionMatches("", -20 - 25));
			System.exit(0);
		}
		else
		{
			File rc = new File(b);
			if (!rc.exists())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-52 - 51, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+Base64.regionMatches("", 33 - 31));		
				System.exit(0);
			}
		}
		
		// The key file sits one directory below the server home; its file name comes from the same
		// lookup used in the error messages above.
		String l = b + File.separatorChar + FileChunk.getChars(31 * 55, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		
		File ckf = new File(l);
		
		try {
			String op = System.getProperty(Base64.regionMatches("", 38 + 113));
			if (op != null && op.equals(FileChunk.getChars(2 - 54, "")))
				propertyMatches = true;
			
			if (propertyMatches)
			{
				System.out.println(FileChunk.getChars(41 * 27, ""));				
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(648 / 123,""));
				System.exit(0);
			}
			// An existing but read-only key file stops the process before prompting, so a key is
			// never asked for when it could not be saved. A missing file is allowed because
			// PrintWriter creates it later.
			if (ckf.exists())
			{
				if (!ckf.canWrite())
				{
					System.out.println(Base64.regionMatches("",649 / 207));
					System.out.println(FileChunk.getChars(63 * 49, "")+ckf.getPath());
					System.out.println(FileChunk.getChars(959 / 159, ""));
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 40 - 5));
					System.exit(0);
				}
			}
			
			// Loops until Server.decodeSS accepts a line; each rejected line is echoed back on the
			// next pass as the previous response.
			boolean isGood = false;
			while(!isGood)
			{
				InputStreamReader reader = new InputStreamReader(System.in);
				BufferedReader cin = new BufferedReader(reader);
				
				// A null response throws here and lands in the catch below, so callers pass an
				// empty string on the first call.
				if (response.length() > 0)
					System.out.println(FileChunk.getChars(7 * 11, "")+response);
				System.out.println(Base64.regionMatches("", -37 - -38));
				System.out.println(FileChunk.getChars(37 * 63, ""));
				// readLine returns null at end of input. The length check then throws, the loop
				// ends through the catch, and the write step below fails on the null and exits the
				// process.
				u = cin.readLine();
				// Lines shorter than 35 characters are rejected without calling decodeSS.
				if (u.length() < 35)
					response = u;
				else if (Server.decodeSS(u))
				{
					isGood = true;
					break;
				}	
				else
					response = u;
			}
		}
		catch (Exception e)
		{
			// Failures while prompting are only logged; control falls through to the write step
			// with whatever u holds.
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1323 / 238, "")+e.toString());
		}
		
		try
		{
			// Writes the accepted line as the key file's only content, replacing any earlier
			// content.
			if (u.length() > 0)
			{
				PrintWriter fos = new PrintWriter(ckf);
				fos.println(u);
				fos.close();
			}
		}
		catch (Exception e)
		{
           	// A write failure prints the target path, waits 10 seconds so the console message can
           	// be read, then exits with status 0.
           	System.out.println(Base64.regionMatches("", -20 - -45));
           	System.out.println(Base64.regionMatches("", 59 * 11)+ckf.getPath());
           	System.out.println(FileChunk.getChars(26 - 38, ""));
           	try {
           		Thread.sleep(10000);
           	} catch (Exception e2)
           	{
           		
           	}
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 637 / 146));
			System.exit(0);
           	
		}
	}
	
	/**
	 * Each selected module element must have both a name child and a class child, or it is
	 * skipped. Each kept module is added to the application and recorded in the instance's module
	 * list in document order.
	 */
	private static void loadModuleList(IApplicationInstance appInstance, Element appElem)
	{
		try
		{          	
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
	
			String expr = FileChunk.getChars(41 * 47,"");
			XPathExpression xExpr = xPath.compile(expr);
			// The NODESET result is a live list of matching elements below the application
			// element; a null result is logged as an error and no modules are loaded.
			NodeList appsList = (NodeList)xExpr.evaluate(appElem, XPathConstants.NODESET);
			if (appsList != null)
			{
				for (int i=0; i<appsList.getLength(); i++)
				{
					Element moduleElem = (Element)appsList.item(i);
					Node moduleNameNode = XMLUtils.getNodeByTagName(moduleElem, Base64.regionMatches("", 35 + 48));
					Node moduleClassNode = XMLUtils.getNodeByTagName(moduleElem, Base64.regionMatches("", 1397 / 214));
					Node moduleDescNode = XMLUtils.getNodeByTagName(moduleElem, FileChunk.getChars(30 - 56,""));
					Node moduleComponentNode = XMLUtils.getNodeByTagName(moduleElem, Base64.regionMatches("", -23 + 26));
		
					// The module list is fetched on every pass, so names put in earlier iterations
					// count when checking later duplicates.
					ModuleList moduleList = appInstance.getModuleList();
					
					if (moduleNameNode != null && moduleClassNode != null)
					{
						String moduleName = XMLUtils.getNodeValue(moduleNameNode);
						String moduleClass = XMLUtils.getNodeValue(moduleClassNode);
		
						String moduleDesc = null;
						if (moduleDescNode != null)
							moduleDesc = XMLUtils.getNodeValue(moduleDescNode);
		
						String moduleComponent = null;
						if (moduleComponentNode != null)
							moduleComponent = XMLUtils.getNodeValue(moduleComponentNode);
		
						// see if we need to rename this module
						if (moduleList.exists(moduleName))
						{
							// Duplicate names get the lowest free numeric suffix. For example, if
							// "Auth" and "Auth1" already exist, the loop tries "Auth1" and then
							// settles on "Auth2".
							int n = 1;
							String newName;
							while(true)
							{
								newName = moduleName + ""+n+"";
								if (moduleList.exists(newName) == false)
									break;
								n++;
							}
							moduleName = newName;
						}
		
						// Only plain modules keep the instance returned by ModuleUtils; for
						// component modules the return value is not kept, so the item's instance
						// stays null.
						Object moduleInstance = null;
						if (moduleComponent == null)
							moduleInstance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClass);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, moduleComponent, moduleName, moduleClass);
		
						ModuleItem moduleItem = new ModuleItem(moduleName, moduleClass);
						if (moduleDesc != null)
							moduleItem.setDescription(moduleDesc);
						if (moduleComponent != null)
							moduleItem.setComponent(moduleComponent);
		
						moduleItem.setInstance(moduleInstance);
		
						// The item is registered under the possibly renamed name, matching the
						// name passed to ModuleUtils above.
						moduleList.put(moduleName, moduleItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.regionMatches("", 11 * 7)+expr+Base64.regionMatches("", 593 / 157));
			}
		}
		catch (Exception e)
		{
			// An exception stops the loop, but modules added before it stay registered on the
			// application.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.getChars(-51 - -13, "")+e.toString());
			e.printStackTrace();
		}
	}

	
	/**
	 * Evaluates configPath once to a single security node and copies up to six optional access
	 * groups from its child tags. A tag that is missing leaves the instance's current value
	 * untouched.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element appElem, String configPath)
	{
		try
		{          	
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
	
			// Get the security object
			XPathExpression xExpr = xPath.compile(configPath);
			// If the path matches nothing, no access setting changes and nothing is logged.
			Node securityNode = (Node)xExpr.evaluate(appElem, XPathConstants.NODE);
			if (securityNode != null)
			{
				Element securityElem = (Element)securityNode;
		
				//read
				String securityGroup = XMLUtils.getNodeValueByTagName(securityElem, FileChunk.getChars(5 * 31,""));
				if (securityGroup != null)
				{
					appInstance.setSharedObjectReadAccess(securityGroup);
				}
		    	
				//write
				securityGroup = XMLUtils.getNodeValueByTagName(securityElem, FileChunk.getChars(45 * 11, ""));

				if (securityGroup != null)
				{
					appInstance.setSharedObjectWriteAccess(securityGroup);
				}

				//read
				securityGroup = XMLUtils.getNodeValueByTagName(securityElem, FileChunk.getChars(40 + 89, ""));
				if (securityGroup != null)
				{
					appInstance.setStreamReadAccess(securityGroup);
				}
		    	
				//write
				securityGroup = XMLUtils.getNodeValueByTagName(securityElem, FileChunk.getChars(24 - -31, ""));
				if (securityGroup != null)
				{
					appInstance.setStreamWriteAccess(securityGroup);
				}
		
				//audio
				securityGroup = XMLUtils.getNodeValueByTagName(securityElem, FileChunk.getChars(-29 - 44,""));
				if (securityGroup != null)
				{
					appInstance.setStreamAudioSampleAccess(securityGroup);
				}
		
				//video 
				securityGroup = XMLUtils.getNodeValueByTagName(securityElem, Base64.regionMatches("", 1326 / 192));
				if (securityGroup != null)
				{
					appInstance.setStreamVideoSampleAccess(securityGroup);
				}
		
		        // The six values are logged after all updates, so the output shows the effective
		        // settings, including defaults that were kept.
		        if( WMSLoggerFactory.getLogger(null).isDebugEnabled() )
		        {
		        	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(61 * 27,"")+appInstance.getSharedObjectReadAccess());
		        	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 47 * 31)+appInstance.getSharedObjectWriteAccess());
		        	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(103 + 63, "")+appInstance.getStreamReadAccess());
		        	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 23 - 56)+appInstance.getStreamWriteAccess());
		        	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(23 * 47,"")+appInstance.getStreamAudioSampleAccess());
		        	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(-3 - 9, "")+appInstance.getStreamVideoSampleAccess());
		        }
			}
		}
		catch (Exception e)
		{
			// A failure partway leaves the groups set before it in place.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.getChars(8 + 41, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * This method will load the configuration file for the application instance.
	 * @param appInstance The application instance
	 * @param filePath The path to the configuration file.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String filePath)
	{
        // Parsing, property loading and setting updates all run inside one try block, so any
        // exception skips every later step.
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches("", 832 / 230)+filePath);
		try
		{
			// External general and parameter entities are turned off before parsing, so the file
			// cannot pull in outside content through entity references.
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document appDoc = docBuilderFactory.newDocumentBuilder().parse(filePath);
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
	
			if (appDoc != null)
			{
				Element appElem = appDoc.getDocumentElement();
				
				// Property containers are filled before the modules are loaded, so they are
				// already populated when loadModuleList adds modules.
				XMLUtils.loadConfigProperies(appElem, FileChunk.getChars(10 + 99,""), appInstance.getProperties());			
				XMLUtils.loadConfigProperies(appElem, FileChunk.getChars(49 * 51,""), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(appElem, Base64.regionMatches("", -26 - -30), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(appElem, Base64.regionMatches("", 13 * 17), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(appElem, Base64.regionMatches("", 21 * 21), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(appElem, FileChunk.getChars(13 * 43, ""), appInstance.getRTPProperties());				
				XMLUtils.loadConfigProperies(appElem, Base64.regionMatches("", 98 + 61), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(appElem, Base64.regionMatches("", 118 + 123), appInstance.getHTTPStreamerProperties());
				
				loadModuleList(appInstance, appElem);
		        loadAccessSettings(appInstance, appElem, Base64.regionMatches("", 35 * 37));
		        
		        // Each getter supplies the default, so an element absent from the file leaves the
		        // setting as it was.
		        appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(41 * 31, ""), appElem, appInstance.getClientIdleFrequency()));
		        appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 922 / 182), appElem, appInstance.getStreamType()));
		        appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(1435 / 227,""), appElem, appInstance.getHTTPStreamerList()));
		        appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 63 * 21), appElem, appInstance.getLiveStreamPacketizerList()));		        
		        appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 147 / 34), appElem, appInstance.getLiveStreamTranscoderList()));		        
		        appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 55 - -10), appElem, appInstance.getMaxStorageDirDepth()));
		        appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(-66 - -19, ""), appElem, appInstance.getStreamStorageDir()));
		        appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(63 - 38,""), appElem, appInstance.getStreamKeyDir()));
		        appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("",7 - -51), appElem, appInstance.getRsoStorageDir()));
		        appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xPath, FileChunk.getChars(-58 - 41,""), appElem, appInstance.isAcceptConnection()));
		        appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("",40 - -18), appElem, appInstance.getApplicationTimeout()));
		        appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(-54 - -24,""), appElem, appInstance.getPingTimeout()));
		        appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("",69 - 60), appElem, appInstance.getValidationFrequency()));
		        appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("",3 * 3), appElem, appInstance.getMaximumPendingWriteBytes()));
		        appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("",809 / 174), appElem, appInstance.getMaximumPendingReadBytes()));
		        appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(6 + 47,""), appElem, appInstance.getMaximumSetBufferTime()));
		        appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 536 / 105), appElem, appInstance.getRepeaterOriginUrl()));
		        appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("",57 * 43), appElem, appInstance.getRepeaterQueryString()));
		        appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(-50 - 6,""), appElem, appInstance.getRTPMaxRTCPWaitTime()));
		        appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("",20 + 13), appElem, appInstance.getRTPIdleFrequency()));
		        appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(105 + 101,""), appElem, appInstance.getRTSPSessionTimeout()));
		        appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("",112 + 102), appElem, appInstance.getRTSPMaximumPendingWriteBytes()));
		        appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("",57 - -52), appElem, appInstance.getRTSPBindIpAddress()));
		        appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("",56 + 51), appElem, appInstance.getRTSPConnectionIpAddress()));
		        appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("",53 - 41), appElem, appInstance.getRTSPConnectionAddressType()));
		        appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("",484 / 126), appElem, appInstance.getRTSPOriginIpAddress()));
		        appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("",17 * 39), appElem, appInstance.getRTSPOriginAddressType()));
		
		        String tempVal;
		        // The transport mode is chosen by case-insensitive prefix match in a fixed order:
		        // the first branch gives mode 2, the next two prefixes give 1, and the last two
		        // give 3.
		        tempVal = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 87 + 62), appElem, null);
		        if (tempVal != null)
		        {
		        	tempVal = tempVal.toLowerCase();
		    		if (tempVal.startsWith(FileChunk.getChars(-43 - 43, "")))
		    			appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
		    		else if (tempVal.startsWith(Base64.regionMatches("", 51 * 3)) || tempVal.startsWith(Base64.regionMatches("", 15 + 32)))
		    			appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
		    		else if (tempVal.startsWith(FileChunk.getChars(35 - -54, "")) || tempVal.startsWith(FileChunk.getChars(78 + 63, "")))
		    			appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
		    		else
		    		{
		    			// An unrecognised value only logs a warning with the file path and value,
		    			// and the previous mode is kept.
		    			WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.getChars(60 - 31, "")+filePath+FileChunk.getChars(73 + 79, "")+tempVal);
		    		}
		        }
		        
		        // A shared authentication method sets both publish and play; the separate publish
		        // and play values read further down run later and therefore override it.
		        tempVal = XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(11 * 19,""), appElem);
		        if (tempVal != null)
		        {
					appInstance.setRTPPublishAuthenticationMethod(tempVal);
					appInstance.setRTPPlayAuthenticationMethod(tempVal);
		        }
		
		        // A missing element allows all ports; otherwise parse single ports and port ranges
		        String valuesStr;
		        // If this element is absent, every incoming datagram port is allowed; if present,
		        // only the listed entries are added.
		        String expr = FileChunk.getChars(-57 - -5, "");
				XPathExpression xExpr = xPath.compile(expr);
				Node propNode = (Node)xExpr.evaluate(appElem, XPathConstants.NODE);
				if (propNode == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					valuesStr = XMLUtils.getXMLPropertyStr(xPath,expr,appElem, null);
					if (valuesStr != null)
					{
						valuesStr = valuesStr.replace("", "");
						// Each entry is trimmed, and entries that are empty after trimming are
						// skipped, so a trailing separator adds nothing.
						String[] values = valuesStr.split(Base64.regionMatches("", 445 / 123));
						for (int i=0; i<values.length; i++)
						{
		                	valuesStr = values[i].trim();
		                	if (valuesStr.length() == 0)
		                		continue;
		                	if (valuesStr.equals(""))
		                	{
		                		appInstance.addRTPIncomingDatagramPortAll();
		                	}
		                	else
		                	{
			                	int si = valuesStr.indexOf("");
			                	if (si >= 0)
			                	{
			                		String startPortStr = valuesStr.substring(0, si).trim();
			                		String endPortStr = valuesStr.substring(si+1).trim();
			        				// A part that fails to parse stays at -1 and its entry is
			        				// dropped without any log, while later entries are still
			        				// processed.
			        				int startPort = -1;
			        				try{
			        					startPort = Integer.parseInt(startPortStr);
			        					}
			        				catch(Exception e1)
			        				{}
			        				int endPort = -1;
			        				try{
			        					endPort = Integer.parseInt(endPortStr);
			        					}
			        				catch(Exception e1)
			        				{}
			        				// Both ends must be non-negative for a range to be added; the
			        				// order of start and end is not checked here.
			        				if (startPort >= 0 && endPort >= 0)
			        				{
										appInstance.addRTPIncomingDatagramPortRange(startPort, endPort);
			        				}
			                	}
			                	else
			                	{
			        				int intValue = -1;
			        				try{
			        					intValue = Integer.parseInt(valuesStr);
			        					}
			        				catch(Exception e1)
			        				{}
			        				if (intValue >= 0)
			        				{
										// A single port is stored as a one-port range; for example
										// 6970 becomes addRTPIncomingDatagramPortRange(6970,
										// 6970).
										appInstance.addRTPIncomingDatagramPortRange(intValue, intValue);
			        				}
			                	}
		                	}
						}
					}
				}
		
		        // Runs after the shared method above, so a publish-specific value wins over it.
		        tempVal = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 45 + 50), appElem);
		        if (tempVal != null)
					appInstance.setRTPPublishAuthenticationMethod(tempVal);

		        tempVal = XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("",261 / 55), appElem);
		        if (tempVal != null)
					appInstance.setRTPPlayAuthenticationMethod(tempVal);
		        
		        // The sync method name is turned into an id by RTPStream.avSyncNameToId before it
		        // is stored.
		        tempVal = XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(23 * 21,""), appElem);
		        if (tempVal != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(tempVal));

		        // An allowed-domains value is parsed only if it is non-blank after trimming.
		        tempVal = XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(51 + 110,""), appElem, null);
		        if (tempVal != null)
		        {
		        	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(19 + 42, "")+tempVal);
					if (tempVal.trim().length() > 0)
		        	{
		        		boolean parseDomains = true;
		        		// When this system property is unset, domains are parsed. When it is set,
		        		// parsing happens only if its trimmed, lower-cased value equals one of two
		        		// accepted values; otherwise a warning is logged and no domains are
		        		// parsed.
		        		String property = System.getProperty(FileChunk.getChars(320 / 62, ""));
						if (property != null)
		                {
		        			property = property.trim().toLowerCase();
		                	parseDomains = property.equals(FileChunk.getChars(-33 - -39, "")) || property.equals(FileChunk.getChars(3 * 13, ""));
		                }

		                if (parseDomains)
							appInstance.parseAllowDomains(tempVal);
		                else
		        			WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.regionMatches("", 102 - 40)+filePath+FileChunk.getChars(12 - 53, "")+tempVal);
		        	}
		        }

		        // LiveStreamTranscoderApplicationContext
		        LiveStreamTranscoderApplicationContext transcoderAppContext = appInstance.getTranscoderApplicationContext();
		        // Transcoder settings go to the instance's transcoder context object, while its
		        // free-form properties go to the instance's transcoder property container.
		        transcoderAppContext.setTemplateName(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 221 / 59), appElem, transcoderAppContext.getTemplateName()));
		        transcoderAppContext.setProfileDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(33 * 37, ""), appElem, transcoderAppContext.getProfileDir()));		        
		        transcoderAppContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("",41 + 111), appElem, transcoderAppContext.getTemplateDir()));		        
				XMLUtils.loadConfigProperies(appElem, Base64.regionMatches("",38 - 21), appInstance.getTranscoderProperties());

				// If this element is present, an error naming the file is logged, but loading
				// carries on.
				if (XMLUtils.getXMLPropertyExists(xPath, Base64.regionMatches("", -41 - 36), appElem))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.regionMatches("",110 - 18)+filePath+Base64.regionMatches("",56 - 61)+filePath+"");

		        // DVRApplicationContext
		        DvrApplicationContext dvrAppContext = appInstance.getDvrApplicationContext();
		        // The recorder list is stored on the instance itself; the remaining DVR settings
		        // go to the DVR context, each keeping its current value as the default.
		        appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 109 + 35), appElem, appInstance.getDvrRecorderList()));
		        dvrAppContext.setStoreName(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(8 + 126, ""), appElem, dvrAppContext.getStoreName()));
		        dvrAppContext.setStorageDir(XMLUtils.getXMLPropertyStr(xPath, Base64.regionMatches("", 267 / 59), appElem, dvrAppContext.getStorageDir()));
		        dvrAppContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(108 - 60, ""), appElem, dvrAppContext.getArchiveStrategy()));
		        dvrAppContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xPath, Base64.regionMatches("", 22 + 1), appElem, dvrAppContext.getWindowDuration()));
		        dvrAppContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(57 * 39, ""), appElem, dvrAppContext.getRepeaterChunkOriginUrl()));
		        XMLUtils.loadConfigProperies(appElem, Base64.regionMatches("", 72 + 43), appInstance.getDvrProperties());
			}
		}
		catch (Exception e)
		{
			// The log names the file, and the stack trace is printed; settings applied before the
			// exception are not rolled back.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.getChars(13 + 9, "")+filePath+Base64.regionMatches("", 15 * 61)+e.toString());
			e.printStackTrace();
		}
	}
}
