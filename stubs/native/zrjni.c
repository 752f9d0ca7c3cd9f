/*
 * Stand-in for libzrjni.so, the rest of com.valsalia.gocore.GoCore beside wg-go.c: xray, protect(),
 * the API-gateway door, the home node and the measurements through the tunnel. The engine is not
 * rebuilt. xray runs as the plain device of device.h; the door is the real loopback port of door.h;
 * the measurements do their own work on this machine's network, carrying nothing through a tunnel
 * (measure.h). What only the engine could do, reach a home node, answers as the failure the callers
 * read: the home calls with stage "token" (the engine reads no token here).
 */
#include "bytes.h"
#include "device.h"
#include "door.h"
#include "measure.h"

#define HOME_REFUSAL "\"ok\":false,\"stage\":\"token\",\"error\":\"home nodes need the Go core; this build holds a stand-in\""

/* xray's device handle while it runs, else -1; xray runs one at a time. */
static int xray = -1;

static char *text_of(JNIEnv *env, jstring s) {
    const char *utf = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *text = strdup(utf ? utf : "");
    if (utf) (*env)->ReleaseStringUTFChars(env, s, utf);
    return text;
}

/* "" once xray runs, else why not. */
JNIEXPORT jstring JNICALL Java_com_valsalia_gocore_GoCore_xrStart(
    JNIEnv *env, jclass cls, jstring config_json, jint tun_fd, jlong max_memory, jstring engine) {
    char *config = text_of(env, config_json), *word = text_of(env, engine), why[96] = "";
    if (xray >= 0) {
        snprintf(why, sizeof why, "xray already runs");
    } else if (config[strspn(config, " \t\r\n")] != '{') {
        snprintf(why, sizeof why, "the configuration is not a JSON object");
    } else {
        int handle = device_up(tun_fd, word);
        if (handle < 0) snprintf(why, sizeof why, "the tunnel could not be taken: %s", strerror(-handle));
        else xray = handle;
    }
    free(config), free(word);
    return (*env)->NewStringUTF(env, why);
}

JNIEXPORT jstring JNICALL Java_com_valsalia_gocore_GoCore_xrStop(JNIEnv *env, jclass cls) {
    if (xray >= 0) device_down(xray);
    xray = -1;
    return (*env)->NewStringUTF(env, "");
}

/* rx_bytes (the device writes nothing back) and tx_bytes lines; empty while xray does not run. */
JNIEXPORT jstring JNICALL Java_com_valsalia_gocore_GoCore_xrStats(JNIEnv *env, jclass cls) {
    char stats[64] = "";
    long long tx = device_tx(xray);
    if (tx >= 0) snprintf(stats, sizeof stats, "rx_bytes=0\ntx_bytes=%lld", tx);
    return (*env)->NewStringUTF(env, stats);
}

JNIEXPORT jint JNICALL Java_com_valsalia_gocore_GoCore_xrSetTrafficRecording(
    JNIEnv *env, jclass cls, jboolean enabled, jstring journal_path, jdouble started_at) {
    char *path = text_of(env, journal_path);
    int taken = device_record(xray, enabled, path, started_at);
    free(path);
    return taken;
}

/* No note (""): the stand-in opens no socket that protect() would have to keep out of the tunnel. */
JNIEXPORT jstring JNICALL Java_com_valsalia_gocore_GoCore_setProtector(JNIEnv *env, jclass cls, jobject service) {
    return (*env)->NewStringUTF(env, "");
}

/* [ok, failed] protect() calls: none were made. */
JNIEXPORT jlongArray JNICALL Java_com_valsalia_gocore_GoCore_protectCounts(JNIEnv *env, jclass cls) {
    return (*env)->NewLongArray(env, 2);
}

JNIEXPORT jstring JNICALL Java_com_valsalia_gocore_GoCore_apigwDoorStart(JNIEnv *env, jclass cls, jstring json) {
    char opened[128];
    door_open(opened, sizeof opened);
    return (*env)->NewStringUTF(env, opened);
}

JNIEXPORT void JNICALL Java_com_valsalia_gocore_GoCore_apigwDoorStop(JNIEnv *env, jclass cls, jlong handle) {
    door_close(handle);
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_gocore_GoCore_nativeHomeResolve(JNIEnv *env, jclass cls, jbyteArray params) {
    return answer(env, "{" HOME_REFUSAL "}");
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_gocore_GoCore_nativeHomeTurnOn(JNIEnv *env, jclass cls, jbyteArray params, jint tun_fd) {
    return answer(env, "{\"handle\":-1," HOME_REFUSAL "}");
}

/* No home device runs, so there is nothing to look at. */
JNIEXPORT jbyteArray JNICALL Java_com_valsalia_gocore_GoCore_nativeHomeSnapshot(JNIEnv *env, jclass cls, jint handle) {
    return NULL;
}

JNIEXPORT void JNICALL Java_com_valsalia_gocore_GoCore_nativeHomeSetRelayCache(
    JNIEnv *env, jclass cls, jbyteArray directory, jbyteArray access_group) {
}

/* "0": the relay list did not change, as none is fetched. */
JNIEXPORT jbyteArray JNICALL Java_com_valsalia_gocore_GoCore_nativeHomeRefreshRelayList(JNIEnv *env, jclass cls) {
    return answer(env, "0");
}

JNIEXPORT void JNICALL Java_com_valsalia_gocore_GoCore_nativeHomeRelease(JNIEnv *env, jclass cls, jbyteArray session) {
}

/* No session was ever opened to cancel. */
JNIEXPORT jboolean JNICALL Java_com_valsalia_gocore_GoCore_nativeHomeCancel(JNIEnv *env, jclass cls, jbyteArray session) {
    return JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_gocore_GoCore_nativeTunnelFetch(JNIEnv *env, jclass cls, jbyteArray request) {
    char *text = copied(env, request);
    jbyteArray out = text ? measure_fetch(env, text) : NULL;
    free(text);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_gocore_GoCore_nativeTunnelLookup(JNIEnv *env, jclass cls, jbyteArray request) {
    char *text = copied(env, request);
    jbyteArray out = text ? measure_lookup(env, text) : NULL;
    free(text);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_gocore_GoCore_nativeTunnelTransfer(JNIEnv *env, jclass cls, jbyteArray request) {
    char *text = copied(env, request);
    jbyteArray out = text ? measure_transfer(env, text) : NULL;
    free(text);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_gocore_GoCore_nativeTunnelPing(JNIEnv *env, jclass cls, jbyteArray request) {
    char *text = copied(env, request);
    jbyteArray out = text ? measure_ping(env, text) : NULL;
    free(text);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_gocore_GoCore_nativeTunnelProgress(JNIEnv *env, jclass cls, jbyteArray id) {
    char *text = copied(env, id);
    jbyteArray out = text ? measure_progress(env, text) : NULL;
    free(text);
    return out;
}

JNIEXPORT jboolean JNICALL Java_com_valsalia_gocore_GoCore_nativeTunnelCancel(JNIEnv *env, jclass cls, jbyteArray id) {
    char *text = copied(env, id);
    int found = text && measure_cancel(text);
    free(text);
    return found ? JNI_TRUE : JNI_FALSE;
}
