/*
 * A door, shared by the stand-ins of the tunnel runtime's API-gateway door (zrjni.c) and of the
 * token runtime's door (zrtokenjni.c): a real listening port on 127.0.0.1 under a real handle. What
 * the real door does with a connection, carry it on to a node, only the engine could do, so each
 * connection is answered as a proxy answers a gateway it cannot reach (502) and closed.
 */
#ifndef STUBS_DOOR_H
#define STUBS_DOOR_H

#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define DOORS 16

static struct door { long long handle; int fd; pthread_t serving; } doors[DOORS];
static long long last_door;
static pthread_mutex_t doors_lock = PTHREAD_MUTEX_INITIALIZER;

static void *door_serve(void *arg) {
    static const char refusal[] = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
    int fd = (int) (intptr_t) arg;
    for (;;) {
        int c = accept(fd, NULL, NULL);
        if (c < 0) {
            if (errno == EINTR || errno == ECONNABORTED) continue;
            return NULL; /* shut down by door_close */
        }
        /* The request is read before the answer, so that the close does not reset it. */
        char request[4096];
        struct timeval wait = {2, 0};
        setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof wait);
        (void) recv(c, request, sizeof request, 0);
        (void) send(c, refusal, sizeof refusal - 1, MSG_NOSIGNAL);
        close(c);
    }
}

/* Opens a door and writes its answer into out: {"port":P,"handle":H}, or {"err":"…"}. */
static void door_open(char *out, size_t size) {
    struct sockaddr_in at = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    socklen_t len = sizeof at;
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd < 0 || bind(fd, (struct sockaddr *) &at, sizeof at) != 0 || listen(fd, 16) != 0 ||
        getsockname(fd, (struct sockaddr *) &at, &len) != 0) {
        snprintf(out, size, "{\"err\":\"%s\"}", strerror(errno));
        if (fd >= 0) close(fd);
        return;
    }
    pthread_mutex_lock(&doors_lock);
    struct door *d = NULL;
    for (int i = 0; i < DOORS && !d; i++) if (!doors[i].handle) d = &doors[i];
    if (d && pthread_create(&d->serving, NULL, door_serve, (void *) (intptr_t) fd) == 0) {
        d->handle = ++last_door;
        d->fd = fd;
        snprintf(out, size, "{\"port\":%d,\"handle\":%lld}", ntohs(at.sin_port), d->handle);
    } else {
        snprintf(out, size, "{\"err\":\"%s\"}", d ? "no thread for the door" : "too many doors open");
        close(fd);
    }
    pthread_mutex_unlock(&doors_lock);
}

/* Closes the door with this handle; an unknown handle is let be. */
static void door_close(long long handle) {
    struct door gone = {0};
    pthread_mutex_lock(&doors_lock);
    for (int i = 0; i < DOORS; i++) {
        if (handle > 0 && doors[i].handle == handle) {
            gone = doors[i];
            doors[i].handle = 0;
        }
    }
    pthread_mutex_unlock(&doors_lock);
    if (!gone.handle) return;
    shutdown(gone.fd, SHUT_RDWR); /* wakes the accept */
    pthread_join(gone.serving, NULL);
    close(gone.fd);
}

#endif
