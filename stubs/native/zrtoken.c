/*
 * Stand-in for libzrtoken.so, the Go token runtime that com.valsalia.android.home.ZrToken loads first
 * in the app's process, with ZrToken's calls. The engine is not rebuilt: the engine's own sealed
 * tokens this stand-in cannot read, so it reads tokens of one plain form of its own,
 *     {"node_pub":"<base64 of the node's 32-byte key>"}                                   (open)
 *     {"node_pub":"<base64 of the node's 32-byte key>","password_sha256":"<hex>"}        (locked)
 * which lock nothing away: the open token is the locked one less its password's SHA-256. A device
 * identity is a real X25519 key (OpenSSL's libcrypto): {"private_key":"<base64>"}, with its public
 * key as wg_pub. Asking a node for its status only the engine could do, so it answers {"ok":false}
 * with why, and no token reads as direct or not (-1). The memory advice is the kernel's, for real.
 */
#include <ctype.h>
#include <stdio.h>
#include <strings.h>
#include <sys/mman.h>
#include <unistd.h>
#include <openssl/evp.h>
#include "bytes.h"

#define TOKEN_REFUSAL "{\"ok\":false,\"error\":\"not a home token this build reads\"}"
#define NODE_REFUSAL "{\"ok\":false,\"error\":\"reaching a home node needs the Go core; this build holds a stand-in\"}"
#define IDENTITY_REFUSAL "{\"ok\":false,\"error\":\"not an identity this build reads\"}"
#define KEY_TEXT 45 /* base64 of 32 bytes, 44 characters, and its NUL */

/* The string value of "name" in the JSON text, into out (at most size - 1 characters); 0 when absent. */
static int field(const char *json, const char *name, char *out, size_t size) {
    char key[64];
    snprintf(key, sizeof key, "\"%s\"", name);
    const char *at = strstr(json, key);
    if (!at) return 0;
    at += strlen(key);
    while (isspace((unsigned char) *at)) at++;
    if (*at++ != ':') return 0;
    while (isspace((unsigned char) *at)) at++;
    if (*at++ != '"') return 0;
    size_t n = strcspn(at, "\"\\");
    if (at[n] != '"' || n >= size) return 0;
    memcpy(out, at, n);
    out[n] = 0;
    return 1;
}

/* Whether text is the base64 of exactly 32 bytes, written into key when key is not null. */
static int key_of(const char *text, unsigned char *key) {
    unsigned char raw[33];
    if (strlen(text) != 44 || text[43] != '=' || text[42] == '=') return 0;
    if (EVP_DecodeBlock(raw, (const unsigned char *) text, 44) != 33) return 0;
    if (key) memcpy(key, raw, 32);
    return 1;
}

/* The token's node key into node_pub, and its password's SHA-256 into sealed ("" when open); 0 when unread. */
static int token_of(JNIEnv *env, jbyteArray token, char *node_pub, char *sealed) {
    char *text = copied(env, token);
    int ok = text && field(text, "node_pub", node_pub, KEY_TEXT) && key_of(node_pub, NULL);
    if (ok && !field(text, "password_sha256", sealed, 65)) sealed[0] = 0;
    free(text);
    return ok;
}

/* The base64 public key of the X25519 private key, into pub; 0 when the key is refused. */
static int public_of(const unsigned char *private_key, char *pub) {
    unsigned char raw[32];
    size_t n = sizeof raw;
    EVP_PKEY *key = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, private_key, 32);
    int ok = key && EVP_PKEY_get_raw_public_key(key, raw, &n) == 1 && n == 32;
    EVP_PKEY_free(key);
    if (ok) EVP_EncodeBlock((unsigned char *) pub, raw, 32);
    return ok;
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_android_home_ZrToken_nativeInspect(JNIEnv *env, jclass cls, jbyteArray token) {
    char node_pub[KEY_TEXT], sealed[65], reply[160];
    if (!token_of(env, token, node_pub, sealed)) return answer(env, TOKEN_REFUSAL);
    snprintf(reply, sizeof reply, "{\"ok\":true,\"locked\":%s,\"node_pub\":\"%s\"}", sealed[0] ? "true" : "false", node_pub);
    return answer(env, reply);
}

/* A locked token opens when the password's SHA-256 is the one it carries; an open one is opened already. */
JNIEXPORT jbyteArray JNICALL Java_com_valsalia_android_home_ZrToken_nativeUnlock(
    JNIEnv *env, jclass cls, jbyteArray token, jbyteArray password) {
    char node_pub[KEY_TEXT], sealed[65], given[65], reply[160];
    unsigned char digest[32];
    if (!token_of(env, token, node_pub, sealed)) return answer(env, TOKEN_REFUSAL);
    if (sealed[0]) {
        size_t length = password ? (size_t) (*env)->GetArrayLength(env, password) : 0;
        char *typed = copied(env, password);
        unsigned int n = 0;
        int hashed = typed && EVP_Digest(typed, length, digest, &n, EVP_sha256(), NULL) == 1;
        if (typed) memset(typed, 0, length);
        free(typed);
        if (!hashed) return answer(env, "{\"ok\":false,\"error\":\"the password could not be read\"}");
        for (int i = 0; i < 32; i++) sprintf(given + 2 * i, "%02x", digest[i]);
        if (strcasecmp(given, sealed) != 0) return answer(env, "{\"ok\":false,\"wrong_password\":true,\"error\":\"wrong password\"}");
    }
    snprintf(reply, sizeof reply, "{\"ok\":true,\"token\":\"{\\\"node_pub\\\":\\\"%s\\\"}\"}", node_pub);
    return answer(env, reply);
}

/* A fresh X25519 key from the system's randomness. */
JNIEXPORT jbyteArray JNICALL Java_com_valsalia_android_home_ZrToken_nativeIdentityNew(JNIEnv *env, jclass cls) {
    unsigned char private_key[32];
    char private_text[KEY_TEXT], pub[KEY_TEXT], reply[200];
    if (getentropy(private_key, sizeof private_key) != 0 || !public_of(private_key, pub)) {
        return answer(env, "{\"ok\":false,\"error\":\"no key could be made\"}");
    }
    EVP_EncodeBlock((unsigned char *) private_text, private_key, 32);
    snprintf(reply, sizeof reply, "{\"ok\":true,\"identity\":{\"private_key\":\"%s\"},\"wg_pub\":\"%s\"}", private_text, pub);
    memset(private_key, 0, sizeof private_key);
    memset(private_text, 0, sizeof private_text);
    jbyteArray bytes = answer(env, reply);
    memset(reply, 0, sizeof reply);
    return bytes;
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_android_home_ZrToken_nativeIdentityPublicKey(
    JNIEnv *env, jclass cls, jbyteArray identity) {
    char *text = copied(env, identity);
    char private_text[KEY_TEXT], pub[KEY_TEXT], reply[120];
    unsigned char private_key[32];
    int ok = text && field(text, "private_key", private_text, KEY_TEXT) && key_of(private_text, private_key)
        && public_of(private_key, pub);
    if (text) memset(text, 0, strlen(text));
    free(text);
    memset(private_key, 0, sizeof private_key);
    if (!ok) return answer(env, IDENTITY_REFUSAL);
    snprintf(reply, sizeof reply, "{\"ok\":true,\"wg_pub\":\"%s\"}", pub);
    return answer(env, reply);
}

JNIEXPORT jbyteArray JNICALL Java_com_valsalia_android_home_ZrToken_nativeNodeStatus(JNIEnv *env, jclass cls, jbyteArray token) {
    return answer(env, NODE_REFUSAL);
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
