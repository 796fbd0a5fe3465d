/*
 * monitorplus.c - stand-in for the app's native library, libmonitorplus.so.
 *
 * The real library holds the GL renderer, the network stream receiver and the UVC/UAC
 * USB driver. None of that can be had here, so this file provides the same JNI entry points
 * with plain behaviour that is enough for tests on a JVM (Robolectric):
 *
 *  - Renderer (NativeRenderer): draws nothing and makes no GL calls. Each call only returns the
 *    frame size packed as (width << 16) | height: the view size for a texture, the size in the
 *    JPEG's SOF marker for a JPEG, the newest received frame's size for pulling.
 *  - Stream receiver (MonitoringBridge): binds three UDP sockets (video, audio, meta) and runs
 *    one receiver thread per session. Meta datagrams go to onMetaData(byte[]); each video
 *    datagram is taken as one whole JPEG frame, of which only the size is kept (no decoding);
 *    audio datagrams are dropped. No source filtering, FEC, resampling or H.264/H.265.
 *  - UVC/UAC (UsbHost, AudioCapturer): opens no device and never touches the fd. Entering only
 *    records that a device is there, and no frame reaches the frame callbacks; UAC capture
 *    delivers 10 ms of silence per call at 48 kHz, 16-bit PCM, stereo, paced to real time.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define PKG(name) Java_com_cyvalia_monitorplusflutter_##name
#define MAX_SESSIONS 4
#define FLAG_CHAIN 2                        /* NativeRenderer: re-render into a target */
#define UAC_RATE 48000
#define UAC_CHANNELS 2
#define UAC_ENCODING 2                      /* AudioFormat.ENCODING_PCM_16BIT */
#define UAC_CHUNK (UAC_RATE / 100 * UAC_CHANNELS * 2)  /* 10 ms = 1920 bytes */

enum { VIDEO, AUDIO, META, NSOCK };
static const char *const sock_name[NSOCK] = { "video", "audio", "meta" };

typedef struct {
    int in_use, stopping;                   /* a slot is a valid handle if in_use && !stopping */
    int fd[NSOCK];
    int wake[2];                            /* self-pipe: nativeStop writes to wake[1] */
    int decode_video;
    jobject bridge;                         /* global ref, gets onMetaData */
    jmethodID on_meta;
    pthread_t thread;
} session_t;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;   /* guards all g_ state below */
static pthread_cond_t g_frame_cond = PTHREAD_COND_INITIALIZER; /* a new frame was received */
static session_t g_sessions[MAX_SESSIONS];
static jobject g_bridge;                    /* set by nativeInit */
static int g_decode_video = 1;
static unsigned g_frame_seq, g_pulled_seq;  /* newest received frame and the last one pulled */
static jint g_frame_size, g_pulled_size;
static int g_uvc, g_uac;                    /* a UVC / UAC device is entered */
static jint g_last_jpeg;                    /* render thread only */
static long long g_uac_due;                 /* capture thread only: next chunk time, us */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* Image size from the first SOF marker, (w << 16) | h, or 0 if not a JPEG or no SOF in len. */
static jint jpeg_size(const unsigned char *p, size_t len)
{
    size_t i = 2;
    if (len < 4 || p[0] != 0xFF || p[1] != 0xD8)
        return 0;
    while (i + 4 <= len) {
        unsigned m = p[i + 1];
        if (p[i] != 0xFF)
            return 0;                                   /* not at a marker: corrupt */
        if (m == 0xFF) { i++; continue; }               /* fill byte */
        if (m == 0x01 || (m >= 0xD0 && m <= 0xD8)) { i += 2; continue; } /* no length */
        if (m == 0xD9 || m == 0xDA)
            return 0;                                   /* EOI or scan data before any SOF */
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
            unsigned h, w;                              /* FF Cn Lh Ll P Yh Yl Xh Xl */
            if (i + 9 > len)
                return 0;
            h = (unsigned)p[i + 5] << 8 | p[i + 6];
            w = (unsigned)p[i + 7] << 8 | p[i + 8];
            return (jint)(w << 16 | h);
        }
        i += 2 + ((size_t)p[i + 2] << 8 | p[i + 3]);  /* skip the segment */
    }
    return 0;
}

/* ---- NativeRenderer ---- */

JNIEXPORT jint JNICALL PKG(NativeRenderer_rendererInit)(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT jint JNICALL PKG(NativeRenderer_rendererProcessFromTexture)(JNIEnv *env, jobject thiz,
        jint id, jint w, jint h, jfloatArray matrix)
{
    return (jint)(((unsigned)w & 0xFFFF) << 16 | ((unsigned)h & 0xFFFF));
}

JNIEXPORT jint JNICALL PKG(NativeRenderer_rendererProcessFromJPEG)(JNIEnv *env, jobject thiz,
        jlong ptr, jint len, jint flags)
{
    jint size;
    if (len == 0)
        return g_last_jpeg;                 /* re-render of the last frame into a target */
    if (ptr == 0 || len < 0)
        return 0;
    size = jpeg_size((const unsigned char *)(intptr_t)ptr, (size_t)len);
    if (size)
        g_last_jpeg = size;
    return size;
}

JNIEXPORT jint JNICALL PKG(NativeRenderer_rendererProcessFromPulling)(JNIEnv *env, jobject thiz,
        jint flags)
{
    jint size = 0;
    pthread_mutex_lock(&g_lock);
    if (flags & FLAG_CHAIN) {
        size = g_pulled_size;               /* target pass: same frame, don't consume a new one */
    } else {
        /* like a real pull, wait a little for a frame rather than let the render loop spin */
        if (g_pulled_seq == g_frame_seq) {
            struct timespec until;
            clock_gettime(CLOCK_REALTIME, &until);
            until.tv_nsec += 10 * 1000000L;
            if (until.tv_nsec >= 1000000000L) {
                until.tv_sec++;
                until.tv_nsec -= 1000000000L;
            }
            pthread_cond_timedwait(&g_frame_cond, &g_lock, &until);
        }
        if (g_pulled_seq != g_frame_seq) {
            g_pulled_seq = g_frame_seq;
            size = g_pulled_size = g_frame_size;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return size;
}

/* ---- MonitoringBridge ---- */

static void call_on_error(JNIEnv *env, jobject bridge, int err, const char *fmt, ...)
{
    char msg[256];
    va_list ap;
    jclass cls = (*env)->GetObjectClass(env, bridge);
    jmethodID m = (*env)->GetMethodID(env, cls, "onError", "(ILjava/lang/String;)V");
    jstring s;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    if (m && (s = (*env)->NewStringUTF(env, msg)) != NULL) {
        (*env)->CallVoidMethod(env, bridge, m, (jint)err, s);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static void close_fds(session_t *s)
{
    int k;
    for (k = 0; k < NSOCK; k++)
        if (s->fd[k] >= 0)
            close(s->fd[k]);
    if (s->wake[0] >= 0) close(s->wake[0]);
    if (s->wake[1] >= 0) close(s->wake[1]);
}

static int valid_handle(jint h)
{
    return h >= 0 && h < MAX_SESSIONS && g_sessions[h].in_use && !g_sessions[h].stopping;
}

static void *receiver(void *arg)
{
    session_t *s = arg;
    JNIEnv *env;
    JavaVMAttachArgs aa = { JNI_VERSION_1_6, "monitorplus-rx", NULL };
    struct pollfd pfd[NSOCK + 1];
    unsigned char buf[65536];               /* largest UDP payload fits */
    int k;

    if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, &aa) != JNI_OK)
        return NULL;
    for (k = 0; k < NSOCK; k++)
        pfd[k] = (struct pollfd){ s->fd[k], POLLIN, 0 };
    pfd[NSOCK] = (struct pollfd){ s->wake[0], POLLIN, 0 };

    for (;;) {
        if (poll(pfd, NSOCK + 1, -1) < 0) {
            if (errno == EINTR)
                continue;
            break;
        }
        if (pfd[NSOCK].revents)
            break;                          /* nativeStop */
        for (k = 0; k < NSOCK; k++) {
            ssize_t n;
            if (!pfd[k].revents)
                continue;
            n = recv(s->fd[k], buf, sizeof buf, MSG_DONTWAIT);
            if (n < 0)
                continue;
            if (k == META) {
                jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
                if (a) {
                    (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)buf);
                    (*env)->CallVoidMethod(env, s->bridge, s->on_meta, a);
                    (*env)->DeleteLocalRef(env, a);
                }
                if ((*env)->ExceptionCheck(env)) {
                    (*env)->ExceptionDescribe(env);
                    (*env)->ExceptionClear(env);
                }
            } else if (k == VIDEO && s->decode_video) {
                jint size = jpeg_size(buf, (size_t)n);
                if (size) {
                    pthread_mutex_lock(&g_lock);
                    g_frame_size = size;
                    g_frame_seq++;
                    pthread_cond_broadcast(&g_frame_cond);
                    pthread_mutex_unlock(&g_lock);
                }
            }                               /* audio: dropped */
        }
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

JNIEXPORT void JNICALL PKG(MonitoringBridge_nativeInit)(JNIEnv *env, jobject thiz,
        jobject mb, jobject renderer)
{
    pthread_mutex_lock(&g_lock);
    if (g_bridge)
        (*env)->DeleteGlobalRef(env, g_bridge);
    g_bridge = mb ? (*env)->NewGlobalRef(env, mb) : NULL;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL PKG(MonitoringBridge_nativeFinalize)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_lock);
    if (g_bridge)
        (*env)->DeleteGlobalRef(env, g_bridge);
    g_bridge = NULL;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL PKG(MonitoringBridge_nativeSetDecodeEnable)(JNIEnv *env, jobject thiz,
        jboolean useH265, jboolean decodeVideo, jboolean decodeAudio)
{
    pthread_mutex_lock(&g_lock);
    g_decode_video = decodeVideo;           /* useH265, decodeAudio: the stand-in decodes nothing */
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL PKG(MonitoringBridge_nativeStart)(JNIEnv *env, jobject thiz,
        jint family, jstring bindAddr, jstring sourceAddr, jint videoPort, jint audioPort,
        jint metaPort, jbyteArray resampleOpts, jbyteArray audioToSpk, jbyteArray audioOnly,
        jint dumpPrefPkt)
{
    const jint ports[NSOCK] = { videoPort, audioPort, metaPort };
    int af = family == 2 ? AF_INET : family == 10 ? AF_INET6 : -1;
    struct sockaddr_storage ss;
    socklen_t sslen;
    const char *addr = bindAddr ? (*env)->GetStringUTFChars(env, bindAddr, NULL) : NULL;
    session_t *s = NULL;
    jobject bridge;
    int h, k, err;

    /* Find a slot; it stays "stopping" (not a valid handle) until the thread runs. */
    pthread_mutex_lock(&g_lock);
    for (h = 0; h < MAX_SESSIONS && g_sessions[h].in_use; h++)
        ;
    if (h < MAX_SESSIONS) {
        s = &g_sessions[h];
        *s = (session_t){ .in_use = 1, .stopping = 1, .fd = { -1, -1, -1 }, .wake = { -1, -1 },
                          .decode_video = g_decode_video };
    }
    bridge = (*env)->NewGlobalRef(env, g_bridge ? g_bridge : thiz);
    pthread_mutex_unlock(&g_lock);

    if (!bridge)
        goto fail;                          /* OutOfMemoryError is pending */
    if (!s) {
        call_on_error(env, bridge, EBUSY, "too many monitoring sessions (max %d)", MAX_SESSIONS);
        goto fail;
    }
    s->bridge = bridge;
    for (k = 0; k < NSOCK; k++) {
        memset(&ss, 0, sizeof ss);
        if (af == AF_INET) {
            struct sockaddr_in *a = (struct sockaddr_in *)&ss;
            a->sin_family = AF_INET;
            a->sin_port = htons((uint16_t)ports[k]);
            a->sin_addr.s_addr = htonl(INADDR_ANY);
            err = addr && *addr && inet_pton(AF_INET, addr, &a->sin_addr) != 1;
            sslen = sizeof *a;
        } else if (af == AF_INET6) {
            struct sockaddr_in6 *a = (struct sockaddr_in6 *)&ss;
            a->sin6_family = AF_INET6;
            a->sin6_port = htons((uint16_t)ports[k]);
            a->sin6_addr = in6addr_any;
            err = addr && *addr && inet_pton(AF_INET6, addr, &a->sin6_addr) != 1;
            sslen = sizeof *a;
        } else {
            call_on_error(env, bridge, EAFNOSUPPORT, "unsupported address family %d", family);
            goto fail;
        }
        if (err || ports[k] < 0 || ports[k] > 65535) {
            call_on_error(env, bridge, EINVAL, "invalid %s bind address %s port %d",
                          sock_name[k], addr && *addr ? addr : "(any)", ports[k]);
            goto fail;
        }
        if ((s->fd[k] = socket(af, SOCK_DGRAM | SOCK_CLOEXEC, 0)) < 0) {
            err = errno;
            call_on_error(env, bridge, err, "%s socket: %s", sock_name[k], strerror(err));
            goto fail;
        }
        if (bind(s->fd[k], (struct sockaddr *)&ss, sslen) < 0) {
            err = errno;
            call_on_error(env, bridge, err, "bind %s socket to %s port %d: %s", sock_name[k],
                          addr && *addr ? addr : "(any)", ports[k], strerror(err));
            goto fail;
        }
    }
    if (pipe(s->wake) < 0) {
        err = errno;
        s->wake[0] = s->wake[1] = -1;
        call_on_error(env, bridge, err, "pipe: %s", strerror(err));
        goto fail;
    }
    {
        jclass cls = (*env)->GetObjectClass(env, bridge);
        s->on_meta = (*env)->GetMethodID(env, cls, "onMetaData", "([B)V");
        (*env)->DeleteLocalRef(env, cls);
        if (!s->on_meta)
            goto fail;                      /* NoSuchMethodError is pending */
    }
    if ((err = pthread_create(&s->thread, NULL, receiver, s)) != 0) {
        call_on_error(env, bridge, err, "receiver thread: %s", strerror(err));
        goto fail;
    }
    if (addr)
        (*env)->ReleaseStringUTFChars(env, bindAddr, addr);
    pthread_mutex_lock(&g_lock);
    s->stopping = 0;
    pthread_mutex_unlock(&g_lock);
    return h;

fail:
    if (addr)
        (*env)->ReleaseStringUTFChars(env, bindAddr, addr);
    if (bridge)
        (*env)->DeleteGlobalRef(env, bridge);
    if (s) {
        close_fds(s);
        pthread_mutex_lock(&g_lock);
        s->in_use = 0;
        pthread_mutex_unlock(&g_lock);
    }
    return -1;
}

JNIEXPORT jint JNICALL PKG(MonitoringBridge_nativeStop)(JNIEnv *env, jobject thiz, jint handle)
{
    session_t *s;
    ssize_t r;

    pthread_mutex_lock(&g_lock);
    if (!valid_handle(handle)) {
        pthread_mutex_unlock(&g_lock);
        return -1;
    }
    s = &g_sessions[handle];
    s->stopping = 1;
    pthread_mutex_unlock(&g_lock);

    r = write(s->wake[1], "x", 1);
    (void)r;
    pthread_join(s->thread, NULL);
    close_fds(s);
    (*env)->DeleteGlobalRef(env, s->bridge);
    pthread_mutex_lock(&g_lock);
    s->in_use = 0;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

static jint actual_port(jint handle, int k)
{
    struct sockaddr_storage ss;
    socklen_t len = sizeof ss;
    jint port = -1;

    pthread_mutex_lock(&g_lock);
    if (valid_handle(handle) &&
        getsockname(g_sessions[handle].fd[k], (struct sockaddr *)&ss, &len) == 0)
        port = ntohs(ss.ss_family == AF_INET6 ? ((struct sockaddr_in6 *)&ss)->sin6_port
                                              : ((struct sockaddr_in *)&ss)->sin_port);
    pthread_mutex_unlock(&g_lock);
    return port;
}

JNIEXPORT jint JNICALL PKG(MonitoringBridge_nativeGetActualVideoPort)(JNIEnv *env, jobject thiz,
        jint handle)
{
    return actual_port(handle, VIDEO);
}

JNIEXPORT jint JNICALL PKG(MonitoringBridge_nativeGetActualAudioPort)(JNIEnv *env, jobject thiz,
        jint handle)
{
    return actual_port(handle, AUDIO);
}

JNIEXPORT jint JNICALL PKG(MonitoringBridge_nativeGetActualMetaPort)(JNIEnv *env, jobject thiz,
        jint handle)
{
    return actual_port(handle, META);
}

/* ---- UsbHost: UVC / UAC ---- */

static jint enter(int *flag, jint fd)
{
    if (fd < 0)
        return -1;
    pthread_mutex_lock(&g_lock);
    *flag = 1;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

static int entered(const int *flag)
{
    int on;
    pthread_mutex_lock(&g_lock);
    on = *flag;
    pthread_mutex_unlock(&g_lock);
    return on;
}

JNIEXPORT jint JNICALL PKG(UsbHost_nativeUvcEnterFd)(JNIEnv *env, jobject thiz, jint fd,
        jint streamingInterface)
{
    return enter(&g_uvc, fd);
}

JNIEXPORT jint JNICALL PKG(UsbHost_nativeUacEnterFd)(JNIEnv *env, jobject thiz, jint fd,
        jint streamingInterface)
{
    return enter(&g_uac, fd);
}

JNIEXPORT jboolean JNICALL PKG(UsbHost_nativeUvcIsConnected)(JNIEnv *env, jobject thiz)
{
    return entered(&g_uvc) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL PKG(UsbHost_nativeUvcTeardown)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&g_lock);
    g_uvc = g_uac = 0;
    pthread_mutex_unlock(&g_lock);
}

/* The stand-in has no camera to deliver frames, so it only keeps the callbacks of the session. */
static jobject g_frame_cb[2];

JNIEXPORT void JNICALL PKG(UsbHost_nativeUvcSetFrameCallbacks)(JNIEnv *env, jobject thiz,
        jobject primary, jobject secondary)
{
    jobject cb[2] = { primary, secondary };
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < 2; i++) {
        if (g_frame_cb[i])
            (*env)->DeleteGlobalRef(env, g_frame_cb[i]);
        g_frame_cb[i] = cb[i] ? (*env)->NewGlobalRef(env, cb[i]) : NULL;
    }
    pthread_mutex_unlock(&g_lock);
}

/* ---- AudioCapturer: UAC capture ---- */

static long long now_us(void)                /* same clock as System.nanoTime() */
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

static void sleep_us(long long us)
{
    struct timespec ts = { us / 1000000, us % 1000000 * 1000 };
    while (nanosleep(&ts, &ts) < 0 && errno == EINTR)
        ;
}

JNIEXPORT jintArray JNICALL PKG(AudioCapturer_uacGetAudioProfile)(JNIEnv *env, jobject thiz)
{
    const jint profile[3] = { UAC_RATE, UAC_ENCODING, UAC_CHANNELS };
    jintArray a;
    if (!entered(&g_uac))
        return NULL;
    if ((a = (*env)->NewIntArray(env, 3)) != NULL)
        (*env)->SetIntArrayRegion(env, a, 0, 3, profile);
    return a;
}

JNIEXPORT jint JNICALL PKG(AudioCapturer_uacRetrieveAudioData)(JNIEnv *env, jobject thiz)
{
    long long now = now_us(), ts;
    jclass cls;
    jmethodID m;
    jbyteArray data;

    if (!entered(&g_uac)) {
        sleep_us(10000);
        return 0;
    }
    /* One 10 ms chunk per 10 ms: wait for the chunk's due time (resync after a long gap). */
    if (now - g_uac_due > 100000)
        g_uac_due = now;
    else if (g_uac_due > now)
        sleep_us(g_uac_due - now);
    ts = g_uac_due;
    g_uac_due += 10000;

    cls = (*env)->GetObjectClass(env, thiz);
    m = (*env)->GetMethodID(env, cls, "uacAudioDataReceived", "([BJ)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!m || !(data = (*env)->NewByteArray(env, UAC_CHUNK)))   /* new arrays are zeroed */
        return 0;
    (*env)->CallVoidMethod(env, thiz, m, data, (jlong)ts);
    (*env)->DeleteLocalRef(env, data);
    return UAC_CHUNK;
}
