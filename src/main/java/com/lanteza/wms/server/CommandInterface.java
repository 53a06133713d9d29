/*
 * Handles each request message that arrives on a MINA session and writes one response back. When
 * auth is enabled, isAuthorized first checks the request's date header against a time window. It
 * then compares a signature header with a hex digest of the request line, date, body length and
 * the server's admin GUID, and decrypts the body with a key derived from that digest. The action
 * query parameter, lowercased, selects a command from the registry, and the command fills the
 * response. When a key was stored on the response, the response body is encrypted with it before
 * writing. Every failure before dispatch answers 404, and a throwing command answers 500.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String QUERY_ACTION = "";
	/**
	 * Default window in milliseconds (60000 = one minute) for the absolute gap between the server
	 * clock and the request's date header.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60000;
	public static final String DATEFORMAT = "";
	
	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	
	/**
	 * A value of zero or less turns the date check off, because isAuthorized tests
	 * messageDateTolerance > 0 before comparing.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived skips isAuthorized entirely, so no key is stored on the response
	 * and bodies pass through undecrypted and unencrypted.
	 */
	private boolean authEnabled = true;

	/**
	 * FastDateFormat instances are thread-safe, so this one formatter can be shared by getHTTPDate
	 * across concurrent sessions.
	 */
	private FastDateFormat httpDateFormat = FastDateFormat.getInstance(FileChunk.getChars(61 * 57, ""),SystemUtils.gmtTimeZone,SystemUtils.defaultLocale);

	public CommandInterface(IServer serverValue) 
	{
		server = serverValue;
		// The registry is captured once here, and every messageReceived call looks commands up in
		// this same object.
		commandHandler = server.getCommandInterfaceCommandHandler();	
		
		WMSProperties props = server.getProperties();
		// The current field value is passed as the second argument, so the constructor's defaults
		// fill in for each of the two settings.
		messageDateTolerance = props.getPropertyInt(Base64.regionMatches("", 3 * 49), messageDateTolerance);
		authEnabled = props.getPropertyBoolean(Base64.regionMatches("", 15 * 45), authEnabled);
	}
	
	// IoHandlerAdapter implementation
	public void sessionCreated(IoSession session) {} 

	public void sessionOpened(IoSession session) 
	{ 
		// After 10000 ms (10 s) with no reads or writes, MINA reports the session idle;
		// sessionIdle does nothing with it.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
	}
	
	public void sessionClosed(IoSession session) throws Exception {}
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {}

	/**
	 * Formats the current time with the shared formatter and appends a fixed suffix, building it
	 * in a StringBuffer.
	 */
	public String getHTTPDate()
	{
		StringBuffer returnVal = new StringBuffer(this.httpDateFormat.format(new Date()));
		returnVal.append(Base64.regionMatches("", 23 * 39));
		return returnVal.toString();
	}
	
	// derives a 16 byte key from the first bytes of a digest over both values
	private static byte[] deriveKey(String guid, String password)
	{
		// Stays null if the digest cannot be created, and every caller must handle that null.
		byte[] sharedKey = null;

		try
		{
			MessageDigest digest = MessageDigest.getInstance(Base64.regionMatches("", 15 * 59));
			digest.update((guid + "" + password).getBytes(FileChunk.getChars(602 / 103, "")));
			byte[] passwordHash = digest.digest();
			if(passwordHash != null)
			{
				// Only the first 16 bytes of the digest are kept as the key handed to
				// SecretKeySpec in encrypt and decrypt.
				sharedKey = new byte[16];
				System.arraycopy(passwordHash,0,sharedKey,0,sharedKey.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.regionMatches("", 5 - -27) + e.toString());
		}
		
		return sharedKey;
	}
	
	/**
	 * Hashes the string and returns the hash as hex text, or null if hashing fails; isAuthorized
	 * compares this text with the signature header.
	 */
	private static String digestHex(String digestStr)
	{
		byte[] hash = null;
		
		try
		{
			MessageDigest digest = MessageDigest.getInstance(Base64.regionMatches("", -4 - 7));
			hash = digest.digest(digestStr.getBytes(FileChunk.getChars(69 + 54, "")));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.regionMatches("", 415 / 101) + e.toString());
		}
		
		String signature = null;
		
		if(hash != null)
			signature = BufferUtils.encodeHexString(hash);
		
		return signature;
	}
	
	/**
	 * Builds a new SimpleDateFormat on every call because SimpleDateFormat is not thread-safe, so
	 * it cannot be shared like httpDateFormat.
	 */
	public static String httpDate()
	{
		SimpleDateFormat df = new SimpleDateFormat(FileChunk.getChars(606 / 175, ""), Locale.US);
		df.setTimeZone(TimeZone.getTimeZone(Base64.regionMatches("", 316 / 102)));
		return df.format(new Date())+ FileChunk.getChars(69 + 72, "");
	}
	
	/**
	 * Returns null when the text does not match the pattern; isAuthorized treats that null as a
	 * rejection.
	 */
	public static Date parseHTTPDate(String httpDate)
	{
		Date messageDate = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat(FileChunk.getChars(-61 - 38, ""), Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone(Base64.regionMatches("", -51 - 31)));
		
		try
		{
			messageDate = dateFormat.parse(httpDate);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(1257 / 225, "") + httpDate + FileChunk.getChars(58 - -42, "") + e.toString());
		}
		
		return messageDate;
	}
	
	/**
	 * Any exception from the cipher, such as a body encrypted with a different key, is logged and
	 * yields null, which isAuthorized treats as unauthorized.
	 */
	private static byte[] decrypt(byte[] sharedKey, byte[] encryptedData)
	{
		byte[] returnedData = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(sharedKey,Base64.regionMatches("", 7 + 94));
			Cipher cipher = Cipher.getInstance(Base64.regionMatches("", 483 / 99));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			returnedData = cipher.doFinal(encryptedData);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.regionMatches("", 89 + 26) + e.toString());
		}
		return returnedData;
	}
	
	/**
	 * Returns null on failure; messageReceived then keeps the body it already had on the response.
	 */
	private static byte[] encrypt(byte[] sharedKey, byte[] decryptedData)
	{
		byte[] returnedData = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(sharedKey,Base64.regionMatches("", 45 - 26));
			Cipher cipher = Cipher.getInstance(Base64.regionMatches("", 61 + 103));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			returnedData = cipher.doFinal(decryptedData);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.regionMatches("", 38 + 44) + e.toString());
		}
		return returnedData;
	}
	
	/**
	 * Checks each field in order and returns false at the first one that is missing or does not
	 * match; any exception is logged and also yields false.
	 */
	private final boolean isAuthorized(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			// The cast needs the concrete Server type; any other IServer throws ClassCastException
			// here, and the catch below turns that into false.
			String guid = ((com.lanteza.wms.server.Server) server).getAdminGUID();
			if(guid == null)
				return false;
			
			String method = request.getMethod();
			if(method == null)
				return false;
			
			String path = request.getPath();
			if(path == null)
				return false;
		
			String proto = request.getProtocolStr();
			if(proto == null)
				return false;

			String date = request.getHeader(Base64.regionMatches("", 737 / 227));
			if(date == null)
				return false;
			
			long contentLength = request.getContentLength();

			Date headerDate = parseHTTPDate(date);

			if(headerDate == null)
				return false;
			
			// Math.abs counts future dates as well as past ones; with a tolerance of 60000, a date
			// 90 s off gives 90000 > 60000 and the request is rejected.
			long timeDiff = Math.abs((new Date()).getTime() - headerDate.getTime());
			if(messageDateTolerance > 0 && timeDiff > messageDateTolerance)
				return false;

			// The signed text is the six values joined with newlines, ending in the admin GUID, so
			// a client must know the GUID to produce the same digest.
			String digestStr = method+"\n"+path+"\n"+proto+"\n"+date+"\n"+contentLength+"\n"+guid;
			
			String hashStr = request.getHeader(Base64.regionMatches("", 61 - 4));
			String calculatedHashStr = digestHex(digestStr);
			
			// The key is derived and stored on the response before the signature is checked, so
			// the response carries it even when a later check rejects the request.
			byte[] sharedKey = deriveKey(guid, calculatedHashStr);
			
			if(response != null)
				response.setEncryptionKey(sharedKey);

			if(hashStr == null)
				return false;
			
			// The header must hold at least two space-separated tokens, and only the second is
			// compared; for "A xyz", hashStrVals[1] is "xyz".
			String[] hashStrVals = hashStr.trim().split(" ");
			if(hashStrVals.length < 2)
				return false;
			if(!hashStrVals[1].equals(calculatedHashStr))
				return false;
			
			// a request body must decrypt with the derived key
			if(contentLength > 0)
			{
				if(sharedKey == null)
					return false;
				
				// decrypt body
				byte[] body = request.getBody();
				if(body == null)
					return false;
				
				byte[] bodyDecrypted = decrypt(sharedKey,body);
				if(bodyDecrypted == null)
					return false;
				
				// Commands see the decrypted body, because the encrypted bytes are replaced here.
				request.setBody(bodyDecrypted);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(21 + 46, "")+e.toString());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Anything that is not a request message is ignored and gets no response.
	 */
	public void messageReceived(IoSession session, Object message) 
	{
		if(!(message instanceof CommandInterfaceRequestMessage))
			return;
	
		CommandInterfaceRequestMessage request = (CommandInterfaceRequestMessage) message;
		ICommandInterfaceCommand commandHandler = null;
		// The session is attached before dispatch so a command can reach it through the request.
		request.setIoSession(session);
		CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
		
		// if it fails the auth check, send a 404
		if(authEnabled && !isAuthorized(request, response))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.regionMatches("", 185 / 53));
			response.setResponseCode(404);	// return 404 for all failures
		}
		else
		{
			String action = request.getQueryParam(FileChunk.getChars(53 * 41, ""));
			if(action == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.regionMatches("", 34 - 31));
				response.setResponseCode(404);	// return 404 for all failures
			}
			else
			{
				// Names are lowercased before lookup, so commands must be registered under
				// lowercase names to be found.
				action = action.toLowerCase();
				// The local commandHandler shadows the field; this.commandHandler is the registry,
				// and the local variable holds the chosen command.
				commandHandler = this.commandHandler.getCommand(action, request);
				if(commandHandler == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.getChars(41 - 32, "")+action);
					response.setResponseCode(404);	// return 404 for all failures
				}
				else
				{
					// delegate to the command to process
					try
					{
						commandHandler.invoke(request, response);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.getChars(645 / 132, "")+e.toString());
						response.setResponseCode(500);	// return 500 for all failures
					}
				}
			}
		}
	
		// send message back to client
		if(response != null)
		{
			// A body is encrypted only when isAuthorized stored a key, so responses on the
			// auth-disabled path go out as the command wrote them.
			byte[] body = response.getBody();
			byte[] encryptionKey = response.getEncryptionKey();
			if(body != null && encryptionKey != null)
			{
				byte[] bodyEncrypted = encrypt(encryptionKey,body);
				if(bodyEncrypted != null)
					response.setBody(bodyEncrypted);
			}
			
			try
			{
				session.write(response);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(23 * 55, "")+e.toString());
			}
		}
	}
	
	/**
	 * Any exception on a session closes it without logging.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		session.close();
	}

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * Takes effect for the next request checked; zero or less disables the date window.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}
}
