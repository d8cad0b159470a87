/*
 * Stand-in for libwpsutil, the device's framebuffer access (com.telverel.util.WPSUtilJniWrapper).
 *
 * The framebuffer device is a plain file at the path SetFBPath gives (default /dev/graphics/fb0):
 * a 32-byte header of eight little-endian 32-bit words
 *     "AWFB" magic, xres, yres, bits_per_pixel, line_length (bytes), red, green, blue offset (bits)
 * followed by yres rows of line_length bytes. Each read opens the file again, so a run can replace
 * it (write a new file and rename it over the old) between frames.
 * FB_SERVER_VIRTUAL (3) takes its frames from the Java class that GetPackageName names
 * (VirtualFBImpl): GetWidth, GetHeight, GetFormat, GetStride and CapturedImage.
 * The screen-capture server (FB_SERVER_SF) and Tegra types read the same file; the H.264 device
 * node is a plain stand-in that hands out small Annex-B frames.
 * Dirty rectangles and the colour swap are done for real.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>

#define FB_SERVER_VIRTUAL 3
#define HAL_PIXEL_FORMAT_RGBA_8888 1
#define HAL_PIXEL_FORMAT_RGB_565 4
#define HAL_PIXEL_FORMAT_BGRA_8888 5
#define MAX_RECTS 32

typedef struct {
	long smem_len, line_length, xoffset, yoffset;
	int xres, yres, bpp, roff, goff, boff;
} fbinfo;

static char g_path[1024] = "/dev/graphics/fb0";
static int g_type = 0;
static jclass g_virt_cls = NULL;	/* the VirtualFBImpl class (global ref) */
static jobject g_virt_obj = NULL;	/* an instance made from it (global ref) */
static jobject g_buf = NULL;		/* the direct buffer InitBuffer keeps (global ref) */
static unsigned char *g_buf_addr = NULL;
static long g_buf_cap = 0;
static long g_frame_bytes = 0;		/* bytes the last UpdateScreen wrote */
static int g_h264_frames = 0;

static uint32_t rd32(const unsigned char *p)
{
	return (uint32_t)p[0] | ((uint32_t)p[1] << 8) | ((uint32_t)p[2] << 16) | ((uint32_t)p[3] << 24);
}

/* Reads the header of the framebuffer file; with fp_out the file stays open after the header. */
static int file_info(fbinfo *fi, FILE **fp_out)
{
	unsigned char h[32];
	FILE *fp = fopen(g_path, "rb");
	if (!fp)
		return -1;
	if (fread(h, 1, 32, fp) != 32 || memcmp(h, "AWFB", 4) != 0) {
		fclose(fp);
		return -2;
	}
	fi->xres = (int)rd32(h + 4);
	fi->yres = (int)rd32(h + 8);
	fi->bpp = (int)rd32(h + 12);
	fi->line_length = (long)rd32(h + 16);
	fi->roff = (int)rd32(h + 20);
	fi->goff = (int)rd32(h + 24);
	fi->boff = (int)rd32(h + 28);
	fi->smem_len = fi->line_length * fi->yres;
	fi->xoffset = fi->yoffset = 0;
	if (fp_out)
		*fp_out = fp;
	else
		fclose(fp);
	return 0;
}

/* The instance of the virtual screen class; made on first use after CleanUpFB. */
static jobject virt_obj(JNIEnv *env)
{
	if (g_virt_obj == NULL && g_virt_cls != NULL) {
		jmethodID ctor = (*env)->GetMethodID(env, g_virt_cls, "<init>", "()V");
		if (ctor == NULL)
			return NULL;
		jobject o = (*env)->NewObject(env, g_virt_cls, ctor);
		if (o == NULL || (*env)->ExceptionCheck(env))
			return NULL;
		g_virt_obj = (*env)->NewGlobalRef(env, o);
		(*env)->DeleteLocalRef(env, o);
	}
	return g_virt_obj;
}

static int virt_call_int(JNIEnv *env, jobject o, const char *name, int *out)
{
	jclass c = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, c, name, "()I");
	(*env)->DeleteLocalRef(env, c);
	if (m == NULL)
		return -1;
	*out = (*env)->CallIntMethod(env, o, m);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static int virt_info(JNIEnv *env, fbinfo *fi)
{
	jobject o = virt_obj(env);
	int w, h, fmt, stride;
	if (o == NULL)
		return -1;
	if (virt_call_int(env, o, "GetWidth", &w) < 0 || virt_call_int(env, o, "GetHeight", &h) < 0
			|| virt_call_int(env, o, "GetFormat", &fmt) < 0 || virt_call_int(env, o, "GetStride", &stride) < 0)
		return -1;
	memset(fi, 0, sizeof(*fi));
	if (fmt == HAL_PIXEL_FORMAT_RGBA_8888) {
		fi->bpp = 32; fi->roff = 0; fi->goff = 8; fi->boff = 16;
	} else if (fmt == HAL_PIXEL_FORMAT_BGRA_8888) {
		fi->bpp = 32; fi->roff = 16; fi->goff = 8; fi->boff = 0;
	} else if (fmt == HAL_PIXEL_FORMAT_RGB_565) {
		/* VirtualFBMonitor hands RGB_565 frames as BGR565 (blue in the low bits) */
		fi->bpp = 16; fi->roff = 11; fi->goff = 5; fi->boff = 0;
	} else {
		return -3;
	}
	if (w <= 0 || h <= 0 || stride <= 0) {
		/* no view yet: the next call makes an instance that takes the resource set by then */
		(*env)->DeleteGlobalRef(env, g_virt_obj);
		g_virt_obj = NULL;
		return -1;
	}
	/* The captured frame is packed at the scaled width; GetStride is the view's own row. */
	fi->xres = w;
	fi->yres = h;
	fi->line_length = (long)w * (fi->bpp / 8);
	fi->smem_len = fi->line_length * h;
	return 0;
}

static int get_info(JNIEnv *env, fbinfo *fi)
{
	if (g_type == FB_SERVER_VIRTUAL)
		return virt_info(env, fi);
	return file_info(fi, NULL);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_WPSUtilJniWrapper_getFBBPP(JNIEnv *env, jclass cls)
{
	fbinfo fi;
	return get_info(env, &fi) < 0 ? 0 : fi.bpp;
}

JNIEXPORT jlong JNICALL Java_com_telverel_util_WPSUtilJniWrapper_getFBLineLen(JNIEnv *env, jclass cls)
{
	fbinfo fi;
	return get_info(env, &fi) < 0 ? 0 : fi.line_length;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_WPSUtilJniWrapper_getFBYRes(JNIEnv *env, jclass cls)
{
	fbinfo fi;
	return get_info(env, &fi) < 0 ? 0 : fi.yres;
}

static void put_long(JNIEnv *env, jlongArray a, long v)
{
	jlong x = v;
	if (a != NULL && (*env)->GetArrayLength(env, a) > 0)
		(*env)->SetLongArrayRegion(env, a, 0, 1, &x);
}

static void put_int(JNIEnv *env, jintArray a, int v)
{
	jint x = v;
	if (a != NULL && (*env)->GetArrayLength(env, a) > 0)
		(*env)->SetIntArrayRegion(env, a, 0, 1, &x);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_WPSUtilJniWrapper_getFBInfo(JNIEnv *env, jclass cls,
		jlongArray smem_len, jlongArray line_length, jintArray xres, jintArray yres, jlongArray xoffset,
		jlongArray yoffset, jintArray bits_per_pixel, jintArray roffset, jintArray goffset, jintArray boffset)
{
	fbinfo fi;
	int r = get_info(env, &fi);
	if (r < 0)
		return r;
	put_long(env, smem_len, fi.smem_len);
	put_long(env, line_length, fi.line_length);
	put_int(env, xres, fi.xres);
	put_int(env, yres, fi.yres);
	put_long(env, xoffset, fi.xoffset);
	put_long(env, yoffset, fi.yoffset);
	put_int(env, bits_per_pixel, fi.bpp);
	put_int(env, roffset, fi.roff);
	put_int(env, goffset, fi.goff);
	put_int(env, boffset, fi.boff);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_WPSUtilJniWrapper_InitFB(JNIEnv *env, jclass cls)
{
	fbinfo fi;
	return get_info(env, &fi);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_WPSUtilJniWrapper_InitBuffer(JNIEnv *env, jclass cls, jobject buffer)
{
	if (g_buf != NULL) {
		(*env)->DeleteGlobalRef(env, g_buf);
		g_buf = NULL;
	}
	g_buf_addr = NULL;
	g_buf_cap = 0;
	g_frame_bytes = 0;
	if (buffer == NULL)
		return -1;
	unsigned char *addr = (*env)->GetDirectBufferAddress(env, buffer);
	if (addr == NULL)
		return -1;
	g_buf = (*env)->NewGlobalRef(env, buffer);
	g_buf_addr = addr;
	g_buf_cap = (long)(*env)->GetDirectBufferCapacity(env, buffer);
	return 0;
}

JNIEXPORT void JNICALL Java_com_telverel_util_WPSUtilJniWrapper_CleanUpFB(JNIEnv *env, jclass cls)
{
	/* The next session makes a new virtual screen instance (with the resource set then). */
	if (g_virt_obj != NULL) {
		(*env)->DeleteGlobalRef(env, g_virt_obj);
		g_virt_obj = NULL;
	}
	g_frame_bytes = 0;
}

static int update_virtual(JNIEnv *env)
{
	jobject o = virt_obj(env);
	fbinfo fi;
	if (o == NULL || virt_info(env, &fi) < 0)
		return -1;
	jclass c = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, c, "CapturedImage", "()Ljava/nio/ByteBuffer;");
	(*env)->DeleteLocalRef(env, c);
	if (m == NULL)
		return -1;
	jobject bb = (*env)->CallObjectMethod(env, o, m);
	if ((*env)->ExceptionCheck(env) || bb == NULL)
		return -1;
	unsigned char *src = (*env)->GetDirectBufferAddress(env, bb);
	long n = (long)(*env)->GetDirectBufferCapacity(env, bb);
	jclass bc = (*env)->FindClass(env, "java/nio/Buffer");
	jmethodID lim = bc ? (*env)->GetMethodID(env, bc, "limit", "()I") : NULL;
	if (lim != NULL) {
		long l = (*env)->CallIntMethod(env, bb, lim);
		if (!(*env)->ExceptionCheck(env) && l < n)
			n = l;
	}
	if (bc)
		(*env)->DeleteLocalRef(env, bc);
	if (src == NULL || (*env)->ExceptionCheck(env)) {
		(*env)->DeleteLocalRef(env, bb);
		return -1;
	}
	if (n > fi.smem_len)
		n = fi.smem_len;
	if (n > g_buf_cap)
		n = g_buf_cap;
	memcpy(g_buf_addr, src, (size_t)n);
	(*env)->DeleteLocalRef(env, bb);
	return (int)n;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_WPSUtilJniWrapper_UpdateScreen(JNIEnv *env, jclass cls)
{
	fbinfo fi;
	FILE *fp = NULL;
	long n;
	if (g_buf_addr == NULL)
		return -1;
	if (g_type == FB_SERVER_VIRTUAL) {
		int r = update_virtual(env);
		g_frame_bytes = r > 0 ? r : 0;
		return r;
	}
	if (file_info(&fi, &fp) < 0)
		return -1;
	n = fi.smem_len < g_buf_cap ? fi.smem_len : g_buf_cap;
	n = (long)fread(g_buf_addr, 1, (size_t)n, fp);
	fclose(fp);
	g_frame_bytes = n;
	return (int)n;
}

typedef struct { int l, t, r, b; } rect;

/*
 * Compares the old frame with the new one (null: the buffer InitBuffer keeps). The frame is cut
 * into cells of rectDist pixels; a changed cell's exact changed pixels give a box, and boxes of
 * touching changed cells join. Beyond 32 boxes, neighbours in top order are joined.
 */
JNIEXPORT jint JNICALL Java_com_telverel_util_WPSUtilJniWrapper_ScanDirtyRect(JNIEnv *env, jclass cls,
		jbyteArray oldFrame, jbyteArray newFrame, jint fbWidth, jint outWidth, jint outHeight, jint bitCount,
		jint rectDist, jbyteArray rects)
{
	int bytespp = bitCount / 8, cell = rectDist > 0 ? rectDist : 32;
	long need = (long)fbWidth * outHeight * bytespp;
	int cw, ch, i, n = 0, x, y;
	unsigned char *o, *nw = NULL;
	if (oldFrame == NULL || rects == NULL || bytespp <= 0 || outWidth <= 0 || outHeight <= 0 || fbWidth < outWidth)
		return 0;
	if ((*env)->GetArrayLength(env, oldFrame) < need)
		return 0;
	if (newFrame != NULL) {
		if ((*env)->GetArrayLength(env, newFrame) < need)
			return 0;
		nw = (unsigned char *)(*env)->GetByteArrayElements(env, newFrame, NULL);
	} else {
		if (g_buf_addr == NULL || g_buf_cap < need)
			return 0;
		nw = g_buf_addr;
	}
	o = (unsigned char *)(*env)->GetByteArrayElements(env, oldFrame, NULL);
	if (o == NULL || nw == NULL) {
		if (o != NULL)
			(*env)->ReleaseByteArrayElements(env, oldFrame, (jbyte *)o, JNI_ABORT);
		if (newFrame != NULL && nw != NULL)
			(*env)->ReleaseByteArrayElements(env, newFrame, (jbyte *)nw, JNI_ABORT);
		return 0;
	}

	cw = (outWidth + cell - 1) / cell;
	ch = (outHeight + cell - 1) / cell;
	rect *box = malloc(sizeof(rect) * cw * ch);
	int *lab = malloc(sizeof(int) * cw * ch);
	for (i = 0; i < cw * ch; i++) {
		box[i].l = box[i].t = 0x7fffffff;
		box[i].r = box[i].b = -1;
		lab[i] = -1;
	}
	/* exact changed pixels, per cell */
	for (y = 0; y < outHeight; y++) {
		long row = (long)y * fbWidth * bytespp;
		if (memcmp(o + row, nw + row, (size_t)outWidth * bytespp) == 0)
			continue;
		for (x = 0; x < outWidth; x++) {
			if (memcmp(o + row + (long)x * bytespp, nw + row + (long)x * bytespp, bytespp) != 0) {
				rect *c = &box[(y / cell) * cw + x / cell];
				if (x < c->l) c->l = x;
				if (x > c->r) c->r = x;
				if (y < c->t) c->t = y;
				if (y > c->b) c->b = y;
			}
		}
	}
	/* join touching changed cells (8-neighbours) into boxes, by flood fill */
	rect *out = malloc(sizeof(rect) * cw * ch);
	int *stack = malloc(sizeof(int) * cw * ch);
	for (i = 0; i < cw * ch; i++) {
		if (box[i].r < 0 || lab[i] >= 0)
			continue;
		int sp = 0;
		rect u = box[i];
		stack[sp++] = i;
		lab[i] = n;
		while (sp > 0) {
			int k = stack[--sp], kx = k % cw, ky = k / cw, dx, dy;
			if (box[k].l < u.l) u.l = box[k].l;
			if (box[k].t < u.t) u.t = box[k].t;
			if (box[k].r > u.r) u.r = box[k].r;
			if (box[k].b > u.b) u.b = box[k].b;
			for (dy = -1; dy <= 1; dy++)
				for (dx = -1; dx <= 1; dx++) {
					int nx = kx + dx, ny = ky + dy, j;
					if (nx < 0 || ny < 0 || nx >= cw || ny >= ch)
						continue;
					j = ny * cw + nx;
					if (box[j].r >= 0 && lab[j] < 0) {
						lab[j] = n;
						stack[sp++] = j;
					}
				}
		}
		out[n++] = u;
	}
	/* at most 32: boxes (found in top order) are joined in runs of equal length */
	int per = (n + MAX_RECTS - 1) / MAX_RECTS, m = 0;
	if (per > 1) {
		for (i = 0; i < n; i += per) {
			rect u = out[i];
			int k;
			for (k = i + 1; k < i + per && k < n; k++) {
				if (out[k].l < u.l) u.l = out[k].l;
				if (out[k].t < u.t) u.t = out[k].t;
				if (out[k].r > u.r) u.r = out[k].r;
				if (out[k].b > u.b) u.b = out[k].b;
			}
			out[m++] = u;
		}
		n = m;
	}
	jsize cap = (*env)->GetArrayLength(env, rects) / 16;
	if (n > cap)
		n = cap;
	for (i = 0; i < n; i++) {
		int v[4] = { out[i].l, out[i].t, out[i].r, out[i].b }, k;
		jbyte le[16];
		for (k = 0; k < 4; k++) {
			le[k * 4] = (jbyte)(v[k] & 0xff);
			le[k * 4 + 1] = (jbyte)((v[k] >> 8) & 0xff);
			le[k * 4 + 2] = (jbyte)((v[k] >> 16) & 0xff);
			le[k * 4 + 3] = (jbyte)((v[k] >> 24) & 0xff);
		}
		(*env)->SetByteArrayRegion(env, rects, i * 16, 16, le);
	}
	free(box);
	free(lab);
	free(out);
	free(stack);
	(*env)->ReleaseByteArrayElements(env, oldFrame, (jbyte *)o, JNI_ABORT);
	if (newFrame != NULL)
		(*env)->ReleaseByteArrayElements(env, newFrame, (jbyte *)nw, JNI_ABORT);
	return n;
}

JNIEXPORT void JNICALL Java_com_telverel_util_WPSUtilJniWrapper_ConvertBufferColor(JNIEnv *env, jclass cls)
{
	long i, n = g_frame_bytes < g_buf_cap ? g_frame_bytes : g_buf_cap;
	if (g_buf_addr == NULL)
		return;
	for (i = 0; i + 3 < n; i += 4) {
		unsigned char t = g_buf_addr[i];
		g_buf_addr[i] = g_buf_addr[i + 2];
		g_buf_addr[i + 2] = t;
	}
}

/* The H.264 encoder device node: a plain stand-in that opens and hands out small frames. */
JNIEXPORT jint JNICALL Java_com_telverel_util_WPSUtilJniWrapper_openH264DevNode(JNIEnv *env, jclass cls,
		jint rotate, jint quality)
{
	g_h264_frames = 0;
	return 264;
}

JNIEXPORT void JNICALL Java_com_telverel_util_WPSUtilJniWrapper_closeH264DevNode(JNIEnv *env, jclass cls, jint fd)
{
	g_h264_frames = 0;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_WPSUtilJniWrapper_getH264FromDevNode(JNIEnv *env, jclass cls,
		jint fd, jbyteArray out, jint rotate, jint quality)
{
	char frame[64];
	int n;
	if (fd != 264 || out == NULL)
		return -1;
	/* Annex-B start code, an IDR NAL header, then a plain text payload */
	memcpy(frame, "\0\0\0\1\x65", 5);
	n = 5 + snprintf(frame + 5, sizeof(frame) - 5, "devnode frame %d rot %d q %d", ++g_h264_frames, rotate, quality);
	if ((*env)->GetArrayLength(env, out) < n)
		return -1;
	(*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)frame);
	return n;
}

JNIEXPORT void JNICALL Java_com_telverel_util_WPSUtilJniWrapper_SetFBServerType(JNIEnv *env, jclass cls, jint type)
{
	g_type = type;
}

JNIEXPORT void JNICALL Java_com_telverel_util_WPSUtilJniWrapper_StopFBServer(JNIEnv *env, jclass cls)
{
	/* No capture server process runs here; nothing to stop. */
}

JNIEXPORT void JNICALL Java_com_telverel_util_WPSUtilJniWrapper_SetFBPath(JNIEnv *env, jclass cls, jstring path)
{
	const char *p;
	if (path == NULL)
		return;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL)
		return;
	snprintf(g_path, sizeof(g_path), "%s", p);
	(*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_com_telverel_util_WPSUtilJniWrapper_GetPackageName(JNIEnv *env, jclass cls, jstring classPath)
{
	const char *p;
	jclass c;
	if (classPath == NULL)
		return;
	p = (*env)->GetStringUTFChars(env, classPath, NULL);
	if (p == NULL)
		return;
	c = (*env)->FindClass(env, p);
	(*env)->ReleaseStringUTFChars(env, classPath, p);
	if (c == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	if (g_virt_cls == NULL || !(*env)->IsSameObject(env, g_virt_cls, c)) {
		if (g_virt_cls != NULL)
			(*env)->DeleteGlobalRef(env, g_virt_cls);
		g_virt_cls = (*env)->NewGlobalRef(env, c);
		if (g_virt_obj != NULL) {
			(*env)->DeleteGlobalRef(env, g_virt_obj);
			g_virt_obj = NULL;
		}
	}
	(*env)->DeleteLocalRef(env, c);
}
