/*
 * STAND-IN for the "dlna" native library behind com.telverel.util.DLNAJniWrapper (the device's
 * DLNA stack, which finds the receiver's renderer and plays media on it). Not DLNA: a plain client
 * of the receiver stand-in's renderer (stubs/java/com/telverel/stubs/DlnaRendererStandIn.java, a
 * line protocol on TCP port RENDERER_PORT at the receiver's address). Each call sends one request
 * line and returns the number of the renderer's "ANS n" line, negative when there is no renderer
 * or it does not answer. A reader thread attached to the JVM takes the answers and the renderer's
 * "STOP reason" lines (to DLNAJniWrapper.OnStop); a renderer that drops the connection is told
 * through OnDisconnect. The file of MediaSourceByLocalFile goes to the renderer on that same
 * connection (the sender's address is only named to it; the video port is not used).
 * Only the natives that Java calls; one connection for each DLNAJniWrapper object.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/time.h>

#define RENDERER_PORT 3270
#define MAX_SESSIONS 16
#define TIMEOUT_S 10

typedef struct {
	jobject obj;		/* global ref of the DLNAJniWrapper; NULL: the slot is free */
	int sock;		/* -1: no renderer */
	int connected;		/* cleared by the reader at the end of the connection */
	int closing;		/* the connection is closed by this side: no OnDisconnect */
	int answered, answer;
	pthread_t reader;
	pthread_mutex_t req;	/* one request at a time */
} Session;

static JavaVM *g_vm;
static Session g_sessions[MAX_SESSIONS];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;	/* slots, answers */
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	int i;
	g_vm = vm;
	for (i = 0; i < MAX_SESSIONS; i++) {
		g_sessions[i].sock = -1;
		pthread_mutex_init(&g_sessions[i].req, NULL);
	}
	return JNI_VERSION_1_6;
}

/* The session of thiz; a free slot is taken for it when bCreate. */
static Session *find(JNIEnv *env, jobject thiz, int bCreate)
{
	Session *s = NULL;
	int i;
	pthread_mutex_lock(&g_lock);
	for (i = 0; i < MAX_SESSIONS && !s; i++)
		if (g_sessions[i].obj && (*env)->IsSameObject(env, g_sessions[i].obj, thiz))
			s = &g_sessions[i];
	for (i = 0; i < MAX_SESSIONS && !s && bCreate; i++)
		if (!g_sessions[i].obj) {
			s = &g_sessions[i];
			s->obj = (*env)->NewGlobalRef(env, thiz);
		}
	pthread_mutex_unlock(&g_lock);
	return s;
}

static void callback(JNIEnv *env, jobject obj, const char *name, const char *sig, int arg)
{
	jclass c = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);
	if (m)
		(*env)->CallIntMethod(env, obj, m, arg);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, c);
}

static void *reader_main(void *arg)
{
	Session *s = arg;
	JNIEnv *env;
	char line[256];
	int n, closing;
	FILE *in = fdopen(dup(s->sock), "r");

	(*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
	while (in && fgets(line, sizeof line, in)) {
		if (sscanf(line, "ANS %d", &n) == 1) {
			pthread_mutex_lock(&g_lock);
			s->answer = n;
			s->answered = 1;
			pthread_cond_broadcast(&g_cond);
			pthread_mutex_unlock(&g_lock);
		} else if (sscanf(line, "STOP %d", &n) == 1) {
			callback(env, s->obj, "OnStop", "(I)I", n);
		}
	}
	if (in)
		fclose(in);
	pthread_mutex_lock(&g_lock);
	s->connected = 0;
	closing = s->closing;
	pthread_cond_broadcast(&g_cond);
	pthread_mutex_unlock(&g_lock);
	if (!closing)
		callback(env, s->obj, "OnDisconnect", "(I)I", 0);
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

/* Ends the connection of s; the caller holds s->req. */
static void disconnect(Session *s)
{
	if (s->sock < 0)
		return;
	pthread_mutex_lock(&g_lock);
	s->closing = 1;
	pthread_mutex_unlock(&g_lock);
	shutdown(s->sock, SHUT_RDWR);
	pthread_join(s->reader, NULL);
	close(s->sock);
	s->sock = -1;
}

static int send_all(int sock, const char *p, size_t len)
{
	while (len > 0) {
		ssize_t n = send(sock, p, len, MSG_NOSIGNAL);
		if (n <= 0)
			return -1;
		p += n;
		len -= n;
	}
	return 0;
}

/* Sends line (and then size bytes of file) and waits for the answer; the caller holds s->req. */
static int exchange(Session *s, const char *line, FILE *file, long size)
{
	struct timespec until;
	char buf[16384];
	int ret = -1;

	if (s->sock < 0)
		return -1;
	pthread_mutex_lock(&g_lock);
	s->answered = 0;
	pthread_mutex_unlock(&g_lock);
	if (send_all(s->sock, line, strlen(line)) < 0)
		return -1;
	while (file && size > 0) {
		size_t n = fread(buf, 1, size < (long)sizeof buf ? (size_t)size : sizeof buf, file);
		if (n == 0 || send_all(s->sock, buf, n) < 0)
			return -1;
		size -= n;
	}
	clock_gettime(CLOCK_REALTIME, &until);
	until.tv_sec += TIMEOUT_S;
	pthread_mutex_lock(&g_lock);
	while (!s->answered && s->connected)
		if (pthread_cond_timedwait(&g_cond, &g_lock, &until) == ETIMEDOUT)
			break;
	if (s->answered)
		ret = s->answer;
	pthread_mutex_unlock(&g_lock);
	return ret;
}

static int request(JNIEnv *env, jobject thiz, const char *line)
{
	Session *s = find(env, thiz, 0);
	int ret;
	if (!s)
		return -1;
	pthread_mutex_lock(&s->req);
	ret = exchange(s, line, NULL, 0);
	pthread_mutex_unlock(&s->req);
	return ret;
}

static int request_int(JNIEnv *env, jobject thiz, const char *verb, int arg)
{
	char line[64];
	snprintf(line, sizeof line, "%s %d\n", verb, arg);
	return request(env, thiz, line);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_DLNAJniWrapper_Init(JNIEnv *env, jobject thiz)
{
	return find(env, thiz, 1) ? 0 : -1;
}

/* Finds the renderer at ip; when there is one, calls back OnFindingTheDMRByIP. */
JNIEXPORT jint JNICALL Java_com_telverel_util_DLNAJniWrapper_ConnectOpen(JNIEnv *env, jobject thiz, jstring jip)
{
	Session *s = find(env, thiz, 1);
	struct sockaddr_in addr;
	struct timeval tv = { TIMEOUT_S, 0 };
	const char *ip;
	int ok, sock;

	if (!s || !jip)
		return -1;
	memset(&addr, 0, sizeof addr);
	addr.sin_family = AF_INET;
	addr.sin_port = htons(RENDERER_PORT);
	ip = (*env)->GetStringUTFChars(env, jip, NULL);
	ok = inet_pton(AF_INET, ip, &addr.sin_addr) == 1;
	(*env)->ReleaseStringUTFChars(env, jip, ip);

	pthread_mutex_lock(&s->req);
	disconnect(s);
	sock = ok ? socket(AF_INET, SOCK_STREAM, 0) : -1;
	if (sock >= 0) {
		setsockopt(sock, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);	/* also bounds connect */
		if (connect(sock, (struct sockaddr *)&addr, sizeof addr) == 0) {
			s->sock = sock;
			s->connected = 1;
			s->closing = 0;
			if (pthread_create(&s->reader, NULL, reader_main, s) != 0) {
				close(sock);
				s->sock = -1;
			}
		} else {
			close(sock);
		}
	}
	ok = exchange(s, "HELLO\n", NULL, 0) == 0;
	if (!ok)
		disconnect(s);
	pthread_mutex_unlock(&s->req);
	if (!ok)
		return -1;
	callback(env, thiz, "OnFindingTheDMRByIP", "()I", 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_telverel_util_DLNAJniWrapper_Release(JNIEnv *env, jobject thiz)
{
	Session *s = find(env, thiz, 0);
	if (!s)
		return -1;
	pthread_mutex_lock(&s->req);
	disconnect(s);
	pthread_mutex_lock(&g_lock);
	(*env)->DeleteGlobalRef(env, s->obj);
	s->obj = NULL;
	pthread_mutex_unlock(&g_lock);
	pthread_mutex_unlock(&s->req);
	return 0;
}

/* Called as (file, sender's address, receiver's video port, type): the file goes to the renderer. */
JNIEXPORT jint JNICALL Java_com_telverel_util_DLNAJniWrapper_MediaSourceByLocalFile(JNIEnv *env, jobject thiz,
		jstring jfile, jstring jsender, jint videoPort, jint type)
{
	Session *s = find(env, thiz, 0);
	const char *path, *sender, *name;
	char *line;
	FILE *f;
	long size;
	int ret = -1;

	if (!s || !jfile || !jsender)
		return -1;
	path = (*env)->GetStringUTFChars(env, jfile, NULL);
	sender = (*env)->GetStringUTFChars(env, jsender, NULL);
	name = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
	line = malloc(strlen(name) + strlen(sender) + 64);
	f = fopen(path, "rb");
	if (f && line && fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
		sprintf(line, "FILE %d %ld %s %s\n", type, size, sender, name);
		pthread_mutex_lock(&s->req);
		ret = exchange(s, line, f, size);
		pthread_mutex_unlock(&s->req);
	}
	if (f)
		fclose(f);
	free(line);
	(*env)->ReleaseStringUTFChars(env, jsender, sender);
	(*env)->ReleaseStringUTFChars(env, jfile, path);
	return ret;
}

/* Called as (uri, type). */
JNIEXPORT jint JNICALL Java_com_telverel_util_DLNAJniWrapper_MediaSourceByURI(JNIEnv *env, jobject thiz,
		jstring juri, jint type)
{
	const char *uri;
	char *line;
	int ret = -1;

	if (!juri)
		return -1;
	uri = (*env)->GetStringUTFChars(env, juri, NULL);
	line = malloc(strlen(uri) + 32);
	if (line) {
		sprintf(line, "URI %d %s\n", type, uri);
		ret = request(env, thiz, line);
		free(line);
	}
	(*env)->ReleaseStringUTFChars(env, juri, uri);
	return ret;
}

#define SIMPLE(method, verb) \
	JNIEXPORT jint JNICALL Java_com_telverel_util_DLNAJniWrapper_##method(JNIEnv *env, jobject thiz) \
	{ return request(env, thiz, verb "\n"); }

SIMPLE(Play, "PLAY")
SIMPLE(PauseResume, "PAUSE")
SIMPLE(Stop, "STOP")
SIMPLE(SetMuteState, "MUTE")
SIMPLE(GetVolLevel, "GETVOL")
SIMPLE(GetMinVolLevel, "MINVOL")
SIMPLE(GetMaxVolLevel, "MAXVOL")
SIMPLE(GetMuteState, "GETMUTE")
SIMPLE(GetMediaDuration, "DURATION")
SIMPLE(GetMediaProgress, "PROGRESS")

JNIEXPORT jint JNICALL Java_com_telverel_util_DLNAJniWrapper_SeekMediaFile(JNIEnv *env, jobject thiz, jint t)
{
	return request_int(env, thiz, "SEEK", t);
}

JNIEXPORT jint JNICALL Java_com_telverel_util_DLNAJniWrapper_SetVolLevel(JNIEnv *env, jobject thiz, jint level)
{
	return request_int(env, thiz, "SETVOL", level);
}
