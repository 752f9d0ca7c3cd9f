/*
 * The engine's auth and carry probes, shared by the stand-ins of TunnelProbes (zrtunnelprobejni.c)
 * and ZrProbes (zrtokenjni.c): define PROBES as the class's JNI prefix, then include this. A probe's
 * job handle is real; the probe itself, reaching a node through the engine, only the engine could
 * do, so each answers as a step this device could not measure (ours, word "bridge"), or as
 * cancelled once its job was cancelled.
 */
#include <pthread.h>
#include <stdio.h>
#include "bytes.h"

#define PROBE(name) PROBE_(PROBES, name)
#define PROBE_(prefix, name) PROBE__(prefix, name)
#define PROBE__(prefix, name) prefix##_##name

#define JOBS 64

static struct job { long long handle; int cancelled; } jobs[JOBS];
static long long last_job;
static pthread_mutex_t jobs_lock = PTHREAD_MUTEX_INITIALIZER;

/* A new job's handle; 0 when all are taken. */
JNIEXPORT jlong JNICALL PROBE(nativeBegin)(JNIEnv *env, jclass cls) {
    long long handle = 0;
    pthread_mutex_lock(&jobs_lock);
    for (int i = 0; i < JOBS && !handle; i++) {
        if (!jobs[i].handle) jobs[i].handle = handle = ++last_job, jobs[i].cancelled = 0;
    }
    pthread_mutex_unlock(&jobs_lock);
    return handle;
}

/* The bytes the job carried so far: none is carried. */
JNIEXPORT jlong JNICALL PROBE(nativeProgress)(JNIEnv *env, jclass cls, jlong handle) {
    return 0;
}

/* Marks the job cancelled, or (end) lets its handle go. */
static void job_settle(long long handle, int end) {
    pthread_mutex_lock(&jobs_lock);
    for (int i = 0; i < JOBS; i++) {
        if (handle && jobs[i].handle == handle) {
            if (end) jobs[i].handle = 0;
            else jobs[i].cancelled = 1;
        }
    }
    pthread_mutex_unlock(&jobs_lock);
}

JNIEXPORT void JNICALL PROBE(nativeCancel)(JNIEnv *env, jclass cls, jlong handle) {
    job_settle(handle, 0);
}

JNIEXPORT void JNICALL PROBE(nativeEnd)(JNIEnv *env, jclass cls, jlong handle) {
    job_settle(handle, 1);
}

#define PROBE_REFUSAL "{\"outcome\":\"failed\",\"ours\":true,\"word\":\"bridge\",\"err\":\"the probes need the Go core; this build holds a stand-in\"}"
#define PROBE_CANCELLED "{\"outcome\":\"failed\",\"word\":\"cancelled\"}"

static int job_cancelled(long long handle) {
    int cancelled = 0;
    pthread_mutex_lock(&jobs_lock);
    for (int i = 0; i < JOBS; i++) cancelled |= handle && jobs[i].handle == handle && jobs[i].cancelled;
    pthread_mutex_unlock(&jobs_lock);
    return cancelled;
}

static jbyteArray probed(JNIEnv *env, long long handle) {
    return answer(env, job_cancelled(handle) ? PROBE_CANCELLED : PROBE_REFUSAL);
}

#define AUTH(name)                                                                                        \
    JNIEXPORT jbyteArray JNICALL PROBE(name)(JNIEnv *env, jclass cls, jbyteArray params, jint timeout_ms, \
                                             jlong handle) {                                              \
        return probed(env, handle);                                                                       \
    }
#define CARRY(name)                                                                                      \
    JNIEXPORT jbyteArray JNICALL PROBE(name)(JNIEnv *env, jclass cls, jbyteArray params, jbyteArray url, \
                                             jlong want_bytes, jint timeout_ms, jlong handle) {          \
        return probed(env, handle);                                                                      \
    }

AUTH(nativeRealityAuth)
AUTH(nativeCamouflage)
AUTH(nativeXHTTPAuth)
AUTH(nativeWSAuth)
AUTH(nativeAPIGWAuth)
CARRY(nativeVLESSCarry)
CARRY(nativeXHTTPCarry)
CARRY(nativeWSCarry)
CARRY(nativeAPIGWCarry)

JNIEXPORT jbyteArray JNICALL PROBE(nativeAWGHandshake)(
    JNIEnv *env, jclass cls, jbyteArray params, jbyteArray key_b64, jint timeout_ms, jlong handle) {
    return probed(env, handle);
}

JNIEXPORT jbyteArray JNICALL PROBE(nativePMTU)(
    JNIEnv *env, jclass cls, jbyteArray params, jbyteArray key_b64, jint handshake_ms, jint timeout_ms, jlong handle) {
    return probed(env, handle);
}

/* The handshake's step and the carry's, as one session answer. */
JNIEXPORT jbyteArray JNICALL PROBE(nativeAWGTCP)(JNIEnv *env, jclass cls, jbyteArray params, jbyteArray key_b64,
                                                 jbyteArray url, jlong want_bytes, jint handshake_ms,
                                                 jint timeout_ms, jlong handle) {
    const char *step = job_cancelled(handle) ? PROBE_CANCELLED : PROBE_REFUSAL;
    char session[512];
    snprintf(session, sizeof session, "{\"handshake\":%s,\"carry\":%s}", step, step);
    return answer(env, session);
}
