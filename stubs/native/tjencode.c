/*
 * Stand-in for libtjencode (com.telverel.util.TurboJpegJniWrapper.ResizeRGB32): resizes 32-bit
 * pixels for real (bilinear, pixel centres aligned), in place in the buffer given (byte array or
 * direct buffer), which must hold the larger of the two sizes.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_com_telverel_util_TurboJpegJniWrapper_ResizeRGB32(JNIEnv *env, jclass cls,
		jbyteArray srcarray, jobject srcdirect, jint sw, jint sh, jint dw, jint dh, jint num_threads)
{
	long len, x, y;
	int c;
	unsigned char *p, *src;
	if (srcarray != NULL) {
		len = (*env)->GetArrayLength(env, srcarray);
		p = (unsigned char *)(*env)->GetByteArrayElements(env, srcarray, NULL);
	} else if (srcdirect != NULL) {
		len = (long)(*env)->GetDirectBufferCapacity(env, srcdirect);
		p = (unsigned char *)(*env)->GetDirectBufferAddress(env, srcdirect);
	} else {
		return -1;
	}
	if (p == NULL)
		return -1;
	if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0 || (long)sw * sh * 4 > len || (long)dw * dh * 4 > len
			|| (src = malloc((size_t)sw * sh * 4)) == NULL) {
		if (srcarray != NULL)
			(*env)->ReleaseByteArrayElements(env, srcarray, (jbyte *)p, JNI_ABORT);
		return -1;
	}
	memcpy(src, p, (size_t)sw * sh * 4);
	for (y = 0; y < dh; y++) {
		double fy = (y + 0.5) * sh / dh - 0.5;
		long y0 = fy < 0 ? 0 : (long)fy, y1 = y0 + 1 < sh ? y0 + 1 : sh - 1;
		double wy = fy < 0 ? 0 : fy - y0;
		for (x = 0; x < dw; x++) {
			double fx = (x + 0.5) * sw / dw - 0.5;
			long x0 = fx < 0 ? 0 : (long)fx, x1 = x0 + 1 < sw ? x0 + 1 : sw - 1;
			double wx = fx < 0 ? 0 : fx - x0;
			unsigned char *a = src + (y0 * sw + x0) * 4, *b = src + (y0 * sw + x1) * 4;
			unsigned char *d = src + (y1 * sw + x0) * 4, *e = src + (y1 * sw + x1) * 4;
			for (c = 0; c < 4; c++) {
				double v = (a[c] * (1 - wx) + b[c] * wx) * (1 - wy) + (d[c] * (1 - wx) + e[c] * wx) * wy;
				p[(y * dw + x) * 4 + c] = (unsigned char)(v + 0.5);
			}
		}
	}
	free(src);
	if (srcarray != NULL)
		(*env)->ReleaseByteArrayElements(env, srcarray, (jbyte *)p, 0);
	return 0;
}
