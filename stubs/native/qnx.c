/*
 * Stand-in for the QNX kernel calls behind sun.nio.ch.QnxChannel and the platform side of
 * com.lanmeno.System.startupCompleted, on poll(2) and a pipe. A connection id is its channel's id.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define EV_RD 1   /* QnxChannel.EV_RD; the other code armed is EV_WR */
#define EV_KILL 4 /* QnxChannel.EV_KILL */
#define MAX 64

static struct chan {
    int used, pipe[2], kills, narms, cap;
    struct arm { int fd, code; } *arms; /* one-shot watches; only the receiver removes them */
} chans[MAX];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct chan *get(int id) { return id >= 0 && id < MAX && chans[id].used ? &chans[id] : NULL; }

static void throwIO(JNIEnv *env, const char *why) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), why);
}

/* A byte in the pipe wakes the receiver in poll to see new arms and kills; a full pipe does too. */
static void wake(struct chan *c) { char b = 0; (void) !write(c->pipe[1], &b, 1); }

JNIEXPORT jint JNICALL Java_sun_nio_ch_QnxChannel_createChannel(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int id = 0;
    while (id < MAX && chans[id].used) id++;
    if (id < MAX && pipe2(chans[id].pipe, O_NONBLOCK) == 0) chans[id].used = 1; else id = -1;
    pthread_mutex_unlock(&lock);
    if (id < 0) throwIO(env, "no channel left");
    return id;
}

JNIEXPORT jint JNICALL Java_sun_nio_ch_QnxChannel_attach(JNIEnv *env, jclass cls, jint chid) {
    if (!get(chid)) throwIO(env, "no such channel");
    return chid;
}

JNIEXPORT void JNICALL Java_sun_nio_ch_QnxChannel_close(JNIEnv *env, jclass cls, jint coid, jint chid) {
    pthread_mutex_lock(&lock);
    struct chan *c = get(chid);
    if (c) close(c->pipe[0]), close(c->pipe[1]), free(c->arms), memset(c, 0, sizeof *c);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_sun_nio_ch_QnxChannel_ionotify(JNIEnv *env, jclass cls, jint fd, jint code, jint coid) {
    pthread_mutex_lock(&lock);
    struct chan *c = get(coid);
    if (c && c->narms == c->cap) c->arms = realloc(c->arms, (c->cap = c->cap * 2 + 8) * sizeof *c->arms);
    if (c) c->arms[c->narms++] = (struct arm) { fd, code }, wake(c);
    pthread_mutex_unlock(&lock);
    return c ? 0 : -1;
}

JNIEXPORT void JNICALL Java_sun_nio_ch_QnxChannel_interrupt(JNIEnv *env, jclass cls, jint coid) {
    pthread_mutex_lock(&lock);
    struct chan *c = get(coid);
    if (c) c->kills++, wake(c);
    pthread_mutex_unlock(&lock);
    if (!c) throwIO(env, "no such channel");
}

JNIEXPORT jlong JNICALL Java_sun_nio_ch_QnxChannel_msgReceive(JNIEnv *env, jclass cls, jint chid) {
    struct chan *c = get(chid);
    jlong pulse = 0;
    int err = c ? 0 : EBADF;
    while (!pulse && !err) {
        pthread_mutex_lock(&lock);
        if (c->kills) c->kills--, pulse = (jlong) EV_KILL << 32;
        int n = c->narms + 1;
        struct pollfd fds[n];
        fds[0] = (struct pollfd) { c->pipe[0], POLLIN, 0 };
        for (int i = 1; i < n; i++) fds[i] = (struct pollfd) { c->arms[i - 1].fd, c->arms[i - 1].code == EV_RD ? POLLIN : POLLOUT, 0 };
        pthread_mutex_unlock(&lock);
        if (pulse) break;
        if (poll(fds, n, -1) < 0) {
            if (errno != EINTR) err = errno;
            continue;
        }
        char drain[64];
        if (fds[0].revents) (void) !read(c->pipe[0], drain, sizeof drain);
        pthread_mutex_lock(&lock);
        for (int i = 1; i < n && !pulse; i++) {
            if (!fds[i].revents) continue;
            /* Others only append meanwhile, so arms[i - 1] is still the arm polled; it is spent. */
            struct arm a = c->arms[i - 1];
            c->arms[i - 1] = c->arms[--c->narms];
            pulse = (jlong) a.code << 32 | a.fd;
        }
        pthread_mutex_unlock(&lock);
    }
    if (err) throwIO(env, strerror(err));
    return pulse;
}

JNIEXPORT void JNICALL Java_com_lanmeno_System_startupCompleted(JNIEnv *env, jclass cls) {
    fprintf(stderr, "com.lanmeno.System: start-up completed\n");
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) { return 0; }
