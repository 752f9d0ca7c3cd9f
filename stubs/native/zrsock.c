/*
 * Stand-in for libzrsock.so, the socket introspection library behind
 * com.valsalia.gocore.SocketInfo. It is real: the kernel's TCP_INFO of the
 * descriptor, as the original reads it.
 */
#include <errno.h>
#include <jni.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <string.h>
#include <sys/socket.h>

/* The round trip the kernel keeps for the socket, in microseconds; 0 while it has none, -errno when it will not say. */
JNIEXPORT jint JNICALL Java_com_valsalia_gocore_SocketInfo_tcpRttMicros(JNIEnv *env, jclass cls, jint fd) {
    struct tcp_info info;
    socklen_t len = sizeof info;
    memset(&info, 0, sizeof info);
    if (getsockopt(fd, IPPROTO_TCP, TCP_INFO, &info, &len) != 0) return -errno;
    return (jint) info.tcpi_rtt;
}
