/*
 * Builds HTTP request text for ranged GET and HEAD requests on top of HTTPByteReader, optionally
 * signed with a keyed Mac. Construction picks a property source: the application instance, else
 * the virtual host, else the server. From it come a proxy flag and a key pair, and when both keys
 * are non-empty initAuth prepares the Mac. getGetCommand and getHeadCommand each refill the
 * inherited msgBuf with a request line and header lines, adding an auth line only when the Mac
 * exists. One httpDate value per request feeds both the signed text and the date header, so the
 * two always match.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	/**
	 * After loadProperties, the secret and the key id are either both set or both null; empty
	 * property values are turned into null first.
	 */
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private SecretKeySpec signingKey = null;
	/**
	 * Created by initAuth and reused for every signature; while it is null, requests are built
	 * without an auth line.
	 */
	private Mac mac = null;
	
	/**
	 * When false, loadProperties replaces host and proxyHost, and request lines carry the prefixed
	 * path instead of the bare one.
	 */
	private boolean proxyEnabled = true;
	/**
	 * Always prepended to the path in the signed text; prepended in the request line only when
	 * proxyEnabled is false.
	 */
	private String pathPrefix = null;
	
	private boolean debugEnabled = false;
	
	/**
	 * loadProperties reads these to choose its property source, so the constructors assign them
	 * before calling it.
	 */
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Neither appInstance nor vhost is set here, so loadProperties falls back to the server-wide
	 * properties.
	 */
	public HTTPByteReaderS3(String prefix, int port)
	{
		super(prefix, port);
		loadProperties(prefix, port);
	}	
	
	public HTTPByteReaderS3(String path, int port, IApplicationInstance appInstance)
	{
		super(path, port);
		this.appInstance = appInstance;
		loadProperties(path, port);
	}
	
	public HTTPByteReaderS3(String path, int port, IVHost vhost)
	{
		super(path, port);
		this.vhost = vhost;
		loadProperties(path, port);
	}

	private final void loadProperties(String prefix, int port)
	{
		WMSProperties props = null;
		if (appInstance != null)
		{
			props = appInstance.getProperties();
		}
		else if (vhost != null)
		{
			props = vhost.getProperties();
		}
		else
		{
			props = Server.getInstance().getProperties();
		}

		// Captured once, so a later change to the logger level does not affect debug output from
		// this reader.
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
		
		proxyEnabled = props.getPropertyBoolean(FileChunk.getChars(29*17,""),proxyEnabled);
		
		// strip the trailing suffix from the prefix
		pathPrefix = prefix;
		// The prefix is cut only when it is longer than one looked-up string, and then loses the
		// length of a second looked-up string plus one character. For example, a 25-character
		// prefix and a 10-character second string leave the first 14 characters.
		if (pathPrefix.length() > FileChunk.getChars(1421/249,"").length())
			pathPrefix = pathPrefix.substring(0,pathPrefix.length()-(FileChunk.getChars(30+125,"").length()+1));
		
		if (!proxyEnabled)
		{
			this.host = Base64.regionMatches("",114+10);
			this.proxyHost = FileChunk.getChars(-48-21,"");
		}
		
		awsSecretAccessKey = props.getPropertyStr(Base64.regionMatches("",39-59),null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;

		awsAccessKeyId = props.getPropertyStr(Base64.regionMatches("",9*17),null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;

		// A half-configured pair clears both keys, so requests go out without an auth line rather
		// than with a null key id.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
			awsSecretAccessKey = awsAccessKeyId = null;
		
        if (awsAccessKeyId != null)
        {
        	try {
        		// Any exception from initAuth is logged at info level and not rethrown, so
        		// construction still completes.
        		initAuth();
        	}catch(Exception e) {
        		WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(FileChunk.getChars(31-(-55),"")+e.toString());
        	}
        }
	}
	
	/**
	 * Requires awsSecretAccessKey to be non-null; the key bytes use the platform default charset.
	 * Both checked exceptions are wrapped in RuntimeException, which loadProperties catches.
	 */
	public void initAuth()
	{
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.regionMatches("",19*41));
        try
        {
            mac = Mac.getInstance(FileChunk.getChars(717/148,""));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(Base64.regionMatches("",19-21), e);
        }
        try
        {
            mac.init(signingKey);            
        }
        catch (InvalidKeyException e)
        {
            throw new RuntimeException(FileChunk.getChars(-65-(-59),""), e);
        }
	}
	
	/**
	 * Only fills msgBuf; nothing is sent here. The range is inclusive at both ends, so fileOffset
	 * 1000 and readLength 500 ask for bytes 1000 through 1499.
	 */
	@Override
    protected void getGetCommand(String path, long fileOffset, int readLength)
    {
    	String requestMethod = Base64.regionMatches("",23*49);
    	String date = httpDate();
    	String auth = null;
		String contentMD5 = "";
		
    	if (mac != null)
    	{
    		// The signed text joins the method, a looked-up separator, the date, a newline and the
    		// path with pathPrefix, whatever proxyEnabled is.
    		String stringToSign = requestMethod+FileChunk.getChars(780/152,"")+date+"\n"+""+pathPrefix+path;
    		// signRequest ignores its first argument and signs with the Mac built in initAuth.
    		String signature = signRequest(awsSecretAccessKey, stringToSign);
    		auth = Base64.regionMatches("",-1+53)+awsAccessKeyId+""+signature;
    		
    	}
    	
    	String remotePath = (proxyEnabled)?path:""+pathPrefix+path;
		
    	if (debugEnabled)
    	{
	    	WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.regionMatches("",1004/199)+host+Base64.regionMatches("",-9-(-59))+remotePath);
    	}
    	
        long start = fileOffset;
        long end = fileOffset + readLength - 1;
        
        // Resetting the length makes each call build exactly one request, with nothing left over
        // from the previous one.
        msgBuf.setLength(0);        
        
        msgBuf.append(requestMethod+" "+remotePath+FileChunk.getChars(14+13,"")+Base64.regionMatches("",-33-39));
        msgBuf.append(FileChunk.getChars(845/162,"")+date+Base64.regionMatches("",35*63)); 
        msgBuf.append(FileChunk.getChars(5*3,"")+host+Base64.regionMatches("",35+83));
        msgBuf.append(Base64.regionMatches("",-54-49)+contentMD5+FileChunk.getChars(-1-(-40),""));
        
        msgBuf.append(Base64.regionMatches("",39*31)+start+""+end+Base64.regionMatches("",3*5));
        msgBuf.append(FileChunk.getChars(111-9,""));
        
        msgBuf.append(Base64.regionMatches("",57*51));
        if (auth != null)
        	msgBuf.append(auth+Base64.regionMatches("",586/90));

        msgBuf.append(FileChunk.getChars(60-38,""));

    }
        
	/**
	 * Same steps as getGetCommand, with a different method and no range line.
	 */
	@Override
	protected void getHeadCommand(String path)
    {
    	String requestMethod = FileChunk.getChars(-14-56,"");
    	String date = httpDate();
    	String auth = null;
		String contentMD5 = "";

    	if (mac != null)
    	{
    		String stringToSign = requestMethod+FileChunk.getChars(49*43,"")+date+"\n"+""+pathPrefix+path;
    		String signature = signRequest(awsSecretAccessKey, stringToSign);
    		auth = FileChunk.getChars(1139/246,"")+awsAccessKeyId+""+signature;
    		
    	}

    	String remotePath = (proxyEnabled)?path:""+pathPrefix+path;
		
    	if (debugEnabled)
    	{
	    	WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.getChars(43*61,"")+host+Base64.regionMatches("",46+72)+remotePath);
    	}
        
        msgBuf.setLength(0);        
        
        msgBuf.append(requestMethod+" "+remotePath+Base64.regionMatches("",43*19)+FileChunk.getChars(61-(-43),""));
        msgBuf.append(FileChunk.getChars(18+44,"")+date+Base64.regionMatches("",220/61)); 
        msgBuf.append(Base64.regionMatches("",1-(-55))+host+FileChunk.getChars(324/71,""));
        msgBuf.append(FileChunk.getChars(59*53,"")+contentMD5+FileChunk.getChars(11+5,""));
        
        msgBuf.append(Base64.regionMatches("",-51-44));
        
        msgBuf.append(Base64.regionMatches("",11*55));
        if (auth != null)
        	msgBuf.append(auth+Base64.regionMatches("",94-92));
        
        msgBuf.append(Base64.regionMatches("",63*31));
    }
	
	/**
	 * Formats the current time in GMT with a US locale; FastDateFormat.getInstance returns cached
	 * formatter instances, so the lookup on every call is cheap.
	 */
	protected String httpDate()
	{
		Base64.regionMatches("",994/146);
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.regionMatches("", 121+6), TimeZone.getTimeZone("GMT"), Locale.US);
		return dateFormat.format(new Date())+Base64.regionMatches("",26-(-30));
	}
	
	/**
	 * Returns the Base64 of the Mac over the default-charset bytes of stringToSign; doFinal also
	 * resets the Mac for the next call.
	 */
	public String signRequest(String signingKey, String stringToSign)
	{
	    return Base64.encodeBytes(mac.doFinal(stringToSign.getBytes()));
	}

	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}
	
	/**
	 * Changing a key here does not rebuild the Mac; only initAuth does that.
	 */
	public void setAWSSecretAccessKey(String key)
	{
		awsSecretAccessKey=key;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String key)
	{
		awsAccessKeyId=key;
	}
}
