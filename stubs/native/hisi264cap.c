/*
 * Stand-in for libhisi264cap (com.telverel.util.Hisi264CapJniWrapper), the HiSilicon H.264 screen
 * encoder device: a plain device (see encoder_standin.h).
 */
#include "encoder_standin.h"

JNIEXPORT jint JNICALL Java_com_telverel_util_Hisi264CapJniWrapper_Init(JNIEnv *env, jclass cls, jint width, jint height)
{
	return device_init(width, height);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_Hisi264CapJniWrapper_GetCap(JNIEnv *env, jclass cls, jobject buf)
{
	return device_get_cap(env, buf, "hisi264cap", 0);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_Hisi264CapJniWrapper_DeInit(JNIEnv *env, jclass cls)
{
	g_open = 0;
	return 0;
}
