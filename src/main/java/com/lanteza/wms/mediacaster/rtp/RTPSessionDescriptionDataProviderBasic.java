/*
 * Produces session-description text for a media caster from one of four sources, chosen by marker
 * strings in the resolved stream name. The first source builds the text from a URI's host, port
 * and query. The others are SDP fetched through an RTSP worker, bytes fetched over HTTP, or a file
 * under the application's stream storage path. getSessionDescriptionData does the fetch and
 * records the source under a shared lock: the file's path, size and modification time, or the HTTP
 * URL and a CRC32 checksum. Each doIdle call re-checks that source, hands HTTP re-checks to
 * SDPHTTPCheck on the vhost thread pool, and forces the caster to reset when the source changed;
 * sessionStop closes the RTSP worker and clears the recorded state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Every field except the timeouts, intervals and mediaCaster is read and written only while
 * holding lock, because doIdle, the session callbacks, request handling and SDPHTTPCheck's pool
 * thread can all touch them at once.
 */
public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	// 25 KB max SDP size for HTTP requests
	public final static long MAXSDPFILESIZE = 25600;

	/**
	 * Current RTSP connection; replaced on each RTSP-source request, and dropped after a failed
	 * connect or on sessionStop.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker	rtspWorker        = null;
	/**
	 * Guards the worker and the file and HTTP change-tracking state shared with doIdle and
	 * SDPHTTPCheck.
	 */
	private Object			lock                = new Object();

	/**
	 * Milliseconds to keep polling the RTSP worker for SDP before giving up; init may override it.
	 */
	private int sdpWaitTimeout                  = 8000;
	/**
	 * Milliseconds passed to the RTSP worker's connect call.
	 */
	private int rtspConnectTimeout              = 8000;

	/**
	 * Milliseconds between file re-checks in doIdle; 0 disables file watching.
	 */
	private int	fileIdleTimeout					= 0;

	/**
	 * Milliseconds between HTTP re-fetches scheduled by doIdle; 0 disables them.
	 */
	private int	httpCheckInterval				= 0;

	/**
	 * -1 until the first successful HTTP fetch; afterwards the time of the last fetch or scheduled
	 * re-check.
	 */
	private long lastHttpCheckTime  			= -1;
	/**
	 * Non-null only while an HTTP-sourced description is being watched; cleared once a change is
	 * acted on.
	 */
	private String httpUrl						= null;
	/**
	 * CRC32 of the bytes from the initial fetch, the baseline SDPHTTPCheck compares against.
	 */
	private Checksum httpChecksum 				= null;
	/**
	 * True from the moment a check is queued until SDPHTTPCheck finishes, so doIdle never has two
	 * checks outstanding.
	 */
	private boolean httpCheckPending			= false;
	/**
	 * Set by SDPHTTPCheck on a mismatch or a failed fetch; consumed by the next doIdle call.
	 */
	private boolean httpChanged 				= false;
	
	/**
	 * Path of the file the description came from; null means no file is being watched.
	 */
	private String filePath						= null;
	private long lastFileCheckTime  			= -1;
	/**
	 * Snapshot of the file's modification time and length taken when it was read; doIdle treats a
	 * difference in either as a change.
	 */
	private long fileLastModified				= -1;
	private long fileLength						= -1;

	private MediaCaster mediaCaster				= null;
	
	public RTPSessionDescriptionDataProviderBasic()
	{
		super();
	}

	/**
	 * Reads the timeouts and intervals from the caster's properties, each keeping its current
	 * value when a key is absent, so it must run before the other methods for those properties to
	 * apply.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		
		this.sdpWaitTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.getChars(380 / 70, ""), this.sdpWaitTimeout);
		this.rtspConnectTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.getChars(-62 - 1, ""), this.rtspConnectTimeout);
		
		this.fileIdleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.regionMatches("", 547 / 85), this.fileIdleTimeout);
		// This lookup uses the previous result as its default, so this key wins when both are set.
		// Example: only the first key set to 5000 gives 5000; both set, to 5000 and 9000, gives
		// 9000.
		this.fileIdleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.regionMatches("", -44 - -6), this.fileIdleTimeout);

		this.httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.regionMatches("", 74 - 67), this.httpCheckInterval);
		// Same precedence as fileIdleTimeout: this key overrides the one read just above.
		this.httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.getChars(-17 - -41, ""), this.httpCheckInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.regionMatches("", 41 * 53)+sdpWaitTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.getChars(196 / 43, "")+rtspConnectTimeout);
	}
	
	/**
	 * Tests the resolved name against the markers in order, and the first match picks the source.
	 * Always returns a result object whose text is null when nothing was obtained. portsNegotiated
	 * is set only by the RTSP branch and singlePort only by the first branch, whether or not they
	 * succeed.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance,String streamName, int logType, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData retval = new RTPSessionDescriptionData();
		String sdpDataString = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;

		byte[] sdpDataBytes = null;
		
		// The cast requires the concrete ApplicationInstance, and any other implementation throws
		// ClassCastException. A null result skips every branch and yields null data.
		String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, mediaCaster);

		WMSLogger logger = null;
		
		if (resolvedStreamName != null)
		{
			// In this branch the description text is built locally from the name parsed as a URI
			// instead of being fetched.
			if (resolvedStreamName.indexOf(FileChunk.getChars(43 * 53, "")) >= 0)
			{
				singlePort = true;
				
				if(logType == 0) {
					logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
					logger.info(Base64.regionMatches("", 46 - -14)+appInstance.getContextStr()+Base64.regionMatches("", 4 - -28)+resolvedStreamName);
				}
				
				String uriName = resolvedStreamName;
				
				String host = null;
				String query = null;
				int port = -1;
				int ttl = -1;
				int idleTimeout = -1;
				
				try
				{
					// A malformed URI throws; the error is logged and host stays null, so no text
					// is built and, with logType 0, the warning below is also logged.
					URI uri = new URI(uriName);
					if(uri!=null) {
						host = uri.getHost();
						// getPort gives -1 when the URI has no port, and that -1 is written into
						// the text unchanged.
						port = uri.getPort();
						query = uri.getQuery();
					}
				}
				catch(Exception ex)
				{
		    		logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		    		logger.error(FileChunk.getChars(124 + 80, "")+ex.toString());						
				}
				
				if(host != null) {
				
					String lsLine = "";
					// Seeded from the current time; the single value drawn is written twice on the
					// next line.
					Random random = new Random(System.currentTimeMillis());
					int tOrigin = random.nextInt();
					
					lsLine = lsLine + Base64.regionMatches("", 7 * 51);
					lsLine = lsLine + FileChunk.getChars(-56 - 27, "") + tOrigin +" "+ tOrigin + Base64.regionMatches("", 11 * 55);
					lsLine = lsLine + FileChunk.getChars(57 + 14, "");
					lsLine = lsLine + FileChunk.getChars(59 * 55, "");
					lsLine = lsLine + Base64.regionMatches("", 1429 / 215);
					lsLine = lsLine + Base64.regionMatches("", -52 - -32) + host+"\n";
					lsLine = lsLine + FileChunk.getChars(-29 - 9, "") + port + Base64.regionMatches("", -27 - -55);
					lsLine = lsLine + FileChunk.getChars(630 / 98, "");
					lsLine = lsLine + Base64.regionMatches("", 55 + 113);
									
					String title = null;
					String author = null;
					String copyright = null;
					String description = null;
					
					// Each parameter matching a recognized key, compared case-insensitively, fills
					// one of the fields below, and unrecognized keys are ignored; a repeated key
					// overwrites the earlier value.
					if(query != null) {
						String[] params = query.split(FileChunk.getChars(56 + 2, ""));
						for(int i=0; i<params.length; i++) {
							String param = params[i].trim();
		
							if(param.length()>0) {
								String key = param;
								String value = null;
								
								int j = param.indexOf("");
								if(j>=0) {
									key = param.substring(0,j).trim();
									value = param.substring(j+1).trim();
								}
								
								if(key.equalsIgnoreCase(Base64.regionMatches("", 374 / 79)))
									title = value;
								else if(key.equalsIgnoreCase(FileChunk.getChars(115 - 15, "")))
									author = value;
								else if(key.equalsIgnoreCase(FileChunk.getChars(710 / 214, "")))
									copyright = value;
								else if(key.equalsIgnoreCase(Base64.regionMatches("", -8 - 24)))
									description = value;
								else if(key.equalsIgnoreCase(Base64.regionMatches("", -32 - 31))) {
									try {
										// A non-numeric value leaves ttl at -1, which the check
										// below treats as absent.
										ttl = Integer.parseInt(value);
									}
									catch(Exception ex){}
								}
								else if(key.equalsIgnoreCase(Base64.regionMatches("", 37 * 47))) {
									try {
										idleTimeout = Integer.parseInt(value);
									}
									catch(Exception ex){}
								}
							}
						}					
					}
					 
					if(title != null)
						lsLine = lsLine + Base64.regionMatches("", 619 / 173)+title+"\n";
					if(author != null)
						lsLine = lsLine + FileChunk.getChars(-28 - -42, "")+author+"\n";
					if(copyright != null)
						lsLine = lsLine + FileChunk.getChars(98 - 75, "")+copyright+"\n";
					if(description != null)
						lsLine = lsLine + FileChunk.getChars(-29 - -60, "")+description+"\n";
					
					// Only positive values are written; both 0 and the -1 default are omitted, and
					// the same holds for idleTimeout.
					if(ttl > 0)
						lsLine = lsLine + FileChunk.getChars(5 * 47, "")+ttl+"\n";
					if(idleTimeout > 0)
						lsLine = lsLine + Base64.regionMatches("", 108 - 97)+idleTimeout+"\n";
					
					sdpDataString = lsLine;
				}
				else if(logType==0){
					logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
					logger.warn(FileChunk.getChars(50 - -14, "")+resolvedStreamName);
				}
			}
			else if (resolvedStreamName.indexOf(Base64.regionMatches("", 61 * 33)) >= 0)
			{
				// The whole name is handed to a new worker as the connect target.
				portsNegotiated = true;
				String uriName = resolvedStreamName;
				
				boolean connected = false;
				
				// Any previous worker is closed before a new one is made, so at most one RTSP
				// connection is open per provider. doConnect runs inside lock, so doIdle and the
				// session callbacks wait until it returns.
				synchronized (lock)
				{
					if(rtspWorker != null) {
						rtspWorker.close();
					}
					rtspWorker = null;
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					connected = rtspWorker.doConnect(uriName,rtspConnectTimeout);
				}
				
				if(connected) {
					long startRequest = System.currentTimeMillis();
					// Polls every 250 ms until the worker has SDP or sdpWaitTimeout has passed;
					// with the default 8000 ms that is about 32 polls. An interrupted sleep ends
					// the wait with no data.
					while(true) {
						sdpDataString = null;
						
						synchronized (lock)
						{
							// Read under lock because a concurrent request or callback may close
							// or replace rtspWorker.
							sdpDataString = rtspWorker.getSDPData();
						}
						
						if(sdpDataString!=null) {
							logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
							logger.info(FileChunk.getChars(102 + 71, "")+appInstance.getContextStr()+Base64.regionMatches("", 158 / 39));
							break;
						}
						if(System.currentTimeMillis() - startRequest > sdpWaitTimeout) {
							logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
							logger.warn(Base64.regionMatches("", 673 / 118));
							break;
						}
						
						try {
							Thread.currentThread().sleep(250);
						}
						catch(Exception ex) {
							logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				    		logger.error(Base64.regionMatches("", 703 / 228)+ex.toString());
							break;
						}
					}
				}
				else {
					if(logType==0) {
						logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
						logger.warn(FileChunk.getChars(35 * 3, "")+resolvedStreamName);
					}

					// After a failed connect the worker is discarded, so doIdle and sessionStart
					// no longer reach it.
					synchronized (lock)
					{
						if(rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (resolvedStreamName.indexOf(FileChunk.getChars(115 - 23, "")) >= 0)
			{
				String url = resolvedStreamName;
				
				if(logType==0) {
					logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
					logger.info(FileChunk.getChars(436 / 90, "")+appInstance.getContextStr()+FileChunk.getChars(45 + 36, "")+resolvedStreamName);
				}
				
				// Fetch is capped at MAXSDPFILESIZE bytes; a null result is treated as failure
				// below.
				sdpDataBytes = HTTPUtils.HTTPRequestToByteArray(url,FileChunk.getChars(292 / 66, ""),null,null,null,MAXSDPFILESIZE);

				synchronized (lock)
				{
					// Watch state is cleared first, so a failed fetch ends any earlier HTTP watch.
					// On success the URL, the CRC32 of the bytes and the fetch time become the
					// baseline for doIdle and SDPHTTPCheck.
					httpUrl = null;
					
					if(sdpDataBytes!=null) {
						httpUrl = resolvedStreamName;
						
						httpChecksum = new CRC32();
						httpChecksum.update(sdpDataBytes, 0, sdpDataBytes.length);
						lastHttpCheckTime = System.currentTimeMillis();
					}
				}

				if(sdpDataBytes != null){
					logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
					logger.debug(FileChunk.getChars(789 / 234, "")+sdpDataBytes.length);
				}
				else {
					logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
					logger.warn(FileChunk.getChars(3 * 17, ""));					
				}
			}
			else {
				File infile=null;
				String filename = appInstance.getStreamStoragePath()+""+resolvedStreamName;
				
				if(logType==0) {
					logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
					logger.info(FileChunk.getChars(118 + 46, "")+appInstance.getContextStr()+FileChunk.getChars(260 / 50, "")+filename.replace("",""));
				}
				
				infile = new File(filename);
				// Comparing normalized paths rejects names whose ../ segments lead outside the
				// storage folder, before existence is checked.
				if(isInsideFolder(appInstance.getStreamStoragePath(), infile) && infile.exists()) {
					int fileSize = (int)infile.length();
					
					// 2097152 bytes is 2 × 1024 × 1024; larger files are refused with a warning.
					if(fileSize<= 2097152) {
						BufferedInputStream in = null;
						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream os = new DataOutputStream(baos);
							int bufferSize = 4096;
							byte[] buffer = new byte[bufferSize];
							
							in = new BufferedInputStream(new FileInputStream(infile));
							
							// Copies 4096-byte chunks into memory until read returns -1 or 0.
							while(true) {
								int ret = in.read(buffer,0,bufferSize);
								
								if(ret <= 0)
									break;
								
								os.write(buffer,0,ret);
							}
							sdpDataBytes = baos.toByteArray();
							
							// Baseline is recorded only after a full read, so a failed read leaves
							// any earlier file watch as it was.
							synchronized(lock) {
								filePath = filename;
								fileLastModified = infile.lastModified();
								fileLength = infile.length();
								lastFileCheckTime = System.currentTimeMillis();
							}
						}
						catch(Exception ex) {
				    		logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				    		logger.error(FileChunk.getChars(9 * 33, "")+filename+FileChunk.getChars(23 * 5, "")+ex.toString());
						}
						
						// Closing happens outside the read's try, so the stream is released even
						// when reading threw.
						try {
							if(in != null)
								in.close();
							in = null;
						}
						catch(Exception ex) {
				    		logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				    		logger.error(FileChunk.getChars(1 + 93, "")+filename+Base64.regionMatches("", 607 / 131)+ex.toString());
						}
					}
					else {
						logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
						logger.warn(Base64.regionMatches("", 1293 / 212)+filename+FileChunk.getChars(-28 - 63, "")+fileSize);					
					}
				}
				else if(logType==0) {
					logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
					logger.warn(Base64.regionMatches("", 20 + 89)+filename.replace("",""));					
				}
			}
		}
		
		if(sdpDataBytes != null) {
			try {
				// Decoded with the platform default charset.
				sdpDataString = new String(sdpDataBytes);
			}
			catch(Exception ex) {
				logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				logger.error(Base64.regionMatches("", 52 - 4)+resolvedStreamName+FileChunk.getChars(49 + 72, "")+ex.toString());					
			}
		}
		
		// Every branch's result goes through the filter, including null.
		retval.setSessionDescriptionData(filterSessionDescriptionData(sdpDataString));
		retval.setPortsNegotiated(portsNegotiated);
		retval.setSinglePort(singlePort);
		
		return retval;
	}
	
	/**
	 * Returns the text unchanged; subclasses can override this to rewrite it before it is stored.
	 */
	protected String filterSessionDescriptionData(String sdpDataString) {
		return sdpDataString;	
	}

	/**
	 * Path.startsWith compares whole name components: base /data/content contains
	 * /data/content/a.sdp but not /data/contentX/a.sdp. A null base resolves to the working
	 * directory, and any exception yields false.
	 */
	private static boolean isInsideFolder(String baseDir, File file)
	{
		try {
			Path base = Paths.get(baseDir == null ? "" : baseDir).toAbsolutePath().normalize();
			Path target = file.toPath().toAbsolutePath().normalize();
			return target.startsWith(base);
		}
		catch(Exception ex) {
			return false;
		}
	}

	/**
	 * Builds and logs the message text only when debug logging is on; protected so subclasses can
	 * observe RTSP messages.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest msg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if(logger.isDebugEnabled())
			logger.debug(Base64.regionMatches("", -36 - -49) + msg.toString());
	}

    /**
     * Checks the file and HTTP sources for changes and otherwise lets the RTSP worker idle. When a
     * change is found it returns true and calls forceReset after releasing lock. Clearing filePath
     * or httpUrl makes each change trigger only once.
     */
    public boolean doIdle(MediaCaster mediaCaster) {
    	
    	boolean fileChanged = false;
    	WMSLogger logger = null;
    	long currentTime = System.currentTimeMillis();
    	
    	 synchronized (lock) {
    		// Interval test is strict: with fileIdleTimeout 5000 and the last check at 10000 ms, a
    		// call at 15000 skips and one at 15001 checks.
    		if(filePath != null && fileIdleTimeout > 0 && currentTime - lastFileCheckTime > fileIdleTimeout)
    		{
    			try {
	    			File file = new File(filePath);
	    			if(file.exists()) {
	    				long newLastModified = file.lastModified();
	    				long newFileLength = file.length();
	    				logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
	    				logger.debug(FileChunk.getChars(10 + 62, "")+file.getAbsolutePath()+Base64.regionMatches("", 92 + 78)+fileLastModified+""+newLastModified+FileChunk.getChars(90 + 12, "")+fileLength+""+newFileLength);
	    				// A new modification time or a new length counts as a change, so a rewrite
	    				// that keeps both is not detected.
	    				if(fileLastModified != newLastModified || fileLength != newFileLength) {
	    					logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
	    					logger.info(FileChunk.getChars(25 * 21, "")+file.getAbsolutePath()+FileChunk.getChars(43 * 5, "")+fileLastModified+""+newLastModified+Base64.regionMatches("", 52 + 70)+fileLength+""+newFileLength);
	    					filePath = null;
	    					fileChanged = true;
	    				}
	    			}
	    			else {
    					logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
    					logger.info(FileChunk.getChars(-20 - 55, "")+file.getAbsolutePath()+FileChunk.getChars(1464 / 232, ""));
    					filePath = null;
    					fileChanged = true;
	    			}
    			}
    			catch(Exception ex) {}
    			// Advances even when the check threw, so a failing check is retried only after
    			// another full interval.
    			lastFileCheckTime = currentTime;				
    		}

    		if(httpUrl != null)
    		{
    			// A change reported by SDPHTTPCheck is acted on here, on the caller's thread,
    			// rather than on the pool thread.
    			if(httpChanged) {
					logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
					logger.info(Base64.regionMatches("", 23 * 23)+httpUrl+FileChunk.getChars(165 / 42, ""));
					httpUrl = null;					
					fileChanged = true;
    			}
    			else if(httpCheckInterval > 0 && currentTime - lastHttpCheckTime > httpCheckInterval && httpCheckPending == false)
    			{
    				// The task receives the current URL and checksum object, and the interval is
    				// counted from scheduling, not from completion.
    				mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpUrl,httpChecksum));
    				// cleared again by SDPHTTPCheck when the check completes
    				httpCheckPending = true;
    				lastHttpCheckTime = currentTime;
    			}
    		}
    		
			// The worker idles only when no reset is about to happen.
			if(!fileChanged && rtspWorker != null)
				rtspWorker.doIdle();
    	 }
    	 
    	 if(fileChanged)
			mediaCaster.forceReset();
    	 
    	return fileChanged;
    }
    
	/**
	 * Forwards the session to the RTSP worker when one exists; for the other sources this does
	 * nothing.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if(rtspWorker != null) {
				rtspWorker.sessionStart(rtpSession);
			}
		}
	}

	/**
	 * Closes the worker and clears the file and HTTP watch state so doIdle stops watching;
	 * httpCheckPending is left for a running SDPHTTPCheck to clear.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized (lock)
		{
			if(rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			
			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified  = -1;
			fileLength  = -1;
			
			httpUrl = null;
			lastHttpCheckTime = -1;
			httpChecksum = null;
			httpChanged = false;
		}
	}
  
    /**
     * Inner class, so it can use the outer lock and flags. It re-fetches url on a pool thread and
     * compares a CRC32 of the bytes with the baseline checksum; a mismatch or a null fetch counts
     * as a change, a thrown exception does not. Either way it clears httpCheckPending so doIdle
     * can schedule the next check.
     */
    class SDPHTTPCheck implements Runnable
    {
    	private String url = null;
    	private Checksum checksum = null;   	

        public SDPHTTPCheck(String url, Checksum checksum)
    	{
    		this.url = url;
    		this.checksum = checksum;
    	}
        
        public void run()
        {
        	boolean changed = false;
        	
        	try {
        		byte[] sdpDataBytes = HTTPUtils.HTTPRequestToByteArray(url,FileChunk.getChars(90 + 91, ""),null,null);
        		
	        	if(sdpDataBytes!=null)
				{
		    		Checksum tChecksum = new CRC32();
		    		tChecksum.update(sdpDataBytes, 0, sdpDataBytes.length);
		    		
		    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.getChars(32 + 29, "")+url+FileChunk.getChars(332 / 67, "")+tChecksum.getValue()+""+checksum.getValue());

		    		if(tChecksum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(35 * 59, "")+url+FileChunk.getChars(66 + 93, "")+tChecksum.getValue()+""+checksum.getValue());	    					
						changed = true;
					}
				}
				else {
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(37 * 3, "")+url+FileChunk.getChars(49 * 3, ""));	    					
					changed = true;
				}
        	}
        	catch(Exception ex) {}
        	
        	// The change flag is only ever set here, never cleared; doIdle consumes it by dropping
        	// httpUrl.
        	synchronized(lock) {
        		if(changed) {
        			httpChanged = true;
        		}
        		httpCheckPending = false;
        	}
        }
    }
    
	public MediaCaster getMediaCaster() {
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster) {
		this.mediaCaster = mediaCaster;
	}
}
