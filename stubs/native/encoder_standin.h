/*
 * Shared by the encoder device stand-ins (hisi264cap.c, mstar264cap.c, hisijpegcap.c): a plain
 * device that, once opened with Init, writes a small frame into the direct buffer given to GetCap
 * and returns its length, so DLCapCore's direct-frame paths run. An H.264 frame is an Annex-B start
 * code, an IDR NAL header and a text payload; a JPEG one is SOI, a comment with the text, EOI.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int g_open = 0, g_width = 0, g_height = 0, g_frames = 0;

static jint device_init(jint width, jint height)
{
	if (width <= 0 || height <= 0)
		return -1;
	g_width = width;
	g_height = height;
	g_frames = 0;
	g_open = 1;
	return 0;
}

static jint device_get_cap(JNIEnv *env, jobject buf, const char *name, int jpeg)
{
	char frame[64];
	int n, t;
	unsigned char *p = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
	if (!g_open || p == NULL)
		return -1;
	if (jpeg) {
		t = snprintf(frame + 6, sizeof(frame) - 8, "%s %dx%d frame %d", name, g_width, g_height, ++g_frames);
		memcpy(frame, "\xff\xd8\xff\xfe", 4);
		frame[4] = (char)((t + 2) >> 8);
		frame[5] = (char)((t + 2) & 0xff);
		memcpy(frame + 6 + t, "\xff\xd9", 2);
		n = t + 8;
	} else {
		memcpy(frame, "\0\0\0\1\x65", 5);
		n = 5 + snprintf(frame + 5, sizeof(frame) - 5, "%s %dx%d frame %d", name, g_width, g_height, ++g_frames);
	}
	if ((*env)->GetDirectBufferCapacity(env, buf) < n)
		return -1;
	memcpy(p, frame, n);
	return n;
}
