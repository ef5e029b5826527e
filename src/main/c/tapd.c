/*
 * tapd: the helper that TAPTerminal runs for each TAP device.
 *
 *   tapd TAP        frames read from TAP go to stdout as a 4-byte big-endian length and the
 *                   frame; each such record read from stdin is written to TAP. Ends when stdin
 *                   ends or on an error.
 *   tapd TAP1 TAP2  with TAPD_EMBED=1: frames go from each TAP to the other; with TAPD_THREAD=1
 *                   each direction runs on its own thread.
 *
 * A TAP refuses writes (EIO) while it is down; such a frame is dropped and tapd goes on.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <linux/if.h>
#include <linux/if_tun.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <unistd.h>

#define MAX_FRAME 65553

static void die(const char *what)
{
    perror(what);
    exit(1);
}

static int tap_open(const char *name)
{
    struct ifreq ifr;
    int fd = open("/dev/net/tun", O_RDWR);
    if (fd < 0)
        die("/dev/net/tun");
    memset(&ifr, 0, sizeof(ifr));
    ifr.ifr_flags = IFF_TAP | IFF_NO_PI;
    strncpy(ifr.ifr_name, name, IFNAMSIZ - 1);
    if (ioctl(fd, TUNSETIFF, &ifr) < 0)
        die(name);
    return fd;
}

/* Writes a frame to a TAP; a frame refused while the TAP is down is dropped. */
static void tap_write(int fd, const uint8_t *frame, size_t len)
{
    if (write(fd, frame, len) < 0 && errno != EIO && errno != EINTR)
        die("tap write");
}

static int read_full(int fd, uint8_t *buf, size_t len)
{
    while (len > 0) {
        ssize_t n = read(fd, buf, len);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        buf += n;
        len -= n;
    }
    return 0;
}

static ssize_t tap_read(int fd, uint8_t *buf)
{
    ssize_t n;
    while ((n = read(fd, buf, MAX_FRAME)) < 0 && errno == EINTR)
        ;
    if (n < 0)
        die("tap read");
    return n;
}

/* One TAP: frames from it go to stdout with their length in front. */
static void *tap_to_stdout(void *arg)
{
    static uint8_t buf[4 + MAX_FRAME];
    int fd = *(int *) arg;
    for (;;) {
        ssize_t n = tap_read(fd, buf + 4);
        uint32_t len = htonl((uint32_t) n);
        uint8_t *p = buf;
        size_t left = n + 4;
        memcpy(buf, &len, 4);
        while (left > 0) {
            ssize_t w = write(STDOUT_FILENO, p, left);
            if (w < 0 && errno == EINTR)
                continue;
            if (w <= 0)
                die("stdout");
            p += w;
            left -= w;
        }
    }
    return NULL;
}

struct pair {
    int from, to;
};

static void *tap_to_tap(void *arg)
{
    static __thread uint8_t buf[MAX_FRAME];
    struct pair *p = arg;
    for (;;)
        tap_write(p->to, buf, tap_read(p->from, buf));
    return NULL;
}

int main(int argc, char **argv)
{
    static uint8_t buf[MAX_FRAME];
    pthread_t thread;

    if (argc == 3 && getenv("TAPD_EMBED") && atoi(getenv("TAPD_EMBED"))) {
        int a = tap_open(argv[1]), b = tap_open(argv[2]);
        struct pair ab = {a, b}, ba = {b, a};
        if (getenv("TAPD_THREAD") && atoi(getenv("TAPD_THREAD"))) {
            if (pthread_create(&thread, NULL, tap_to_tap, &ab))
                die("pthread_create");
            tap_to_tap(&ba);
        }
        struct pollfd fds[2] = {{a, POLLIN, 0}, {b, POLLIN, 0}};
        for (;;) {
            if (poll(fds, 2, -1) < 0 && errno != EINTR)
                die("poll");
            if (fds[0].revents)
                tap_write(b, buf, tap_read(a, buf));
            if (fds[1].revents)
                tap_write(a, buf, tap_read(b, buf));
        }
    }
    if (argc != 2) {
        fprintf(stderr, "usage: %s TAP | TAPD_EMBED=1 [TAPD_THREAD=1] %s TAP1 TAP2\n", argv[0], argv[0]);
        return 2;
    }

    int fd = tap_open(argv[1]);
    if (pthread_create(&thread, NULL, tap_to_stdout, &fd))
        die("pthread_create");
    for (;;) {
        uint32_t len;
        if (read_full(STDIN_FILENO, (uint8_t *) &len, 4) < 0)
            return 0;
        len = ntohl(len);
        if (len > MAX_FRAME) {
            fprintf(stderr, "tapd: bad length %u\n", len);
            return 1;
        }
        if (read_full(STDIN_FILENO, buf, len) < 0)
            return 0;
        tap_write(fd, buf, len);
    }
}
