/*
 * Stand-in for libmstar264cap (com.telverel.util.Mstar264CapJniWrapper), the MStar H.264 screen
 * encoder device: a plain device that, once opened with Init, writes a small H.264 Annex-B frame
 * (start code, IDR NAL header, text payload) into the direct buffer given to GetCap and returns
 * its length, so DLCapCore's direct-frame path runs.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int g_open = 0, g_width = 0, g_height = 0, g_frames = 0;

JNIEXPORT jint JNICALL Java_com_telverel_util_Mstar264CapJniWrapper_Init(JNIEnv *env, jclass cls, jint width, jint height, jint frameRotate)
{
	if (width <= 0 || height <= 0)
		return -1;
	g_width = width;
	g_height = height;
	g_frames = 0;
	g_open = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_Mstar264CapJniWrapper_GetCap(JNIEnv *env, jclass cls, jobject buf)
{
	char frame[64];
	int n;
	unsigned char *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
	if (!g_open || p == NULL)
		return -1;
	/* Annex-B start code, an IDR NAL header, then a plain text payload */
	memcpy(frame, "\0\0\0\1\x65", 5);
	n = 5 + snprintf(frame + 5, sizeof(frame) - 5, "mstar264cap %dx%d frame %d", g_width, g_height, ++g_frames);
	if ((*env)->GetDirectBufferCapacity(env, buf) < n)
		return -1;
	memcpy(p, frame, n);
	return n;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_Mstar264CapJniWrapper_DeInit(JNIEnv *env, jclass cls)
{
	g_open = 0;
	return 0;
}
