/*
 * The engine's auth and carry probes, shared by the stand-ins of TunnelProbes (zrtunnelprobejni.c)
 * and ZrProbes (zrtokenjni.c): define PROBES as the class's JNI prefix, then include this. A probe's
 * job handle is real, and its progress the bytes read so far. The engine's protocols are not rebuilt:
 * each step measures what it can on this machine from its params, the node as NodeCarryBridge
 * describes it. It connects to the door of the node's transport for the step (its "endpoint"; on a
 * UDP door, an empty datagram asks) and reads from it within the step's time: no door, silence or
 * the bytes read are the answer, in the words NodeCarryBridgeResult reads ("refused", "timeout",
 * "no first byte", "reset", "short(…)", or "ok" once an auth step read its first byte and a carry
 * the bytes it wants). An AmneziaWG session's handshake is its first bytes, its carry the bytes
 * wanted. A node that publishes no such door answers as a step this device could not measure (ours,
 * word "no port").
 */
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include "bytes.h"

#define PROBE(name) PROBE_(PROBES, name)
#define PROBE_(prefix, name) PROBE__(prefix, name)
#define PROBE__(prefix, name) prefix##_##name

#define JOBS 64

static struct job { long long handle, bytes; int cancelled; } jobs[JOBS];
static long long last_job;
static pthread_mutex_t jobs_lock = PTHREAD_MUTEX_INITIALIZER;

/* A new job's handle; 0 when all are taken. */
JNIEXPORT jlong JNICALL PROBE(nativeBegin)(JNIEnv *env, jclass cls) {
    long long handle = 0;
    pthread_mutex_lock(&jobs_lock);
    for (int i = 0; i < JOBS && !handle; i++) {
        if (!jobs[i].handle) jobs[i].handle = handle = ++last_job, jobs[i].cancelled = 0, jobs[i].bytes = 0;
    }
    pthread_mutex_unlock(&jobs_lock);
    return handle;
}

/* The job's slot, under the lock; NULL for an unknown handle. */
static struct job *job_at(long long handle) {
    for (int i = 0; i < JOBS; i++) if (handle && jobs[i].handle == handle) return &jobs[i];
    return NULL;
}

/* The bytes the job read from its door so far. */
JNIEXPORT jlong JNICALL PROBE(nativeProgress)(JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&jobs_lock);
    struct job *j = job_at(handle);
    long long bytes = j ? j->bytes : 0;
    pthread_mutex_unlock(&jobs_lock);
    return bytes;
}

/* Marks the job cancelled, or (end) lets its handle go. */
static void job_settle(long long handle, int end) {
    pthread_mutex_lock(&jobs_lock);
    struct job *j = job_at(handle);
    if (j && end) j->handle = 0;
    else if (j) j->cancelled = 1;
    pthread_mutex_unlock(&jobs_lock);
}

JNIEXPORT void JNICALL PROBE(nativeCancel)(JNIEnv *env, jclass cls, jlong handle) {
    job_settle(handle, 0);
}

JNIEXPORT void JNICALL PROBE(nativeEnd)(JNIEnv *env, jclass cls, jlong handle) {
    job_settle(handle, 1);
}

static int job_cancelled(long long handle) {
    pthread_mutex_lock(&jobs_lock);
    struct job *j = job_at(handle);
    int cancelled = j && j->cancelled;
    pthread_mutex_unlock(&jobs_lock);
    return cancelled;
}

static void job_read(long long handle, long long bytes) {
    pthread_mutex_lock(&jobs_lock);
    struct job *j = job_at(handle);
    if (j) j->bytes = bytes;
    pthread_mutex_unlock(&jobs_lock);
}

static double probe_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (double) t.tv_sec * 1e3 + (double) t.tv_nsec / 1e6;
}

/* Just past the end of the JSON object or array that opens at p; NULL when it does not end. */
static const char *json_end(const char *p) {
    int depth = 0, quoted = 0;
    for (; *p; p++) {
        if (quoted) { if (*p == '\\' && p[1]) p++; else if (*p == '"') quoted = 0; }
        else if (*p == '"') quoted = 1;
        else if (*p == '{' || *p == '[') depth++;
        else if ((*p == '}' || *p == ']') && --depth == 0) return p + 1;
    }
    return NULL;
}

/* The string under key in the compact JSON from p to end (its first one); 0 when it has none. */
static int json_string(const char *p, const char *end, const char *key, char *out, size_t n) {
    char pattern[64];
    size_t len = (size_t) snprintf(pattern, sizeof pattern, "\"%s\":\"", key);
    const char *at = memmem(p, (size_t) (end - p), pattern, len);
    if (!at) return 0;
    at += len;
    const char *close = memchr(at, '"', (size_t) (end - at));
    if (!close || (size_t) (close - at) >= n) return 0;
    snprintf(out, n, "%.*s", (int) (close - at), at);
    return 1;
}

/* The door of the node's transport named protocol: its host, port and whether it is UDP; 0 when none. */
static int door_of(const char *params, const char *protocol, char *host, char *port, int *udp) {
    const char *p = strstr(params, "\"transports\":[");
    const char *list_end = p ? json_end(p += 13) : NULL;
    char name[32], endpoint[256], l4[8] = "";
    for (p = p ? p + 1 : NULL; p && list_end && *p == '{'; p += *p == ',') {
        const char *end = json_end(p);
        if (!end) return 0;
        if (json_string(p, end, "protocol", name, sizeof name) && !strcmp(name, protocol) &&
            json_string(p, end, "endpoint", endpoint, sizeof endpoint)) {
            json_string(p, end, "l4", l4, sizeof l4);
            char *colon = strrchr(endpoint, ':');
            if (!colon) return 0;
            *colon = 0;
            snprintf(port, 8, "%s", colon + 1);
            int bracketed = endpoint[0] == '[' && colon[-1] == ']';
            if (bracketed) colon[-1] = 0;
            snprintf(host, 256, "%s", endpoint + bracketed);
            *udp = !strcmp(l4, "udp");
            return 1;
        }
        p = end;
    }
    return 0;
}

/* What a step read from its door: the bytes, when they came, and the failure word (NULL: all it wanted came). */
struct reach {
    long long bytes;
    double first_ms, last_ms, ms;
    const char *word;
    char err[96];
};

/* Waits until fd is ready for events, the deadline passes (0) or the job is cancelled (-1). */
static int ready(int fd, short events, double deadline, long long handle) {
    for (;;) {
        if (job_cancelled(handle)) return -1;
        double left = deadline - probe_ms();
        if (left <= 0) return 0;
        struct pollfd wait = {.fd = fd, .events = events};
        int got = poll(&wait, 1, left < 100 ? (int) left + 1 : 100);
        if (got > 0) return 1;
        if (got < 0 && errno != EINTR) return 0;
    }
}

/*
 * Connects to the door and reads from it, up to want bytes: the first within first_ms of the start, all within
 * all_ms of it. silent is the word for a door that stays silent.
 */
static void reach(long long handle, const char *host, const char *port, int udp, long long want, int first_ms,
                  int all_ms, const char *silent, struct reach *r) {
    memset(r, 0, sizeof *r);
    double began = probe_ms(), deadline = began + first_ms;
    struct addrinfo hints = {.ai_family = AF_UNSPEC, .ai_socktype = udp ? SOCK_DGRAM : SOCK_STREAM}, *found = NULL;
    int fd = -1, err = 0, eof = 0, connected = 0;
    if (getaddrinfo(host, port, &hints, &found) || !found) {
        r->word = "no tcp", snprintf(r->err, sizeof r->err, "the door's address does not resolve on this device");
        return;
    }
    fd = socket(found->ai_family, found->ai_socktype | SOCK_CLOEXEC | SOCK_NONBLOCK, found->ai_protocol);
    if (fd < 0) err = errno;
    else if (connect(fd, found->ai_addr, found->ai_addrlen)) err = errno;
    freeaddrinfo(found);
    if (err == EINPROGRESS) {
        socklen_t len = sizeof err;
        int got = ready(fd, POLLOUT, deadline, handle);
        err = got < 0 ? ECANCELED : got == 0 ? ETIMEDOUT : getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) ? errno : err;
    }
    connected = !err;
    if (!err && udp && send(fd, "", 0, MSG_NOSIGNAL) < 0) err = errno;
    char buffer[65536];
    while (!err && r->bytes < want) {
        int got = ready(fd, POLLIN, r->bytes ? began + all_ms : deadline, handle);
        if (got <= 0) { err = got < 0 ? ECANCELED : 0; break; }
        ssize_t n = recv(fd, buffer, sizeof buffer, 0);
        if (n < 0 && (errno == EAGAIN || errno == EINTR)) continue;
        if (n < 0) err = errno;
        else if (n == 0 && !udp) eof = 1;
        if (n <= 0) { if (!udp || n < 0) break; continue; }
        if (!r->bytes) r->first_ms = probe_ms() - began;
        r->bytes += n, r->last_ms = probe_ms() - began;
        job_read(handle, r->bytes);
    }
    if (fd >= 0) close(fd);
    r->ms = probe_ms() - began;
    if (err == ECANCELED || job_cancelled(handle)) r->word = "cancelled";
    else if (err == ECONNREFUSED) r->word = "refused", snprintf(r->err, sizeof r->err, "no door answers at this port");
    else if (err == ETIMEDOUT) r->word = "timeout", snprintf(r->err, sizeof r->err, "the connect was not answered");
    else if (err) r->word = connected ? "reset" : "no tcp", snprintf(r->err, sizeof r->err, "%s", strerror(err));
    else if (r->bytes >= want) r->word = NULL;
    else if (r->bytes) {
        /* NodeCarryEngine.shortWord's form. */
        static __thread char short_word[32];
        if (r->bytes >= 1024) snprintf(short_word, sizeof short_word, "short(%lldk)", r->bytes / 1024);
        else snprintf(short_word, sizeof short_word, "short(%lldb)", r->bytes);
        r->word = short_word;
        snprintf(r->err, sizeof r->err, "the door %s after %lld bytes", eof ? "closed" : "fell silent", r->bytes);
    } else if (eof) r->word = "reset", snprintf(r->err, sizeof r->err, "the door closed without a byte");
    else r->word = silent, snprintf(r->err, sizeof r->err, "the door took the connect and sent nothing");
}

/* A step's answer: an auth step's time to its first byte, or a carry's bytes and rate. */
static void step_answer(const struct reach *r, int carry, char *out, size_t n) {
    long long ms = (long long) (carry || !r->bytes ? r->ms : r->first_ms);
    int k = r->word ? snprintf(out, n, "{\"outcome\":\"failed\",\"word\":\"%s\",\"err\":\"%s\",\"ms\":%lld", r->word, r->err, ms)
                    : snprintf(out, n, "{\"outcome\":\"ok\",\"ms\":%lld", ms);
    if (carry && r->bytes) {
        snprintf(out + k, n - (size_t) k, ",\"bytes\":%lld,\"kbps\":%lld,\"first_byte_ms\":%lld,\"last_byte_ms\":%lld}",
                 r->bytes, ms > 0 ? r->bytes * 8 / ms : 0, (long long) r->first_ms, (long long) r->last_ms);
    } else {
        snprintf(out + k, n - (size_t) k, carry ? ",\"bytes\":0}" : "}");
    }
}

#define NO_DOOR "{\"outcome\":\"failed\",\"ours\":true,\"word\":\"no port\",\"err\":\"this node publishes no %s door\"}"

/* One step at the door of the node's protocol transport: the answer's bytes for Kotlin. */
static jbyteArray probed(JNIEnv *env, jbyteArray params, const char *protocol, long long want, int timeout_ms,
                         long long handle) {
    char *node = copied(env, params), host[256], port[8], out[512];
    int udp = 0;
    if (!node || !door_of(node, protocol, host, port, &udp)) {
        snprintf(out, sizeof out, NO_DOOR, protocol);
    } else {
        struct reach r;
        reach(handle, host, port, udp, want > 0 ? want : 1, timeout_ms, timeout_ms, want > 0 ? "no first byte" : "timeout", &r);
        step_answer(&r, want > 0, out, sizeof out);
    }
    free(node);
    return answer(env, out);
}

#define AUTH(name, protocol)                                                                              \
    JNIEXPORT jbyteArray JNICALL PROBE(name)(JNIEnv *env, jclass cls, jbyteArray params, jint timeout_ms, \
                                             jlong handle) {                                              \
        return probed(env, params, protocol, 0, timeout_ms, handle);                                      \
    }
#define CARRY(name, protocol)                                                                            \
    JNIEXPORT jbyteArray JNICALL PROBE(name)(JNIEnv *env, jclass cls, jbyteArray params, jbyteArray url, \
                                             jlong want_bytes, jint timeout_ms, jlong handle) {          \
        return probed(env, params, protocol, want_bytes, timeout_ms, handle);                            \
    }

AUTH(nativeRealityAuth, "vless-reality")
AUTH(nativeCamouflage, "vless-reality")
AUTH(nativeXHTTPAuth, "vless-xhttp")
AUTH(nativeWSAuth, "vmess-ws")
AUTH(nativeAPIGWAuth, "vmess-apigw")
CARRY(nativeVLESSCarry, "vless-reality")
CARRY(nativeXHTTPCarry, "vless-xhttp")
CARRY(nativeWSCarry, "vmess-ws")
CARRY(nativeAPIGWCarry, "vmess-apigw")

/* The AmneziaWG door: the node's "awg" transport, or its plain WireGuard one. */
static const char *awg_of(JNIEnv *env, jbyteArray params) {
    char *node = copied(env, params), host[256], port[8];
    int udp;
    const char *protocol = node && !door_of(node, "awg", host, port, &udp) && door_of(node, "wg", host, port, &udp) ? "wg" : "awg";
    free(node);
    return protocol;
}

JNIEXPORT jbyteArray JNICALL PROBE(nativeAWGHandshake)(
    JNIEnv *env, jclass cls, jbyteArray params, jbyteArray key_b64, jint timeout_ms, jlong handle) {
    return probed(env, params, awg_of(env, params), 0, timeout_ms, handle);
}

JNIEXPORT jbyteArray JNICALL PROBE(nativePMTU)(
    JNIEnv *env, jclass cls, jbyteArray params, jbyteArray key_b64, jint handshake_ms, jint timeout_ms, jlong handle) {
    return probed(env, params, awg_of(env, params), 0, handshake_ms, handle);
}

/* The handshake (the door's first bytes within handshake_ms) and the carry (the bytes wanted), as one session answer. */
JNIEXPORT jbyteArray JNICALL PROBE(nativeAWGTCP)(JNIEnv *env, jclass cls, jbyteArray params, jbyteArray key_b64,
                                                 jbyteArray url, jlong want_bytes, jint handshake_ms,
                                                 jint timeout_ms, jlong handle) {
    char *node = copied(env, params), host[256], port[8], handshake[512], carry[512], session[1100];
    const char *protocol = awg_of(env, params);
    int udp = 0;
    if (!node || !door_of(node, protocol, host, port, &udp)) {
        snprintf(handshake, sizeof handshake, NO_DOOR, protocol);
        snprintf(carry, sizeof carry, "%s", handshake);
    } else {
        struct reach r;
        reach(handle, host, port, udp, want_bytes > 0 ? want_bytes : 1, handshake_ms, handshake_ms + timeout_ms, "timeout", &r);
        struct reach shook = r;
        shook.word = r.bytes ? NULL : r.word;
        step_answer(&shook, 0, handshake, sizeof handshake);
        if (r.bytes) step_answer(&r, 1, carry, sizeof carry);
        else snprintf(carry, sizeof carry, "{\"outcome\":\"unreached\",\"err\":\"no session to carry it\"}");
    }
    free(node);
    snprintf(session, sizeof session, "{\"handshake\":%s,\"carry\":%s}", handshake, carry);
    return answer(env, session);
}
