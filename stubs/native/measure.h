/*
 * The measurements that GoCore's tunnelFetch, tunnelLookup, tunnelTransfer, tunnelPing, tunnelProgress and
 * tunnelCancel ask for, for the stand-in of libzrjni.so (zrjni.c). The engine would carry each through the tunnel;
 * the stand-in carries nothing through a tunnel and does each call's own work on this machine's network instead: a
 * fetch is an HTTP(S) request to the URL it is given (TLS and its certificate checks are OpenSSL's), a lookup the
 * system's name resolution, a transfer the bytes asked for, down or up, a ping a timed TCP connect. A fetch whose
 * request names a "host" connects to the URL's address and asks that host (its Host header, and with TLS the name
 * sent and checked). A request is a flat JSON object in the keys of the tunnel's measurement messages ("id", "url",
 * "host", "name", "direction", "streams", "budget_bytes", "timeout_ms", "count", "spacing_ms"); its "id" names the running call to tunnelProgress (the
 * bytes moved so far) and tunnelCancel (which ends it). Answers use the same keys; a failure carries its phase and
 * the failure word ("reason") that the callers read.
 */
#ifndef STUBS_MEASURE_H
#define STUBS_MEASURE_H

#include <netdb.h>
#include <netinet/in.h>
#include <openssl/evp.h>
#include <openssl/ssl.h>
#include <openssl/x509v3.h>
#include <sys/socket.h>
#include "bytes.h"

#define CALLS 32
#define CALL_FDS 8
#define BODY_KEPT (64 * 1024)
#define BODY_READ (1024 * 1024)

static struct call {
    int used, cancelled, fds[CALL_FDS];
    char id[64];
    long long bytes;
    double started;
} calls[CALLS];
static pthread_mutex_t calls_lock = PTHREAD_MUTEX_INITIALIZER;

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (double) t.tv_sec * 1e3 + (double) t.tv_nsec / 1e6;
}

/* The string under key in a flat JSON object, unescaped into out; 0 when it has none. */
static int json_text(const char *json, const char *key, char *out, size_t n) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *p = strstr(json, pattern);
    if (!p || !n) return 0;
    p += strlen(pattern), p += strspn(p, " \t\r\n");
    if (*p++ != ':') return 0;
    p += strspn(p, " \t\r\n");
    if (*p++ != '"') return 0;
    size_t i = 0;
    while (*p && *p != '"' && i + 1 < n) {
        if (*p == '\\' && p[1]) p++;
        out[i++] = *p++;
    }
    out[i] = 0;
    return 1;
}

static long long json_number(const char *json, const char *key, long long otherwise) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *p = strstr(json, pattern);
    if (!p) return otherwise;
    p += strlen(pattern), p += strspn(p, " \t\r\n");
    if (*p++ != ':') return otherwise;
    char *end;
    long long value = strtoll(p, &end, 10);
    return end == p ? otherwise : value;
}

/* A running call under the request's "id"; NULL when all are taken. */
static struct call *call_begin(const char *request) {
    struct call *c = NULL;
    pthread_mutex_lock(&calls_lock);
    for (int i = 0; i < CALLS && !c; i++) if (!calls[i].used) c = &calls[i];
    if (c) {
        memset(c, 0, sizeof *c);
        for (int i = 0; i < CALL_FDS; i++) c->fds[i] = -1;
        json_text(request, "id", c->id, sizeof c->id);
        c->used = 1, c->started = now_ms();
    }
    pthread_mutex_unlock(&calls_lock);
    return c;
}

static void call_end(struct call *c) {
    pthread_mutex_lock(&calls_lock);
    c->used = 0;
    pthread_mutex_unlock(&calls_lock);
}

static int call_cancelled(struct call *c) {
    pthread_mutex_lock(&calls_lock);
    int cancelled = c->cancelled;
    pthread_mutex_unlock(&calls_lock);
    return cancelled;
}

/* Lets the call's cancel reach fd (or, with add 0, no longer): -1 when the call is already cancelled. */
static int call_socket(struct call *c, int fd, int add) {
    pthread_mutex_lock(&calls_lock);
    int taken = add && c->cancelled ? -1 : 0;
    for (int i = 0, done = 0; i < CALL_FDS && !taken && !done; i++) {
        if (add && c->fds[i] < 0) c->fds[i] = fd, done = 1;
        else if (!add && c->fds[i] == fd) c->fds[i] = -1, done = 1;
    }
    pthread_mutex_unlock(&calls_lock);
    return taken;
}

static void call_moved(struct call *c, long long n) {
    pthread_mutex_lock(&calls_lock);
    c->bytes += n;
    pthread_mutex_unlock(&calls_lock);
}

/* A URL read, and the name a fetch is addressed to (its Host header and TLS name), the request's "host" ("": none). */
struct url { int tls; char host[256], port[8], path[2048], name[256]; };

/* http(s)://host[:port][/path]; 0 when the text reads so. */
static int url_read(const char *text, struct url *u) {
    u->tls = !strncmp(text, "https://", 8);
    if (!u->tls && strncmp(text, "http://", 7)) return -1;
    const char *p = text + (u->tls ? 8 : 7), *end = p + strcspn(p, "/?#"), *host = p, *host_end;
    if (*p == '[') {
        host = p + 1, host_end = memchr(p, ']', (size_t) (end - p));
        if (!host_end) return -1;
        p = host_end + 1;
    } else {
        host_end = memchr(p, ':', (size_t) (end - p));
        if (!host_end) host_end = end;
        p = host_end;
    }
    if (host_end == host || host_end - host >= (long) sizeof u->host) return -1;
    snprintf(u->host, sizeof u->host, "%.*s", (int) (host_end - host), host);
    if (*p == ':' && p + 1 < end) snprintf(u->port, sizeof u->port, "%.*s", (int) (end - p - 1), p + 1);
    else snprintf(u->port, sizeof u->port, "%s", u->tls ? "443" : "80");
    size_t path = strcspn(end, "#");
    snprintf(u->path, sizeof u->path, "%s%.*s", *end == '/' ? "" : "/", (int) path, end);
    return 0;
}

/* A connection and what it took to open it; phase and reason tell where and why one failed. */
struct road {
    int fd;
    SSL *ssl;
    double dns_ms, tcp_ms, tls_ms;
    char ip[64];
    const char *phase, *reason;
};

/* An address that name resolution gave, as text. */
static void address_text(const struct addrinfo *a, char *ip, size_t n) {
    const void *where = a->ai_family == AF_INET6 ? (const void *) &((const struct sockaddr_in6 *) a->ai_addr)->sin6_addr
                                                  : (const void *) &((const struct sockaddr_in *) a->ai_addr)->sin_addr;
    inet_ntop(a->ai_family, where, ip, (socklen_t) n);
}

static SSL_CTX *tls_context;
static pthread_once_t tls_once = PTHREAD_ONCE_INIT;

static void tls_start(void) {
    tls_context = SSL_CTX_new(TLS_client_method());
    if (!tls_context) return;
    SSL_CTX_set_default_verify_paths(tls_context);
    SSL_CTX_set_verify(tls_context, SSL_VERIFY_PEER, NULL);
}

static void road_close(struct call *c, struct road *r) {
    if (r->ssl) SSL_free(r->ssl);
    if (r->fd >= 0) call_socket(c, r->fd, 0), close(r->fd);
    r->ssl = NULL, r->fd = -1;
}

static int road_failed(struct call *c, struct road *r, const char *phase, const char *reason) {
    road_close(c, r);
    r->phase = phase, r->reason = call_cancelled(c) ? "cancelled" : reason;
    return -1;
}

/*
 * Resolves host, connects (and with tls, shakes hands, holding the server to name, or to host without one) within
 * timeout_ms each: 0, or -1 with phase and reason set.
 */
static int road_open(struct call *c, const char *host, const char *name, const char *port, int tls, int timeout_ms,
                     struct road *r) {
    memset(r, 0, sizeof *r), r->fd = -1, r->phase = "dns";
    double began = now_ms();
    struct addrinfo hints = {.ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM}, *found = NULL;
    int looked = getaddrinfo(host, port, &hints, &found);
    r->dns_ms = now_ms() - began;
    if (looked) return road_failed(c, r, "dns", looked == EAI_NONAME || looked == EAI_NODATA ? "name_failure" : "failed");
    const char *reason = "failed";
    for (struct addrinfo *a = found; a && r->fd < 0; a = a->ai_next) {
        int fd = socket(a->ai_family, a->ai_socktype | SOCK_CLOEXEC | SOCK_NONBLOCK, a->ai_protocol);
        if (fd < 0) continue;
        if (call_socket(c, fd, 1) < 0) { close(fd); break; }
        double dialled = now_ms();
        int err = connect(fd, a->ai_addr, a->ai_addrlen) ? errno : 0;
        if (err == EINPROGRESS) {
            struct pollfd wait = {.fd = fd, .events = POLLOUT};
            socklen_t len = sizeof err;
            int ready = poll(&wait, 1, timeout_ms);
            err = ready == 0 ? ETIMEDOUT : ready < 0 || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) ? errno : err;
        }
        r->tcp_ms = now_ms() - dialled;
        if (err) {
            reason = err == ETIMEDOUT ? "timeout" : "failed";
            call_socket(c, fd, 0), close(fd);
            continue;
        }
        r->fd = fd;
        address_text(a, r->ip, sizeof r->ip);
    }
    freeaddrinfo(found);
    if (r->fd < 0) return road_failed(c, r, "tcp", reason);
    fcntl(r->fd, F_SETFL, fcntl(r->fd, F_GETFL) & ~O_NONBLOCK);
    struct timeval limit = {.tv_sec = timeout_ms / 1000, .tv_usec = (timeout_ms % 1000) * 1000};
    setsockopt(r->fd, SOL_SOCKET, SO_RCVTIMEO, &limit, sizeof limit);
    setsockopt(r->fd, SOL_SOCKET, SO_SNDTIMEO, &limit, sizeof limit);
    if (!tls) return 0;
    double shaken = now_ms();
    pthread_once(&tls_once, tls_start);
    if (!tls_context || !(r->ssl = SSL_new(tls_context))) return road_failed(c, r, "tls", "failed");
    SSL_set_fd(r->ssl, r->fd);
    unsigned char literal[16];
    if (name[0]) host = name;
    int named = inet_pton(AF_INET, host, literal) != 1 && inet_pton(AF_INET6, host, literal) != 1;
    if (named) SSL_set_tlsext_host_name(r->ssl, host), SSL_set1_host(r->ssl, host);
    else X509_VERIFY_PARAM_set1_ip_asc(SSL_get0_param(r->ssl), host);
    int shook = SSL_connect(r->ssl);
    r->tls_ms = now_ms() - shaken;
    if (shook != 1) {
        int refused = SSL_get_verify_result(r->ssl) != X509_V_OK;
        return road_failed(c, r, "tls", refused ? "certificate" : errno == EAGAIN ? "timeout" : "failed");
    }
    return 0;
}

static long road_read(struct road *r, char *into, size_t n) {
    return r->ssl ? SSL_read(r->ssl, into, (int) n) : recv(r->fd, into, n, 0);
}

static int road_write(struct road *r, const char *from, size_t n) {
    while (n > 0) {
        long sent = r->ssl ? SSL_write(r->ssl, from, (int) n) : send(r->fd, from, n, MSG_NOSIGNAL);
        if (sent <= 0) return -1;
        from += sent, n -= (size_t) sent;
    }
    return 0;
}

/* One HTTP exchange's answer: its status, its head's end and what of the body came with the head. */
struct reply { int status, chunked; double ttfb_ms; char head[16384]; size_t head_len, body_at; };

/* Sends the request's head, with up (zero) bytes after it for an upload; 0, or -1 with phase and reason set. */
static int http_ask(struct call *c, struct road *r, const struct url *u, long long up) {
    char head[3072];
    int port = !u->name[0] && strcmp(u->port, u->tls ? "443" : "80"), v6 = !u->name[0] && strchr(u->host, ':');
    int n = snprintf(head, sizeof head,
                     "%s %s HTTP/1.1\r\nHost: %s%s%s%s%s\r\nUser-Agent: valsalia-stand-in\r\nAccept: */*\r\n"
                     "Connection: close\r\n",
                     up >= 0 ? "POST" : "GET", u->path, v6 ? "[" : "", u->name[0] ? u->name : u->host, v6 ? "]" : "",
                     port ? ":" : "", port ? u->port : "");
    if (up >= 0) n += snprintf(head + n, sizeof head - (size_t) n,
                               "Content-Type: application/octet-stream\r\nContent-Length: %lld\r\n", up);
    n += snprintf(head + n, sizeof head - (size_t) n, "\r\n");
    if (road_write(r, head, (size_t) n)) return road_failed(c, r, "http", errno == EAGAIN ? "timeout" : "failed");
    static const char zeros[16384];
    for (long long left = up; left > 0;) {
        size_t chunk = left < (long long) sizeof zeros ? (size_t) left : sizeof zeros;
        if (road_write(r, zeros, chunk)) return road_failed(c, r, "http", errno == EAGAIN ? "timeout" : "failed");
        left -= (long long) chunk, call_moved(c, (long long) chunk);
    }
    return 0;
}

/* Reads the answer's head: 0, or -1 with phase and reason set. */
static int http_head(struct call *c, struct road *r, double asked, struct reply *a) {
    memset(a, 0, sizeof *a);
    char *end = NULL;
    while (!end) {
        long got = road_read(r, a->head + a->head_len, sizeof a->head - 1 - a->head_len);
        if (got <= 0) return road_failed(c, r, "http", errno == EAGAIN ? "timeout" : "failed");
        if (!a->head_len) a->ttfb_ms = now_ms() - asked;
        a->head_len += (size_t) got, a->head[a->head_len] = 0;
        end = strstr(a->head, "\r\n\r\n");
        if (!end && a->head_len == sizeof a->head - 1) return road_failed(c, r, "http", "failed");
    }
    a->body_at = (size_t) (end + 4 - a->head);
    if (sscanf(a->head, "HTTP/%*s %d", &a->status) != 1) return road_failed(c, r, "http", "failed");
    for (char *line = strstr(a->head, "\r\n"); line && line < end; line = strstr(line + 2, "\r\n")) {
        char *next = strstr(line + 2, "\r\n"), *word = strcasestr(line + 2, "chunked");
        if (!strncasecmp(line + 2, "Transfer-Encoding:", 18) && word && word < next) a->chunked = 1;
    }
    return 0;
}

/* Reads the body's bytes, at most limit of them (-1: to its end), keeping the first kept_max in kept. */
static long long http_body(struct call *c, struct road *r, struct reply *a, long long limit, char *kept, size_t kept_max,
                           size_t *kept_len) {
    long long total = 0;
    size_t early = a->head_len - a->body_at;
    char buffer[16384];
    for (;;) {
        long got;
        if (early) memcpy(buffer, a->head + a->body_at, early), got = (long) early, early = 0;
        else got = road_read(r, buffer, sizeof buffer);
        if (got <= 0) break;
        if (limit >= 0 && total + got > limit) got = (long) (limit - total);
        if (kept && *kept_len < kept_max) {
            size_t room = kept_max - *kept_len, n = (size_t) got < room ? (size_t) got : room;
            memcpy(kept + *kept_len, buffer, n), *kept_len += n;
        }
        total += got, call_moved(c, got);
        if (limit >= 0 && total >= limit) break;
    }
    return total;
}

/* A chunked body's data, joined in place; its length. */
static size_t unchunked(char *body, size_t n) {
    size_t in = 0, out = 0;
    while (in < n) {
        char *end;
        unsigned long size = strtoul(body + in, &end, 16);
        char *line = memchr(body + in, '\n', n - in);
        if (!size || !line || end == body + in) break;
        in = (size_t) (line + 1 - body);
        size_t take = size < n - in ? size : n - in;
        memmove(body + out, body + in, take);
        out += take, in += take + 2;
    }
    return out;
}

/* The answer JSON's failure tail: the phase and the word, or "" when none failed. */
static void failure(char *out, size_t n, const char *phase, const char *reason) {
    snprintf(out, n, ",\"phase\":\"%s\",\"reason\":\"%s\"", phase, reason);
}

static jbyteArray measure_busy(JNIEnv *env) {
    return answer(env, "{\"answered\":false,\"resolved\":false,\"bytes\":0,\"ms\":0,\"rtt_ms\":[],\"reason\":\"busy\"}");
}

static jbyteArray measure_fetch(JNIEnv *env, const char *request) {
    struct call *c = call_begin(request);
    if (!c) return measure_busy(env);
    int timeout = (int) json_number(request, "timeout_ms", 10000);
    char text[2048] = "", tail[96] = "", ip[64] = "";
    struct url u = {0};
    json_text(request, "host", u.name, sizeof u.name);
    struct road r = {.fd = -1, .phase = "http", .reason = "bad_request"};
    struct reply *a = calloc(1, sizeof *a);
    char *body = malloc(BODY_KEPT), *json = malloc(BODY_KEPT * 2 + 1024);
    size_t kept = 0;
    long long total = 0;
    int answered = 0, truncated = 0;
    if (a && body && json && json_text(request, "url", text, sizeof text) && !url_read(text, &u) &&
        !road_open(c, u.host, u.name, u.port, u.tls, timeout, &r)) {
        snprintf(ip, sizeof ip, "%s", r.ip);
        double asked = now_ms();
        if (!http_ask(c, &r, &u, -1) && !http_head(c, &r, asked, a)) {
            total = http_body(c, &r, a, BODY_READ, body, BODY_KEPT, &kept);
            truncated = total > (long long) kept;
            if (a->chunked) kept = unchunked(body, kept), total = truncated ? total : (long long) kept;
            answered = 1;
        }
        road_close(c, &r);
    }
    /* A call cancelled on its way answers as cancelled, whatever it read before. */
    if (answered && call_cancelled(c)) answered = 0, r.phase = "http";
    if (!answered) failure(tail, sizeof tail, r.phase, call_cancelled(c) ? "cancelled" : r.reason);
    if (json) {
        int n = snprintf(json, 1024,
                         "{\"answered\":%s,\"status_code\":%d,\"dns_ms\":%lld,\"tcp_ms\":%lld,\"tls_ms\":%lld,"
                         "\"ttfb_ms\":%lld,\"total_ms\":%lld,\"resolved_ip\":\"%s\",\"body_bytes\":%lld,"
                         "\"body_truncated\":%s%s%s,\"body\":\"",
                         answered ? "true" : "false", answered ? a->status : 0, (long long) r.dns_ms,
                         (long long) r.tcp_ms, (long long) r.tls_ms, answered ? (long long) a->ttfb_ms : 0,
                         (long long) (now_ms() - c->started), ip, total, truncated ? "true" : "false",
                         answered ? ",\"phase\":\"http\"" : "", tail);
        char *encoded = json + n;
        encoded += EVP_EncodeBlock((unsigned char *) encoded, (const unsigned char *) body, (int) kept);
        strcpy(encoded, "\"}");
    }
    jbyteArray out = json ? answer(env, json) : measure_busy(env);
    free(a), free(body), free(json);
    call_end(c);
    return out;
}

/* One stream of a transfer: its share of the budget, down or up, and how it ended. */
struct stream {
    struct call *call;
    const struct url *url;
    long long budget, bytes;
    int up, timeout, status;
    const char *phase, *reason;
    pthread_t thread;
};

static void *stream_run(void *arg) {
    struct stream *s = arg;
    struct road r;
    struct reply *a = calloc(1, sizeof *a);
    s->phase = "http", s->reason = "failed";
    if (a && !road_open(s->call, s->url->host, s->url->name, s->url->port, s->url->tls, s->timeout, &r)) {
        double asked = now_ms();
        if (!http_ask(s->call, &r, s->url, s->up ? s->budget : -1) && !http_head(s->call, &r, asked, a)) {
            s->status = a->status;
            s->bytes = s->up ? s->budget : http_body(s->call, &r, a, s->budget, NULL, 0, NULL);
            s->phase = NULL;
        }
        road_close(s->call, &r);
    }
    if (s->phase && a) s->phase = r.phase, s->reason = r.reason;
    free(a);
    return NULL;
}

static jbyteArray measure_transfer(JNIEnv *env, const char *request) {
    struct call *c = call_begin(request);
    if (!c) return measure_busy(env);
    char text[2048] = "", direction[8] = "", tail[96] = "";
    struct url u = {0};
    struct stream streams[CALL_FDS] = {0};
    long long budget = json_number(request, "budget_bytes", 0), bytes = 0;
    int count = (int) json_number(request, "streams", 1), ok = 0, status = 0;
    count = count < 1 ? 1 : count > CALL_FDS ? CALL_FDS : count;
    json_text(request, "direction", direction, sizeof direction);
    const char *phase = "http", *reason = "bad_request";
    if (json_text(request, "url", text, sizeof text) && !url_read(text, &u) && budget > 0 &&
        (!strcmp(direction, "down") || !strcmp(direction, "up"))) {
        for (int i = 0; i < count; i++) {
            streams[i] = (struct stream) {.call = c, .url = &u, .up = direction[0] == 'u',
                                          .timeout = (int) json_number(request, "timeout_ms", 10000),
                                          .budget = budget / count + (i < budget % count)};
            if (pthread_create(&streams[i].thread, NULL, stream_run, &streams[i])) stream_run(&streams[i]), streams[i].thread = 0;
        }
        for (int i = 0; i < count; i++) {
            if (streams[i].thread) pthread_join(streams[i].thread, NULL);
            bytes += streams[i].bytes, status = status ? status : streams[i].status;
            if (!streams[i].phase && streams[i].status >= 200 && streams[i].status < 300) ok++;
            else if (streams[i].phase) phase = streams[i].phase, reason = streams[i].reason;
        }
    }
    if (call_cancelled(c)) ok = 0;
    if (!ok) failure(tail, sizeof tail, status ? "http" : phase, call_cancelled(c) ? "cancelled" : status ? "failed" : reason);
    char json[256];
    snprintf(json, sizeof json, "{\"bytes\":%lld,\"ms\":%lld,\"status_code\":%d,\"answered\":%s,\"streams_ok\":%d%s%s}",
             bytes, (long long) (now_ms() - c->started), status, status > 0 ? "true" : "false", ok,
             ok ? ",\"phase\":\"http\"" : "", tail);
    call_end(c);
    return answer(env, json);
}

static jbyteArray measure_lookup(JNIEnv *env, const char *request) {
    struct call *c = call_begin(request);
    if (!c) return measure_busy(env);
    char name[256] = "", json[4096], tail[96] = "";
    int n = 0, count = 0;
    double began = now_ms();
    struct addrinfo hints = {.ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM}, *found = NULL;
    int looked = json_text(request, "name", name, sizeof name) && name[0] ? getaddrinfo(name, NULL, &hints, &found) : EAI_FAIL;
    double took = now_ms() - began;
    int nx = looked == EAI_NONAME || looked == EAI_NODATA, answered = !looked || nx;
    n = snprintf(json, sizeof json, "{\"answered\":%s,\"resolved\":%s,\"rcode\":\"%s\",\"addresses\":[",
                 answered ? "true" : "false", looked ? "false" : "true", !looked ? "NOERROR" : nx ? "NXDOMAIN" : "SERVFAIL");
    for (struct addrinfo *a = found; a && n < (int) sizeof json - 128; a = a->ai_next) {
        char ip[64];
        address_text(a, ip, sizeof ip);
        n += snprintf(json + n, sizeof json - (size_t) n, "%s\"%s\"", count++ ? "," : "", ip);
    }
    if (found) freeaddrinfo(found);
    if (looked) failure(tail, sizeof tail, "dns", call_cancelled(c) ? "cancelled" : nx ? "name_failure" : "failed");
    snprintf(json + n, sizeof json - (size_t) n, "],\"address_count\":%d,\"dns_ms\":%lld,\"total_ms\":%lld%s}", count,
             (long long) took, (long long) (now_ms() - c->started), tail);
    call_end(c);
    return answer(env, json);
}

static jbyteArray measure_ping(JNIEnv *env, const char *request) {
    struct call *c = call_begin(request);
    if (!c) return measure_busy(env);
    char text[2048] = "", json[4096], tail[96] = "";
    struct url u = {0};
    int count = (int) json_number(request, "count", 1), timeout = (int) json_number(request, "timeout_ms", 3000), n, got = 0;
    long long spacing = json_number(request, "spacing_ms", 0);
    const char *phase = "tcp", *reason = "bad_request";
    n = snprintf(json, sizeof json, "{\"rtt_ms\":[");
    if (json_text(request, "url", text, sizeof text) && !url_read(text, &u)) {
        for (int i = 0; i < count && i < 64 && !call_cancelled(c); i++) {
            if (i && spacing > 0) {
                struct timespec pause = {.tv_sec = spacing / 1000, .tv_nsec = (spacing % 1000) * 1000000};
                nanosleep(&pause, NULL);
            }
            struct road r;
            if (road_open(c, u.host, u.name, u.port, 0, timeout, &r)) { phase = r.phase, reason = r.reason; continue; }
            n += snprintf(json + n, sizeof json - (size_t) n, "%s%.3f", got++ ? "," : "", r.tcp_ms);
            road_close(c, &r);
        }
    }
    if (!got) failure(tail, sizeof tail, phase, call_cancelled(c) ? "cancelled" : reason);
    snprintf(json + n, sizeof json - (size_t) n, "]%s%s}", got ? ",\"phase\":\"tcp\"" : "", tail);
    call_end(c);
    return answer(env, json);
}

/* The bytes the running call under id moved so far, and for how long; known false when none runs. */
static jbyteArray measure_progress(JNIEnv *env, const char *id) {
    long long bytes = 0, ms = 0;
    int known = 0;
    pthread_mutex_lock(&calls_lock);
    for (int i = 0; i < CALLS && !known; i++) {
        if (calls[i].used && id[0] && !strcmp(calls[i].id, id))
            known = 1, bytes = calls[i].bytes, ms = (long long) (now_ms() - calls[i].started);
    }
    pthread_mutex_unlock(&calls_lock);
    char json[96];
    snprintf(json, sizeof json, "{\"bytes\":%lld,\"ms\":%lld,\"known\":%s}", bytes, ms, known ? "true" : "false");
    return answer(env, json);
}

/* Ends the running call under id: its sockets are shut, so its reads and writes end at once. */
static int measure_cancel(const char *id) {
    int found = 0;
    pthread_mutex_lock(&calls_lock);
    for (int i = 0; i < CALLS; i++) {
        if (!calls[i].used || !id[0] || strcmp(calls[i].id, id)) continue;
        found = calls[i].cancelled = 1;
        for (int f = 0; f < CALL_FDS; f++) if (calls[i].fds[f] >= 0) shutdown(calls[i].fds[f], SHUT_RDWR);
    }
    pthread_mutex_unlock(&calls_lock);
    return found;
}

#endif
