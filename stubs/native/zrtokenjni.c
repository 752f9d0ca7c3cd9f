/*
 * Stand-in for libzrtokenjni.so, the JNI half that ZrToken loads after libzrtoken.so, for
 * com.valsalia.android.central.ZrDoor (the loopback door of door.h, as a proxy that answers 502)
 * and com.valsalia.android.carry.ZrProbes (the probes of probes.h).
 */
#include "bytes.h"
#include "door.h"

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_android_central_ZrDoor_nativeDoorStart(JNIEnv *env, jclass cls, jbyteArray params) {
    char opened[128];
    door_open(opened, sizeof opened);
    return answer(env, opened);
}

JNIEXPORT void JNICALL Java_com_valsalia_android_central_ZrDoor_nativeDoorStop(JNIEnv *env, jclass cls, jlong handle) {
    door_close(handle);
}

#define PROBES Java_com_valsalia_android_carry_ZrProbes
#include "probes.h"
