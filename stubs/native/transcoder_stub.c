/* Stands in for the transcoder's native codec library (the native methods of
 * com.lanteza.wms.transcoder.model.TranscoderSessionNative). Its licence challenge and response refuse:
 * setLicenseResponse never accepts, and no codec work is ever done. Instances are handed out and released;
 * every decoder, encoder, frame and VOD call answers NOT_LICENSED (one short-name function serves overloads;
 * the arguments those calls take are not read). */
#include <jni.h>
#include <stdlib.h>
#include <time.h>

#define NOT_LICENSED 1L
#define FN(name) JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_##name
#define REFUSE(name) FN(name)(JNIEnv *env, jobject self) { return NOT_LICENSED; }

typedef struct { jlong challenge; } instance_t;

FN(nativeInitialize)(JNIEnv *env, jobject self) { return 0; }

FN(createInstance)(JNIEnv *env, jobject self)
{
	instance_t *inst = malloc(sizeof(instance_t));
	if (inst == NULL)
		return 0;
	inst->challenge = ((jlong)time(NULL) << 20) ^ (jlong)(size_t)inst;
	return (jlong)(size_t)inst;
}

FN(destroyInstance)(JNIEnv *env, jobject self, jlong ref)
{
	if (ref == 0)
		return NOT_LICENSED;
	free((instance_t *)(size_t)ref);
	return 0;
}

static void set_value(JNIEnv *env, jobject byRef, jlong value)
{
	if (byRef == NULL)
		return;
	jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, byRef), "value", "J");
	if (fid != NULL)
		(*env)->SetLongField(env, byRef, fid, value);
}

FN(getLicenseChallenge)(JNIEnv *env, jobject self, jlong ref, jobject challenge)
{
	if (ref == 0)
		return NOT_LICENSED;
	set_value(env, challenge, ((instance_t *)(size_t)ref)->challenge);
	return 0;
}

/* the response is never accepted: the licence stays in force */
FN(setLicenseResponse)(JNIEnv *env, jobject self, jlong ref, jlong response) { return NOT_LICENSED; }

/* the stand-in writes no log statements */
FN(getLogStatements)(JNIEnv *env, jobject self, jlong ref, jobject statements) { return 0; }

/* no frame is ever decoded: "not decoded yet" */
FN(audioDecoderIsFirstFrameDecoded)(JNIEnv *env, jobject self, jlong ref) { return 0; }

/* the input is taken (FRAMEDONE) with an error (ERROR), no frame ready: decode loops end */
FN(videoDecoderDecode)(JNIEnv *env, jobject self, jlong ref, jlong buffers, jobject retVal)
{
	set_value(env, retVal, (1L << 0) | (1L << 6));
	return NOT_LICENSED;
}

REFUSE(vodTranscodeFrames)
REFUSE(videoDecoderCreate)
REFUSE(videoDecoderBuffersCreate)
REFUSE(videoDecoderBufferGetVideoFrame)
REFUSE(videoDecoderBufferSetOverlayVideoFrame)
REFUSE(videoDecoderSetGPUID)
REFUSE(videoDecoderSetParameterValues)
REFUSE(videoDecoderGetParameterValues)
REFUSE(videoDecoderInitialize)
REFUSE(videoDecoderDecodeCodecConfig)
REFUSE(videoDecoderAddFrame)
REFUSE(videoDecoderTransferFrame)
REFUSE(videoEncoderBufferSetsCreate)
REFUSE(videoEncoderBufferAdd)
REFUSE(videoEncoderBufferGetVideoFrame)
REFUSE(videoEncoderBufferSetOverlayVideoFrame)
REFUSE(videoEncoderBufferSetCrop)
REFUSE(videoEncoderBufferSetSourceRect)
REFUSE(videoEncoderBufferSetPadding)
REFUSE(videoEncoderBufferSetDestinationRect)
REFUSE(videoEncoderAdd)
REFUSE(videoEncoderSetDefaults)
REFUSE(videoEncoderSetBitrate)
REFUSE(videoEncoderSetFrameSize)
REFUSE(videoEncoderSetKeyFrameFollow)
REFUSE(videoEncoderSetFrameRate)
REFUSE(videoEncoderSetGPUID)
REFUSE(videoEncoderGetParameterValues)
REFUSE(videoEncoderSetParameterValues)
REFUSE(videoEncoderInitialize)
REFUSE(videoEncoderAddFrame)
REFUSE(videoEncoderGetEncodedFrames)
REFUSE(audioDecoderCreate)
REFUSE(audioDecoderSetParameterValues)
REFUSE(audioDecoderGetParameterValues)
REFUSE(audioDecoderInitialize)
REFUSE(audioDecoderDecodeCodecConfig)
REFUSE(audioDecoderDecodeFirstFrame)
REFUSE(audioDecoderDecodeFrame)
REFUSE(audioDecoderResetDecodedFrameState)
REFUSE(audioDecoderGetSampleRate)
REFUSE(audioDecoderGetChannels)
REFUSE(audioDecoderBuffersCreate)
REFUSE(audioDecoderBuffersAllocate)
REFUSE(audioEncoderAdd)
REFUSE(audioEncoderSetSampleRate)
REFUSE(audioEncoderSetChannels)
REFUSE(audioEncoderSetQuality)
REFUSE(audioEncoderSetBitrate)
REFUSE(audioEncoderSetParameterValues)
REFUSE(audioEncoderGetParameterValues)
REFUSE(audioEncoderInitialize)
REFUSE(audioEncoderGetHeaders)
REFUSE(audioEncoderAddSampleBuffer)
