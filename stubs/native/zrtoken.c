/*
 * Stand-in for libzrtoken.so, the Go token runtime that com.valsalia.android.home.ZrToken loads first
 * in the app's process, with ZrToken's calls. The engine is not rebuilt: reading, unlocking and
 * minting the home nodes' tokens and identities only it could do, so each answers {"ok":false} with
 * why, and no token reads as direct or not (-1). The memory advice is the kernel's, for real.
 */
#include <sys/mman.h>
#include <unistd.h>
#include "bytes.h"

#define TOKEN_REFUSAL "{\"ok\":false,\"error\":\"home tokens need the Go core; this build holds a stand-in\"}"

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_android_home_ZrToken_nativeInspect(JNIEnv *env, jclass cls, jbyteArray token) {
    return answer(env, TOKEN_REFUSAL);
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_android_home_ZrToken_nativeUnlock(
    JNIEnv *env, jclass cls, jbyteArray token, jbyteArray password) {
    return answer(env, TOKEN_REFUSAL);
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_android_home_ZrToken_nativeIdentityNew(JNIEnv *env, jclass cls) {
    return answer(env, TOKEN_REFUSAL);
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_android_home_ZrToken_nativeIdentityPublicKey(
    JNIEnv *env, jclass cls, jbyteArray identity) {
    return answer(env, TOKEN_REFUSAL);
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_android_home_ZrToken_nativeNodeStatus(JNIEnv *env, jclass cls, jbyteArray token) {
    return answer(env, TOKEN_REFUSAL);
}

/* 1 direct, 0 not; anything else is a token this build does not read. */
JNIEXPORT jint JNICALL Java_com_valsalia_android_home_ZrToken_nativeDirect(JNIEnv *env, jclass cls, jbyteArray token) {
    return -1;
}

/* Whether memory given back here is given back with MADV_DONTNEED: asked of the kernel on a page. */
JNIEXPORT jboolean JNICALL Java_com_valsalia_android_home_ZrToken_nativeMemoryAdvice(JNIEnv *env, jclass cls) {
    size_t size = (size_t) sysconf(_SC_PAGESIZE);
    void *page = mmap(NULL, size, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
    if (page == MAP_FAILED) return JNI_FALSE;
    int advised = madvise(page, size, MADV_DONTNEED) == 0;
    munmap(page, size);
    return advised ? JNI_TRUE : JNI_FALSE;
}
