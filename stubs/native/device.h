/*
 * A tunnel device, shared by the stand-ins of the AmneziaWG devices (wg-go.c) and of xray
 * (zrjni.c). The engine is not rebuilt, and a device has no peer: it takes a duplicate of the
 * tunnel's descriptor, reads every packet the system hands it, counts it and, while a traffic
 * recording runs, records its flow in the journal, and sends nothing on. It writes nothing back to the
 * tunnel, so it counts only what it read, and no handshake is ever made.
 */
#ifndef STUBS_DEVICE_H
#define STUBS_DEVICE_H

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define DEVICES 8
#define FLOWS 512
/* A flow idle this long leaves the table as expired. */
#define FLOW_IDLE_SECONDS 300.0

struct flow {
    unsigned char version, proto, fragmented, flags, local[16], remote[16];
    unsigned local_port, remote_port;
    double started, last;
    long long tx;
};

static struct device {
    /* used: 0 free, 1 running, 2 going down; wake stops the reader. */
    int used, fd, wake[2];
    pthread_t reader;
    char engine[8];
    /* The bytes the device read from the tunnel. */
    long long tx;
    /* The traffic recording, while it runs. */
    FILE *journal;
    double started_at;
    long long udp53;
    int flows;
    struct flow flow[FLOWS];
} devices[DEVICES];
static pthread_mutex_t devices_lock = PTHREAD_MUTEX_INITIALIZER;

static double epoch_now(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return (double) t.tv_sec + (double) t.tv_nsec / 1e9;
}

/* The device at handle i while it runs, else NULL; called under the lock. */
static struct device *device_at(int i) {
    return i >= 0 && i < DEVICES && devices[i].used == 1 ? &devices[i] : NULL;
}

static void head_write(struct device *d, double stopped) {
    fprintf(d->journal,
            "{\"k\":\"head\",\"format\":1,\"startedAt\":%.6f,\"engine\":\"%s\",\"dropped\":0,\"flushedAt\":%.6f,"
            "\"captureStoppedAt\":%.6f,\"udp53Sessions\":%lld,\"dnsAnswersSeen\":0,\"dnsAnswersParsed\":0}\n",
            d->started_at, d->engine, epoch_now(), stopped, d->udp53);
    fflush(d->journal);
}

/* Writes the flow's line with how it ended and takes it out of the table. */
static void flow_end(struct device *d, int i, const char *end) {
    struct flow *f = &d->flow[i];
    char local[INET6_ADDRSTRLEN], remote[INET6_ADDRSTRLEN];
    int family = f->version == 4 ? AF_INET : AF_INET6;
    inet_ntop(family, f->local, local, sizeof local);
    inet_ntop(family, f->remote, remote, sizeof remote);
    fprintf(d->journal,
            "{\"k\":\"flow\",\"ipVersion\":%d,\"proto\":%d,\"localAddress\":\"%s\",\"localPort\":%u,"
            "\"remoteAddress\":\"%s\",\"remotePort\":%u,\"startedAt\":%.6f,\"lastSeenAt\":%.6f,\"txBytes\":%lld,"
            "\"rxBytes\":0,\"tcpFlags\":%d,\"fragmented\":%s,\"engine\":\"%s\",\"end\":\"%s\"}\n",
            f->version, f->proto, local, f->local_port, remote, f->remote_port, f->started, f->last, f->tx,
            f->flags, f->fragmented ? "true" : "false", d->engine, end);
    d->flow[i] = d->flow[--d->flows];
}

/* Ends the recording: every flow still in the table at stop, then the closing head. */
static void recording_end(struct device *d) {
    if (!d->journal) return;
    while (d->flows > 0) flow_end(d, d->flows - 1, "stop");
    head_write(d, epoch_now());
    fclose(d->journal);
    d->journal = NULL;
}

/* Folds one packet the system handed the device into its flow, by the packet's IP header. */
static void flow_seen(struct device *d, const unsigned char *p, size_t n, double at) {
    struct flow k = {0};
    size_t l4;
    int first = 1;
    if (n >= 20 && p[0] >> 4 == 4) {
        int offset = (p[6] & 0x1f) << 8 | p[7];
        k.version = 4, k.proto = p[9], k.fragmented = offset != 0 || (p[6] & 0x20);
        memcpy(k.local, p + 12, 4), memcpy(k.remote, p + 16, 4);
        l4 = (size_t) (p[0] & 15) * 4, first = offset == 0;
    } else if (n >= 40 && p[0] >> 4 == 6) {
        k.version = 6, k.proto = p[6], l4 = 40;
        memcpy(k.local, p + 8, 16), memcpy(k.remote, p + 24, 16);
        if (k.proto == 44 && n >= 48) k.fragmented = 1, k.proto = p[40], l4 = 48, first = ((p[42] << 8 | p[43]) & 0xfff8) == 0;
    } else {
        return;
    }
    if (first && (k.proto == 6 || k.proto == 17) && n >= l4 + 4) {
        k.local_port = (unsigned) (p[l4] << 8 | p[l4 + 1]), k.remote_port = (unsigned) (p[l4 + 2] << 8 | p[l4 + 3]);
        if (k.proto == 6 && n >= l4 + 14) k.flags = p[l4 + 13] & 0x3f;
    }
    for (int i = d->flows - 1; i >= 0; i--) if (at - d->flow[i].last > FLOW_IDLE_SECONDS) flow_end(d, i, "expired");
    struct flow *f = NULL;
    for (int i = 0; i < d->flows && !f; i++) {
        struct flow *o = &d->flow[i];
        if (o->version == k.version && o->proto == k.proto && o->local_port == k.local_port &&
            o->remote_port == k.remote_port && !memcmp(o->local, k.local, 16) && !memcmp(o->remote, k.remote, 16)) f = o;
    }
    if (!f) {
        if (d->flows == FLOWS) {
            int oldest = 0;
            for (int i = 1; i < FLOWS; i++) if (d->flow[i].last < d->flow[oldest].last) oldest = i;
            flow_end(d, oldest, "evicted");
        }
        f = &d->flow[d->flows++];
        *f = k, f->started = at;
        if (k.proto == 17 && k.remote_port == 53) d->udp53++;
    }
    f->last = at, f->tx += (long long) n, f->flags |= k.flags, f->fragmented |= k.fragmented;
}

static void *device_read(void *arg) {
    struct device *d = arg;
    unsigned char packet[65536];
    struct pollfd wait[2] = {{.fd = d->fd, .events = POLLIN}, {.fd = d->wake[0], .events = POLLIN}};
    for (;;) {
        if (poll(wait, 2, -1) < 0) {
            if (errno == EINTR) continue;
            return NULL;
        }
        if (wait[1].revents || (wait[0].revents & (POLLERR | POLLNVAL))) return NULL;
        ssize_t n = read(d->fd, packet, sizeof packet);
        if (n < 0 && (errno == EINTR || errno == EAGAIN)) continue;
        if (n <= 0) return NULL;
        pthread_mutex_lock(&devices_lock);
        d->tx += n;
        /* A pipe keeps no packet boundaries: each IP header's total length ends its packet, as a tun device reads one. */
        for (size_t at = 0, len; d->journal && at < (size_t) n; at += len) {
            const unsigned char *p = packet + at;
            size_t left = (size_t) n - at;
            len = p[0] >> 4 == 4 && left >= 4 ? (size_t) (p[2] << 8 | p[3]) : p[0] >> 4 == 6 && left >= 6 ? 40 + (size_t) (p[4] << 8 | p[5]) : left;
            if (len < 20 || len > left) len = left;
            flow_seen(d, p, len, epoch_now());
        }
        pthread_mutex_unlock(&devices_lock);
    }
}

/* Raises a device on a duplicate of the tunnel's descriptor: its handle, or -errno. */
static int device_up(int tun_fd, const char *engine) {
    int fd = fcntl(tun_fd, F_DUPFD_CLOEXEC, 0);
    if (fd < 0) return -errno;
    pthread_mutex_lock(&devices_lock);
    int i = 0;
    while (i < DEVICES && devices[i].used) i++;
    struct device *d = &devices[i < DEVICES ? i : 0];
    int failed = i == DEVICES ? ENOSPC : pipe2(d->wake, O_CLOEXEC) != 0 ? errno : 0;
    if (!failed) {
        d->fd = fd, d->tx = 0, d->journal = NULL, d->used = 1;
        snprintf(d->engine, sizeof d->engine, "%s", engine);
        failed = pthread_create(&d->reader, NULL, device_read, d);
        if (failed) d->used = 0, close(d->wake[0]), close(d->wake[1]);
    }
    pthread_mutex_unlock(&devices_lock);
    if (failed) close(fd);
    return failed ? -failed : i;
}

/* Takes the device down, ending a recording it runs; 0, or -EBADF for a handle that runs nothing. */
static int device_down(int i) {
    pthread_mutex_lock(&devices_lock);
    struct device *d = device_at(i);
    if (d) d->used = 2; /* going: no other call finds it */
    pthread_mutex_unlock(&devices_lock);
    if (!d) return -EBADF;
    (void) !write(d->wake[1], "", 1);
    pthread_join(d->reader, NULL);
    pthread_mutex_lock(&devices_lock);
    recording_end(d);
    close(d->fd), close(d->wake[0]), close(d->wake[1]);
    d->used = 0;
    pthread_mutex_unlock(&devices_lock);
    return 0;
}

/* The bytes the system handed the device, or -1 for a handle that runs nothing. */
static long long device_tx(int i) {
    pthread_mutex_lock(&devices_lock);
    struct device *d = device_at(i);
    long long tx = d ? d->tx : -1;
    pthread_mutex_unlock(&devices_lock);
    return tx;
}

/*
 * Starts (appending to the journal at path, with its head) or ends the device's traffic recording:
 * 0 when taken, -errno when not. Starting again ends the running recording first.
 */
static int device_record(int i, int on, const char *path, double started_at) {
    int failed = 0;
    pthread_mutex_lock(&devices_lock);
    struct device *d = device_at(i);
    if (!d) {
        failed = EBADF;
    } else {
        recording_end(d);
        if (on && !(d->journal = fopen(path, "ae"))) failed = errno;
        if (d->journal) {
            d->started_at = started_at, d->udp53 = 0, d->flows = 0;
            head_write(d, 0);
        }
    }
    pthread_mutex_unlock(&devices_lock);
    return -failed;
}

#endif
