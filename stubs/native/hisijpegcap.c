/*
 * Stand-in for libhisijpegcap (com.telverel.util.HisiJpegCapJniWrapper), the HiSilicon JPEG
 * screen capture device: a plain device that, once opened with Init, writes a small JPEG-marked
 * frame (SOI, a comment with a text payload, EOI) into the direct buffer given to GetCap and
 * returns its length, so DLCapCore's direct-frame path runs.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int g_open = 0, g_width = 0, g_height = 0, g_frames = 0;

JNIEXPORT jint JNICALL Java_com_telverel_util_HisiJpegCapJniWrapper_Init(JNIEnv *env, jclass cls, jint width, jint height)
{
	if (width <= 0 || height <= 0)
		return -1;
	g_width = width;
	g_height = height;
	g_frames = 0;
	g_open = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_HisiJpegCapJniWrapper_GetCap(JNIEnv *env, jclass cls, jobject buf)
{
	char frame[64];
	int n;
	unsigned char *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
	if (!g_open || p == NULL)
		return -1;
	/* SOI, a comment segment with a plain text payload, EOI */
	int t = snprintf(frame + 6, sizeof(frame) - 8, "hisijpegcap %dx%d frame %d", g_width, g_height, ++g_frames);
	memcpy(frame, "\xff\xd8\xff\xfe", 4);
	frame[4] = (char)((t + 2) >> 8);
	frame[5] = (char)((t + 2) & 0xff);
	memcpy(frame + 6 + t, "\xff\xd9", 2);
	n = t + 8;
	if ((*env)->GetDirectBufferCapacity(env, buf) < n)
		return -1;
	memcpy(p, frame, n);
	return n;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_HisiJpegCapJniWrapper_DeInit(JNIEnv *env, jclass cls)
{
	g_open = 0;
	return 0;
}
