/*
 * Defines the fixed strings and numbers used to write and read access-log records: field names,
 * category names, event names, status codes and protocol labels. Callers read the public static
 * members directly by class name, so no object is built and no state is shared beyond class
 * initialization. The String and int constants hold literal values, so reading one never starts
 * the class's static setup. Only the three arrays at the end are computed when the class first
 * initializes, each from calls to Base64 and FileChunk helpers.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * All members are public static final, so values written here reach every logger and parser that
 * refers to them, and changing one changes the matching field, category or event name in every
 * record.
 */
public class WMSLoggerIDs
{
	/// FIELD DEFINITIONS ///
	public static final String FD_x_event = "x-event";
	/**
	 * The field names follow the prefix style of the W3C extended log format, where c is client, s
	 * is server, cs is client-to-server, sc is server-to-client and x marks a custom field; keep
	 * that style when adding names so log tools can place the new column.
	 */
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "tz";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "c-ip";
	public static final String FD_c_proto = "c-proto";
	/**
	 * s-uri, cs-uri-stem and cs-uri-query are separate keys, and x-suri, x-suri-stem and
	 * x-suri-query repeat the split under the custom prefix, so a parser must not merge any of
	 * them.
	 */
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "s-ip";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "x-file-ext";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";
	
	/// CATEGORIES ///
	public static final String CAT_server = "server";
	/**
	 * Category names sit under the x-category field, next to the event under x-event, letting one
	 * record be filtered by area and by action.
	 */
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "rtsp";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "webm";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";

	/// EVENTS ///
	
	public static final String EVT_connect_pending = "connect-pending";
	/**
	 * Event names are lowercase words joined by hyphens, except the pause and seek group below,
	 * which carry no hyphens; text matching on these values has to use them exactly as written.
	 */
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	
	public static final String EVT_disconnect = "disconnect";
	
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	
	/// server life cycle
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";

	/// vhost life cycle
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";

	/// app instance life cycle
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	
	/**
	 * A free-text event whose text sits in the x-comment field rather than in a fixed value.
	 */
	public static final String EVT_comment = "comment";

	/// RTSP events
	public static final String EVT_announce = "announce";
	/**
	 * These two are grouped as RTSP events and sit next to the rtsp category and protocol label.
	 */
	public static final String EVT_describe = "describe";
	
    /**
     * Decoder and encoder events come in start and stop pairs for audio and for video, so code
     * that tracks running work can pair each start with the stop of the same name.
     */
    public static final String EVT_decoderaudiostart = "decoder-audio-start";
    public static final String EVT_decoderaudiostop = "decoder-audio-stop";

    public static final String EVT_decodervideostart = "decoder-video-start";
    public static final String EVT_decodervideostop = "decoder-video-stop";
    
    public static final String EVT_encoderaudiostart = "encoder-audio-start";
    public static final String EVT_encoderaudiostop = "encoder-audio-stop";

    public static final String EVT_encodervideostart = "encoder-video-start";
    public static final String EVT_encodervideostop = "encoder-video-stop";

    /**
     * Unlike the event names, this value starts with an uppercase CTRL prefix.
     */
    public static final String CTRL_playlist_node = "CTRL-playlist-node";

	/// CONNECT STATUS ///
	
	public static final int STAT_connect_pending_wating = 100;

	/**
	 * Connect statuses follow HTTP-style ranges: 1xx still waiting, 2xx success, 3xx sent
	 * elsewhere, 4xx refused, 5xx server-side failure.
	 */
	public static final int STAT_connect_successful = 200;
	
	/**
	 * This value and STAT_connect_redirect below are both 302, so a logged 302 alone cannot tell
	 * the two cases apart.
	 */
	public static final int STAT_connect_application_not_available = 302;
	
	public static final int STAT_connect_unknown_protocol = 400;
	
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	/**
	 * 409 means a resource limit when connecting but stream in use when publishing, so a status
	 * has to be read together with its event.
	 */
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	
	public static final int STAT_connect_redirect = 302;
	
	public static final int STAT_connect_internal_error = 500;
	
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;

	/// PLAY STATUS ///
	
	public static final int STAT_play_successful = 200;
	
	/**
	 * Play, publish, stop and general statuses reuse 200 for success and 500 for internal error,
	 * the same numbers as the connect group.
	 */
	public static final int STAT_play_bad_request = 400;
	
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	
	public static final int STAT_play_unsupported_media_type = 415;

	public static final int STAT_play_internal_error = 500;
	
	
	/// PUBLISH STATUS ///
	
	public static final int STAT_publish_successful = 200;
	
	public static final int STAT_publish_bad_request = 400;
	
	public static final int STAT_publish_rejected_by_application = 401;
	
	public static final int STAT_publish_in_use = 409;
	
	public static final int STAT_publish_unsupported_media_type = 415;
	
	public static final int STAT_publish_internal_error = 500;
	
	
	/// STOP STATUS ///

	public static final int STAT_stop_successful = 200;

	/**
	 * 408 marks a stop caused by the client going away, separate from the 200 of a normal stop.
	 */
	public static final int STAT_stop_client_disconnect = 408;
	
	
	/// GENERAL STATUS
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;
	
	
	/// Protocols ///
	public static final String PROTO_RTMP = "rtmp";
	public static final String PROTO_RTMPS = "rtmps";
	/**
	 * Tunnelled variants carry the text " (HTTP-1.1)" inside the logged value, so code that
	 * compares the protocol field must match the full string, spaces and brackets included.
	 */
	public static final String PROTO_RTMPT = "rtmpt (HTTP-1.1)";
	public static final String PROTO_RTMPTS = "rtmpts (HTTP-1.1)";
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public static final String PROTO_RTSP = "rtsp";
	/**
	 * HTTP-based labels name the delivery style in brackets, and each plain http label from
	 * streamer to dvr has an https twin; mpegdash has only the http form.
	 */
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK= "http (dvr)";
	public static final String PROTO_HTTPMPEGDASH= "http (mpegdash)";
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK= "https (dvr)";
	
	/**
	 * Each element is built during class initialization by a static call; Base64.regionMatches
	 * takes the string first and an int second, while FileChunk.getChars takes the int first. The
	 * int is a constant expression, for example 11 * 59 gives 649 and 456 / 146 gives 3 by integer
	 * division. If any call throws here, initialization fails with ExceptionInInitializerError,
	 * and from then on every use of the class's non-literal members fails.
	 */
	public static final String[] FD_ALL = new String[] { Base64.regionMatches("x,guakr", -53 - 43),
		Base64.regionMatches("q'hmykh\u007fck", 11 * 59),
		Base64.regionMatches("usgq", 48 - -1),
		FileChunk.getChars(43 * 61, "k),'"),
		FileChunk.getChars(456 / 146, "w~"),
		Base64.regionMatches("w=rfk", -8 - -23),
		Base64.regionMatches("\u007f%\u007fbd\u007fy", 5 * 27),
		FileChunk.getChars(10 + 21, "g-`rs"),
		Base64.regionMatches("a7zlmwq35", 61 * 45),
		Base64.regionMatches("-b9!", 39 - 57),
		Base64.regionMatches("q>dgycw", 22 - -28),
		Base64.regionMatches("&{\"*0", 54 - -31),
		Base64.regionMatches("n#}uwwafpd", 15 * 3),
		Base64.regionMatches("f+r{lx&mjkad", 277 / 54),
		FileChunk.getChars(15 * 9, "d%jfbicz\"yu"),
		Base64.regionMatches("d{$hrxh}", 61 - 22),
		Base64.regionMatches("ve*jp~n\u007f", 629 / 123),
		FileChunk.getChars(33 * 33, "9o0*$+\""),
		Base64.regionMatches("k9s\u007f{}4irfx", 15 * 29),
		Base64.regionMatches("{)cokm$fnbjzg", 474 / 120),
		FileChunk.getChars(3 * 63, "e3l0.1"),
		Base64.regionMatches("6%z+-(>=0s=95'0", 53 * 33),
		FileChunk.getChars(61 * 41, "6%j;=8.- c-)%7 "),
		FileChunk.getChars(520 / 138, "p)lv"),
		FileChunk.getChars(-2 - -40, "~*l|xjxdaa"),
		Base64.regionMatches("~*{}k\u007fy~", 997 / 148),
		Base64.regionMatches("jy&y\u007fg\"cew~", 109 + 60),
		FileChunk.getChars(106 + 123, "&5j=;#f=8+=)"),
		Base64.regionMatches("-{$687>q,+:rx", 47 * 27),
		Base64.regionMatches("m;qqu\u007f6r|sz", 63 * 43),
		Base64.regionMatches("~*n`fn!hv{", 15 - 9),
		Base64.regionMatches("~*{|xb!|{jbh", 1619 / 249),
		Base64.regionMatches("!w()/7rsugn", -39 - -32),
		FileChunk.getChars(20 + 7, "c1nkmi"),
		FileChunk.getChars(189 / 46, "|(ub~lxbxt"),
		FileChunk.getChars(44 - -10, "n:{vwvysj"),
		Base64.regionMatches("j7ksoj", 76 + 109)
	};
	
	/**
	 * Built the same way as FD_ALL, mixing both helpers, and it is first touched during the same
	 * class initialization, so a failure in either array's calls leaves all three arrays
	 * unreachable.
	 */
	public static final String[] CAT_ALL = new String[] { FileChunk.getChars(29 * 25, "&3%.<("),
				FileChunk.getChars(47 * 37, "=$\"=;"),
				FileChunk.getChars(331 / 58, "dvwd`ijxdaa"),
				Base64.regionMatches("zox\u007fdaa", 60 + 109),
				Base64.regionMatches("+-(>=0", 108 + 108),
				FileChunk.getChars(-5 - -38, "svpt"),
				FileChunk.getChars(614 / 150, "gpvbz}cec"),
				Base64.regionMatches("'898,1)/.8?2ioe", 52 - -64),
				FileChunk.getChars(703 / 118, "apuka\u007feg"),
				Base64.regionMatches(",9?3", 69 + 22),
				FileChunk.getChars(54 - -34, ",+;5/>1;%3"),
				Base64.regionMatches(">$0139*2", 47 * 29)
			};
	
	/**
	 * Also built at class initialization from the two helpers; the element order is fixed by the
	 * order of these calls, so inserting or moving a call shifts the index of every entry after
	 * it.
	 */
	public static final String[] EVT_ALL = new String[] { Base64.regionMatches("(## *3%\u007f#1;2>6>", 25 * 3),
				FileChunk.getChars(-33 - 8, "4774>?)"),
				FileChunk.getChars(53 - 59, "9423;<t,`vvvr"),
				Base64.regionMatches("#!:)$\"#+,$", 37 * 27),
				Base64.regionMatches("gm{vrou", 5 * 11),
				FileChunk.getChars(12 - -13, "ltki\u007frvsi"),
				Base64.regionMatches("cxto", 36 - 17),
				Base64.regionMatches("sepub", 133 / 40),
				Base64.regionMatches("qkvf}zo", 1107 / 242),
				FileChunk.getChars(7 - -36, "xihe"),
				FileChunk.getChars(224 / 69, "ppjv"),
				Base64.regionMatches("k\u007fxsoz", 59 * 27),
				FileChunk.getChars(58 + 8, "0&'*4#;=%;"),
				FileChunk.getChars(272 / 64, "w`tqm{'xxl|{"),
				FileChunk.getChars(113 + 27, "\u007fh|yuc?``zf"),
				FileChunk.getChars(41 * 31, "!06)/q.*>ru"),
				Base64.regionMatches("rmit|$y\u007fc}", 1217 / 252),
				Base64.regionMatches("dvw%z~j~y", 19 * 7),
				FileChunk.getChars(23 - -8, "~pq/ppjv"),
				Base64.regionMatches("nab}t|g", 3 * 47),
				Base64.regionMatches(";,>)9+(*\"%;>1", 82 + 22),
				FileChunk.getChars(-22 - -50, "\u007fo{~td"),
				FileChunk.getChars(-10 - -4, ">>/),0y"),
				FileChunk.getChars(55 * 19, "fsckmh~}pjfpd"),
				FileChunk.getChars(9 * 7, "~./-6*&#"),
				Base64.regionMatches("bb{jxbnh", -45 - 45),
				Base64.regionMatches("s}zu\u007fyo3~uekl)vrfz}", 27 * 53),
				FileChunk.getChars(43 * 49, "\u007fy~q{%3o\"1!/(e:>$<"),
				Base64.regionMatches("-/(#)+=}';71:{$,8(/", 57 * 49),
				Base64.regionMatches("nnobjjb<dzppy:kmuk", 57 - 15),
				Base64.regionMatches(":.\"-'!7k&=-#$a>:.\"%", -39 - -6),
				Base64.regionMatches("dl`kacu%h\u007foeb#|d~b", 25 * 41),
				Base64.regionMatches("fjficm{'}eik`=bfrfa", 88 + 43),
				Base64.regionMatches("bfjeoi\u007f#yyuw|9fbxh", 15 * 9)
			};
}
