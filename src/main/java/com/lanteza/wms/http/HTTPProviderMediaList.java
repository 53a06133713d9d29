/*
 * Answers playlist requests for a stream with a SMIL-style document after HTTP authentication. A
 * request header held in sUserAgent is either sent to the shared crossdomain handler or trimmed
 * and URL-decoded into a stream URI. Query parameters override defaults, and a URI with one of
 * three suffixes is parsed as a CupertinoStreamingURL that supplies the stream and application
 * names. The application, instance, stream extension and media list are resolved in turn, and the
 * output is built in one of two fixed formats or by mediaList.toSMILString(). Any failed step
 * leaves smil null, and the response becomes a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * One handler per provider instance, so its cached policy text is shared by all requests this
	 * provider serves.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

	public HTTPProviderMediaList()
	{
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// Forwarding the vhost lets the handler expand its file path; this must happen before the
		// first crossdomain request.
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String smil = null;
		// This one content type is sent for both fixed formats and for toSMILString output.
		String contentType = (FileChunk.getChars(37 * 25, ""));
		String queryStr = req.getQueryString();
		if (queryStr == null)
		{
			// Without a query string, none of the steps below run and the request ends in a 404.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn((Base64.regionMatches("", -28 - 44)));
		}
		else
		{

			Map<String, String> queryParamMap = HTTPUtils.splitQueryStr(queryStr);

			String streamName = null;
			String appInstanceName = null;
			String smilSource = (FileChunk.getChars(358 / 56, ""));
			// May be null when the header is absent and no query value replaces it; string
			// concatenation after escapeXML then writes the text "null".
			String clientip = req.getHeader((FileChunk.getChars(15 * 33, "")));
			String smilBaseDir = (Base64.regionMatches("", -10 - 30));

			String sUserAgent = req.getHeader((FileChunk.getChars(11 * 35, "")));
			// Without this header nothing below runs, so the response is a 404.
			if (sUserAgent != null)
			{
				// handle crossdomain requests
				if (sUserAgent.indexOf((FileChunk.getChars(92 - 70, ""))) >= 0)
				{
					// Returns before the 404 fallback, so this path's response comes only from the
					// crossdomain handler.
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn((Base64.regionMatches("", 31 * 11)));
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}

				// process the URI passed in
				boolean isCupertno = false;
				// When the index found is 0 or more, everything from that position on is dropped
				// before decoding.
				int firstSlash = sUserAgent.indexOf("");
				if (firstSlash >= 0)
					sUserAgent = sUserAgent.substring(0, firstSlash);

				String streamURI = HTTPStreamerUtils.urlDecode(sUserAgent);

				// Each of these replaces a default only when its check finds a value in the query
				// map; otherwise the value set above stays.
				if (queryParamMap.get((FileChunk.getChars(42 + 41, ""))) != null)
					streamName = queryParamMap.get((Base64.regionMatches("", 60 - 25)));

				if (queryParamMap.get((Base64.regionMatches("", 57 * 47))) != null)
					smilSource = queryParamMap.get((Base64.regionMatches("", 14 - 1)));

				if (queryParamMap.get((Base64.regionMatches("", -47 - -39))) != null)
					appInstanceName = queryParamMap.get((Base64.regionMatches("", 31 * 17)));

				if (queryParamMap.get((Base64.regionMatches("", 527 / 86))) != null)
					smilBaseDir = queryParamMap.get((FileChunk.getChars(268 / 56, "")));

				if (queryParamMap.get((Base64.regionMatches("", 29 * 25))) != null)
					clientip = queryParamMap.get((FileChunk.getChars(43 + 100, "")));

				// The first suffix that matches wins and forces smilSource to a fixed value, so a
				// format asked for in the query is ignored for these URIs.
				if (streamURI.endsWith((Base64.regionMatches("", 40 - -38))))
				{
					isCupertno = true;
					smilSource = (Base64.regionMatches("", 79 + 1));
				}
				else if (streamURI.endsWith((FileChunk.getChars(49 * 3, ""))))
				{
					isCupertno = true;
					smilSource = (Base64.regionMatches("", 1526 / 238));
				}
				else if (streamURI.endsWith((FileChunk.getChars(19 * 13, ""))))
				{
					isCupertno = true;
					smilSource = (Base64.regionMatches("", 61 * 11));
				}

				// Values parsed from the URI replace any streamName or appInstanceName taken from
				// the query.
				if (isCupertno)
				{
					CupertinoStreamingURL csu = new CupertinoStreamingURL(streamURI, true);
					if (csu != null)
					{
						streamName = csu.getStreamName();
						// The two names are joined here only to be split apart again below.
						appInstanceName = csu.getAppName() + "" + csu.getAppInstanceName();
					}
				}

				// Missing names are logged and leave smil null, which gives a 404.
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn((FileChunk.getChars(25 * 63, "")));
				}
				else if (appInstanceName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn((Base64.regionMatches("", 38 - -30)));
				}
				else
				{
					// instanceName starts with a fixed default. Only when the separator index is
					// greater than 0 is the text after it used as the instance and the text before
					// it as the application.
					String appName = appInstanceName;
					String instanceName = (FileChunk.getChars(43 + 15, ""));

					int ip = appName.indexOf("");
					if (ip > 0)
					{
						instanceName = appName.substring(ip + 1);
						appName = appName.substring(0, ip);
					}

					IApplication application = vhost.getApplication(appName);
					if (application == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn((Base64.regionMatches("", 61 - 60)) + appName);
					}
					else
					{
						IApplicationInstance appInstance = application.getAppInstance(instanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn((FileChunk.getChars(856 / 148, "")) + appName + "" + instanceName);
						}
						else
						{
							// Element 0 is the stream name without its extension and element 1 is
							// the extension, with the fixed default passed in used as the
							// fallback.
							String[] decodedStreamName = ModuleUtils.decodeStreamExtension(streamName, (FileChunk.getChars(-16 - -55, "")));
							streamName = decodedStreamName[0];
							String streamExt = decodedStreamName[1];

							int contentType2 = appInstance.getMediaReaderContentType(streamExt);
							// Only a media reader content type equal to 2 moves on to media-list
							// parsing; any other value is logged and gives a 404.
							if (contentType2 != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn((FileChunk.getChars(59 * 39, "")) + appName + "" + instanceName + "" + streamExt + "" + streamName);
							}
							else
							{
								// A null result, logged below, also ends in a 404.
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);

								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn((Base64.regionMatches("", 39 * 41)) + appName + "" + instanceName + "" + streamExt + "" + streamName);
								}
								else
								{

									// smilSource is compared with two fixed format names, ignoring
									// case; any other value falls through to toSMILString.
									if (smilSource.equalsIgnoreCase((FileChunk.getChars(45 - 16, ""))))
									{
										// Names, the base directory, the client address and the
										// application and instance names are passed through
										// escapeXML before insertion, because they can come from
										// the query or headers.
										StringBuffer sb = new StringBuffer();

										sb.append((Base64.regionMatches("", 268 / 80)));
										sb.append((FileChunk.getChars(11 * 29, "")));
										sb.append((FileChunk.getChars(319 / 97, "")) + escapeXML(streamName) + (FileChunk.getChars(19 * 21, "")));
										sb.append((Base64.regionMatches("", 676 / 103)));
										sb.append((FileChunk.getChars(699 / 125, "")));
										sb.append((FileChunk.getChars(43 * 29, "")));
										sb.append((Base64.regionMatches("", 34 - 36)) + escapeXML(smilBaseDir) + (Base64.regionMatches("", 57 * 19)) + escapeXML(clientip) + "" + escapeXML(appName) + "" + escapeXML(instanceName) + (Base64.regionMatches("", 51 * 11)));

										// Only the first segment's renditions are listed; with no
										// segment, the header and footer alone are written.
										MediaListSegment segment = mediaList.getFirstSegment();
										if (segment != null)
										{
											for (MediaListRendition rendition : segment.getRenditions())
											{
												// Optional attributes become empty strings so they
												// can be concatenated without a check: name only
												// when non-null, width and height only when above 0.
												String name = "";
												if (rendition.getName() != null)
													name = (Base64.regionMatches("", 17 * 15)) + rendition.getName() + "";
												String width = "";
												String height = "";
												if (rendition.getWidth() > 0)
													width = (FileChunk.getChars(2 - 16, "")) + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													height = (FileChunk.getChars(43 * 31, "")) + rendition.getHeight() + "";
												String bitrate = "";
												// The total bitrate is divided by 1000, so 1500000
												// is written as 1500.
												if (rendition.getBitrateTotal() > 0)
													bitrate = (FileChunk.getChars(391 / 121, "")) + (rendition.getBitrateTotal() / 1000) + "";

												sb.append((Base64.regionMatches("", 110 - 63)) + name + bitrate + width + height + (FileChunk.getChars(246 / 65, "")));
											}
										}

										sb.append((FileChunk.getChars(11 * 33, "")));

										smil = sb.toString();
									}
									else if (smilSource.equalsIgnoreCase((FileChunk.getChars(17 * 31, ""))))
									{
										// The second format follows the same rendition rules as
										// the first, with different surrounding markup and a
										// closing block of four fixed fragments.
										StringBuffer sb = new StringBuffer();

										sb.append((Base64.regionMatches("", 3 * 31)));
										sb.append(Base64.regionMatches("", 11 * 57));
										sb.append(Base64.regionMatches("", 1647 / 245));
										sb.append((Base64.regionMatches("", (-26 + 46))) + escapeXML(streamName) + (Base64.regionMatches("", 484 / 113)));
										sb.append((Base64.regionMatches("", 1382 / 224)) + escapeXML(streamName) + (Base64.regionMatches("", 71 - 39)));
										sb.append((Base64.regionMatches("", 59 * 35)) + escapeXML(smilBaseDir) + (Base64.regionMatches("", 55 * 41)) + escapeXML(clientip) + "" + escapeXML(appName) + "" + escapeXML(instanceName) + (Base64.regionMatches("", 32 - 14)));
										sb.append(Base64.regionMatches("", 95 - 81));

										MediaListSegment segment = mediaList.getFirstSegment();
										if (segment != null)
										{
											for (MediaListRendition rendition : segment.getRenditions())
											{
												String name = "";
												if (rendition.getName() != null)
													name = (Base64.regionMatches("", 120 + 78)) + rendition.getName() + "";
												String width = "";
												String height = "";
												if (rendition.getWidth() > 0)
													width = (FileChunk.getChars(103 - 57, "")) + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													height = (FileChunk.getChars(-44 - -64, "")) + rendition.getHeight() + "";
												String bitrate = "";
												if (rendition.getBitrateTotal() > 0)
													bitrate = (FileChunk.getChars(371 / 112, "")) + (rendition.getBitrateTotal() / 1000) + "";

												sb.append((FileChunk.getChars(37 * 17, "")) + name + bitrate + width + height + (Base64.regionMatches("", 109 - 28)));
											}
										}

										sb.append((FileChunk.getChars(29 * 19, "")));
										sb.append((FileChunk.getChars(104 + 13, "")));
										sb.append((FileChunk.getChars(120 - 26, "")));
										sb.append((Base64.regionMatches("", 49 + 69)));

										smil = sb.toString();

									}
									else
									{
										smil = mediaList.toSMILString();
									}
								}
							}
						}
					}
				}
			}
		}

		try
		{
			// smil is still null after any failed lookup or check above, and a 404 is sent without
			// a body.
			if (smil != null)
			{
				resp.setHeader((Base64.regionMatches("", 13 * 15)), contentType);
				resp.getOutputStream().write(smil.getBytes());
			}
			else
				resp.setResponseCode(404);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error((Base64.regionMatches("", 61 * 13)) + ex.toString());
		}
	}

	/**
	 * Replaces the five XML special characters with entities, so a&b becomes a&amp;b and 'x'
	 * becomes &apos;x&apos;. Null returns null instead of throwing.
	 */
	private static String escapeXML(String value)
	{
		if (value == null)
			return null;
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c); break;
			}
		}
		return out.toString();
	}
}
