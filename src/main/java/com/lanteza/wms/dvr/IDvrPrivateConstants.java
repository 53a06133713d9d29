package com.lanteza.wms.dvr;

interface IDvrPrivateConstants
{
	
	// Storage delegate property to use to call back when packets with no data are intercepted
	String PROPERTY_INTERCEPTOR_CHUNK_DELEGATE = "dvrChunkInterceptorDelegate";
	// Utc time delegate used by all IDvrChunkers grouped under a DvrManifest
	String PROPERTY_UTC_DELEGATE_CLASS = "dvrUtcTimeDelegate";
	// Property indicating the chunkers handle alignment of audio/video for first content write automatically
	String PROPERTY_UTC_ALIGN_TO_AUDIO = "dvrUtcAlignToAudio";
	boolean DEFAULT_PROPERTY_UTC_ALIGN_TO_AUDIO = true;
	// Property indicating the chunkers use current arrival time when extracting UTC values in several UtcTimeDelegate's
	String PROPERTY_UTC_USE_WOWZA_PACKET_ARRIVAL = "dvrUtcUseWowzaPacketArrivalTime";
	boolean DEFAULT_PROPERTY_UTC_USE_WOWZA_PACKET_ARRIVAL = false;
	// property defines the minimum number of available chunkGroups in a single recording
	String PROPERTY_MINIMUM_AVAILABLE_CHUNKS = "dvrMinimumAvailableChunks";
	int		DEFAULT_PROPERTY_MINIMUM_AVAILABLE_CHUNKS = 3;

	// Property to define how many entries should be cached in local references and deleted in a single purge event
	String PROPERTY_MANIFEST_PURGE_CACHE_SIZE = "dvrManifestPurgeCacheSize";
	int		DEFAULT_PROPERTY_MANIFEST_PURGE_SIZE = 10;

	// Property to define the class used for purging
	String PROPERTY_PURGE_CONTROL_CLASS = "dvrPurgeControlClass";
	String DEFAULT_PROPERTY_PURGE_CONTROL_CLASS = "";
	// property to define type of alignment to use when aligning audio to final MBR chunks
	String PROPERTY_MBR_USE_SIMPLEALIGNMENT = "dvrMbrUseSimpleAligner";

	// Property to define how long a chunk can be when being created before the stream is reset
	String PROPERTY_MAX_ALLOWABLE_CHUNK_DURATION = "dvrMaxAllowableChunkDuration";
	int     DEFAULT_PROPERTY_MAX_ALLOWABLE_CHUNK_DURATION = 120000;
	// Property to trigger setting an average duration value for the stream (in ms) when A/V differ
	String PROPERTY_RECALC_DURATION_MAX_AV_DIFFERENCE_TRIGGER = "dvrRecalcDurationMaxAVStartDifference";
	int		DEFAULT_PROPERTY_RECALC_DURATION_MAX_AV_DIFFERENCE_TRIGGER = 500; // 0.5 seconds
	// Property to trigger setting an average duration value for the stream (in ms) based on the size of the chunk
	String PROPERTY_RECALC_DURATION_TRIGGER_SIZE = "dvrRecalcDurationMaxChunkSize";
	int DEFAULT_PROPERTY_RECALC_DURATION_TRIGGER_SIZE = 60 * 1000;

	// Property to control the maximum size of a save holder
	String PROPERTY_MAX_SAVE_HOLDER_SIZE = "dvrMaxSaveHolderSize";
	int		DEFAULT_PROPERTY_MAX_SAVE_HOLDER_SIZE = 500;
	// Property to indicate the amount of time to wait for codecs to send their headers to the holders
	// before assuming a index with an average duration appropriate for the stream
	String PROPERTY_WAIT_FOR_CODEC_TIME = "dvrWaitForCodecTime";
	int		DEFAULT_PROPERTY_WAIT_FOR_CODEC_TIME = 8000; // 8 seconds
	// Property for defining how many audio groups to use for MBR
	String PROPERTY_AUDIO_GROUP_COUNT = "dvrAudioGroupCount";
	int DEFAULT_PROPERTY_AUDIO_GROUP_COUNT = 3;
	// Default amount of time to allow a stream to be idle before the index is considered stalled (in ms)
	int DEFAULT_PROPERTY_STREAM_IDLE_TIMEOUT = 5 * 60 * 1000;
	// Default amount of time to allow a new stream to be considered alive and its data writers functioning (in ms)
	int DEFAULT_PROPERTY_STREAM_STARTUP_TIMEOUT = 60 * 1000;

	String PROPERTY_DEBUG_MBR_RESOLVER = "dvrDebugMbrResolver";
	String PROPERTY_DEBUG_MBR_RESOLVER_GAP_DETAILS = "dvrDebugMbrResolverGapDetails";
	String PROPERTY_DEBUG_MBR_RESOLVER_INTERSECTION_DETAILS = "dvrDebugMbrResolverIntersectionDetails";

	// string formats for composing chunk filenames
	String CHUNK_FILENAME_FORMAT_METADATA = "";
	String CHUNK_FILENAME_FORMAT_VIDEO = "";
	String CHUNK_FILENAME_FORMAT_AUDIO = "";
	String CHUNK_FILENAME_FORMAT_DATA = "";
	

	String CHUNK_FOLDER_FORMAT = "";
	
}
