/*
 * Reads authentication provider definitions from an XML config file into a virtual host's
 * authentication list. It also offers helpers to create a username/password provider from a class
 * name, to parse HTTP authentication header parameters into a key/value map, and to map password
 * file format names to numeric ids. loadConfigFile parses the document with external entities
 * disabled and passes its root element to loadAuthenticationItems. That method compiles two XPath
 * expressions, builds one AuthenticationItem per matching element and stores each under a unique
 * name. Every loader logs and swallows its errors, so callers get null or a possibly partly filled
 * list instead of an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils {
	
	/**
	 * Loads the named class by reflection and creates it through its no-argument constructor. If
	 * the class is missing, cannot be instantiated or fails the cast to the provider interface,
	 * the generic catch logs the error and null is returned.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String baseClass)
	{
		IAuthenticateUsernamePasswordProvider provider = null;
		try
		{
			Class<?> cls = Class.forName(baseClass);
			if (cls != null)
			{
				provider = (IAuthenticateUsernamePasswordProvider)cls.newInstance();
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.regionMatches("", 675) + baseClass + "");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(FileChunk.getChars(713, "") + baseClass + FileChunk.getChars(39, "") + e.toString());
		}
	
		
		return provider;
	}
	
   private static String stripQuotes(String s)
   {
       return stripQuotes(s, false);
   }

   /**
    * Drops the first and last character when the value starts with a double quote or strip is
    * true, so "\"abc\"" becomes "abc". Only the leading quote is checked, so "\"abc" becomes "ab".
    * Values of length 2 or less come back empty. s must not be null.
    */
   private static String stripQuotes(String s, boolean strip)
   {
       if (((s.length() > 0) && (s.charAt(0) == '\"')) || (strip==true))
       {
           if (s.length() > 2)
               return s.substring(1, s.length()-1);
           return new String();
       }
       return s;
   }

   /**
    * Splits the header value with HTTPUtils.splitPragmas and keeps each part that contains '='.
    * The key is trimmed and lowercased, and the value is trimmed and unquoted, so ' Realm = "x" '
    * gives realm -> x. Parts without '=' or with an empty key are skipped, and a repeated key
    * keeps its last value because HashMap.put overwrites.
    */
   public static Map<String, String> parseAuthenticationValues(String authenticationTypeValues)
   {
       Map<String, String> pragmaMap = new HashMap<String, String>();
       
       String[] pragmas = HTTPUtils.splitPragmas(authenticationTypeValues);
	   for (int i=0; i<pragmas.length; i++)
	   {
		   String pragma = pragmas[i];
           int start = pragma.indexOf((int)'=');
           if (start < 0)
               continue;
           String key = pragma.substring(0, start).trim();
           key = key.toLowerCase();
           String value = pragma.substring(start + 1).trim();

           if (key.length() > 0)
           {
               String cleanValue = null;
               // One specific key always has its outer characters stripped, even without a leading
               // quote; every other key is stripped only when its value starts with a quote.
               if (0==(FileChunk.getChars(1785, ""))
                   .compareTo((String)key)) cleanValue = stripQuotes(value, true);
               else
                   cleanValue = stripQuotes(value);
               pragmaMap.put((String)key, (String)cleanValue);
           }
	   }
       
       return pragmaMap;
   }
   
	/**
	 * A case-insensitive match against one format name gives 1; any other name gives 0. name must
	 * be non-null.
	 */
	public static int passwordFileFormatNameToId(String name)
   	{
   		int id = 0;
   		if (name.toLowerCase().equals(Base64.regionMatches("", 1705)))
   		{
   			id = 1;
   		}
   		return id;
   	}
   	
   	/**
   	 * Reverse of passwordFileFormatNameToId: 1 maps to one name, while 0 and any unknown id fall
   	 * through to the default name.
   	 */
   	public static String passwordFileFormatIdToName(int id)
   	{
   		switch(id)
   		{
	   		case 1:
	   			return FileChunk.getChars(108, "");
	   		case 0:
	   		default:
	   			return Base64.regionMatches("", 3);
   		}
   	}
   	
	/**
	 * An element matched by the first expression becomes an item only when it has both a name
	 * child and a base class child; other elements are skipped without logging. The second
	 * expression runs relative to each matched element to collect that element's property nodes.
	 */
	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element elem)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String expression = FileChunk.getChars(6, "");
			XPathExpression compiledExpr = xpath.compile(expression);
			XPathExpression propertiesExpr = xpath.compile(FileChunk.getChars(-86, ""));
			
			NodeList nodeList = (NodeList) compiledExpr.evaluate(elem, XPathConstants.NODESET);
			if (nodeList != null) {
				for (int i=0; i<nodeList.getLength(); i++)
				{
					Element navElement = (Element)nodeList.item(i);
					Node nameNode = XMLUtils.getNodeByTagName(navElement, Base64.regionMatches("", 621));
					Node baseClassNode = XMLUtils.getNodeByTagName(navElement, Base64.regionMatches("", 969));
					Node descriptionNode = XMLUtils.getNodeByTagName(navElement, Base64.regionMatches("", 97));
					
					if (nameNode != null && baseClassNode != null)
					{
						String name = XMLUtils.getNodeValue(nameNode);
						String baseClass = XMLUtils.getNodeValue(baseClassNode);
						String description = null;
						
						if (descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);
						
						// A taken name gets the counter x appended, trying x = 1, 2, ... until
						// exists reports the result unused, so an earlier item is never
						// overwritten.
						if (authenticationList.exists(name))
						{
							int x = 1;
							while(true)
							{
								String newName = name + "" + x + "";
								if (!authenticationList.exists(newName))
								{
									name = newName;
									break;
								}
								x++;
							}
						}
						
						AuthenticationItem authProviderItem = new AuthenticationItem(name, baseClass);
						if (description != null)
							authProviderItem.setDescription(description);
										
						WMSProperties props = authProviderItem.getProperties();

						NodeList propertyNodeList = (NodeList) propertiesExpr.evaluate(navElement, XPathConstants.NODESET);
						if (propertyNodeList != null)
						{
							XMLUtils.loadConfigProperies(propertyNodeList, props);
						}
						// Stored under the possibly suffixed name, which is the same name given to
						// the item's constructor.
						authenticationList.put(name, authProviderItem);
					}
					
				}
			}
			else
			{
				// Reached only when the evaluation returns null rather than an empty list.
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(-89, "") + expression + Base64.regionMatches("", 4));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("", 41) + e.toString());
			e.printStackTrace();
		}

	}

   /**
    * Parses configFileName as a path or URI string with external general and parameter entities
    * disabled. It then adds items to the vhost's existing authentication list rather than
    * replacing it. Parse failures are logged together with the file name.
    */
   public static void loadConfigFile(IVHost vhost, String configFileName)
   {
   	 	try 
		{
   	 		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
   	 		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
   	 		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   	 		DocumentBuilder builder = domFactory.newDocumentBuilder();
   	 		Document doc = builder.parse(configFileName);

   	 		XPath xpath = XMLUtils.newXPathFactory().newXPath();   	 		
   	 		if (doc != null)
   	 		{
   	 			Element elem = doc.getDocumentElement();
   	 			
   	 			AuthenticationList authenticationList = vhost.getAuthenticationList();
   	 			loadAuthenticationItems(authenticationList, elem);

   	 		}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("", 35) + configFileName + Base64.regionMatches("", 110) + e.toString());
			e.printStackTrace();
		}
   }
    
}
