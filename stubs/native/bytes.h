/*
 * Byte arrays to and from Kotlin, shared by the stand-ins in stubs/native: Kotlin zeroes every array
 * it hands over once the call returns, so what is kept is copied first.
 */
#ifndef STUBS_BYTES_H
#define STUBS_BYTES_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* A NUL-terminated copy of the array (empty for null), for the caller to free. */
static inline char *copied(JNIEnv *env, jbyteArray bytes) {
    jsize n = bytes ? (*env)->GetArrayLength(env, bytes) : 0;
    char *text = calloc((size_t) n + 1, 1);
    if (text && n > 0) (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) text);
    return text;
}

/* The text as a fresh byte array, the answer shape of the native calls that return ByteArray?. */
static inline jbyteArray answer(JNIEnv *env, const char *text) {
    jsize n = (jsize) strlen(text);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    if (bytes) (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) text);
    return bytes;
}

#endif
