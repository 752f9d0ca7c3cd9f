/*
 * Stand-in for libwg-go.so, the Go tunnel runtime that com.valsalia.gocore.GoCore loads first: its
 * version and its AmneziaWG device calls (wg*). The engine is not rebuilt: a device here is the
 * plain one of device.h, which takes the tunnel's packets, counts and records them and carries
 * nothing: its counters are what it read (tx_bytes) and wrote back (rx_bytes, none), and no handshake is made.
 */
#include "bytes.h"
#include "device.h"

JNIEXPORT jstring JNICALL Java_com_valsalia_gocore_GoCore_version(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in (stubs/native)");
}

/* A UAPI text as the device reads it: lines of key=value, none without its key. */
static int well_formed(const char *uapi) {
    while (*uapi) {
        size_t line = strcspn(uapi, "\n"), key = strcspn(uapi, "=\n");
        if (line > 0 && (key == 0 || key == line)) return 0;
        uapi += line + (uapi[line] == '\n');
    }
    return 1;
}

JNIEXPORT jint JNICALL Java_com_valsalia_gocore_GoCore_wgTurnOn(JNIEnv *env, jclass cls, jstring settings, jint tun_fd) {
    const char *uapi = settings ? (*env)->GetStringUTFChars(env, settings, NULL) : NULL;
    int ok = uapi && well_formed(uapi);
    if (uapi) (*env)->ReleaseStringUTFChars(env, settings, uapi);
    return ok ? device_up(tun_fd, "awg") : -EINVAL;
}

/* 0 when the device took the settings. */
JNIEXPORT jlong JNICALL Java_com_valsalia_gocore_GoCore_nativeWgSetConfig(JNIEnv *env, jclass cls, jint handle, jbyteArray settings) {
    if (device_tx(handle) < 0) return -EBADF;
    char *uapi = copied(env, settings);
    int ok = uapi && well_formed(uapi);
    free(uapi);
    return ok ? 0 : -EINVAL;
}

JNIEXPORT void JNICALL Java_com_valsalia_gocore_GoCore_wgTurnOff(JNIEnv *env, jclass cls, jint handle) {
    device_down(handle);
}

/* The device holds no sockets to reopen. */
JNIEXPORT void JNICALL Java_com_valsalia_gocore_GoCore_wgBumpSockets(JNIEnv *env, jclass cls, jint handle) {
}

/* rx_bytes=0 (the device writes nothing back) tx_bytes=N last_handshake_time_sec=0; empty for a handle that runs nothing. */
JNIEXPORT jstring JNICALL Java_com_valsalia_gocore_GoCore_wgCounters(JNIEnv *env, jclass cls, jint handle) {
    char counters[96] = "";
    long long tx = device_tx(handle);
    if (tx >= 0) snprintf(counters, sizeof counters, "rx_bytes=0 tx_bytes=%lld last_handshake_time_sec=0", tx);
    return (*env)->NewStringUTF(env, counters);
}

/* 0 when taken. */
JNIEXPORT jint JNICALL Java_com_valsalia_gocore_GoCore_wgSetTrafficRecording(
    JNIEnv *env, jclass cls, jint handle, jboolean enabled, jstring journal_path, jdouble started_at) {
    const char *path = journal_path ? (*env)->GetStringUTFChars(env, journal_path, NULL) : NULL;
    int taken = device_record(handle, enabled, path ? path : "", started_at);
    if (path) (*env)->ReleaseStringUTFChars(env, journal_path, path);
    return taken;
}
