/*
 * Stand-in for libcommonutility_2_1 (com.telverel.util.CommonUtilityJniWrapper): the pixel work
 * the Java code calls (RotateBitmap, BGRA8888ToBGR565, RGBA8888ToBGR565), done for real, in place
 * in the one buffer given (a byte array or a direct buffer).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* The pixels of whichever of the two is given; release with done(). */
static unsigned char *pixels(JNIEnv *env, jbyteArray arr, jobject direct, long *len)
{
	if (arr != NULL) {
		*len = (*env)->GetArrayLength(env, arr);
		return (unsigned char *)(*env)->GetByteArrayElements(env, arr, NULL);
	}
	if (direct != NULL) {
		*len = (long)(*env)->GetDirectBufferCapacity(env, direct);
		return (unsigned char *)(*env)->GetDirectBufferAddress(env, direct);
	}
	return NULL;
}

static void done(JNIEnv *env, jbyteArray arr, unsigned char *p)
{
	if (arr != NULL && p != NULL)
		(*env)->ReleaseByteArrayElements(env, arr, (jbyte *)p, 0);
}

/*
 * Rotates a width x height image clockwise by degrees (90, 180, 270); the result, height x width
 * at 90 and 270, replaces it. DLCapCore passes the bit count (16/32) before the degrees.
 */
JNIEXPORT jint JNICALL Java_com_telverel_util_CommonUtilityJniWrapper_RotateBitmap(JNIEnv *env, jclass cls,
		jbyteArray inBits, jobject outBits, jint width, jint height, jint bitCount, jint degrees)
{
	long len, x, y, bpp = bitCount > 4 ? bitCount / 8 : bitCount, size = (long)width * height * bpp;
	int deg = ((degrees % 360) + 360) % 360;
	unsigned char *p = pixels(env, inBits, outBits, &len), *tmp;
	if (p == NULL)
		return -1;
	if (width <= 0 || height <= 0 || bpp <= 0 || size > len || deg % 90 != 0) {
		done(env, inBits, p);
		return -1;
	}
	if (deg == 0) {
		done(env, inBits, p);
		return 0;
	}
	tmp = malloc(size);
	if (tmp == NULL) {
		done(env, inBits, p);
		return -1;
	}
	memcpy(tmp, p, size);
	for (y = 0; y < height; y++) {
		for (x = 0; x < width; x++) {
			long d;
			if (deg == 90)
				d = x * height + (height - 1 - y);
			else if (deg == 180)
				d = (height - 1 - y) * width + (width - 1 - x);
			else
				d = (width - 1 - x) * height + y;
			memcpy(p + d * bpp, tmp + (y * width + x) * bpp, bpp);
		}
	}
	free(tmp);
	done(env, inBits, p);
	return 0;
}

/* 32-bit pixels (r, g, b at the given byte positions) to 16-bit 5-6-5 with blue in the low bits. */
static jint to565(JNIEnv *env, jbyteArray in, jobject out, jint w, jint h, int ri, int gi, int bi)
{
	long len, i, n = (long)w * h;
	unsigned char *p = pixels(env, in, out, &len);
	if (p == NULL || w <= 0 || h <= 0) {
		done(env, in, p);
		return -1;
	}
	if (n > len / 4)
		n = len / 4;
	for (i = 0; i < n; i++) {
		unsigned char *s = p + i * 4;
		unsigned v = ((unsigned)(s[ri] >> 3) << 11) | ((unsigned)(s[gi] >> 2) << 5) | (s[bi] >> 3);
		p[i * 2] = v & 0xff;
		p[i * 2 + 1] = v >> 8;
	}
	done(env, in, p);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_CommonUtilityJniWrapper_BGRA8888ToBGR565(JNIEnv *env, jclass cls,
		jbyteArray inBuf, jobject outBits, jint w, jint h)
{
	return to565(env, inBuf, outBits, w, h, 2, 1, 0);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_CommonUtilityJniWrapper_RGBA8888ToBGR565(JNIEnv *env, jclass cls,
		jbyteArray inBuf, jobject outBits, jint w, jint h)
{
	return to565(env, inBuf, outBits, w, h, 0, 1, 2);
}
