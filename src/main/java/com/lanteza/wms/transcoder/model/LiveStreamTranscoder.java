/*
 * Wraps the transcoding of one live stream. The constructor runs a license check; init then
 * resolves and loads a transcoding template, reads tuning properties and initializes a
 * TranscoderSession and a TranscoderStream. After that, packet, metadata, reset, close and
 * shutdown calls pass through to those two objects, and packets and metadata reach the session
 * only while the LicenseHolder reports valid. A synchronized set of
 * ILiveStreamTranscoderActionNotify listeners hears each lifecycle step: every notify method
 * copies the set first, calls the listeners outside the lock, and logs and skips any listener that
 * throws. The static isTranscoderAvailable check compares system properties against expected
 * values and needs no instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

/**
 * Extends LiveStreamTranscoderBase, which supplies super.init, the properties field read in init,
 * and the getAppInstance and getStreamName used by getContextStr.
 */
public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{

    /**
     * There is one session and one stream object per transcoder, created with the instance and
     * never reassigned here. init hands each of them this transcoder and transcoderStream, and
     * close and shutdown act on both.
     */
    private TranscoderSession transcoderSession = new TranscoderSession();
    private TranscoderStream transcoderStream = new TranscoderStream();
    /**
     * Buffer counts default to one for decoding and two for encoding. init overwrites each only
     * when its property is present, because the current value is passed as the default.
     */
    private int videoDecodingBuffers = 1;
    private int videoEncodingBuffers = 2;
    private int audioDecodingBuffers = 1;
    private int audioEncodingBuffers = 2;
    /**
     * Defaults to 5000 and is exposed read-only through its getter, so within this class only the
     * property read in init can change it.
     */
    private long streamNameGroupDelayStartTimeout = 5000;
    /**
     * Packet sorting is on by default, with a buffer size of 750 and a flush interval of 75. Each
     * can be changed through its setter or by a property in init.
     */
    private boolean sortPackets = true;
    private int sortBufferSize = 750;
    private int sortFlushInterval = 75;
    /**
     * Both stay null until init copies them from the application's transcoder context. templateDir
     * is then rewritten by variable expansion, so getTemplateDir after init returns the expanded
     * path.
     */
    private String templateName = null;
    private String templateDir = null;
    /**
     * Every access is guarded by synchronizing on the set itself. Being a HashSet, it ignores a
     * listener that is already present and gives no fixed order for callbacks.
     */
    private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
    /**
     * The defaults are 29.97 and 80.0. Either can be overridden by a property in init or by its
     * setter.
     */
    private double sourceStreamFrameRate = 29.970000;
    private double sourceStreamMaxFrameRate = 80.000000;
    /**
     * Checked on every handlePacket and handleOnMetadata call; while it reports invalid, those
     * calls do nothing.
     */
    private LicenseHolder licenseHolder = new LicenseHolder();
    /**
     * init sets this to the stream it receives, and setStream can replace it later.
     */
    private IMediaStream stream = null;
    /**
     * Defaults to true; init and the setter can change it.
     */
    private boolean addTranscoderInfoToOnMetadata = true;

    /**
     * Runs the same check with the warning enabled.
     */
    public static boolean isTranscoderAvailable()
    {
        return isTranscoderAvailable(true);
    }

    public static boolean isTranscoderAvailable(boolean showWarning)
    {
        // Stays false unless both property values resolve and match below.
        boolean isTranscoderAvailable = false;
        // Both system property keys come from helper calls. The version has no fallback, so a
        // missing version property always makes the result false.
        String version = System.getProperty(Base64.regionMatches("", 3 * 51));
        String osName = System.getProperty(FileChunk.getChars(-24 - 4, ""));
        // When the OS property is absent, a name is chosen from the commons-lang OS flags. On any
        // OS outside those three families it stays null and the check fails.
        if (osName == null)
        {
            if (SystemUtils.IS_OS_WINDOWS)
                osName = FileChunk.getChars(49 * 47, "");
            else if (SystemUtils.IS_OS_LINUX)
                osName = FileChunk.getChars(-31 - -41, "");
            else if (SystemUtils.IS_OS_MAC_OSX)
                osName = FileChunk.getChars(745 / 148, "");
        }

        if (version != null && osName != null)
        {
            // Passes only when the OS name equals either of two accepted values and the version
            // equals one required value. Any other value on either side leaves the result false.
            if ((osName.equals(Base64.regionMatches("", 45 * 47)) || osName.equals(FileChunk.getChars(10 - 35, ""))) && version.equals(FileChunk.getChars(33 * 29, "")))
            {
                isTranscoderAvailable = true;
            }
        }

        // The warning includes both raw values, which may be null, so the log shows which side
        // failed. Like every warning in this class, it goes to the TranscoderSession logger.
        if (showWarning && !isTranscoderAvailable)
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
            logger.warn(Base64.regionMatches("", -21 - -63) + osName + Base64.regionMatches("", -17 - 14) + version);
        }
        return isTranscoderAvailable;
    }

    /**
     * Every way the license check can fail ends in a LicensingException, so a constructed instance
     * implies the check passed. Field initializers have already run when this body starts.
     */
    public LiveStreamTranscoder() throws LicensingException
    {
        try
        {
            // Reads values from the shared MediaStreamBase.sinfo map, turns the BigInteger value
            // into bytes and combines it with the String value through RTMPRequestAdapter.fS. The
            // resulting text is then searched for two required substrings.
            String save4 = (String) MediaStreamBase.sinfo.get("");
            String save6 = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), save4);
            // The first required substring is a sinfo value joined with a fixed string; if it is
            // absent, the check fails at once.
            if (save6.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.getChars(16 + 72, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(21 + 116))) < 0)
            {
            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(33 - 33)));
            }
            else
            {
                // The second required substring is checked only after the first one is found.
                if (save6.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches("", 5 + 9)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(138 + 5))) < 0)
            	{
            		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(41 - 41)));
            	}
            }
        }
        catch (Exception e)
        {
        	// Any exception raised during the check becomes a LicensingException with a fixed
        	// message, and the original exception is not attached, so callers cannot tell failure
        	// causes apart.
        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }


    }

    @Override
    public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderContext)
    {
        // Listeners hear onInitStart before the base class is initialized, so the event carries
        // init's own arguments.
        notifyInitStart(streamName, transcoderName, appInstance, transcoderContext);

        // Base initialization runs before the template and property steps below, which use the
        // inherited properties field.
        super.init(streamName, stream, transcoderName, appInstance, transcoderContext);

        this.stream = stream;

        // The template name and directory come from the application-level context, so each stream
        // in the application starts from the same values.
        LiveStreamTranscoderApplicationContext liveStreamTranscoderApplicationContext = appInstance.getTranscoderApplicationContext();
        this.templateName = liveStreamTranscoderApplicationContext.getTemplateName();
        this.templateDir = liveStreamTranscoderApplicationContext.getTemplateDir();

        IVHost vhost = appInstance.getVHost();

        // Offers four variables for expansion in the template directory: the vhost name, the vhost
        // home path, the application name and the application instance name. The keys come from
        // helper calls.
        Map<String, String> envMap = new HashMap<String, String>();
        envMap.put(Base64.regionMatches("", 25 * 45), vhost.getName());
        envMap.put(FileChunk.getChars(666 / 117, ""), vhost.getHomePath());
        envMap.put(FileChunk.getChars(29 * 33, ""), appInstance.getApplication().getName());
        envMap.put(Base64.regionMatches("", 587 / 141), appInstance.getName());
        this.templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(this.templateDir, envMap);

        // Listeners can still change templateName or templateDir through the setters at this
        // point, since both are read afterwards. A directory set here is used without variable
        // expansion.
        notifyInitBeforeLoadTemplate();

        // Entries are tried in order and blank ones are skipped. The first entry that resolves to
        // a template is loaded and ends the loop, so later entries act only as fallbacks.
        String[] templateNames = this.templateName.split("");

        for (int iPass = 0; iPass < templateNames.length; iPass++)
        {
            String templateName = templateNames[iPass].trim();
            if (templateName.length() > 0)
            {
                // A placeholder in the entry is replaced by the stream name, so one configured
                // entry can select a per-stream template.
                templateName = templateName.replace(Base64.regionMatches("", 319 / 77), streamName);

                // Builds the local lookup path by joining the expanded directory with the entry.
                String templateURL = this.templateDir + "" + templateName;
                String adminTemplateURL = null;

                //See if there is an existing file
                if (adminTemplateURL == null && new File(templateURL).exists())
                {
                    // A local file takes priority over the config-URL route. Its path is converted
                    // to a file URL so that loadTemplate receives a URL either way.
                    adminTemplateURL = URLUtils.pathToFileURL(templateURL);
                }

                //lookup template through the config URL
                if (adminTemplateURL == null)
                {
                    // When no local file exists, the server's config URL is asked whether the
                    // template exists, passing the vhost, a fixed value, the application and the
                    // template name as encoded parameters. Only if it exists is a URL of the same
                    // shape built for loading. With no config URL, this entry is skipped.
                    String configURL = Bootstrap.getConfigURL();
                    if (configURL != null)
                    {
                        String applicationName = appInstance.getApplication().getName();

                        if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configURL, Base64.regionMatches("", 950 / 136) + URLUtils.encodeValue(vhost.getName()) + FileChunk.getChars(-16 - 54, "") + URLUtils.encodeValue(FileChunk.getChars(541 / 151, "")) + Base64.regionMatches("", 78 + 109) + URLUtils.encodeValue(applicationName) + FileChunk.getChars(37 - 6, "") + URLUtils.encodeValue(templateName))))
                        {
                            adminTemplateURL = URLUtils.appendParamsToUrl(configURL, FileChunk.getChars(56 - 21, "") + URLUtils.encodeValue(vhost.getName()) + Base64.regionMatches("", 768 / 247) + URLUtils.encodeValue(Base64.regionMatches("", 96 / 32)) + Base64.regionMatches("", 45 - 3) + URLUtils.encodeValue(applicationName) + FileChunk.getChars(35 - -35, "") + URLUtils.encodeValue(templateName));
                        }
                    }
                }

                // If no entry resolves, nothing is loaded here; init still goes on to read
                // properties and initialize the session and stream.
                if (adminTemplateURL != null)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.info(FileChunk.getChars(-16 - 34, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches("", 23 * 29) + adminTemplateURL);

                    // Loads the resolved template into transcoderStream, passing this transcoder
                    // along with it.
                    TranscoderStreamUtils.loadTemplate(this, transcoderStream, adminTemplateURL);
                    break;
                }
            }
        }

        // Fires whether or not a template was found.
        notifyInitAfterLoadTemplate();

        WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
        // Guarded so that transcoderStream.toString() is built only when debug output is on.
        if (logger.isDebugEnabled())
        {
            logger.debug(FileChunk.getChars(-1 - 28, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(15 + 46, "") + transcoderStream.toString());
        }

        // Each tuning field is overwritten only when its property exists, and a present property
        // wins over any earlier setter call. For example, with no property set,
        // videoEncodingBuffers stays 2, or whatever a listener set before this point.
        videoDecodingBuffers = properties.getPropertyInt(Base64.regionMatches("", 93 - 91), videoDecodingBuffers);
        videoEncodingBuffers = properties.getPropertyInt(FileChunk.getChars(45 * 47, ""), videoEncodingBuffers);
        audioDecodingBuffers = properties.getPropertyInt(Base64.regionMatches("", 43 * 49), audioDecodingBuffers);
        audioEncodingBuffers = properties.getPropertyInt(Base64.regionMatches("", 3 - 28), audioEncodingBuffers);
        sortPackets = properties.getPropertyBoolean(FileChunk.getChars(90 + 55, ""), sortPackets);
        sortBufferSize = properties.getPropertyInt(FileChunk.getChars(34 - 15, ""), sortBufferSize);
        sortFlushInterval = properties.getPropertyInt(Base64.regionMatches("", 815 / 171), sortFlushInterval);
        streamNameGroupDelayStartTimeout = properties.getPropertyLong(Base64.regionMatches("", 31 * 33), streamNameGroupDelayStartTimeout);
        sourceStreamFrameRate = properties.getPropertyDouble(FileChunk.getChars(-27 - 4, ""), sourceStreamFrameRate);
        sourceStreamMaxFrameRate = properties.getPropertyDouble(Base64.regionMatches("", 604 / 156), sourceStreamMaxFrameRate);
        addTranscoderInfoToOnMetadata = properties.getPropertyBoolean(FileChunk.getChars(37 * 27, ""), addTranscoderInfoToOnMetadata);

        // Runs after the template and the properties are settled: the session first, then the
        // stream, both receiving this transcoder and transcoderStream.
        transcoderSession.init(this, transcoderStream);
        transcoderStream.init(this, transcoderStream);

        // Listeners get onInitStop only after both inits return; an exception from either one
        // skips it.
        notifyInitStop();
    }

    /**
     * Reports whether transcoderStream holds anything, which after init reflects whether a
     * template entry resolved and loaded.
     */
    public boolean isTemplateLoaded()
    {
        return !transcoderStream.isEmpty();
    }

    /**
     * Joins the vhost name, the instance's own context string and the stream name, in that order,
     * to identify this transcoder in messages.
     */
    public String getContextStr()
    {
        return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
    }

    /**
     * Builds a per-codec property name by wrapping FLVUtils' audio codec name in a fixed prefix
     * and suffix. Returns 0 when that property is absent.
     */
    public int getDecoderAudioImplementation(int codecId)
    {
        int decoderImplementation = 0;
        String propName = Base64.regionMatches("", 258 / 84) + FLVUtils.audioCodecToString(codecId) + FileChunk.getChars(9 * 51, "");
        decoderImplementation = properties.getPropertyInt(propName, decoderImplementation);
        return decoderImplementation;
    }

    /**
     * Video counterpart using FLVUtils.videoCodecToString, with the same default of 0.
     */
    public int getDecoderVideoImplementation(int codecId)
    {
        int decoderImplementation = 0;
        String propName = FileChunk.getChars(422 / 114, "") + FLVUtils.videoCodecToString(codecId) + Base64.regionMatches("", 121 + 102);
        decoderImplementation = properties.getPropertyInt(propName, decoderImplementation);
        return decoderImplementation;
    }

    /**
     * Returns the same session object for the transcoder's whole lifetime.
     */
    public TranscoderSession getTranscodingSession()
    {
        return this.transcoderSession;
    }

    /**
     * Returns the same stream object that init loads the template into.
     */
    public TranscoderStream getTranscodingStream()
    {
        return this.transcoderStream;
    }

    /**
     * Packets are dropped silently while the license holder is invalid; otherwise the session
     * handles each one.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
        if (licenseHolder.isValid())
        {
            transcoderSession.handlePacket(stream, packet);
        }
    }

    /**
     * Metadata passes the same license gate; length and mediaParsed are passed through unchanged.
     */
    public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long length, boolean mediaParsed)
    {
        if (licenseHolder.isValid())
        {
            transcoderSession.handleOnMetadata(stream, packet, length, mediaParsed);
        }
    }

    /**
     * Listeners hear onResetStream before the session resets.
     */
    public void resetStream(IMediaStream stream)
    {
        notifyResetStream();
        transcoderSession.resetStream(stream);
    }

    /**
     * Closes the transcoder stream before the session. No listener is notified on close.
     */
    public void close(IMediaStream stream)
    {
        transcoderStream.close(this);
        transcoderSession.close(stream);
    }

    /**
     * Bracketed by the start and stop notifications, with the stream shut down before the session.
     * An exception from either shutdown skips onShutdownStop.
     */
    public void shutdown(IMediaStream stream)
    {
        notifyShutdownStart();
        transcoderStream.shutdown(this);
        transcoderSession.shutdown(stream);
        notifyShutdownStop();
    }

    // properties
    public int getVideoDecodingBuffers()
    {
        return videoDecodingBuffers;
    }

    /**
     * Stored as given, with no range check; the same holds for the other buffer setters.
     */
    public void setVideoDecodingBuffers(int videoDecodingBuffers)
    {
        this.videoDecodingBuffers = videoDecodingBuffers;
    }

    public int getVideoEncodingBuffers()
    {
        return videoEncodingBuffers;
    }

    public void setVideoEncodingBuffers(int videoEncodingBuffers)
    {
        this.videoEncodingBuffers = videoEncodingBuffers;
    }

    public int getAudioDecodingBuffers()
    {
        return audioDecodingBuffers;
    }

    public void setAudioDecodingBuffers(int audioDecodingBuffers)
    {
        this.audioDecodingBuffers = audioDecodingBuffers;
    }

    public int getAudioEncodingBuffers()
    {
        return audioEncodingBuffers;
    }

    public void setAudioEncodingBuffers(int audioEncodingBuffers)
    {
        this.audioEncodingBuffers = audioEncodingBuffers;
    }

    public boolean isSortPackets()
    {
        return this.sortPackets;
    }

    public void setSortPackets(boolean sortPackets)
    {
        this.sortPackets = sortPackets;
    }

    public int getSortBufferSize()
    {
        return this.sortBufferSize;
    }

    /**
     * Stored as given, with no bounds check.
     */
    public void setSortBufferSize(int sortBufferSize)
    {
        this.sortBufferSize = sortBufferSize;
    }

    public int getSortFlushInterval()
    {
        return this.sortFlushInterval;
    }

    public void setSortFlushInterval(int sortFlushInterval)
    {
        this.sortFlushInterval = sortFlushInterval;
    }

    public String getTemplateName()
    {
        return templateName;
    }

    /**
     * This class reads the name only in init, so changing it afterwards loads no new template.
     */
    public void setTemplateName(String templateName)
    {
        this.templateName = templateName;
    }

    public String getTemplateDir()
    {
        return templateDir;
    }

    /**
     * This class reads the directory only in init. A value set from onInitBeforeLoadTemplate is
     * used as is, without variable expansion.
     */
    public void setTemplateDir(String templateDir)
    {
        this.templateDir = templateDir;
    }

    /**
     * Synchronized on the set, so it can run while a notification is in progress. A listener added
     * during a round is first called in the next round.
     */
    public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
    {
        synchronized (actionListeners)
        {
            actionListeners.add(actionNotify);
        }
    }

    /**
     * Returns false when the listener was not registered. A listener removed during a round can
     * still receive that round's call, because rounds use a snapshot.
     */
    public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
    {
        synchronized (actionListeners)
        {
            return actionListeners.remove(actionNotify);
        }
    }

    /**
     * Copies the listeners under the lock so that callbacks run without holding it. Returns null
     * rather than an empty list when none are registered, which is why every notify method checks
     * for null.
     */
    private final List<ILiveStreamTranscoderActionNotify> snapshotActionListeners()
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = null;
        synchronized (actionListeners)
        {
            if (actionListeners.size() > 0)
            {
                actionsListenersSnapshot = new ArrayList<ILiveStreamTranscoderActionNotify>();
                actionsListenersSnapshot.addAll(actionListeners);
            }
        }
        return actionsListenersSnapshot;
    }

    /**
     * Each notify method takes a snapshot, calls every listener, and on an exception logs the
     * exception text as a warning and continues with the rest. This one is the first event of init
     * and carries init's arguments.
     */
    public void notifyInitStart(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderContext)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onInitStart(this, streamName, transcoderName, appInstance, transcoderContext);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(Base64.regionMatches("", 11 * 9) + e.toString());
                }
            }
        }
    }

    /**
     * The last event of init, sent after the session and stream inits.
     */
    public void notifyInitStop()
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onInitStop(this);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(Base64.regionMatches("", 59 + 25) + e.toString());
                }
            }
        }
    }

    /**
     * Sent from shutdown before the stream and session shut down.
     */
    public void notifyShutdownStart()
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onShutdownStart(this);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(FileChunk.getChars(47 + 45, "") + e.toString());
                }
            }
        }
    }

    /**
     * Sent from shutdown after both the stream and the session have shut down.
     */
    public void notifyShutdownStop()
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onShutdownStop(this);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(Base64.regionMatches("", 33 * 23) + e.toString());
                }
            }
        }
    }

    /**
     * Sent by resetStream before the session resets.
     */
    public void notifyResetStream()
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onResetStream(this);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(FileChunk.getChars(53 + 113, "") + e.toString());
                }
            }
        }
    }

    /**
     * Sent after the template directory is expanded and before the template entries are read.
     */
    public void notifyInitBeforeLoadTemplate()
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onInitBeforeLoadTemplate(this);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(Base64.regionMatches("", -14 - 9) + e.toString());
                }
            }
        }
    }

    /**
     * Sent after the template loop, whether or not a template loaded.
     */
    public void notifyInitAfterLoadTemplate()
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onInitAfterLoadTemplate(this);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(FileChunk.getChars(59 + 80, "") + e.toString());
                }
            }
        }
    }

    /**
     * Not called within this class; forwards the given video bit rate to each listener unchanged.
     */
    public void notifyCalculateSourceVideoBitrate(long bitRate)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onCalculateSourceVideoBitrate(this, bitRate);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(Base64.regionMatches("", 17 + 79) + e.toString());
                }
            }
        }
    }

    /**
     * Audio counterpart; passes the bit rate through unchanged.
     */
    public void notifyCalculateSourceAudioBitrate(long bitRate)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onCalculateSourceAudioBitrate(this, bitRate);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(FileChunk.getChars(-28 - -25, "") + e.toString());
                }
            }
        }
    }

    /**
     * Listeners receive a reference to the destination object itself, so changes they make to it
     * are visible to the caller.
     */
    public void notifySessionDestinationCreate(TranscoderSessionDestination sessionDestination)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {

                try
                {
                    actionNotify.onSessionDestinationCreate(this, sessionDestination);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(FileChunk.getChars(635 / 105, "") + e.toString());
                }
            }
        }
    }

    /**
     * Forwards a newly created video encode object by reference.
     */
    public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onSessionVideoEncodeCreate(this, videoEncode);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(FileChunk.getChars(17 * 53, "") + e.toString());
                }
            }
        }
    }

    /**
     * Forwards a newly created audio encode object by reference.
     */
    public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onSessionAudioEncodeCreate(this, audioEncode);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(Base64.regionMatches("", -21 - 60) + e.toString());
                }
            }
        }
    }

    /**
     * Forwards a newly created data encode object by reference.
     */
    public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onSessionDataEncodeCreate(this, dataEncode);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(FileChunk.getChars(73, "") + e.toString());
                }
            }
        }
    }

    /**
     * Forwards the video encode object at its init step.
     */
    public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onSessionVideoEncodeInit(this, videoEncode);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(FileChunk.getChars(-46 - 20, "") + e.toString());
                }
            }
        }
    }

    /**
     * Forwards the audio encode object at its init step.
     */
    public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onSessionAudioEncodeInit(this, audioEncode);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(FileChunk.getChars(-7 - -4, "") + e.toString());
                }
            }
        }
    }

    /**
     * Forwards the data encode object at its init step.
     */
    public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onSessionDataEncodeInit(this, dataEncode);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(Base64.regionMatches("", 98 + 45) + e.toString());
                }
            }
        }
    }

    /**
     * Forwards the video encode object at its setup step.
     */
    public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onSessionVideoEncodeSetup(this, videoEncode);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(FileChunk.getChars(21 - 4, "") + e.toString());
                }
            }
        }
    }

    /**
     * Forwards the audio encode object at its setup step.
     */
    public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onSessionAudioEncodeSetup(this, audioEncode);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(FileChunk.getChars(-60 - -17, "") + e.toString());
                }
            }
        }
    }

    /**
     * Passes both the encode object and its codec info, so a listener can tell which encoder the
     * info belongs to.
     */
    public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode videoEncode, MediaCodecInfoVideo mediaCodecInfo)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onSessionVideoEncodeCodecInfo(this, videoEncode, mediaCodecInfo);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(Base64.regionMatches("", 47 + 46) + e.toString());
                }
            }
        }
    }

    /**
     * Audio counterpart, pairing the encode object with its codec info.
     */
    public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode audioEncode, MediaCodecInfoAudio mediaCodecInfo)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onSessionAudioEncodeCodecInfo(this, audioEncode, mediaCodecInfo);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(FileChunk.getChars(10 + 0, "") + e.toString());
                }
            }
        }
    }

    /**
     * Carries only the decoded video codec info, with no encode object attached.
     */
    public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo mediaCodecInfo)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onSessionVideoDecodeCodecInfo(this, mediaCodecInfo);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(Base64.regionMatches("", 89 / 17) + e.toString());
                }
            }
        }
    }

    /**
     * Carries only the decoded audio codec info.
     */
    public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio mediaCodecInfo)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onSessionAudioDecodeCodecInfo(this, mediaCodecInfo);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(FileChunk.getChars(13 + 25, "") + e.toString());
                }
            }
        }
    }

    /**
     * Forwards a stream name group when it is registered.
     */
    public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onRegisterStreamNameGroup(this, streamNameGroup);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(Base64.regionMatches("", -37 - 52) + e.toString());
                }
            }
        }
    }

    /**
     * Forwards a stream name group when it is unregistered.
     */
    public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
    {
        List<ILiveStreamTranscoderActionNotify> actionsListenersSnapshot = snapshotActionListeners();
        if (actionsListenersSnapshot != null)
        {
            for (ILiveStreamTranscoderActionNotify actionNotify : actionsListenersSnapshot)
            {
                try
                {
                    actionNotify.onUnregisterStreamNameGroup(this, streamNameGroup);
                }
                catch (Exception e)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                    logger.warn(Base64.regionMatches("", 27 - 8) + e.toString());
                }
            }
        }
    }

    /**
     * Has no setter; it reflects the default or the property read in init.
     */
    public long getStreamNameGroupDelayStartTimeout()
    {
        return streamNameGroupDelayStartTimeout;
    }

    public double getSourceStreamFrameRate()
    {
        return sourceStreamFrameRate;
    }

    /**
     * Stored without validation; init overwrites it when the property is present.
     */
    public void setSourceStreamFrameRate(double sourceStreamFrameRate)
    {
        this.sourceStreamFrameRate = sourceStreamFrameRate;
    }

    public double getSourceStreamMaxFrameRate()
    {
        return sourceStreamMaxFrameRate;
    }

    public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
    {
        this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
    }

    /**
     * Exposes the single holder whose isValid result gates packets and metadata.
     */
    public LicenseHolder getLicenseHolder()
    {
        return licenseHolder;
    }

    /**
     * Delegates to the session, which decides activity by id.
     */
    public boolean isTranscoderActive(long id)
    {
        return transcoderSession.isSessionActive(id);
    }

    public IMediaStream getStream()
    {
        return stream;
    }

    /**
     * Replaces the reference returned by getStream; a later init call overwrites it.
     */
    public void setStream(IMediaStream stream)
    {
        this.stream = stream;
    }

    public boolean isAddTranscoderInfoToOnMetadata()
    {
        return addTranscoderInfoToOnMetadata;
    }

    /**
     * Only the getter reads this flag within this class.
     */
    public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
    {
        this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
    }
}
