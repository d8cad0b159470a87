/*
 * Stand-in for libhisijpegcap (com.telverel.util.HisiJpegCapJniWrapper), the HiSilicon JPEG screen
 * capture device: a plain device (see encoder_standin.h).
 */
#include "encoder_standin.h"

JNIEXPORT jint JNICALL Java_com_telverel_util_HisiJpegCapJniWrapper_Init(JNIEnv *env, jclass cls, jint width, jint height)
{
	return device_init(width, height);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_HisiJpegCapJniWrapper_GetCap(JNIEnv *env, jclass cls, jobject buf)
{
	return device_get_cap(env, buf, "hisijpegcap", 1);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_HisiJpegCapJniWrapper_DeInit(JNIEnv *env, jclass cls)
{
	g_open = 0;
	return 0;
}
