/*
 * Handles stream and client commands that arrive as remote calls, each as a static handler taking
 * the client, the request and its argument list, with the command's own arguments read from index
 * 3 of the list onward. Most handlers find the client's application instance, take its
 * MediaStreamMap and look up a stream by the client and a numeric id, usually the request's source
 * id from function.getSrc(). Handlers that need a stream (publish, play, play2, seek, pause,
 * setBufferTime and others) do nothing for it when no stream exists at that id, so createStream or
 * initStream must first place one there. State changes to a stream run inside
 * synchronized(stream). Replies go out either as a plain result through sendResult or as status
 * objects queued on the client's ResponseFunctions list. play and play2 only parse arguments and
 * then pass them to one of three private helpers that switch, stop or start playback.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * The class declares no fields, so every handler works only on the client, its application
 * instance, the stream map and the streams. getStreamBitrate is the one instance method; all other
 * handlers are static.
 */
public class ModuleCore extends ModuleBase
{

    /**
     * Allocates a new stream id for the client, creates the stream at that id and returns the id
     * to the caller as the result.
     */
    public static void createStream(IClient client, RequestFunction function, AMFDataList params)
    {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streamMap = appInstance.getStreams();
        // The stream map picks the next free index for this client; getStream with true as the
        // third argument is then asked to create the stream at that index.
        int newStreamId = streamMap.getNextStreamIndex(client);
        IMediaStream stream = streamMap.getStream(client, newStreamId, true);
        // The info log is written only when a stream came back and the client is still connected,
        // but the steps after this block run either way.
        if (stream != null && client.isConnected())
        {
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(138 / 39, ""), "", 200, FileChunk.getChars(44 - 30, "") + client.getStreamType() + FileChunk.getChars(3 * 25, "") + newStreamId);
        }
        // Remembers the id on the client so a later getLastStreamId call returns it; this cast
        // throws if the client is not a Client.
        Client cclient = (Client) client;
        cclient.setLastStreamId(newStreamId);
        // The new id is sent back even when getStream returned null, so the caller gets an id
        // whether or not a stream now sits there.
        sendResult(client, params, newStreamId);
    }

    /**
     * Resets the stream at a client-chosen id: an open stream at that id is closed and removed,
     * then a fresh one is created and recorded as the client's last stream id. No result is sent
     * back.
     */
    public static void initStream(IClient client, RequestFunction function, AMFDataList params)
    {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streamMap = appInstance.getStreams();

        int streamId = 0;
        // The id is read only when a fourth argument exists and has type 0, which this code reads
        // as a Double and truncates with intValue, so 3.9 becomes 3.
        if (params.size() >= 4)
        {
            AMFData valData = params.get(3);
            if (valData.getType() == 0)
                streamId = ((Double) valData.getValue()).intValue();
        }
        // An id of zero, a negative id, a missing argument or a non-numeric argument all leave
        // streamId at 0, and the handler then does nothing.
        if (streamId > 0)
        {

            // close if currently open
            IMediaStream mediaStream = streamMap.getStream(client, streamId);
            // Closing and removing the old stream first makes the id map to a new stream object
            // rather than reusing the old one with its state.
            if (mediaStream != null)
            {
                ((Client) client).closeOpenStream(mediaStream);
                streamMap.removeStream(client, streamId);
            }

            // create new stream
            mediaStream = streamMap.getStream(client, streamId, true);
            // The last stream id is updated only when the recreated stream exists; if getStream
            // returns null, the client's last id keeps its earlier value.
            if (mediaStream != null)
            {
                if (client.isConnected())
                {
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.regionMatches("", 688 / 114), "", 200, Base64.regionMatches("", 12 - 14) + client.getStreamType() + Base64.regionMatches("", -35 - -13) + streamId);
                }
                Client cclient = (Client) client;
                cclient.setLastStreamId(streamId);
            }

        }
    }

    /**
     * Frees a stream name so it can be published again. When a client still holds the named
     * stream, the handler closes it through that client and leaves the name registered; otherwise
     * it clears the name from the stream map.
     */
    public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
    {
        String cmd = Base64.regionMatches("", 70 + 30);
        String streamName = null;
        String stripName = "";
        String streamExt = Base64.regionMatches("", 692 / 230);
        MediaStreamMap streamMap = null;
        IMediaStream stream = null;

        // With fewer than four arguments there is no name to release and the handler returns
        // without touching the map.
        if (params.size() >= 4)
        {
            // getParamString returns the string at index 3; a null result skips the name parsing
            // below but is still passed to the map lookup.
            streamName = getParamString(params, 3);
            IApplicationInstance appInstance = getAppInstance(client);
            streamMap = appInstance.getStreams();
            boolean streamClosed = true;

            if (streamName != null)
            {
                // decodeStreamExtension returns a two-element array, the name without its
                // extension first and the extension second, and is given the starting extension
                // value.
                String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                streamName = streamNameParts[0];
                streamExt = streamNameParts[1];

                // When the name does not contain the marker string, it is split at noPrefixIdx:
                // the text after that index is kept in stripName and the text before it becomes
                // the stream name used for lookup.
                boolean hasNoPrefix = streamName.indexOf(Base64.regionMatches("", -31 - -59)) >= 0;
                int noPrefixIdx = streamName.indexOf("");
                if (!hasNoPrefix && noPrefixIdx >= 0)
                {
                    stripName = streamName.substring(noPrefixIdx + 1);
                    streamName = streamName.substring(0, noPrefixIdx);
                }
            }

            // close the stream if a client holds it open
            stream = streamMap.getStream(streamName);
            // streamClosed starts as true, so a name with no stream behind it, or a stream with no
            // client, falls through to clearStreamName.
            if (stream != null)
            {
                IClient streamClient = stream.getClient();
                if (streamClient != null)
                {
                    // A failure while closing is logged with the stream name and the exception
                    // text and is not rethrown, so the handler still returns normally.
                    try
                    {
                        ((Client) streamClient).closeOpenStream(stream);
                    }
                    catch (Exception e)
                    {
                        getLogger().error(Base64.regionMatches("", 30 - 38) + streamName + FileChunk.getChars(68 + 106, "") + e.toString());
                    }
                    // Set after the close attempt whether or not it threw, so the name is never
                    // cleared here when a client was attached to the stream.
                    streamClosed = false;
                }
            }
            if (streamClosed)
                streamMap.clearStreamName(streamName);
        }
    }

    /**
     * Returns the id stored by the most recent createStream or successful initStream on this
     * client.
     */
    public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
    {
        Client cclient = (Client) client;
        sendResult(client, params, cclient.getLastStreamId());
    }

    /**
     * Closes the client's stream at the id given as the fourth argument and removes it from the
     * map. Only a positive numeric id does anything; no reply is sent.
     */
    public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
    {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streamMap = appInstance.getStreams();

        int streamId = 0;
        if (params.size() >= 4)
        {
            AMFData valData = params.get(3);
            // As in initStream, only a type 0 argument is read, as a Double cut down to an int.
            if (valData.getType() == 0)
                streamId = ((Double) valData.getValue()).intValue();
        }
        if (streamId > 0)
        {
            IMediaStream mediaStream = streamMap.getStream(client, streamId);
            Client cclient = (Client) client;
            // The stream is closed on the client before its entry leaves the map, so the close
            // still works on the map entry that is about to be removed.
            cclient.closeOpenStream(mediaStream);
            streamMap.removeStream(client, streamId);
        }
    }

    /**
     * Starts or stops publishing on the stream at the request's source id. A string name as the
     * fourth argument starts a publish, subject to the stream's access check; a missing,
     * non-string or matching-placeholder name instead closes that stream.
     */
    public static void publish(IClient client, RequestFunction function, AMFDataList params)
    {
        ResponseFunctions responses = client.getRespFunctions();
        IMediaStream stream = null;
        String streamName = null;
        String stripName = "";
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streamMap = appInstance.getStreams();
        // The client id is copied into every status object this handler builds, under the fourth
        // key of each.
        double clientId = client.getClientId();

        String streamExt = Base64.regionMatches("", 1422 / 233);
        // The source id of the request selects which of the client's streams is published to.
        int srcStreamId = function.getSrc();
        boolean record = false;
        boolean append = false;
        int paramCount = params.size();
        if (paramCount >= 4)
        {
            AMFData argData = params.get(3);
            // Only a type 2 argument, cast to String, is taken as the name; any other type leaves
            // streamName null and leads to the close branch further down.
            if (argData.getType() == 2)
            {
                String strVal = (String) argData.getValue();
                if (strVal != null)
                {
                    strVal = strVal.trim();
                    // After trimming, a value equal, ignoring case, to either of two fixed strings
                    // is treated as no name at all, which turns the call into a stop on the
                    // current stream.
                    if (strVal.equalsIgnoreCase(Base64.regionMatches("", -8 - 58)) || strVal.equalsIgnoreCase(Base64.regionMatches("", 8 - 31)))
                        strVal = null;
                }
                streamName = strVal;
            }
        }

        if (streamName != null)
        {
            // Splits off the extension, with the starting streamExt value passed to the helper,
            // before the query split that follows.
            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = streamNameParts[0];
            streamExt = streamNameParts[1];

            // split off the query string
            boolean hasNoPrefix = streamName.indexOf(Base64.regionMatches("", 325 / 49)) >= 0;
            int noPrefixIdx = streamName.indexOf("");
            if (!hasNoPrefix && noPrefixIdx >= 0)
            {
                stripName = streamName.substring(noPrefixIdx + 1);
                streamName = streamName.substring(0, noPrefixIdx);
            }

            // append starts from the stream's current append flag, so a stream already set to
            // append keeps that unless the publish type below says otherwise.
            stream = streamMap.getStream(client, srcStreamId);
            if (stream != null)
            {
                append = stream.isAppend();
            }

            // The fifth argument, when it is a string, names the publish type that decides record
            // and append.
            if (paramCount >= 5)
            {
                AMFData valData = params.get(4);
                if (valData.getType() == 2)
                {
                    String strPublishType = (String) valData.getValue();
                    // The type string is split on a separator and only the first part is compared,
                    // so any text after the separator is ignored here.
                    String[] partsPublishType = strPublishType.split(Base64.regionMatches("", -33 - -2));
                    if (partsPublishType.length > 0)
                    {
                        String publishType = partsPublishType[0];
                        // record is true when the first part matches either of two values,
                        // ignoring case; any other value sets it false, even if the stream
                        // recorded before.
                        record = publishType.compareToIgnoreCase(FileChunk.getChars(13 * 49, "")) == 0 || publishType.compareToIgnoreCase(Base64.regionMatches("", 1105 / 194)) == 0;
                        // A third value sets append to true but does not set record, so a stream
                        // that matched this value records only if record was set by the line
                        // above.
                        if (publishType.compareToIgnoreCase(Base64.regionMatches("", 47 - 59)) == 0)
                            append = true;
                    }
                }

            }
            // When no stream exists at the source id nothing is queued or logged, and the caller
            // gets no status for its publish.
            if (stream != null)
            {
                // The access check, the status replies and every state change below run under the
                // stream's lock, so other handlers locking the same stream see them as one step.
                synchronized (stream)
                {
                    // getAccess returns flags for this client and name; index 1 is the one that
                    // allows publishing in this handler.
                    boolean[] access = stream.getAccess(client, streamName);
                    AMFDataObj resp = null;

                    // The status reply is addressed to the stream's own client and built on the
                    // stream's response object, with its source set to the publishing stream's id.
                    ResponseFunction streamResp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    streamResp.createDefaultMessage(FileChunk.getChars(694 / 221, ""), 0);
                    streamResp.setSrc(srcStreamId);

                    // On success the status object gets four entries, the third built from a fixed
                    // prefix and the stream name and the fourth the client id.
                    if (access[1])
                    {
                        resp = new AMFDataObj();
                        resp.put(FileChunk.getChars(369 / 78, ""), new AMFDataItem(FileChunk.getChars(4 - 51, "")));
                        resp.put(FileChunk.getChars(6 - -3, ""), new AMFDataItem(FileChunk.getChars(335 / 70, "")));
                        resp.put(FileChunk.getChars(693 / 186, ""), new AMFDataItem(FileChunk.getChars(29 * 27, "") + streamName + ""));
                        resp.put(FileChunk.getChars(8 + 84, ""), new AMFDataItem(clientId));
                        streamResp.addBody(resp);

                        // An empty byte body with doBreak set is queued for the requesting client
                        // ahead of the status reply added further down.
                        byte[] data = new byte[0];

                        ResponseFunction streamAuthResp = new ResponseFunction(client);
                        streamAuthResp.addBytes(data);
                        streamAuthResp.doBreak = true;
                        // Because this is added before streamResp, the break entry comes first in
                        // the client's response list.
                        responses.add(streamAuthResp);

                        // Marks the stream so that a publish-stop event is logged when publishing
                        // ends.
                        stream.setSendPublishStopLogEvent(true);
                    }
                    else
                    {
                        // On denial the status object has the same four keys but a different set
                        // of values; none of the publish state below is changed.
                        resp = new AMFDataObj();
                        resp.put(FileChunk.getChars(48 - 37, ""), new AMFDataItem(FileChunk.getChars(1154 / 217, "")));
                        resp.put(Base64.regionMatches("", 1367 / 222), new AMFDataItem(Base64.regionMatches("", 1015 / 223)));
                        resp.put(FileChunk.getChars(243 / 66, ""), new AMFDataItem(Base64.regionMatches("", 516 / 79) + streamName + ""));
                        resp.put(FileChunk.getChars(-1 - -45, ""), new AMFDataItem(clientId));
                        streamResp.addBody(resp);
                    }

                    // The status reply is queued in both the granted and the denied case.
                    responses.add(streamResp);

                    // Name, extension and query string are set on the stream before it is
                    // registered with the client and before startPublishing runs, so listeners see
                    // the full new state.
                    if (access[1])
                    {
                        stream.setOpen(true);
                        stream.setRecord(record);
                        stream.setAppend(append);
                        stream.setName(streamName);
                        stream.setExt(streamExt);
                        stream.setQueryStr(stripName);

                        ((Client) client).addPublishStreams(stream);

                        if (access[1])
                        {
                            // A recording publish gets a second status reply and a record-stop log
                            // flag; a live publish instead tells the stream map so waiting players
                            // can start with it.
                            if (record)
                            {
                                // This second reply uses the same target and source id as the
                                // first and is queued after it.
                                ResponseFunction statusResp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                                statusResp.createDefaultMessage(FileChunk.getChars(92 + 99, ""), 0);
                                statusResp.setSrc(srcStreamId);

                                resp = new AMFDataObj();
                                resp.put(FileChunk.getChars(32 + 9, ""), new AMFDataItem(Base64.regionMatches("", 93 - 41)));
                                resp.put(FileChunk.getChars(17 * 3, ""), new AMFDataItem(FileChunk.getChars(45 - -34, "")));
                                resp.put(Base64.regionMatches("", 69 + 116), new AMFDataItem(FileChunk.getChars(11 * 19, "") + streamName + ""));
                                resp.put(FileChunk.getChars(124 + 72, ""), new AMFDataItem(clientId));
                                statusResp.addBody(resp);

                                responses.add(statusResp);

                                stream.setSendRecordStopLogEvent(true);
                            }
                            else
                            {
                                // play synchronized with publish
                                streamMap.notifyPlayPublish(stream);
                            }
                        }

                        // Publishing starts only after all flags are set; the 200 log and the
                        // record log follow, and listeners hear of the publish last, with the
                        // name, record and append values used here.
                        stream.startPublishing();
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", -6 - -35), "", 200, streamName);
                        if (record)
                        {
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(-33 - 15, ""), "", 200, streamName);
                        }
                        stream.notifyActionPublish(streamName, record, append);

                    }
                    else
                    {
                        // A denied publish is logged with status 401 and the stream name; the
                        // denial reply was already queued above.
                        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 42 + 122), "", 401, streamName);
                    }
                }
            }
        }
        else
        {
            // With no usable name, the client's stream at the source id is closed, which ends any
            // publish on it; nothing is queued.
            stream = streamMap.getStream(client, srcStreamId);
            if (stream != null)
            {
                ((Client) client).closeOpenStream(stream);
            }
        }
    }

    /**
     * Accepts the command and leaves all state unchanged; no result or status is sent.
     */
    public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
    {
    }


    /**
     * Handles playId 12 and 13 from play and play2: when the stream's access flag at index 0
     * allows it, the stream's switchName gets every parsed value, and otherwise a status reply is
     * queued and a 401 log written.
     */
    private static void switchNamedStream(IClient client, IMediaStream stream, String streamName, String streamNamePlay, String streamExt, String httpSessionId, double streamOffset, double streamLength, int playId)
    {
        // The reply list belongs to the requesting client, while each ResponseFunction built below
        // targets the stream's client.
        ResponseFunctions responses = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        if (stream != null)
        {
            synchronized (stream)
            {
                // Index 0 of the access flags is the one checked for playback actions in all three
                // play helpers.
                boolean[] access = stream.getAccess(client, streamName);

                if (access[0])
                {
                    // The switch itself is done by the stream; this helper passes playId on
                    // unchanged.
                    stream.switchName(streamName, streamNamePlay, streamExt, httpSessionId, streamOffset, streamLength, playId);
                }
                else
                {
                    AMFDataObj resp = null;

                    // The denial reply carries the stream's own source id, taken from
                    // stream.getSrc().
                    ResponseFunction streamResp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    streamResp.createDefaultMessage(FileChunk.getChars(61 - 22, ""), 0);
                    streamResp.setSrc(stream.getSrc());

                    resp = new AMFDataObj();
                    resp.put(Base64.regionMatches("", 10 - 11), new AMFDataItem(FileChunk.getChars(983 / 216, "")));
                    resp.put(FileChunk.getChars(9 - -15, ""), new AMFDataItem(Base64.regionMatches("", 13 * 9)));
                    resp.put(Base64.regionMatches("", -49 + 52), new AMFDataItem(FileChunk.getChars(-28 - 5, "") + streamName + ""));
                    resp.put(Base64.regionMatches("", 3 * 37), new AMFDataItem(clientId));
                    streamResp.addBody(resp);

                    responses.add(streamResp);

                    // The 401 status and the requested name go to the log, so a refused switch can
                    // be traced.
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 19 * 41), "", 401, streamName);
                }

            }
        }

    }


    /**
     * Handles playId 10: with access granted the stream's stopName gets the parsed values;
     * otherwise a denial reply and a 401 log, built as in switchNamedStream.
     */
    private static void stopNamedStream(IClient client, IMediaStream stream, String streamName, String streamNamePlay, String streamExt, String httpSessionId, double streamOffset, double streamLength, int playId)
    {
        ResponseFunctions responses = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        if (stream != null)
        {
            synchronized (stream)
            {
                boolean[] access = stream.getAccess(client, streamName);

                if (access[0])
                {
                    // Nothing else is changed on the stream here; the stop work happens inside
                    // stopName.
                    stream.stopName(streamName, streamNamePlay, streamExt, httpSessionId, streamOffset, streamLength, playId);
                }
                else
                {
                    AMFDataObj resp = null;

                    ResponseFunction streamResp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    streamResp.createDefaultMessage(FileChunk.getChars(31 - 10, ""), 0);
                    streamResp.setSrc(stream.getSrc());

                    resp = new AMFDataObj();
                    resp.put(Base64.regionMatches("", 394 / 63), new AMFDataItem(Base64.regionMatches("", 6 - -31)));
                    resp.put(Base64.regionMatches("", 998 / 250), new AMFDataItem(Base64.regionMatches("", 33 + 90)));
                    resp.put(Base64.regionMatches("", 20 + 103), new AMFDataItem(Base64.regionMatches("", -17 - -16) + streamName + ""));
                    resp.put(Base64.regionMatches("", 459 / 127), new AMFDataItem(clientId));
                    streamResp.addBody(resp);

                    responses.add(streamResp);

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 35 * 49), "", 401, streamName);
                }

            }
        }

    }

    /**
     * Handles every playId that is not 10, 12 or 13. With access it sets the stream to open and
     * playing, applies the name and range, and for ids 1 and 3 restarts the player; without access
     * it queues a denial reply and logs 401.
     */
    private static void playNamedStream(IClient client, IMediaStream stream, String streamName, String streamNamePlay, String streamExt, String httpSessionId, double streamOffset, double streamLength, int playId)
    {
        ResponseFunctions responses = client.getRespFunctions();
        double clientId = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        if (stream != null)
        {
            synchronized (stream)
            {
                boolean[] access = stream.getAccess(client, streamName);

                if (access[0])
                {
                    // open and play are set before setName so the stream is in playing state when
                    // the new name is applied.
                    stream.setOpen(true);
                    stream.setPlay(true);
                    stream.setName(streamName, streamNamePlay, streamExt, httpSessionId, streamOffset, streamLength, playId);
                    // The name is read back from the stream after setName, and that value is what
                    // gets registered with the application below.
                    streamName = stream.getName();
                    IMediaStreamPlay player = stream.getPlayer();
                    // Ids 1 and 3 start a fresh play; ids 0 and 2 only reset the player; any other
                    // id, for example 5, sets the name and flags and nothing more.
                    if (playId == 1 || playId == 3)
                    {
                        // Fast play settings move from the client to this stream and are then
                        // cleared on the client, so they apply to this one play only.
                        stream.setFastPlaySettings(client.getFastPlaySettings());
                        client.clearFastPlaySettings();
                        Client cclient = (Client) client;
                        cclient.addPlayStreams(stream);
                        // The player is reset with true, interrupted and started again in that
                        // order, so a playing stream restarts on the new name rather than
                        // continuing the old one.
                        if (player != null)
                        {
                            player.reset(true);
                            player.interruptPlay();
                            player.startPlay();
                        }

                        // Registers the stream under its name with the application instance.
                        appInstance.addPlayStreamByName(stream, streamName);
                    }
                    else if (playId == 0 || playId == 2)
                    {
                        // reset(false) is the only change to the player for these ids; it is not
                        // interrupted or restarted.
                        if (player != null)
                        {
                            player.reset(false);
                        }
                    }

                }
                else
                {
                    AMFDataObj resp = null;

                    // The denial reply is built the same way as in the other helpers, with the
                    // stream's source id.
                    ResponseFunction streamResp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    streamResp.createDefaultMessage(Base64.regionMatches("", 59 * 9), 0);
                    streamResp.setSrc(stream.getSrc());

                    resp = new AMFDataObj();
                    resp.put(FileChunk.getChars(11 - -19, ""), new AMFDataItem(Base64.regionMatches("", 13 * 19)));
                    resp.put(Base64.regionMatches("", 11 - 18), new AMFDataItem(Base64.regionMatches("", 47 * 59)));
                    resp.put(FileChunk.getChars(35 - -1, ""), new AMFDataItem(Base64.regionMatches("", -15 - 37) + streamName + ""));
                    resp.put(Base64.regionMatches("", 440 / 96), new AMFDataItem(clientId));
                    streamResp.addBody(resp);

                    responses.add(streamResp);

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(35 + 6, ""), "", 401, streamName);
                }

            }
        }

    }

    /**
     * Parses a play request given as one object in the fourth argument, reads name, second name,
     * length, offset and transition keys from it, and dispatches like play. Any exception is
     * caught here, logged and printed, and nothing is rethrown.
     */
    public static void play2(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            if (params.size() > 3)
            {
                AMFData objData = params.get(3);
                // Only a type 3 argument, read back through getObject, is handled; a request with
                // any other type is ignored without a reply.
                if (objData.getType() == 3)
                {
                    AMFDataObj pobj = params.getObject(3);

                    String streamName = Base64.regionMatches("", -41 - -20);
                    String streamNamePlay = null;
                    String streamExt = FileChunk.getChars(109 - 53, "");
                    String httpSessionId = "";
                    // The defaults are offset -2, length -1 and playId 1; each is replaced only
                    // when its key is present in the object.
                    double streamOffset = -2;
                    double streamLength = -1;
                    int playId = 1;
                    // Stays true unless alias resolution fails, and only a true value allows
                    // dispatch at the end.
                    boolean aliasResolved = true;

                    int srcStreamId = function.getSrc();
                    IApplicationInstance appInstance = client.getAppInstance();
                    // The stream comes from the request's source id and may be null; the dispatch
                    // helpers then do nothing.
                    IMediaStream stream = appInstance.getStreams().getStream(client, srcStreamId);
                    ResponseFunctions responses = client.getRespFunctions();
                    double clientId = client.getClientId();

                    boolean hasNoPrefix;
                    int noPrefixIdx;

                    if (pobj.containsKey(Base64.regionMatches("", 47 - 36)))
                    {
                        streamName = pobj.getString(FileChunk.getChars(55 + 57, ""));
                        if (streamName != null)
                        {
                            String originalName = streamName;
                            // internalResolvePlayAlias maps the requested name; a null result
                            // means it was refused, and a denial reply with the original name is
                            // queued and a 401 logged.
                            streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                            if (streamName == null)
                            {
                                AMFDataObj resp = null;

                                ResponseFunction streamResp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                                streamResp.createDefaultMessage(FileChunk.getChars(95 - 22, ""), 0);
                                streamResp.setSrc(stream.getSrc());

                                resp = new AMFDataObj();
                                resp.put(Base64.regionMatches("", 1061 / 169), new AMFDataItem(FileChunk.getChars(-31 - 30, "")));
                                resp.put(Base64.regionMatches("", 32 + 49), new AMFDataItem(Base64.regionMatches("", 417 / 96)));
                                resp.put(FileChunk.getChars(37 * 17, ""), new AMFDataItem(Base64.regionMatches("", 2 + 105) + originalName + ""));
                                resp.put(Base64.regionMatches("", -65 - 9), new AMFDataItem(clientId));
                                streamResp.addBody(resp);

                                responses.add(streamResp);
                                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 50 + 88), "", 401, streamName);
                                // Clearing the flag stops the other keys from leading to a
                                // dispatch for a refused name.
                                aliasResolved = false;
                            }
                        }
                        // Runs only when a name survived resolution, so a refused name leaves
                        // streamName null and skips the split.
                        if (streamName != null)
                        {
                            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                            streamName = streamNameParts[0];
                            streamExt = streamNameParts[1];

                            // The part after the split index goes to httpSessionId, which is then
                            // passed to the helpers.
                            hasNoPrefix = streamName.indexOf(FileChunk.getChars(-52 - 40, "")) >= 0;
                            noPrefixIdx = streamName.indexOf("");
                            if (!hasNoPrefix && noPrefixIdx >= 0)
                            {
                                httpSessionId = streamName.substring(noPrefixIdx + 1);
                                streamName = streamName.substring(0, noPrefixIdx);
                            }
                        }
                    }

                    // The second name goes through the same extension and split steps, but only
                    // the name part is kept; its extension and split-off text are dropped.
                    if (pobj.containsKey(Base64.regionMatches("", 31 + 120)))
                    {
                        streamNamePlay = pobj.getString(Base64.regionMatches("", 1246 / 246));
                        if (streamNamePlay != null)
                        {
                            // The extension given here is the one from the main name, and the
                            // helper's extension result is not used.
                            streamNamePlay = ModuleUtils.decodeStreamExtension(streamNamePlay, streamExt)[0];
                            hasNoPrefix = streamNamePlay.indexOf(FileChunk.getChars(117 - 66, "")) >= 0;
                            noPrefixIdx = streamNamePlay.indexOf("");
                            if (!hasNoPrefix && noPrefixIdx >= 0)
                            {
                                streamNamePlay = streamNamePlay.substring(0, noPrefixIdx);
                            }
                        }
                    }

                    if (pobj.containsKey(FileChunk.getChars(55 - 51, "")))
                    {
                        // getInt returns an int that is widened to the double streamLength, so a
                        // fractional value in the object is not kept.
                        streamLength = pobj.getInt(FileChunk.getChars(50 - 1, ""));
                    }

                    if (pobj.containsKey(FileChunk.getChars(248 / 38, "")))
                    {
                        // The offset is read the same way, through getInt widened to double.
                        streamOffset = pobj.getInt(FileChunk.getChars(35 * 51, ""));
                    }

                    if (pobj.containsKey(Base64.regionMatches("", 782 / 130)))
                    {
                        // The transition string is compared ignoring case against five values,
                        // mapped in turn to 0, 1, 10, 12 and 13; an unmatched or null string keeps
                        // playId at 1.
                        String playIdStr = pobj.getString(Base64.regionMatches("", 80 + 107));
                        if (playIdStr != null)
                        {
                            if (playIdStr.equalsIgnoreCase(FileChunk.getChars(836 / 250, "")))
                                playId = 0;
                            else if (playIdStr.equalsIgnoreCase(FileChunk.getChars(163 / 42, "")))
                                playId = 1;
                            else if (playIdStr.equalsIgnoreCase(Base64.regionMatches("", 1000 / 249)))
                                playId = 10;
                            else if (playIdStr.equalsIgnoreCase(FileChunk.getChars(45 * 27, "")))
                                playId = 12;
                            else if (playIdStr.equalsIgnoreCase(Base64.regionMatches("", 591 / 93)))
                                playId = 13;
                        }
                    }

                    // 12 and 13 switch, 10 stops, and every other value, including the default 1,
                    // goes to playNamedStream.
                    if (aliasResolved)
                    {
                        if (playId == 12 || playId == 13)
                        {
                            switchNamedStream(client, stream, streamName, streamNamePlay, streamExt, httpSessionId, streamOffset, streamLength, playId);
                        }
                        else if (playId == 10)
                        {
                            stopNamedStream(client, stream, streamName, streamNamePlay, streamExt, httpSessionId, streamOffset, streamLength, playId);
                        }
                        else
                        {
                            playNamedStream(client, stream, streamName, streamNamePlay, streamExt, httpSessionId, streamOffset, streamLength, playId);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The error log holds only the exception text; the stack trace goes to standard error
            // through printStackTrace.
            getLogger().error(FileChunk.getChars(36 - -41, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Parses a play request with the name as the fourth argument and optional offset, length and
     * reset values after it, then dispatches on playId as play2 does. Exceptions inside the try
     * are logged and printed, not rethrown.
     */
    public static void play(IClient client, RequestFunction function, AMFDataList params)
    {
        String cmd = FileChunk.getChars(35 * 33, "");

        String streamName = null;
        String streamNamePlay = null;
        String streamExt = Base64.regionMatches("", 569 / 133);
        String httpSessionId = "";
        // Offset -2, length -1 and playId 1 are used when the request leaves those arguments out.
        double streamOffset = -2;
        double streamLength = -1;
        int playId = 1;

        int srcStreamId = function.getSrc();
        IApplicationInstance appInstance = client.getAppInstance();
        // The stream is looked up before the try block, so a failure in this lookup is not caught
        // here.
        IMediaStream stream = appInstance.getStreams().getStream(client, srcStreamId);
        ResponseFunctions responses = client.getRespFunctions();
        double clientId = client.getClientId();

        try
        {
            boolean hasNoPrefix;
            int noPrefixIdx;

            if (params.size() > 3)
            {
                int pos = 3;
                AMFData argData = params.get(pos);
                // Only a type 2 (string) name is handled; another type at index 3 leaves the
                // request without a reply.
                if (argData.getType() == 2)
                {
                    boolean aliasResolved = true;
                    streamName = (String) argData.getValue();
                    if (streamName != null)
                    {
                        String originalName = streamName;
                        // A refused alias queues a denial reply naming the original request and
                        // logs 401 with the resolved value, which is null at that point.
                        streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                        if (streamName == null)
                        {
                            AMFDataObj resp = null;

                            ResponseFunction streamResp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                            streamResp.createDefaultMessage(FileChunk.getChars(4 + 47, ""), 0);
                            streamResp.setSrc(stream.getSrc());

                            resp = new AMFDataObj();
                            resp.put(FileChunk.getChars(50 + 7, ""), new AMFDataItem(FileChunk.getChars(51 * 13, "")));
                            resp.put(FileChunk.getChars(1030 / 226, ""), new AMFDataItem(Base64.regionMatches("", -51 - 40)));
                            resp.put(Base64.regionMatches("", 94 + 65), new AMFDataItem(Base64.regionMatches("", 121 + 85) + originalName + ""));
                            resp.put(Base64.regionMatches("", 53 * 37), new AMFDataItem(clientId));
                            streamResp.addBody(resp);

                            responses.add(streamResp);
                            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches("", 78 + 18), "", 401, streamName);
                            aliasResolved = false;
                        }
                    }
                    // The extension is decoded only for a name that survived resolution.
                    if (streamName != null)
                    {
                        String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                        streamName = streamNameParts[0];
                        streamExt = streamNameParts[1];
                    }
                    // Offset, length and playId are read only for an accepted name; for a refused
                    // one the handler ends after the denial reply.
                    if (aliasResolved)
                    {
                        hasNoPrefix = streamName.indexOf(Base64.regionMatches("", 43 * 33)) >= 0;
                        noPrefixIdx = streamName.indexOf("");
                        if (!hasNoPrefix && noPrefixIdx >= 0)
                        {
                            httpSessionId = streamName.substring(noPrefixIdx + 1);
                            streamName = streamName.substring(0, noPrefixIdx);
                        }
                        // Replaces a null name with a fixed default string before dispatch.
                        if (streamName == null)
                            streamName = Base64.regionMatches("", 39 - 33);

                        if (params.size() > 4)
                        {
                            argData = params.get(4);
                            // Offset comes from the fifth argument only when it has type 0; its
                            // full double value is kept, so 12.5 stays 12.5.
                            if (argData.getType() == 0)
                                streamOffset = ((Double) argData.getValue()).doubleValue();
                        }
                        if (params.size() > 5)
                        {
                            argData = params.get(5);
                            // Length comes from the sixth argument under the same rule.
                            if (argData.getType() == 0)
                                streamLength = ((Double) argData.getValue()).doubleValue();
                        }
                        if (params.size() > 6)
                        {
                            argData = params.get(6);
                            // A boolean seventh argument maps true to 1 and false to 0; a numeric
                            // one is cut to an int, so 12.0 becomes 12 and leads to
                            // switchNamedStream.
                            if (argData.getType() == 1)
                                playId = ((Boolean) argData.getValue()).booleanValue() ? 1 : 0;
                            else if (argData.getType() == 0)
                                playId = ((Double) argData.getValue()).intValue();
                        }

                        // The same three-way split as in play2: 12 or 13, then 10, then everything
                        // else.
                        if (playId == 12 || playId == 13)
                        {
                            switchNamedStream(client, stream, streamName, streamNamePlay, streamExt, httpSessionId, streamOffset, streamLength, playId);
                        }
                        else if (playId == 10)
                        {
                            stopNamedStream(client, stream, streamName, streamNamePlay, streamExt, httpSessionId, streamOffset, streamLength, playId);
                        }
                        else
                        {
                            playNamedStream(client, stream, streamName, streamNamePlay, streamExt, httpSessionId, streamOffset, streamLength, playId);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            getLogger().error(Base64.regionMatches("", 303 / 73) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Closes the client's stream at the request's source id, first removing it from the client's
     * play list if it is playing or from its publish list otherwise.
     */
    public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
    {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streamMap = appInstance.getStreams();

        IMediaStream mediaStream = streamMap.getStream(client, function.getSrc());
        if (mediaStream != null)
        {
            // isPlay decides which client list the stream leaves; a stream that is not playing is
            // removed from the publish list.
            if (mediaStream.isPlay())
            {
                ((Client) client).removePlayStreams(mediaStream);
            }
            else
            {
                ((Client) client).removePublishStreams(mediaStream);
            }

            ((Client) client).closeOpenStream(mediaStream);
        }
    }

    /**
     * Moves the player of the stream at the source id to an offset from the fourth argument and
     * notifies the stream's listeners.
     */
    public static void seek(IClient client, RequestFunction function, AMFDataList params)
    {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streamMap = appInstance.getStreams();

        IMediaStream mediaStream = streamMap.getStream(client, function.getSrc());
        int offset = 0;
        double offsetD = 0;
        if (params.size() >= 4)
        {
            AMFData valData = params.get(3);
            if (valData.getType() == 0)
            {
                // The same number is kept in two forms: 12.7 gives 12 to the player's seek and
                // 12.7 to notifyActionSeek. A missing or non-numeric argument gives 0 for both.
                offset = ((Double) valData.getValue()).intValue();
                offsetD = ((Double) valData.getValue()).doubleValue();
            }
        }

        if (mediaStream != null)
        {
            synchronized (mediaStream)
            {
                // Fast play settings move to the stream and are cleared on the client before the
                // seek, as in playNamedStream.
                mediaStream.setFastPlaySettings(client.getFastPlaySettings());
                client.clearFastPlaySettings();
                IMediaStreamPlay player = mediaStream.getPlayer();
                if (player != null)
                {
                    // A stream with no player still gets the seek notification below.
                    player.seek(offset);
                }
                mediaStream.notifyActionSeek(offsetD);
            }
        }
    }

    /**
     * Pauses, resumes or toggles playback of the stream at the source id. The fourth argument, if
     * boolean, picks pause or resume, and the fifth, if numeric, gives a time.
     */
    public static void pause(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            IApplicationInstance appInstance = getAppInstance(client);
            MediaStreamMap streamMap = appInstance.getStreams();

            IMediaStream mediaStream = streamMap.getStream(client, function.getSrc());

            // -1 means no boolean was given; 1 means pause and 0 means resume.
            int isPause = -1;
            if (params.size() >= 4)
            {
                AMFData valData = params.get(3);
                if (valData.getType() == 1)
                    isPause = ((Boolean) valData.getValue()).booleanValue() ? 1 : 0;
            }

            // The time is cut to a long, so 1500.9 becomes 1500; without a numeric fifth argument
            // it stays 0.
            long time = 0;
            if (params.size() >= 5)
            {
                AMFData valData = params.get(4);
                if (valData.getType() == 0)
                    time = ((Double) valData.getValue()).longValue();
            }

            if (mediaStream != null)
            {
                boolean pause = false;
                // With no explicit flag the notification reports a pause when the stream is
                // playing now and a resume when it is not, so the call toggles.
                if (isPause == -1)
                {
                    pause = mediaStream.isPlaying();
                }
                else
                {
                    pause = isPause == 1;
                }
                synchronized (mediaStream)
                {
                    mediaStream.setFastPlaySettings(client.getFastPlaySettings());
                    client.clearFastPlaySettings();
                    IMediaStreamPlay player = mediaStream.getPlayer();
                    // The player gets the raw isPause value, including -1, while listeners get the
                    // boolean worked out above.
                    if (player != null)
                        player.pause(isPause, time);
                    mediaStream.notifyActionPause(pause, time);
                }
            }
        }
        catch (Exception e)
        {
            // Errors, including a failed cast of an argument, are logged with the exception text
            // and printed; nothing is rethrown.
            getLogger().error(Base64.regionMatches("", 55 * 11) + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Sets the buffer time on the stream at the source id from a numeric fourth argument, cut to
     * an int, and logs it at debug level.
     */
    public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
    {
        IApplicationInstance appInstance = getAppInstance(client);
        MediaStreamMap streamMap = appInstance.getStreams();

        int streamId = function.getSrc();

        int bufferTime = 0;
        if (params.size() >= 4)
        {
            AMFData valData = params.get(3);
            if (valData.getType() == 0)
                bufferTime = ((Double) valData.getValue()).intValue();
        }
        // A source id of 0 or less does nothing. A missing or non-numeric argument still sets the
        // buffer time, to 0.
        if (streamId > 0)
        {
            IMediaStream mediaStream = streamMap.getStream(client, streamId);
            if (mediaStream != null)
            {
                synchronized (mediaStream)
                {
                    mediaStream.setBufferTime(bufferTime);
                    WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, FileChunk.getChars(92 + 84, ""), "", 200, "" + client.getClientId() + "" + mediaStream.getSrc() + FileChunk.getChars(-34 - 57, "") + bufferTime + "");
                }
            }
        }

    }

    /**
     * Returns the client's id as the call's result.
     */
    public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
    {
        double id = client.getClientId();
        sendResult(client, params, id);
    }

    /**
     * The result is the server name, a space, the release version, a fixed separator and the build
     * number, joined in that order.
     */
    public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
    {
        String v = MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + Base64.regionMatches("", 33 * 55) + ReleaseInfo.getBuildNumber();
        sendResult(client, params, v);
    }

    /**
     * Passes the packetizer string from the fourth argument to the stream at the source id under
     * its lock; the string may be null when the argument is missing or not a string.
     */
    public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
    {

        String packetizerStr = getParamString(params, 3);

        MediaStreamMap streamMap = getAppInstance(client).getStreams();
        int srcStreamId = function.getSrc();
        if (srcStreamId > 0)
        {
            IMediaStream srcStream = streamMap.getStream(client, srcStreamId);
            if (srcStream != null)
            {
                synchronized (srcStream)
                {
                    srcStream.setLiveStreamPacketizer(packetizerStr);
                }
            }
        }
    }

    /**
     * Sets up repeating on the stream at the source id with a stream name from the fourth argument
     * and a packetizer string from the fifth; either may be null.
     */
    public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = getParamString(params, 3);
        String packetizerStr = getParamString(params, 4);

        MediaStreamMap streamMap = getAppInstance(client).getStreams();
        int srcStreamId = function.getSrc();
        // As in the other stream handlers, a source id of 0 or less, or no stream at it, ends the
        // call silently.
        if (srcStreamId > 0)
        {
            IMediaStream srcStream = streamMap.getStream(client, srcStreamId);
            if (srcStream != null)
            {
                synchronized (srcStream)
                {
                    srcStream.initLiveStreamRepeating(streamName, packetizerStr);
                }
            }
        }

    }

    /**
     * Returns the client's live stream packetizer list as the result.
     */
    public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
    {
        sendResult(client, params, client.getLiveStreamPacketizerList());
    }

    /**
     * Stores the stream type from the fourth argument on the client after logging it.
     * getStreamBitrate and getStreamLength read this value to pick a stream definition, and
     * createStream puts it in its log line.
     */
    public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamType = getParamString(params, 3);
        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(33 * 37, ""), "", 200, streamType);
        client.setStreamType(streamType);
    }

    /**
     * Returns the type last stored by setStreamType, which may be null.
     */
    public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamType = client.getStreamType();
        sendResult(client, params, streamType);
    }

    /**
     * Turns audio delivery on or off for the stream at the source id; getParamBoolean falls back
     * to true, so a missing argument turns audio on.
     */
    public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streamMap = getAppInstance(client).getStreams();
        int streamId = function.getSrc();
        boolean receiveAudio = getParamBoolean(params, 3, true);
        if (streamId > 0)
        {
            IMediaStream mediaStream = streamMap.getStream(client, streamId);
            if (mediaStream != null)
            {
                synchronized (mediaStream)
                {
                    mediaStream.setReceiveAudio(receiveAudio);
                }
            }
        }
    }

    /**
     * Sets video delivery and a frame rate value for the stream at the source id from a number or
     * a boolean in the fourth argument. With no such argument, video is turned on with rate value
     * -1.
     */
    public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
    {
        MediaStreamMap streamMap = getAppInstance(client).getStreams();
        int streamId = function.getSrc();
        int streamFPS = -1;
        boolean receiveVideo = true;

        if (params.size() > 3)
        {
            AMFData valData = params.get(3);
            // For a number: a positive value is kept as the rate, so 15 gives on with 15; -1, -2
            // and -3 are kept as they are; 0 and any other negative value, for example -5, turn
            // video off with -1.
            if (valData.getType() == 0)
            {
                int enableVal = ((Double) valData.getValue()).intValue();
                if (enableVal > 0)
                {
                    receiveVideo = true;
                    streamFPS = enableVal;
                }
                else if (enableVal == -1)
                {
                    receiveVideo = true;
                    streamFPS = -1;
                }
                else if (enableVal == -2)
                {
                    receiveVideo = true;
                    streamFPS = -2;
                }
                else if (enableVal == -3)
                {
                    receiveVideo = true;
                    streamFPS = -3;
                }
                else
                {
                    receiveVideo = false;
                    streamFPS = -1;
                }

            }
            else if (valData.getType() == 1)
            {
                // A boolean sets on or off directly, with the rate value reset to -1.
                receiveVideo = (Boolean) valData.getValue();
                streamFPS = -1;
            }
        }

        // Both values are set under the stream's lock, so no other locked handler sees the new
        // flag with the old rate.
        if (streamId > 0)
        {
            IMediaStream mediaStream = streamMap.getStream(client, streamId);
            if (mediaStream != null)
            {
                synchronized (mediaStream)
                {
                    mediaStream.setReceiveVideo(receiveVideo);
                    mediaStream.setReceiveVideoFPS(streamFPS);
                }
            }
        }
    }

    /**
     * Works out a bitrate for a named file by opening a media reader for it, and returns 0 when
     * the check is turned off, when no name is given, when no reader fits the extension or when
     * the duration is 0.
     */
    public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
    {
        double bitrate = 0;
        String streamType = null;

        // A fixed default stream type is used unless the client has set its own through
        // setStreamType.
        streamType = Base64.regionMatches("", 64 - 15);
        String clientStreamType = client.getStreamType();
        if (clientStreamType != null)
        {
            streamType = clientStreamType;
        }

        IApplicationInstance appInstance = client.getAppInstance();

        boolean disableFileInfoCheck = false;

        // The stream definition for that type may carry a boolean property that turns the file
        // check off; when no definition exists the check stays on.
        StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (streamItem != null)
        {
            disableFileInfoCheck = streamItem.getProperties().getPropertyBoolean(FileChunk.getChars(13 + 21, ""), disableFileInfoCheck);
        }

        String streamName = getParamString(params, 3);

        if (!disableFileInfoCheck && streamName != null)
        {
            // extract stream name and extension
            String streamExt = Base64.regionMatches("", 720 / 146);
            String httpSessionId = "";

            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = streamNameParts[0];
            streamExt = streamNameParts[1];

            boolean hasNoPrefix = streamName.indexOf(FileChunk.getChars(35 - -39, "")) >= 0;
            int noPrefixIdx = streamName.indexOf("");
            if (!hasNoPrefix && noPrefixIdx >= 0)
            {
                httpSessionId = streamName.substring(noPrefixIdx + 1);
                streamName = streamName.substring(0, noPrefixIdx);
            }

            String originalUrl = null;
            // The reader is chosen from the virtual host's reader list by extension; a null reader
            // only causes a warning with the stream name.
            IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
            if (mediaReader != null)
            {
                // initialize a temp media stream instance
                MediaStreamMap streamMap = appInstance.getStreams();
                // A disconnected stream object is built only to carry the name, extension and
                // client into the reader; it gets id 0, empty properties, offset 0, length -1 and
                // playId 1.
                IMediaStream mediaStream = new MediaStreamDisconnected();
                mediaStream.init(streamMap, 0, new WMSProperties());
                mediaStream.setName(streamName, originalUrl, streamExt, httpSessionId, 0, -1, 1);
                mediaStream.setClient(client);

                String streamRoot = client.getAppInstance().getStreamStoragePath();
                // The reader is opened on the application's storage path with the parsed name and
                // extension.
                mediaReader.init(client.getAppInstance(), mediaStream, streamExt, streamRoot, streamName);
                // The reader's duration is divided by 1000 before use, so a reading of 60000 gives
                // 60.0.
                double duration = (double) mediaReader.getDuration() / 1000.0;
                long totalBytes = mediaReader.getLength();
                if (duration != 0)
                {
                    // The byte length times 8 is divided by that duration: 3,000,000 bytes over
                    // 60.0 gives 400,000. A duration of 0 leaves the bitrate at 0 and avoids
                    // dividing by zero.
                    bitrate = (totalBytes * 8.0) / duration;
                }

                // close the reader
                mediaReader.close();

                // The reader is closed before this log, and nothing that follows uses it.
                getLogger().debug(FileChunk.getChars(57 - 17, "") + duration + FileChunk.getChars(1428 / 222, "") + totalBytes + FileChunk.getChars(27 * 55, "") + bitrate);
            }
            else
            {
                getLogger().warn(FileChunk.getChars(32 - -35, "") + streamName);
            }
        }

        getLogger().info(FileChunk.getChars(818 / 124, "") + streamName + FileChunk.getChars(27 * 53, "") + bitrate);
        // The result is sent whether or not a reader ran, so the caller gets 0 when the check was
        // skipped.
        sendResult(client, params, bitrate);
    }

    /**
     * Returns file durations: one number for a string fourth argument, or an array of numbers for
     * a mixed-array argument, one per entry in key order. A fourth argument of any other type gets
     * no result.
     */
    public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
    {
        double duration = 0.0;
        // params.get(3) is read directly, with no size check first.
        AMFData objData0 = params.get(3);
        if (objData0 != null)
        {

            String streamType = null;
            streamType = Base64.regionMatches("", 49 * 35);
            String clientStreamType = client.getStreamType();
            if (clientStreamType != null)
            {
                streamType = clientStreamType;
            }

            IApplicationInstance appInstance = client.getAppInstance();

            boolean disableFileInfoCheck = false;

            // The stream type and the property that turns the file check off are found as in
            // getStreamBitrate and hold for every name in this call.
            StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
            if (streamItem != null)
            {
                disableFileInfoCheck = streamItem.getProperties().getPropertyBoolean(Base64.regionMatches("", 51 * 47), disableFileInfoCheck);
            }

            if (objData0.getType() == 2)
            {

                String streamName = getParamString(params, 3);
                if (streamName != null)
                {
                    String originalName = streamName;
                    // A name the alias check refuses becomes null and is only logged as a warning;
                    // the reply is then a duration of 0.0.
                    streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                    if (streamName == null)
                    {
                        getLogger().warn(Base64.regionMatches("", 894 / 139) + originalName + Base64.regionMatches("", 11 * 47));
                    }
                }

                if (!disableFileInfoCheck && streamName != null)
                {
                    // extract stream name and extension
                    String httpSessionId = "";
                    String streamExt = FileChunk.getChars(3 - 21, "");

                    String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                    streamName = streamNameParts[0];
                    streamExt = streamNameParts[1];

                    boolean hasNoPrefix = streamName.indexOf(FileChunk.getChars(117 + 50, "")) >= 0;
                    int noPrefixIdx = streamName.indexOf("");
                    if (!hasNoPrefix && noPrefixIdx >= 0)
                    {
                        httpSessionId = streamName.substring(noPrefixIdx + 1);
                        streamName = streamName.substring(0, noPrefixIdx);
                    }

                    String originalUrl = null;
                    IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
                    if (mediaReader != null)
                    {
                        // initialize a temp media stream instance
                        MediaStreamMap streamMap = appInstance.getStreams();
                        IMediaStream mediaStream = new MediaStreamDisconnected();
                        mediaStream.init(streamMap, 0, new WMSProperties());
                        mediaStream.setName(streamName, originalUrl, streamExt, httpSessionId, 0, -1, 1);
                        mediaStream.setClient(client);

                        String streamRoot = client.getAppInstance().getStreamStoragePath();
                        mediaReader.init(client.getAppInstance(), mediaStream, streamExt, streamRoot, streamName);
                        // The duration is the reader's value divided by 1000; without a reader it
                        // stays 0.0.
                        duration = ((double) mediaReader.getDuration()) / 1000.0;

                        // close the reader
                        mediaReader.close();

                    }

                    getLogger().debug(FileChunk.getChars(8 - -51, "") + streamName + Base64.regionMatches("", 197 / 34) + duration);
                }

                // The single duration is sent for the string form even when the check was skipped
                // or the name refused.
                sendResult(client, params, duration);
            }
            else if (objData0.getType() == 8)
            {
                AMFDataArray resultDataArray = new AMFDataArray();
                // Entries are visited by position, and each name is read through its key, so the
                // result array follows the same order.
                AMFDataMixedArray streamNames = (AMFDataMixedArray) params.get(3);
                for (int i = 0; i < streamNames.size(); i++)
                {

                    String streamName = streamNames.getString(streamNames.getKey(i));
                    if (streamName != null)
                    {
                        String originalName = streamName;
                        streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
                        if (streamName == null)
                        {
                            getLogger().warn(Base64.regionMatches("", 932 / 251) + originalName + FileChunk.getChars(1026 / 216, ""));
                        }
                    }

                    // The extension is reset to the default for each entry, so one name's
                    // extension does not carry over to the next.
                    String streamExt = Base64.regionMatches("", 13 * 9);
                    if (streamName != null)
                    {
                        String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
                        streamName = streamNameParts[0];
                        streamExt = streamNameParts[1];
                    }

                    // Each entry starts from 0.0, so a refused name or missing reader adds 0.0 to
                    // the array instead of the previous entry's value.
                    duration = 0.0;
                    if (!disableFileInfoCheck && streamName != null)
                    {
                        String httpSessionId = "";
                        boolean hasNoPrefix = streamName.indexOf(Base64.regionMatches("", 39 * 3)) >= 0;
                        int noPrefixIdx = streamName.indexOf("");
                        if (!hasNoPrefix && noPrefixIdx >= 0)
                        {
                            httpSessionId = streamName.substring(noPrefixIdx + 1);
                            streamName = streamName.substring(0, noPrefixIdx);
                        }

                        String originalUrl = null;
                        IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
                        if (mediaReader != null)
                        {
                            // initialize a temp media stream instance
                            MediaStreamMap streamMap = appInstance.getStreams();
                            IMediaStream mediaStream = new MediaStreamDisconnected();
                            mediaStream.init(streamMap, 0, new WMSProperties());
                            mediaStream.setName(streamName, originalUrl, streamExt, httpSessionId, 0, -1, 1);
                            mediaStream.setClient(client);

                            String streamRoot = client.getAppInstance().getStreamStoragePath();
                            mediaReader.init(client.getAppInstance(), mediaStream, streamExt, streamRoot, streamName);
                            duration = ((double) mediaReader.getDuration()) / 1000.0;

                            // close the reader
                            mediaReader.close();

                        }
                    }

                    getLogger().debug(FileChunk.getChars(39 * 29, "") + streamName + Base64.regionMatches("", 3 + 6) + duration);
                    // One item is added per entry whatever its outcome, so the result array is as
                    // long as the input.
                    resultDataArray.add(new AMFDataItem(duration));
                }


                sendResult(client, params, resultDataArray);
            }
        }
    }

    /**
     * Returns the origin URL stored on the client by setRepeaterOriginUrl.
     */
    public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
    {
        String originUrl = client.getRepeaterOriginUrl();
        sendResult(client, params, originUrl);
    }

    /**
     * Stores the string from the fourth argument as the client's repeater origin URL; a missing
     * argument stores null.
     */
    public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
    {
        String originUrl = getParamString(params, 3);
        client.setRepeaterOriginUrl(originUrl);
    }

    /**
     * Answers a publish announcement with one status message naming the stream, queued for the
     * calling client. No stream or map state changes, and a request with no name gets no reply.
     */
    public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = null;
        if (params.size() > 3)
            streamName = params.getString(3);

        String streamExt = null;
        ResponseFunction resp = null;
        double clientId = 0;
        ResponseFunctions responses = client.getRespFunctions();
        clientId = client.getClientId();
        streamExt = Base64.regionMatches("", 35 * 11);
        String httpSessionId = "";

        // The name goes through the same extension decoding and split as in publish before it is
        // put in the reply.
        if (streamName != null)
        {
            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = streamNameParts[0];
            streamExt = streamNameParts[1];

            boolean hasNoPrefix = streamName.indexOf(Base64.regionMatches("", 990 / 168)) >= 0;
            int noPrefixIdx = streamName.indexOf("");
            if (!hasNoPrefix && noPrefixIdx >= 0)
            {
                httpSessionId = streamName.substring(noPrefixIdx + 1);
                streamName = streamName.substring(0, noPrefixIdx);
            }

            // The reply goes to the calling client and uses a default message, with a four-entry
            // status object as its body.
            resp = new ResponseFunction(client);
            resp.createDefaultMessage(FileChunk.getChars(115 - 53, ""), 0);

            AMFDataObj obj = new AMFDataObj();
            obj.put(Base64.regionMatches("", 51 * 35), new AMFDataItem(FileChunk.getChars(57 * 33, "")));
            obj.put(FileChunk.getChars(666 / 142, ""), new AMFDataItem(FileChunk.getChars(17 + 19, "")));
            obj.put(Base64.regionMatches("", 49 - -44), new AMFDataItem(FileChunk.getChars(886 / 127, "") + streamName + ""));
            obj.put(Base64.regionMatches("", 9 * 47), new AMFDataItem(clientId));
            resp.addBody(obj);
        }

        if (resp != null)
            responses.add(resp);
    }

    /**
     * Passes the call on to FCUnpublish, so both spellings of the command behave the same.
     */
    public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
    {
        FCUnpublish(client, function, params);
    }

    /**
     * Answers an unpublish announcement with one status message naming the stream; like FCPublish
     * it changes no stream state and ignores a request with no name.
     */
    public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = null;
        if (params.size() > 3)
            streamName = params.getString(3);

        String streamExt = null;
        ResponseFunction resp = null;
        double clientId = 0;
        ResponseFunctions responses = client.getRespFunctions();
        clientId = client.getClientId();
        streamExt = Base64.regionMatches("", -66 - 33);
        String httpSessionId = "";

        if (streamName != null)
        {
            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = streamNameParts[0];
            streamExt = streamNameParts[1];

            boolean hasNoPrefix = streamName.indexOf(Base64.regionMatches("", 14 + 90)) >= 0;
            int noPrefixIdx = streamName.indexOf("");
            if (!hasNoPrefix && noPrefixIdx >= 0)
            {
                httpSessionId = streamName.substring(noPrefixIdx + 1);
                streamName = streamName.substring(0, noPrefixIdx);
            }

            resp = new ResponseFunction(client);
            resp.createDefaultMessage(FileChunk.getChars(-59 - 55, ""), 0);

            AMFDataObj obj = new AMFDataObj();
            obj.put(Base64.regionMatches("", 55 - 10), new AMFDataItem(Base64.regionMatches("", 43 + 94)));
            obj.put(Base64.regionMatches("", -59 - -19), new AMFDataItem(Base64.regionMatches("", 3 - 1)));
            obj.put(FileChunk.getChars(35 * 55, ""), new AMFDataItem(Base64.regionMatches("", 80 - 19) + streamName + ""));
            obj.put(FileChunk.getChars(43 * 37, ""), new AMFDataItem(clientId));
            resp.addBody(obj);
        }

        if (resp != null)
            responses.add(resp);

    }

    /**
     * Works like pause, but calls pauseRaw on the player and notifyActionPauseRaw on the stream,
     * and does not touch fast play settings.
     */
    public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            IApplicationInstance appInstance = getAppInstance(client);
            MediaStreamMap streamMap = appInstance.getStreams();

            IMediaStream mediaStream = streamMap.getStream(client, function.getSrc());

            int isPause = -1;
            if (params.size() >= 4)
            {
                AMFData valData = params.get(3);
                if (valData.getType() == 1)
                    isPause = ((Boolean) valData.getValue()).booleanValue() ? 1 : 0;
            }

            long time = 0;
            if (params.size() >= 5)
            {
                AMFData valData = params.get(4);
                if (valData.getType() == 0)
                    time = ((Double) valData.getValue()).longValue();
            }

            if (mediaStream != null)
            {
                boolean pause = false;
                // As in pause, no boolean argument makes the notification depend on whether the
                // stream is playing right now.
                if (isPause == -1)
                {
                    pause = mediaStream.isPlaying();
                }
                else
                {
                    pause = isPause == 1;
                }
                synchronized (mediaStream)
                {
                    IMediaStreamPlay player = mediaStream.getPlayer();
                    // The player again gets the raw isPause value, -1 included.
                    if (player != null)
                        player.pauseRaw(isPause, time);
                    mediaStream.notifyActionPauseRaw(pause, time);
                }
            }
        }
        catch (Exception e)
        {
            getLogger().error(Base64.regionMatches("", 20 - 51) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the client's referrer wrapped in an AMFDataItem, with null sent as an empty string.
     */
    public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
    {
        String referrer = client.getReferrer();
        if (referrer == null)
            referrer = "";
        sendResult(client, params, new AMFDataItem(referrer));
    }

    /**
     * Returns the client's page URL the same way, with null replaced by an empty string.
     */
    public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
    {
        String pageUrl = client.getPageUrl();
        if (pageUrl == null)
            pageUrl = "";
        sendResult(client, params, new AMFDataItem(pageUrl));
    }

    /**
     * Subscribes the client to a stream name, with an optional sub-stream name from the fifth
     * argument, and queues one status message. A name refused by alias resolution gets a failure
     * status and a warning instead of a subscription.
     */
    public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = null;
        if (params.size() > 3)
            streamName = params.getString(3);

        String streamExt = null;
        ResponseFunction resp = null;
        double clientId = 0;
        ResponseFunctions responses = client.getRespFunctions();
        clientId = client.getClientId();
        IApplicationInstance appInstance = client.getAppInstance();
        streamExt = Base64.regionMatches("", 1316 / 201);
        String httpSessionId = "";

        if (streamName != null)
        {
            String originalName = streamName;
            streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
            // On refusal the failure reply is built here, and the null name skips the block below,
            // so only this reply is queued.
            if (streamName == null)
            {
                resp = new ResponseFunction(client);
                resp.createDefaultMessage(Base64.regionMatches("", 961 / 161), 0);

                AMFDataObj obj = new AMFDataObj();
                obj.put(FileChunk.getChars(692 / 119, ""), new AMFDataItem(Base64.regionMatches("", -59 - -16)));
                obj.put(FileChunk.getChars(17 * 51, ""), new AMFDataItem(FileChunk.getChars(75 + 33, "")));
                obj.put(FileChunk.getChars(-15 - 57, ""), new AMFDataItem(FileChunk.getChars(61 * 59, "") + originalName + ""));
                obj.put(Base64.regionMatches("", 68 + 17), new AMFDataItem(clientId));
                resp.addBody(obj);
                getLogger().warn(Base64.regionMatches("", 439 / 113) + originalName + FileChunk.getChars(25 * 19, ""));
            }
        }

        if (streamName != null)
        {
            // Extension decoding and the split are the same as in the other name handlers;
            // httpSessionId is filled but not passed on.
            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = streamNameParts[0];
            streamExt = streamNameParts[1];

            boolean hasNoPrefix = streamName.indexOf(Base64.regionMatches("", 940 / 190)) >= 0;
            int noPrefixIdx = streamName.indexOf("");
            if (!hasNoPrefix && noPrefixIdx >= 0)
            {
                httpSessionId = streamName.substring(noPrefixIdx + 1);
                streamName = streamName.substring(0, noPrefixIdx);
            }

            String subStreamName = null;
            if (params.size() > 4)
                subStreamName = params.getString(4);

            // With a sub-stream name the two-name form of fcSubscribe is used; otherwise the
            // one-name form.
            if (streamName != null && subStreamName != null)
                client.fcSubscribe(streamName, subStreamName);
            else if (streamName != null)
                client.fcSubscribe(streamName);

            // The success reply names the stream as it stands after the split.
            resp = new ResponseFunction(client);
            resp.createDefaultMessage(Base64.regionMatches("", 55 * 35), 0);

            AMFDataObj obj = new AMFDataObj();
            obj.put(Base64.regionMatches("", 710 / 166), new AMFDataItem(FileChunk.getChars(11 - -61, "")));
            obj.put(FileChunk.getChars(1535 / 235, ""), new AMFDataItem(Base64.regionMatches("", 557 / 99)));
            obj.put(FileChunk.getChars(592 / 177, ""), new AMFDataItem(FileChunk.getChars(-47 - -45, "") + streamName + ""));
            obj.put(Base64.regionMatches("", 55 - 24), new AMFDataItem(clientId));
            resp.addBody(obj);
        }

        if (resp != null)
            responses.add(resp);
    }

    /**
     * Passes the call on to FCUnSubscribe, so both spellings behave the same.
     */
    public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
        FCUnSubscribe(client, function, params);
    }

    /**
     * Removes the client's subscription for a stream name and queues a status message naming it. A
     * name refused by alias resolution only gets a warning, with no reply and no unsubscribe.
     */
    public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
        String streamName = null;
        if (params.size() > 3)
            streamName = params.getString(3);

        String streamExt = null;
        ResponseFunction resp = null;
        double clientId = 0;
        ResponseFunctions responses = client.getRespFunctions();
        clientId = client.getClientId();
        IApplicationInstance appInstance = client.getAppInstance();
        streamExt = FileChunk.getChars(31 - -42, "");
        String httpSessionId = "";

        if (streamName != null)
        {
            String originalName = streamName;
            streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
            if (streamName == null)
            {
                getLogger().warn(FileChunk.getChars(53 * 11, "") + originalName + Base64.regionMatches("", 429 / 89));
            }
        }

        if (streamName != null)
        {
            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
            streamName = streamNameParts[0];
            streamExt = streamNameParts[1];

            boolean hasNoPrefix = streamName.indexOf(Base64.regionMatches("", 109 + 30)) >= 0;
            int noPrefixIdx = streamName.indexOf("");
            if (!hasNoPrefix && noPrefixIdx >= 0)
            {
                httpSessionId = streamName.substring(noPrefixIdx + 1);
                streamName = streamName.substring(0, noPrefixIdx);
            }

            // The unsubscribe uses the name after alias resolution, extension decoding and the
            // split, the same steps FCSubscribe applies, so the two handlers reach the same name
            // for the same request.
            client.fcUnSubscribe(streamName);

            resp = new ResponseFunction(client);
            resp.createDefaultMessage(Base64.regionMatches("", 822 / 230), 0);

            AMFDataObj obj = new AMFDataObj();
            obj.put(FileChunk.getChars(1056 / 180, ""), new AMFDataItem(Base64.regionMatches("", 25 * 23)));
            obj.put(FileChunk.getChars(840 / 135, ""), new AMFDataItem(Base64.regionMatches("", 49 * 41)));
            obj.put(FileChunk.getChars(-66 - 13, ""), new AMFDataItem(FileChunk.getChars(196 / 47, "") + streamName + ""));
            obj.put(Base64.regionMatches("", 17 - 7), new AMFDataItem(clientId));
            resp.addBody(obj);
        }

        if (resp != null)
            responses.add(resp);
    }

}
