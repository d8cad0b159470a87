/*
 * Stand-in for libdocgenerator, the document renderer (com.telverel.wifidocutil.PicselJniWrapper):
 * a plain renderer, not the real one.
 *
 * picselDocumentLoad(file, mime) reads the file; its pages are the parts between form feeds
 * (0x0C; one at the very end starts no page, an empty file is one blank page). It calls back
 * setCallGalleryRefresh(pages) and onDocumentLoadDone(mime, 0) and returns the document id 1;
 * a file it cannot read calls onDocumentError(-1) and gives -1.
 * picselGenThumb(mode, docId, pageNo, pageNum, rotation, savePath, trial) writes page pageNo
 * (from 0) as savePath/pageNo.bmp, a 24-bit BMP: mode 0 (big) 360x480, mode 1 (small) 72x96.
 * The page is white with a grey frame and its text "greeked": each printable character a dark
 * block in a grid of 6x10-pixel cells (tab to the next 8th cell, new line at '\n' or the right
 * edge). Then it calls onThumbDone(savePath, pageNo, pageNum) and returns 0 (-1 for no such page).
 * rotation and trial are not used. picselFinalise frees the document.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PAGE_W 360
#define PAGE_H 480
#define CELL_W 6
#define CELL_H 10
#define MARGIN 12

static unsigned char *g_doc = NULL;
static long g_len = 0;
static long *g_start = NULL; /* g_start[i] is where page i begins; g_start[g_pages] = g_len + 1 */
static int g_pages = 0;

static void free_doc(void)
{
	free(g_doc);
	free(g_start);
	g_doc = NULL;
	g_start = NULL;
	g_len = 0;
	g_pages = 0;
}

JNIEXPORT jint JNICALL Java_com_telverel_wifidocutil_PicselJniWrapper_picselDocumentLoad(JNIEnv *env, jclass cls,
		jstring jfile, jstring jmime)
{
	const char *file = (*env)->GetStringUTFChars(env, jfile, NULL);
	FILE *fp = fopen(file, "rb");
	long i;
	(*env)->ReleaseStringUTFChars(env, jfile, file);
	free_doc();
	if (fp == NULL || fseek(fp, 0, SEEK_END) != 0 || (g_len = ftell(fp)) < 0) {
		if (fp)
			fclose(fp);
		(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "onDocumentError", "(I)V"), -1);
		return -1;
	}
	rewind(fp);
	g_doc = malloc(g_len + 1);
	g_len = (long)fread(g_doc, 1, g_len, fp);
	fclose(fp);
	g_start = malloc(sizeof(long) * (g_len + 2));
	g_start[g_pages++] = 0;
	for (i = 0; i < g_len; i++)
		if (g_doc[i] == '\f' && i + 1 < g_len)
			g_start[g_pages++] = i + 1;
	g_start[g_pages] = g_len + 1;
	(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "setCallGalleryRefresh", "(I)V"),
			g_pages);
	(*env)->CallStaticVoidMethod(env, cls,
			(*env)->GetStaticMethodID(env, cls, "onDocumentLoadDone", "(Ljava/lang/String;I)V"), jmime, 0);
	return 1;
}

static void put16(unsigned char *p, unsigned v)
{
	p[0] = v & 0xff;
	p[1] = (v >> 8) & 0xff;
}

static void put32(unsigned char *p, unsigned long v)
{
	put16(p, v & 0xffff);
	put16(p + 2, (v >> 16) & 0xffff);
}

/* Writes the page (grey levels, PAGE_W x PAGE_H) taking every step-th pixel. */
static int write_bmp(const char *path, const unsigned char *page, int step)
{
	int w = PAGE_W / step, h = PAGE_H / step, row = (w * 3 + 3) & ~3, x, y;
	unsigned char hdr[54] = { 'B', 'M' }, *line = calloc(row, 1);
	FILE *fp = fopen(path, "wb");
	if (fp == NULL) {
		free(line);
		return -1;
	}
	put32(hdr + 2, 54 + (unsigned long)row * h);
	put32(hdr + 10, 54);
	put32(hdr + 14, 40);
	put32(hdr + 18, w);
	put32(hdr + 22, h);
	put16(hdr + 26, 1);
	put16(hdr + 28, 24);
	put32(hdr + 34, (unsigned long)row * h);
	fwrite(hdr, 1, 54, fp);
	for (y = h - 1; y >= 0; y--) { /* bottom row first */
		for (x = 0; x < w; x++)
			memset(line + x * 3, page[(y * step) * PAGE_W + x * step], 3);
		fwrite(line, 1, row, fp);
	}
	free(line);
	return fclose(fp) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_telverel_wifidocutil_PicselJniWrapper_picselGenThumb(JNIEnv *env, jclass cls,
		jint mode, jint docId, jint pageNo, jint pageNum, jint rotation, jstring jsave, jboolean trial)
{
	static unsigned char page[PAGE_W * PAGE_H];
	char path[4096];
	const char *save;
	long i;
	int col = 0, line = 0, cols = (PAGE_W - 2 * MARGIN) / CELL_W, lines = (PAGE_H - 2 * MARGIN) / CELL_H, x, y, r;
	if (docId != 1 || g_doc == NULL || pageNo < 0 || pageNo >= g_pages)
		return -1;
	memset(page, 255, sizeof(page));
	for (x = 0; x < PAGE_W; x++)
		page[x] = page[(PAGE_H - 1) * PAGE_W + x] = 128;
	for (y = 0; y < PAGE_H; y++)
		page[y * PAGE_W] = page[y * PAGE_W + PAGE_W - 1] = 128;
	for (i = g_start[pageNo]; i < g_start[pageNo + 1] - 1 && line < lines; i++) {
		unsigned char c = g_doc[i];
		if (c == '\n' || col >= cols) {
			line++;
			col = 0;
			if (c == '\n')
				continue;
		}
		if (c == '\t') {
			col = (col / 8 + 1) * 8;
		} else if (c > ' ' && c != 127 && line < lines) {
			for (y = 2; y < CELL_H - 1; y++)
				memset(page + (MARGIN + line * CELL_H + y) * PAGE_W + MARGIN + col * CELL_W, 40, CELL_W - 1);
			col++;
		} else if (c == ' ') {
			col++;
		}
	}
	save = (*env)->GetStringUTFChars(env, jsave, NULL);
	snprintf(path, sizeof(path), "%s/%d.bmp", save, pageNo);
	(*env)->ReleaseStringUTFChars(env, jsave, save);
	r = write_bmp(path, page, mode == 1 ? 5 : 1);
	if (r < 0)
		return -1;
	(*env)->CallStaticVoidMethod(env, cls,
			(*env)->GetStaticMethodID(env, cls, "onThumbDone", "(Ljava/lang/String;II)V"), jsave, pageNo, pageNum);
	return 0;
}

JNIEXPORT void JNICALL Java_com_telverel_wifidocutil_PicselJniWrapper_picselFinalise(JNIEnv *env, jclass cls)
{
	free_doc();
}
