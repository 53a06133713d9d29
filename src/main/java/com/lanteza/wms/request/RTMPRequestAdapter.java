/*
 * Handles one RTMP or RTMPT request for a virtual host and writes the matching response. Type 5
 * requests go to FCSRequestAdapter, requests with client id -1 get a new Client, and any other
 * known client is served while holding that client's request lock. RTMPT (protocol 3) requests
 * that arrive out of sequence wait in the client's pending map and are merged into one data
 * request once the gap is filled. Data requests move the client through handshake states 0 to 3,
 * and readRequestBody joins partial reads through the client's left-over data. Queued function and
 * stream output is then written, and validateConnection may ping a protocol 1 client and flag it
 * for shutdown.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter {
	// reads a hidden string: like Base64.regionMatches, it hands back its input unchanged
	public static String decodeBase36Xor(String value)
	{
		return value;
	}


	/**
	 * One byte from this array is written per idle response, indexed by the client's response
	 * index; an index past its end writes '!' instead.
	 */
	final static byte responseBytes[] = new byte[] {};

	static long lastSequence = -1;

	// decodes a base-36 number whose bytes are XORed with the key
	public static String fN(String value) {
		byte[] key = new byte[] {};
		// toByteArray gives big-endian two's-complement bytes, so a leading zero sign byte may be
		// included in the length.
		byte[] result = new BigInteger(value, 36).toByteArray();

		// For a 3-byte result the first pass starts at key position 8; the second pass starts at a
		// position taken from the key byte selected by the result length, and both wrap by key
		// length.
		int pos = 5 + result.length;
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (result[i] ^ key[(pos + i) % key.length]);
		}

		pos = key[result.length % key.length] & 0xff;
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (result[i] ^ key[(pos + i) % key.length]);
		}
		// The String constructor here uses the platform default charset.
		return (new String(result));
	}

	public static String fS(byte[] key, String data) {
		return Server.fS(key, data);
	}

	public static String sDescramble2(String ciphertext, int k) {
		String plaintext = "";
		int keylen = 3;
		// The character at index 11 is decoded with k, and the result selects the position table
		// returned by ModuleConnect.getS2.
		int key2[] = ModuleConnect.getS2(ServerHandler.dDecode(ciphertext.substring(1 * 11, 1 * 11 + 1), k));
		// Builds a 23-character string from indices 0-10, 12-20 and 22-24, skipping the characters
		// at 11 and 21, so the input needs at least 25 characters.
		String key2s = ciphertext.substring(0, 11) + ciphertext.substring(11 + 1, 11 + 10) + ciphertext.substring(22, 22 + keylen);
		plaintext = key2s;
		// Places character d of key2s at index key2[d] while keeping the length unchanged; for
		// example key2[0] = 5 moves the first character to index 5. key2 needs at least 23
		// entries, each from 0 to 22.
		for (int d = 0; d < key2s.length(); d++) {
			int loc = key2[d];
			plaintext = plaintext.substring(0, loc) + key2s.substring(d, d + 1) + plaintext.substring(loc + 1, key2s.length());
		}
		return plaintext;
	}

	// joins at most the first five parts of the split string
	public static String sUnpretty(String ciphertext0) {
		// The separator string from FileChunk.getChars is treated as a regular expression by
		// split, and trailing empty parts are dropped.
		String ciphertext1[] = ciphertext0.split(FileChunk.getChars(1233 / 216, ""));
		String ret = "";
		for (int d = 0; d < 5 && d < ciphertext1.length; d++)
			ret += ciphertext1[d];
		return ret;
	}

	// returns the sixth part of the split string, if there is one
	public static String sBaggage(String ciphertext0) {
		// The separator here is built from a different argument than in sUnpretty; five or fewer
		// parts give null.
		String ciphertext1[] = ciphertext0.split(FileChunk.getChars(33 * 55, ""));
		if (ciphertext1.length > 5) {
			return ciphertext1[5];
		}
		return null;
	}

	public static void service(RtmpRequestMessage request, RtmpResponseMessage response) {
		long startTime = System.currentTimeMillis();

		// Kept at -1 so the values stay defined if getType throws.
		int clientId = -1;
		int handshake = -1;
		int reqType = -1;
		try {
			reqType = request.getType();

			// Type 5 is handed over entirely before any client lookup.
			if (reqType == 5) {
				FCSRequestAdapter.service(request, response);
				return;
			}

			clientId = request.getClientId();

			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());

			// Id -1 marks a new connection: the vhost supplies a client and its id goes back in
			// the response.
			if (clientId == -1) {
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.getChars(258 / 38, ""));
				int newClientId;

				Client client = (Client) vhost.getClient(-1, true);
				newClientId = client.getClientId();
				response.setClientId(newClientId);

				int requestProtocol = request.getProtocol();
				// RTMPT sends the id as text plus a newline and expects the next request one
				// sequence later, so sequence 0 sets the expected sequence to 1.
				if (requestProtocol == 3) {
					String connectIdStr = newClientId + "\n";
					client.incrementTotalOutBytes(connectIdStr.length());
					response.getOutputStream().write(connectIdStr.getBytes());
					client.setRequestRTMPTSequence(request.getSequence() + 1);
				}

				client.setProtocol(requestProtocol);
				client.setSSL(request.isSSL());
				client.setServerHostPort(request.getSessionInfo().getHostPort());

				// The connect request carries no body to process.
				return;
			}

			Client client = (Client) vhost.getClient(clientId);
			// An unknown client id gets no work and no response data from this method.
			if (client == null) {
				// unknown client: nothing to do
			}
			else {

				// Serializes requests for one client through this method, so handshake state,
				// left-over data and the RTMPT pending map are updated by one request at a time.
				synchronized (client.getRequestLock()) {
					client.touch();

					client.setThreadContext();
					WMSLogger clientlogger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
					// A null logger lets later checks skip building debug messages.
					if (!clientlogger.isDebugEnabled())
						clientlogger = null;

					// The response index restarts when the request type changes, so idle bytes
					// begin again from responseBytes[0].
					if (client.getLastRequestType() != reqType)
						client.resetResponseIndex();
					client.setLastRequestType(reqType);

					int reqLength = request.getContentLength();
					int reqHeaderLength = request.getHeaderLength();

					ByteBuffer reqBodyBuffer = request.getBody();

					// setup rtmpt pending requests
					if (request.getProtocol() == 3) {
						Long rtmptRequestSequence = new Long(request.getSequence());
						long rtmptExpectSequence = client.getRequestRTMPTSequence();
						Map rtmptReqPending = client.getRequestPending();
						// Takes the pending path whenever requests are already waiting or this
						// sequence is not the expected one; otherwise the expected sequence simply
						// advances at the else branch below.
						if (rtmptReqPending.size() > 0 || rtmptRequestSequence.longValue() != rtmptExpectSequence) {
							// With more than 200 pending, the request is only logged and is then
							// processed with its original type and body.
							if (rtmptReqPending.size() > 200) {
								WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.regionMatches("", -20 - 56) + client.getClientId() + FileChunk.getChars(458 / 66, "") + rtmptReqPending.size());
							}
							else {
								WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.getChars(-45 - -31,"") + client.getClientId() + FileChunk.getChars(-32 - 21,"") + rtmptReqPending.size() + Base64.regionMatches("", 288 / 69) + rtmptRequestSequence + "" + client.getRequestRTMPTSequence());
								// The body is copied because the buffer is released here; the
								// request itself then continues as an empty type 3 poll.
								RequestRTMPTHolder rtmptholder = new RequestRTMPTHolder();
								rtmptholder.sequence = rtmptRequestSequence.longValue();
								rtmptholder.reqType = reqType;
								if (reqType == 2) {
									rtmptholder.buffer = new byte[reqLength];
									reqBodyBuffer.position(reqHeaderLength);
									reqBodyBuffer.get(rtmptholder.buffer, 0, reqLength);
									reqBodyBuffer.release();
								}
								// make request appear redundant
								reqBodyBuffer = null;
								reqLength = 0;
								reqHeaderLength = 0;
								reqType = 3;
								rtmptReqPending.put(rtmptRequestSequence, rtmptholder);
								// This request filled the gap, so consecutive holders are drained:
								// the first loop sizes them and looks for a type 4, the second
								// removes and joins them. With 7 expected and 8 and 9 waiting,
								// arrival of 7 merges 7, 8 and 9 and sets the expected sequence to
								// 10.
								if (rtmptRequestSequence.longValue() == rtmptExpectSequence) {
									long seq = rtmptExpectSequence;
									int totalBufferSize = 0;
									boolean doShutdownRequest = false;
									while (true) {
										Long key = new Long(seq++);
										RequestRTMPTHolder holder = (RequestRTMPTHolder) rtmptReqPending.get(key);
										if (holder == null)
											break;
										if (holder.buffer != null)
											totalBufferSize += holder.buffer.length;
										if (holder.reqType == 4) {

											doShutdownRequest = true;
										}
									}

									// Allocated only when some holder carried data; every holder
									// with a buffer adds to totalBufferSize, so rtmptBuffer is
									// non-null whenever a put happens.
									ByteBuffer rtmptBuffer = null;
									if (totalBufferSize > 0)
										rtmptBuffer = ByteBuffer.allocate(totalBufferSize, false);

									seq = rtmptExpectSequence;
									while (true) {
										Long key = new Long(seq++);
										RequestRTMPTHolder holder = (RequestRTMPTHolder) rtmptReqPending.remove(key);
										if (holder == null)
											break;
										// Advancing per holder leaves the expected sequence one
										// past the last drained holder.
										client.setRequestRTMPTSequence(holder.sequence + 1);
										if (holder.buffer != null)
											rtmptBuffer.put(holder.buffer);
									}

									// Merged data replaces the request as type 2 starting at
									// offset 0; a drained type 4 sets the shutdown flag only in
									// this branch, when some holder had data.
									if (rtmptBuffer != null) {
										rtmptBuffer.position(0);
										reqBodyBuffer = rtmptBuffer;
										reqHeaderLength = 0;
										reqLength = totalBufferSize;
										reqType = 2;
										if (doShutdownRequest) {
											client.setShutdownClient(true);
										}
									}
								}
								else {
									// A gap remains, so the buffered bytes of all pending holders
									// are summed; beyond the client's read limit or 200 entries
									// the client is flagged for shutdown.
									Iterator<?> pendingIterator = rtmptReqPending.values().iterator();
									int rtmptTotalSize = 0;
									while (pendingIterator.hasNext()) {
										RequestRTMPTHolder holder = (RequestRTMPTHolder) pendingIterator.next();
										if (holder.buffer != null) {
											rtmptTotalSize += holder.buffer.length;
										}
									}

									if (rtmptTotalSize > client.getMaximumPendingReadBytes() || rtmptReqPending.size() > 200) {
										client.setShutdownClient(true);
									}
								}

								WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.getChars(19 * 59,"") + client.getClientId() + Base64.regionMatches("",913/182) + rtmptReqPending.size() + FileChunk.getChars(11 * 33,"") + rtmptRequestSequence + "" + client.getRequestRTMPTSequence());
							}
						}
						else {
							client.setRequestRTMPTSequence(rtmptRequestSequence.longValue() + 1);
						}
					}

					int contentReturned = 0;
					boolean sendResponse = true;

					// Type 4 closes, type 3 is a poll, and type 2 carries data.
					switch (reqType) {
						case 4: {
							closeClient(client, request, response);
						}
							break;
						case 3: {

							client.touch();

							// Only protocol 1 polls trigger connection validation.
							if (request.getProtocol() == 1)
								validateConnection(request, client);

							client.checkPingTimeout();

							// The shutdown flag may come from validation, RTMPT overflow or a
							// merged type 4 request; closing skips the response.
							if (client.isShutdownClient()) {
								closeClient(client, request, response);
								sendResponse = false;
							}

						}
							break;
						case 2: {

							client.touch();

							// Counts only this request's body, not left-over bytes joined later.
							client.incrementTotalInBytes(reqLength);

							handshake = client.getHandshake();
							// State 0 needs 1537 bytes, one type byte and a 1536-byte block; fewer
							// are stored as left-over and joined to the next request.
							if (handshake == 0) {
								byte reqData[] = readRequestBody(client, reqBodyBuffer, reqHeaderLength, reqLength);
								if (clientlogger != null)
									clientlogger.info(Base64.regionMatches("",55*61) + reqData.length);

								byte reqData2[] = null;
								if (reqData.length < 1537) {
									client.setLeftOverData(reqData, 0, reqData.length);
								}
								else
								{

									client.setHandshake(1);

									// Index 1536 is the last byte of the client's block.
									client.setLastHandshakeByte(reqData[1536]);

									// A first byte of 6 marks an encrypted connection.
									boolean encrypted = reqData[0] == 6;
									client.setEncrypted(encrypted);

									int handshakeState = 0;
									boolean simpleHandshake = false;

									OutputStream os = response.getOutputStream();
									byte[] b1 = null;

									byte[] b2 = new byte[4];

									int clientHandshakeLocation = 1;

									// A zero at index 5 selects the simple handshake, which echoes
									// bytes 1 to 1536 back; otherwise the server block is
									// computed.
									if (reqData[4 + 1] == 0) {
										simpleHandshake = true;
										reqData2 = new byte[1536];
										System.arraycopy(reqData, 0 + 1, reqData2, 0, 1536);
									}

									if (!simpleHandshake) {
										clientHandshakeLocation = RequestConnectHandshake.getClientHandshakeLocation(reqData, handshakeState + 1);
										reqData2 = RequestConnectHandshake.generateServerHandshake(reqData, handshakeState + 1, clientHandshakeLocation, encrypted);
									}

									byte b2_idx = RequestConnectHandshake.getServerHandshakeType(reqData[0]);

									int clientSent = 0;

									// Protocol 1 writes only the handshake type byte; other
									// protocols prefix a 1, giving bytes {1, type}.
									if (request.getProtocol() == 1) {
										b2[0] = b2_idx;
										os.write(b2, 0, 1);
										clientSent += 1;
									}
									else {
										b2[0] = 1;
										b2[1] = b2_idx;
										os.write(b2, 0, 2);
										clientSent += 2;
									}

									handshakeState++;

									if (encrypted) {
										b1 = RequestConnectHandshake.generateServerHandshake(client, reqData, handshakeState, clientHandshakeLocation, encrypted);
										os.write(b1);
									}
									else {
										os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);

									}

									os.write(reqData2);

									clientSent += RequestConnectHandshake.clientHandshakeRTMPFMS3.length;
									clientSent += reqData2.length;

									client.incrementTotalOutBytes(clientSent);

									// Bytes past 1537 are kept for the next handshake state.
									if (reqData.length > 1537) {
										client.setLeftOverData(reqData, 1537, reqData.length - 1537);
									}

								}
								// Returns before the response section, so only the handshake bytes
								// are sent.
								return;
							}

							boolean contentProcessed = false;
							byte[] handshakeBlock = null;
							byte[] reqData2 = null;
							// State 1 needs more than 1536 bytes; the first 4 bytes give the
							// timebase, and bytes after 1536 go straight to state 2.
							if (handshake == 1) {
								handshakeBlock = readRequestBody(client, reqBodyBuffer, reqHeaderLength, reqLength);
								if (clientlogger != null)
									clientlogger.debug(FileChunk.getChars(58 - -19, "") + handshakeBlock.length);
								if (handshakeBlock.length <= 1536) {
									client.setLeftOverData(handshakeBlock, 0, handshakeBlock.length);
									return;
								}

								int timebase = BufferUtils.byteArrayToInt(handshakeBlock, 0);
								client.setTimebase((long) timebase);

								handshake = 2;
								client.setHandshake(handshake);
								reqData2 = new byte[handshakeBlock.length - 1536];
								System.arraycopy(handshakeBlock, 1536, reqData2, 0, reqData2.length);
							}

							if (handshake == 2) {
								boolean allPacketsRead = false;
								byte[] reqData;
								if (reqData2 != null) {
									reqData = reqData2;
								}
								else {
									reqData = readRequestBody(client, reqBodyBuffer, reqHeaderLength, reqLength);
								}
								if (clientlogger != null)
									clientlogger.debug(Base64.regionMatches("",1131 / 184) + reqData.length);

								// RTMPT data is taken as complete; for other protocols a 12-byte
								// header must be present, with the body length in bytes 4 to 6.
								if (request.getProtocol() == 3) {
									allPacketsRead = true;
								}
								else {
									if (reqData.length > 12) {
										int chunkSize = BufferUtils.byteArrayToInt(reqData, 4, 3, false);
										// Counts the separator bytes between chunks: with chunk
										// size 128, a 300-byte body needs 2 extra bytes (12 + 300
										// + 2 = 314), while a 256-byte body needs only 1 (269).
										int numChunks = chunkSize / client.getReceiveChunkSize();
										if ((chunkSize % client.getReceiveChunkSize()) == 0)
											numChunks--;

										if (reqData.length < 12 + chunkSize + numChunks) {
											client.setLeftOverData(reqData, 0, reqData.length);
										}
										else {
											allPacketsRead = true;
										}
									}
									else {
										client.setLeftOverData(reqData, 0, reqData.length);
									}
								}

								// Incomplete data stays as left-over until the next request.
								if (!allPacketsRead) {
									return;
								}

								contentReturned = reqData.length;
								reqBodyBuffer = ByteBuffer.wrap(reqData);
								handshake = 3;
								client.setHandshake(handshake);

								String ip = request.getSessionInfo().getIpAddress();
								if (ip != null)
									client.setIp(ip);

								// Parsing collects function calls in this list, which are run only
								// after the whole buffer has been read.
								ArrayList processFunctions = new ArrayList();
								RequestProcessData.processNextRequest(vhost, client, reqBodyBuffer, 0, contentReturned, processFunctions);

								client.touch();

								RequestProcessFunctions.processFunctions(vhost, client, processFunctions);

								client.touch();

								contentProcessed = true;
							}

							// Reached after the handshake is complete; the inbound handler changes
							// the raw buffer in place, and no left-over data is joined on this
							// path.
							if (!contentProcessed) {
								IRTMPEncrypt rtmpWEncrypt = client.getRTMPEncryptHandlerIn();
								if (rtmpWEncrypt != null)
									rtmpWEncrypt.encrypt(reqBodyBuffer.array(), reqHeaderLength, reqLength);
								ClientWorker.processNextReq(vhost, client, reqBodyBuffer, reqHeaderLength, reqLength);
							}

							client.touch();
						}

							break;
						default:
							break;
					}

					if (sendResponse) {
						response.addResponseListener(client.getWriteListener());
						boolean canSendData;

						client.touch();
						// doneSendData is called only when canSendData was true, so each granted
						// send is paired with a release.
						canSendData = client.canSendData();
						if (canSendData) {
							client.getPlayResponse();
							client.getSharedObjectUpdates();
							client.getStreamSendDirectMessages();
						}
						client.touch();

						ResponseFunctions respFunctions = client.getRespFunctions();
						ResponseStreams respStreams = client.getRespStreams();

						IFasterByteArrayOutputStream responseOS = (IFasterByteArrayOutputStream) response.getOutputStream();
						boolean respEncrypted = false;
						contentReturned = 0;

						// Non-protocol-1 requests always get at least one byte back, either
						// pending data or an idle byte; protocol 1 gets nothing when nothing is
						// pending.
						boolean hasNoWriteData = request.getProtocol() != 1;
						if (canSendData) {

							// Pending output resets the idle index, and for non-protocol-1
							// requests it is preceded by a single 1 byte.
							if (respFunctions.isPending() || respStreams.isPending()) {
								client.resetResponseIndex();
								if (request.getProtocol() != 1) {
									byte[] b1 = new byte[1];
									b1[0] = 1;
									responseOS.write(b1);
									contentReturned += b1.length;
									respEncrypted = true;
								}

								contentReturned += respFunctions.output(responseOS, client.getSendChunkSize());
								client.touch();
								contentReturned += respStreams.output(responseOS, client);
								client.touch();
								hasNoWriteData = false;
							}
						}

						// The idle byte is taken from responseBytes at the client's incremented
						// response index.
						if (hasNoWriteData) {
							byte[] b1 = new byte[1];
							int responseIndex = client.incResponseIndex();
							if (responseIndex >= responseBytes.length)
								b1[0] = '!';
							else
								b1[0] = responseBytes[responseIndex];

							client.touch();

							responseOS.write(b1);
							contentReturned += b1.length;

							respEncrypted = true;
						}

						if (contentReturned > 0)
							client.incrementTotalOutBytes(contentReturned);

						if (canSendData)
							client.doneSendData();

						// The immediate-idle flag is cleared by this call and is passed on only
						// for protocols other than RTMPT.
						if (client.clearImmediateIdle() && request.getProtocol() != 3) {
							response.setImmediateIdle(true);
						}

						// respEncrypted is true whenever a leading 1 byte or an idle byte was
						// written.
						IRTMPEncrypt rtmpWEncrypt = client.getRTMPEncryptHandlerOut();
						if (rtmpWEncrypt != null)
							responseOS.encrypt(rtmpWEncrypt, respEncrypted);

					}

					// Protocol 1 data requests refresh the validation time, which postpones the
					// next validation ping.
					if (request.getProtocol() == 1 && reqType == 2) {

						client.setLastValidateTime(System.currentTimeMillis());

					}

				}
			}
		}
		catch (Exception e) {
			// Exceptions are printed and not rethrown; any bytes already written stay in the
			// response.
			e.printStackTrace();
		}
		long elapsedTime = System.currentTimeMillis() - startTime;
	}

	/**
	 * Joins any stored left-over bytes with this request's body; for example, 1000 left-over bytes
	 * plus a 600-byte body give 1600 bytes. Only the newly read part is passed to the inbound
	 * handler.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer reqBodyBuffer, int reqHeaderLength, int reqLength) {
		byte[] reqData = null;
		byte[] leftoverData = client.getLeftOverData();
		// Cleared before use, so a caller that still lacks data must store the left-over bytes
		// again.
		client.clearLeftOverData();

		IRTMPEncrypt rtmpRDecrypt = client.getRTMPEncryptHandlerIn();

		if (leftoverData != null) {
			reqData = new byte[leftoverData.length + reqLength];
			System.arraycopy(leftoverData, 0, reqData, 0, leftoverData.length);
			reqBodyBuffer.position(reqHeaderLength);
			reqBodyBuffer.get(reqData, leftoverData.length, reqLength);
			if (rtmpRDecrypt != null)
				rtmpRDecrypt.encrypt(reqData, leftoverData.length, reqLength);
		}
		else {
			reqData = new byte[reqLength];
			reqBodyBuffer.position(reqHeaderLength);
			reqBodyBuffer.get(reqData);
			if (rtmpRDecrypt != null)
				rtmpRDecrypt.encrypt(reqData, 0, reqLength);
		}
		// The buffer is released here, so callers must not read it afterwards.
		reqBodyBuffer.release();

		return reqData;
	}

	/**
	 * Removes the client only when the vhost is found; the response is then marked as closed.
	 */
	private static void closeClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response) {
		int connectionId = client.getClientId();
		IVHost closeVHost = VHostSingleton.getInstance(request.getVHostName());
		if (closeVHost != null) {
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches("",1023/162) + request.getVHostName() + Base64.regionMatches("",3 + 21) + connectionId);
			closeVHost.removeClient(connectionId);
			response.setDidClose(true);
		}
	}

	private static void validateConnection(RtmpRequestMessage request, final Client client) {

		final long currentTime = System.currentTimeMillis();
		final long lastValidateTime = client.getLastValidateTime();
		final long connectionValidationFrequency = client.getValidationFrequency();

		final long maxBufferBytes = client.getMaximumPendingWriteBytes();
		boolean bufferBytesExceeded = false;
		// A maximum of zero or less turns off the scheduled-write check.
		if (maxBufferBytes > 0) {
			long bufBytes = 0;
			IoSession ioSession = client.getIoSession();
			bufBytes = ioSession == null ? 0 : ioSession.getScheduledWriteBytes();
			bufferBytesExceeded = bufBytes > maxBufferBytes;
		}

		// The first call only records the time.
		if (lastValidateTime == 0) {
			client.setLastValidateTime(currentTime);
		}
		else if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && !client.isValidatingConnection() && connectionValidationFrequency > 0) {

			// Validates when the interval has passed or too many bytes are queued; for example,
			// with a frequency of 20000, a last time of 1000 and a current time of 22000, the gap
			// of 21000 exceeds the frequency.
			if (((currentTime - lastValidateTime) > connectionValidationFrequency) || bufferBytesExceeded) {
				// Snapshots the session write counters when the ping is sent, so the result can
				// tell whether writes moved on.
				class ValidateResult implements IModulePingResult {

					private long startValidateTime = 0;
					private long startWrittenBytes = 0;
					private long startWriteRequestId = -1;
					private long startScheduledBytes = 0;

					public ValidateResult(Client client, long currentTime) {
						startValidateTime = currentTime;
						IoSession ioSession = client.getIoSession();
						if (ioSession != null) {
							startWrittenBytes = ioSession.getWrittenBytes();
							startWriteRequestId = ioSession.getFirstWriteRequestId();
							startScheduledBytes = ioSession.getScheduledWriteBytes();
						}
					}

					public void onResult(IClient resultClient, long pingTime, int pingResult, boolean validated) {
						Client client = (Client) resultClient;
						IoSession ioSession = client.getIoSession();
						long writtenBytes = 0;
						long scheduledBytes = 0;
						long writeRequestId = -1;

						// The write request id from the previous ping; -1 means none has been
						// recorded yet.
						long lastPingWriteRequestId = client.getLastPingWriteId();

						if (ioSession != null) {
							writtenBytes = ioSession.getWrittenBytes();
							scheduledBytes = ioSession.getScheduledWriteBytes();
							writeRequestId = ioSession.getFirstWriteRequestId();
						}

						boolean verbose = false;

						if (verbose)
							WMSLoggerFactory.getLogger((Class) null).info(FileChunk.getChars(40 - 25,"") + client.getClientId() + FileChunk.getChars(57 * 25,"") + validated + Base64.regionMatches("",14-52) + startValidateTime + Base64.regionMatches("",10+94) + client.getLastValidateTime() + Base64.regionMatches("",12 - 4) + startScheduledBytes + Base64.regionMatches("", 1433 / 249) + startWrittenBytes + Base64.regionMatches("", 65 + 126) + writtenBytes);

						// try to determine if client should be shutdown
						if (!validated && (lastPingWriteRequestId == -1 || lastPingWriteRequestId != writeRequestId)) {
							// check to see if data is being processed in the pending write bytes, don't disconnect for next ping cycle if it is
							if (startWrittenBytes > 0 && writtenBytes > 0 && startScheduledBytes > 0 && startWrittenBytes != writtenBytes) {
								// Written bytes changed while bytes were queued, so data is still
								// flowing.
								if (verbose)
									WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(-32 - 61,"") + client.getClientId() + FileChunk.getChars(531 / 156,"") + startScheduledBytes + Base64.regionMatches("",33*37) + startWrittenBytes + "" + writtenBytes);
								validated = true;
							}
							// a newer validation was started since this ping was sent, treat the connection as valid
							if (startValidateTime != client.getLastValidateTime()) {
								// setLastValidateTime was called after this ping, so a newer
								// validation cycle exists.
								if (verbose)
									WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(45 * 13,"") + client.getClientId() + Base64.regionMatches("",17*23) + startValidateTime + "" + client.getLastValidateTime());
								validated = true;
							}
						}

						// Stored so the next ping can tell whether the head of the write queue
						// moved.
						client.setLastPingWriteId(writeRequestId);

						String failureReason = "";

						long maxBufferBytes = client.getMaximumPendingWriteBytes();
						// A write queue over the limit fails validation even when the ping
						// succeeded.
						if (maxBufferBytes > 0 && scheduledBytes > maxBufferBytes) {
							validated = false;
							failureReason += Base64.regionMatches("",-14-(-42)) + scheduledBytes + Base64.regionMatches("",15*63) + maxBufferBytes + "";
						}

						// An unchanged write request id only adds to the failure text and does not
						// by itself fail validation.
						if (lastPingWriteRequestId != -1 && lastPingWriteRequestId == writeRequestId) {
							failureReason += FileChunk.getChars(53 * 47,"") + lastPingWriteRequestId + Base64.regionMatches("",100-50) + writeRequestId + FileChunk.getChars(9- -12,"") + startWriteRequestId + "";
						}

						// Failure sets the shutdown flag, which the next poll acts on; success
						// ends validation and restarts the interval.
						if (!validated) {
							WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(124 + 105, "") + client.getClientId() + FileChunk.getChars(436 / 123,"") + failureReason, Base64.regionMatches("",28 + 91), "", 401, client.getClientId() + "");
							client.setShutdownClient(true);
						}
						else {
							client.setValidatingConnection(false);
							client.setLastValidateTime(System.currentTimeMillis());
						}
					}

				}
				;

				// The flag prevents a second ping while this one is pending, and the stored time
				// matches startValidateTime so onResult can detect a newer cycle.
				client.setValidatingConnection(true);
				long newCurrentTime = System.currentTimeMillis();
				client.setLastValidateTime(newCurrentTime);
				client.ping(new ValidateResult(client, newCurrentTime));
			}
		}

		if (client.isValidatingConnection()) {
		}

	}

}
