/*
 * Stand-in for the key maker's HAFS library (libHAFsApi.so), the file system ("HA") on a USB security
 * key's flash. It exists so that the SDK can run without hardware: it provides the 21 plain C functions
 * that the SDK's Java (LinuxX64HAFSObj, LinuxHafsFileHandler) reaches on Linux, with the argument orders
 * the Java actually uses, and keeps all of a key's HA state on disk. The SKF stand-in does the same for
 * the key's SKF part.
 *
 * Keys. Each key is a sub-folder of $UKEY_HOME; its folder name is the device name. A key is present
 * ("plugged in") iff $UKEY_HOME/<name> is a directory whose name does not start with '.' and which holds
 * the regular file <name>/skf/dev.info (written by the SKF side). If UKEY_HOME is unset or missing, no key
 * is present. Plug a key by renaming a complete folder into place, unplug it by moving it away or
 * deleting it. Device, file and find handles remember the plug instance they belong to (the folder's
 * inode plus a counter that an inotify watch on $UKEY_HOME bumps whenever an entry of that name is
 * created, deleted or moved); after an unplug, or an unplug and replug, they give
 * HAFS_DEV_NOT_READY_ERROR.
 *
 * On-disk layout of a key's HA part (this library never touches <key>/skf/):
 *
 *   <key>/ha/state   plain text, one "name=value" per line, '#' starts a comment line:
 *                      formatted=0|1        whether the HA has been formatted
 *                      retries=N            HA PIN tries left, 0..10 (0 = locked)
 *                      capacity=BYTES       logical capacity; 67108864 (64 MiB) if the line is missing
 *                      pin=TEXT             the HA PIN, UTF-8, rest of the line taken verbatim
 *                    Rewritten atomically (state.tmp.<pid> + rename) whenever it changes.
 *   <key>/ha/tree/   the HA file tree as real files and folders: HA path \a\b\c is tree/a/b/c, names in
 *                    UTF-8, byte for byte the UTF-16 names the SDK uses. Created by Format (and again
 *                    if missing on a formatted HA, since git does not keep empty folders).
 *
 * A key as issued (stubs/hafs/init-ha.sh) has only ha/state: not formatted, PIN "<HAFS_PIN>", 10 tries,
 * 64 MiB. Used space = sum of the sizes of the regular files in tree/.
 *
 * Every entry point runs under one global mutex. Handle values are never reused: device handles are
 * int32 counting up from 1; file and find handles are opaque non-NULL values from a 64-bit counter,
 * validated against a registry of open handles and never dereferenced.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/inotify.h>
#include <sys/stat.h>
#include <unistd.h>

#define HAFS_OK 0
#define E_PARAM 0x0F000001            /* HAFS_PARAM_ERROR */
#define E_BUFFER_SMALL 0x0F000004     /* HAFS_BUFFER_SMALL_ERROR */
#define E_DEV_OP 0x0F000005           /* HAFS_DEV_OP_ERROR: host I/O failure, missing or bad ha/state */
#define E_NOT_READY 0x0F000006        /* HAFS_DEV_NOT_READY_ERROR */
#define E_NOT_VERIFIED 0x0F000101     /* HAFS_NOT_VERIFY_PIN_ERROR */
#define E_PIN_INCORRECT 0x0F000102    /* HAFS_INCORRECT_PIN_ERROR */
#define E_NOT_FOUND 0x0F000103        /* HAFS_FILE_NOT_FOUND_ERROR */
#define E_EXISTED 0x0F000104          /* HAFS_FILE_EXISTED_ERROR */
#define E_READ_ONLY 0x0F000105        /* HAFS_FILE_READ_ONLY_ERROR */
#define E_NO_SPACE 0x0F000108         /* HAFS_NO_FREE_SPACE_ERROR */
#define E_DELETE_ROOT 0x0F000109      /* HAFS_CANT_DELETE_ROOT_ERROR */
#define E_DIR_NOT_EMPTY 0x0F00010A    /* HAFS_DIR_NOT_EMPTY_ERROR */
#define E_NO_MORE 0x0F00010B          /* HAFS_NO_MORE_ITEM */
#define E_HOST_FIND 0x0F00010C        /* HAFS_FIND_HOST_FILE_ERROR */
#define E_HOST_READ 0x0F000110        /* HAFS_READ_HOST_FILE_ERROR */
#define E_NAME_TOO_LONG 0x0F000112    /* HAFS_FILE_NAME_TOO_LONG_ERROR */
#define E_PIN_LEN 0x0F000115          /* HAFS_PIN_LEN_ERROR */
#define E_PIN_LOCKED 0x0F000116       /* HAFS_PIN_UNLOCKED_ERROR */
#define E_NOT_INIT 0x0F000119         /* HAFS_NOT_INIT_ERROR, the Java's HAFS_NEED_FORMAT */

#define OPEN_READ_ONLY 0x1
#define OPEN_CREATE_NEW 0x00800000
#define ATTR_DIR 0x00040000
#define MAX_PATH_UNITS 255            /* szFullFileName[256] needs its NUL */
#define MAX_PIN_UNITS 32              /* HAFS_MAX_PIN_LEN 33 with the NUL */
#define MAX_RETRIES 10
#define DEFAULT_CAPACITY (64LL << 20)
#define MAX_INPUT_UNITS (1 << 20)     /* a longer UTF-16 input without NUL is refused */

typedef struct {
    uint32_t ulFileAttributes;
    uint16_t szFullFileName[256];
    uint32_t ulFileSize;
} Linux_HAFS_FIND_DATA;
_Static_assert(sizeof(Linux_HAFS_FIND_DATA) == 520, "Linux_HAFS_FIND_DATA must be 520 bytes");

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
#define LOCKED(expr) do { pthread_mutex_lock(&g_mu); __typeof__(expr) r_ = (expr); \
                          pthread_mutex_unlock(&g_mu); return r_; } while (0)

/* ------------------------------------------------------------------ plug instances ---------- */

typedef struct { char *name; uint64_t gen; } keyname_t;  /* never freed: plug_t refers by index */
static keyname_t *g_names;
static size_t g_nnames;
static uint64_t g_epoch = 1;          /* bumped when the watch is (re)set or overflows */
static int g_ifd = -1, g_wd = -1;
static char *g_watched;

typedef struct { size_t key; uint64_t epoch, gen; dev_t dev; ino_t ino; } plug_t;

static size_t name_index(const char *name)
{
    for (size_t i = 0; i < g_nnames; i++)
        if (!strcmp(g_names[i].name, name)) return i;
    keyname_t *n = realloc(g_names, (g_nnames + 1) * sizeof *n);
    char *s = strdup(name);
    if (!n || !s) abort();
    g_names = n;
    g_names[g_nnames].name = s;
    g_names[g_nnames].gen = 0;
    return g_nnames++;
}

static const char *ukey_home(void)
{
    const char *h = getenv("UKEY_HOME");
    return h && *h ? h : NULL;
}

/* Drains pending inotify events (they are queued when the rename or delete happens, so a folder moved
 * away and back before this call is seen here), then makes sure $UKEY_HOME is the folder watched. */
static void watch_sync(void)
{
    const char *h = ukey_home();
    if (g_ifd < 0 && (g_ifd = inotify_init1(IN_NONBLOCK | IN_CLOEXEC)) < 0) return;
    char buf[8192] __attribute__((aligned(__alignof__(struct inotify_event))));
    ssize_t n;
    while ((n = read(g_ifd, buf, sizeof buf)) > 0) {
        for (char *p = buf; p < buf + n;) {
            struct inotify_event *ev = (struct inotify_event *)p;
            p += sizeof *ev + ev->len;
            if (ev->mask & IN_Q_OVERFLOW) {
                g_epoch++;
            } else if (ev->wd == g_wd && (ev->mask & (IN_DELETE_SELF | IN_MOVE_SELF | IN_IGNORED | IN_UNMOUNT))) {
                if (!(ev->mask & IN_IGNORED)) inotify_rm_watch(g_ifd, g_wd);
                g_wd = -1;
                g_epoch++;
            } else if (ev->wd == g_wd && ev->len) {
                size_t k = name_index(ev->name);   /* may move g_names */
                g_names[k].gen++;
            }
        }
    }
    if (g_wd >= 0 && (!h || strcmp(h, g_watched))) {
        inotify_rm_watch(g_ifd, g_wd);
        g_wd = -1;
        g_epoch++;
    }
    if (g_wd < 0 && h) {
        int wd = inotify_add_watch(g_ifd, h, IN_CREATE | IN_DELETE | IN_MOVED_FROM | IN_MOVED_TO |
                                             IN_DELETE_SELF | IN_MOVE_SELF | IN_ONLYDIR);
        if (wd >= 0) {
            free(g_watched);
            g_watched = strdup(h);
            g_wd = wd;
            g_epoch++;
        }
    }
}

static int key_present(const char *name, struct stat *st)
{
    const char *h = ukey_home();
    char p[PATH_MAX];
    struct stat s2;
    if (!h || !name[0] || name[0] == '.' || strchr(name, '/')) return 0;
    if (snprintf(p, sizeof p, "%s/%s/skf/dev.info", h, name) >= (int)sizeof p) return 0;
    if (stat(p, &s2) || !S_ISREG(s2.st_mode)) return 0;
    snprintf(p, sizeof p, "%s/%s", h, name);
    return !stat(p, st) && S_ISDIR(st->st_mode);
}

static int plug_ok(const plug_t *pl)
{
    struct stat st;
    watch_sync();
    return pl->epoch == g_epoch && pl->gen == g_names[pl->key].gen && key_present(g_names[pl->key].name, &st) &&
           st.st_dev == pl->dev && st.st_ino == pl->ino;
}

/* <UKEY_HOME>/<key>/ha/<rest> */
static int ha_path(const plug_t *pl, const char *rest, char *out, size_t n)
{
    const char *h = ukey_home();
    if (!h || snprintf(out, n, "%s/%s/ha/%s", h, g_names[pl->key].name, rest) >= (int)n) return E_DEV_OP;
    return 0;
}

/* ------------------------------------------------------------------ HA state file ------------ */

typedef struct { int formatted, retries; int64_t capacity; char pin[512]; } hastate_t;

static int state_load(const plug_t *pl, hastate_t *s)
{
    char p[PATH_MAX], *line = NULL;
    size_t cap = 0;
    int havepin = 0;
    if (ha_path(pl, "state", p, sizeof p)) return E_DEV_OP;
    FILE *f = fopen(p, "re");
    if (!f) return E_DEV_OP;
    s->formatted = 0;
    s->retries = MAX_RETRIES;
    s->capacity = DEFAULT_CAPACITY;
    while (getline(&line, &cap, f) > 0) {
        line[strcspn(line, "\r\n")] = 0;
        if (line[0] == '#') continue;
        char *eq = strchr(line, '=');
        if (!eq) continue;
        *eq++ = 0;
        if (!strcmp(line, "formatted")) s->formatted = atoi(eq) != 0;
        else if (!strcmp(line, "retries")) s->retries = atoi(eq);
        else if (!strcmp(line, "capacity")) s->capacity = strtoll(eq, NULL, 10);
        else if (!strcmp(line, "pin") && strlen(eq) < sizeof s->pin) strcpy(s->pin, eq), havepin = 1;
    }
    free(line);
    fclose(f);
    if (s->retries < 0) s->retries = 0;
    if (s->retries > MAX_RETRIES) s->retries = MAX_RETRIES;
    return havepin && s->capacity > 0 ? 0 : E_DEV_OP;
}

static int state_save(const plug_t *pl, const hastate_t *s)
{
    char p[PATH_MAX], tmp[PATH_MAX + 32];
    if (ha_path(pl, "state", p, sizeof p)) return E_DEV_OP;
    snprintf(tmp, sizeof tmp, "%s.tmp.%ld", p, (long)getpid());
    FILE *f = fopen(tmp, "we");
    if (!f) return E_DEV_OP;
    fprintf(f, "# HA state of a stand-in key (layout: stubs/hafs/hafs.c)\nformatted=%d\nretries=%d\n"
               "capacity=%lld\npin=%s\n", s->formatted, s->retries, (long long)s->capacity, s->pin);
    if (fclose(f) || rename(tmp, p)) {
        unlink(tmp);
        return E_DEV_OP;
    }
    return 0;
}

/* ------------------------------------------------------------------ UTF-16 / UTF-8 ----------- */

static uint16_t unit_at(const void *s, size_t i)
{
    uint16_t v;
    memcpy(&v, (const char *)s + 2 * i, 2);   /* no alignment assumed */
    return v;
}

static long u16_len(const void *s)
{
    for (long i = 0; i < MAX_INPUT_UNITS; i++)
        if (!unit_at(s, i)) return i;
    return -1;
}

/* n UTF-16 units at s (byte pointer, any alignment) to UTF-8; -1 on an unpaired surrogate or no room */
static int u16_to_u8(const void *s, long n, char *out, int cap)
{
    int o = 0;
    for (long i = 0; i < n; i++) {
        uint32_t c = unit_at(s, i);
        if (c >= 0xD800 && c <= 0xDBFF) {
            uint32_t d = i + 1 < n ? unit_at(s, i + 1) : 0;
            if (d < 0xDC00 || d > 0xDFFF) return -1;
            c = 0x10000 + ((c - 0xD800) << 10) + (d - 0xDC00);
            i++;
        } else if (c >= 0xDC00 && c <= 0xDFFF) {
            return -1;
        }
        int need = c < 0x80 ? 1 : c < 0x800 ? 2 : c < 0x10000 ? 3 : 4;
        if (o + need >= cap) return -1;
        if (need == 1) out[o++] = (char)c;
        else if (need == 2) out[o++] = (char)(0xC0 | c >> 6);
        else if (need == 3) out[o++] = (char)(0xE0 | c >> 12), out[o++] = (char)(0x80 | (c >> 6 & 0x3F));
        else out[o++] = (char)(0xF0 | c >> 18), out[o++] = (char)(0x80 | (c >> 12 & 0x3F)),
             out[o++] = (char)(0x80 | (c >> 6 & 0x3F));
        if (need > 1) out[o++] = (char)(0x80 | (c & 0x3F));
    }
    out[o] = 0;
    return o;
}

/* Strict UTF-8 to UTF-16; returns the unit count, or -1 if invalid or longer than cap units. */
static int u8_to_u16(const char *s, uint16_t *out, int cap)
{
    const unsigned char *p = (const unsigned char *)s;
    int n = 0;
    while (*p) {
        uint32_t c = *p, min;
        int k = c < 0x80 ? 0 : (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : (c & 0xF8) == 0xF0 ? 3 : -1;
        if (k < 0) return -1;
        c &= k == 0 ? 0x7F : k == 1 ? 0x1F : k == 2 ? 0x0F : 0x07;
        min = k == 0 ? 0 : k == 1 ? 0x80 : k == 2 ? 0x800 : 0x10000;
        p++;
        for (int j = 0; j < k; j++, p++) {
            if ((*p & 0xC0) != 0x80) return -1;
            c = c << 6 | (*p & 0x3F);
        }
        if (c < min || c > 0x10FFFF || (c >= 0xD800 && c <= 0xDFFF)) return -1;
        if (n + (c >= 0x10000 ? 2 : 1) > cap) return -1;
        if (c >= 0x10000) {
            out[n++] = (uint16_t)(0xD800 + ((c - 0x10000) >> 10));
            out[n++] = (uint16_t)(0xDC00 + ((c - 0x10000) & 0x3FF));
        } else {
            out[n++] = (uint16_t)c;
        }
    }
    return n;
}

/* A valid HA name component: not "." or "..", no '\', '/' or control character. */
static int name_ok(const uint16_t *u, int n)
{
    if (n == 0 || (n == 1 && u[0] == '.') || (n == 2 && u[0] == '.' && u[1] == '.')) return 0;
    for (int i = 0; i < n; i++)
        if (u[i] < 0x20 || u[i] == 0x7F || u[i] == '/' || u[i] == '\\') return 0;
    return 1;
}

/* ------------------------------------------------------------------ HA paths ---------------- */

typedef struct {
    uint16_t u[MAX_PATH_UNITS + 1];   /* canonical HA path "\a\b", n units; n == 0 is the root */
    int n, too_long;                  /* too_long: over 255 units, so it cannot exist or be made */
    char rel[MAX_PATH_UNITS * 3 + 8]; /* host path below tree/: "a/b", "" for the root */
} hpath_t;

/* Parses an absolute HA path: '\' separators, empty components dropped. With find set, a trailing
 * "*" or "*.*" component (a find filter's wildcard) is dropped too. */
static int parse_path(const void *src, hpath_t *p, int find)
{
    long len = u16_len(src), start = 0;
    memset(p, 0, sizeof *p);
    if (len < 0) return E_PARAM;
    if (find) {
        long ls = len - 1;
        while (ls >= 0 && unit_at(src, ls) != '\\') ls--;
        long tl = len - ls - 1;
        if ((tl == 1 && unit_at(src, ls + 1) == '*') ||
            (tl == 3 && unit_at(src, ls + 1) == '*' && unit_at(src, ls + 2) == '.' && unit_at(src, ls + 3) == '*'))
            len = ls + 1;
    }
    int rl = 0;
    while (start < len) {
        long end = start;
        while (end < len && unit_at(src, end) != '\\') end++;
        long k = end - start;
        if (k > 0) {
            if (p->n + 1 + k > MAX_PATH_UNITS) {
                p->too_long = 1;
                return 0;
            }
            uint16_t *c = p->u + p->n + 1;
            for (long i = 0; i < k; i++) c[i] = unit_at(src, start + i);
            if (!name_ok(c, (int)k)) return E_PARAM;
            p->u[p->n] = '\\';
            p->n += 1 + (int)k;
            if (rl) p->rel[rl++] = '/';
            int b = u16_to_u8(c, k, p->rel + rl, (int)sizeof p->rel - rl);
            if (b < 0) return E_PARAM;
            rl += b;
        }
        start = end + 1;
    }
    return 0;
}

static int errno_code(int e, int create)
{
    switch (e) {
    case ENOENT: case ENOTDIR: case ELOOP: return E_NOT_FOUND;
    case EEXIST: return E_EXISTED;
    case EISDIR: return create ? E_EXISTED : E_NOT_FOUND;
    case ENAMETOOLONG: return create ? E_NAME_TOO_LONG : E_NOT_FOUND;
    case ENOSPC: case EDQUOT: return E_NO_SPACE;
    case ENOTEMPTY: return E_DIR_NOT_EMPTY;
    default: return E_DEV_OP;
    }
}

/* ------------------------------------------------------------------ tree helpers ------------- */

/* Sum of the sizes of the regular files below the open directory dfd (closed here). */
static int64_t used_at(int dfd)
{
    int64_t sum = 0;
    DIR *d = fdopendir(dfd);
    if (!d) { close(dfd); return 0; }
    struct dirent *e;
    while ((e = readdir(d))) {
        struct stat st;
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        if (fstatat(dirfd(d), e->d_name, &st, AT_SYMLINK_NOFOLLOW)) continue;
        if (S_ISREG(st.st_mode)) sum += st.st_size;
        else if (S_ISDIR(st.st_mode)) {
            int c = openat(dirfd(d), e->d_name, O_RDONLY | O_DIRECTORY | O_NOFOLLOW | O_CLOEXEC);
            if (c >= 0) sum += used_at(c);
        }
    }
    closedir(d);
    return sum;
}

static int64_t tree_used(const plug_t *pl)
{
    char t[PATH_MAX];
    if (ha_path(pl, "tree", t, sizeof t)) return 0;
    int fd = open(t, O_RDONLY | O_DIRECTORY | O_CLOEXEC);
    return fd < 0 ? 0 : used_at(fd);
}

/* Removes name (file or whole folder) inside the open directory pfd. */
static int rm_at(int pfd, const char *name)
{
    struct stat st;
    if (fstatat(pfd, name, &st, AT_SYMLINK_NOFOLLOW)) return errno == ENOENT ? 0 : -1;
    if (!S_ISDIR(st.st_mode)) return unlinkat(pfd, name, 0);
    int fd = openat(pfd, name, O_RDONLY | O_DIRECTORY | O_NOFOLLOW | O_CLOEXEC);
    DIR *d = fd < 0 ? NULL : fdopendir(fd);
    if (!d) { if (fd >= 0) close(fd); return -1; }
    struct dirent *e;
    int rc = 0;
    while ((e = readdir(d)))
        if (strcmp(e->d_name, ".") && strcmp(e->d_name, "..") && rm_at(dirfd(d), e->d_name)) rc = -1;
    closedir(d);
    return rc ? rc : unlinkat(pfd, name, AT_REMOVEDIR);
}

/* Full host path of an HA path of a verified device (tree/ + rel). */
static int full_path(const plug_t *pl, const hpath_t *hp, char *out, size_t n)
{
    char rest[sizeof hp->rel + 8];
    snprintf(rest, sizeof rest, "tree/%s", hp->rel);
    return ha_path(pl, rest, out, n);
}

/* ------------------------------------------------------------------ devices ------------------ */

typedef struct { plug_t pl; int verified; } devrec_t;
static devrec_t *g_devs;              /* handle h is g_devs[h - 1]; never removed */
static size_t g_ndevs;

static int dev_begin(int32_t h, devrec_t **d)
{
    if (h <= 0 || (size_t)h > g_ndevs) return E_PARAM;
    *d = &g_devs[h - 1];
    return plug_ok(&(*d)->pl) ? 0 : E_NOT_READY;
}

/* For calls that need a verified handle on a formatted HA; also makes sure tree/ exists. */
static int dev_ready(int32_t h, devrec_t **d, hastate_t *s)
{
    char t[PATH_MAX];
    int rc = dev_begin(h, d);
    if (!rc) rc = state_load(&(*d)->pl, s);
    if (!rc && !s->formatted) rc = E_NOT_INIT;
    if (!rc && !(*d)->verified) rc = E_NOT_VERIFIED;
    if (!rc && (ha_path(&(*d)->pl, "tree", t, sizeof t) || (mkdir(t, 0755) && errno != EEXIST))) rc = E_DEV_OP;
    return rc;
}

static int cmp_str(const void *a, const void *b)
{
    return strcmp(*(char *const *)a, *(char *const *)b);
}

/* Present keys, sorted by name (byte order), as SKF_EnumDev lists them. */
static char **list_keys(size_t *count)
{
    char **v = NULL;
    size_t n = 0;
    const char *h = ukey_home();
    DIR *d = h ? opendir(h) : NULL;
    struct dirent *e;
    struct stat st;
    while (d && (e = readdir(d))) {
        if (!key_present(e->d_name, &st)) continue;
        char **nv = realloc(v, (n + 1) * sizeof *v);
        if (!nv || !(nv[n] = strdup(e->d_name))) abort();
        v = nv;
        n++;
    }
    if (d) closedir(d);
    if (n) qsort(v, n, sizeof *v, cmp_str);
    *count = n;
    return v;
}

static int list_devs(char *buf, int64_t *plen, int64_t *pcount)
{
    size_t n, need = 1;
    if (!plen) return E_PARAM;
    watch_sync();
    char **v = list_keys(&n);
    for (size_t i = 0; i < n; i++) need += strlen(v[i]) + 1;
    if (!n) need = 2;                 /* "\0\0": the Java cannot take a length of 0 */
    int rc = 0;
    if (pcount) *pcount = (int64_t)n;
    if (buf && *plen < (int64_t)need) {
        rc = E_BUFFER_SMALL;
    } else if (buf) {
        size_t o = 0;
        for (size_t i = 0; i < n; i++) {
            memcpy(buf + o, v[i], strlen(v[i]) + 1);
            o += strlen(v[i]) + 1;
        }
        memset(buf + o, 0, (size_t)*plen - o);
    }
    *plen = (int64_t)need;
    for (size_t i = 0; i < n; i++) free(v[i]);
    free(v);
    return rc;
}

int HAFS_ListDevs(char *pDevNameList, int64_t *pulNameListLen, int64_t *pulDevCount)
{
    LOCKED(list_devs(pDevNameList, pulNameListLen, pulDevCount));
}

static int connect_dev(const char *name, int32_t *ph)
{
    struct stat st;
    if (!name || !ph) return E_PARAM;
    watch_sync();
    if (strlen(name) > NAME_MAX || !key_present(name, &st)) return E_NOT_READY;
    if (g_ndevs >= INT32_MAX) return E_DEV_OP;
    devrec_t *nd = realloc(g_devs, (g_ndevs + 1) * sizeof *nd);
    if (!nd) return E_DEV_OP;
    g_devs = nd;
    size_t k = name_index(name);
    devrec_t *d = &g_devs[g_ndevs++];
    d->pl = (plug_t){k, g_epoch, g_names[k].gen, st.st_dev, st.st_ino};
    d->verified = 0;
    *ph = (int32_t)g_ndevs;
    return 0;
}

int HAFS_ConnectDev(const char *pDevName, int32_t *phDev)
{
    LOCKED(connect_dev(pDevName, phDev));
}

static int verify_pin(int32_t h, const void *pin, uint8_t *pb)
{
    devrec_t *d;
    hastate_t s;
    char u8[MAX_PIN_UNITS * 3 + 1];
    int rc = dev_begin(h, &d);
    if (rc) return rc;
    if ((rc = state_load(&d->pl, &s))) return rc;
    if (pb) *pb = (uint8_t)s.retries;
    if (!s.formatted) return E_NOT_INIT;
    if (!pin) return E_PARAM;
    long n = u16_len(pin);
    if (n < 0 || n > MAX_PIN_UNITS) return E_PIN_LEN;
    if (s.retries == 0) return E_PIN_LOCKED;
    if (u16_to_u8(pin, n, u8, sizeof u8) >= 0 && !strcmp(u8, s.pin)) {
        d->verified = 1;
        if (s.retries != MAX_RETRIES) {
            s.retries = MAX_RETRIES;
            if ((rc = state_save(&d->pl, &s))) return rc;
        }
        if (pb) *pb = MAX_RETRIES;
        return 0;
    }
    d->verified = 0;
    s.retries--;
    if ((rc = state_save(&d->pl, &s))) return rc;
    if (pb) *pb = (uint8_t)s.retries;
    return E_PIN_INCORRECT;
}

int HAFS_VerifyPIN(int32_t hDev, const uint16_t *pPassword, uint8_t *pbRetryCount)
{
    LOCKED(verify_pin(hDev, pPassword, pbRetryCount));
}

static int logout(int32_t h)
{
    devrec_t *d;
    int rc = dev_begin(h, &d);
    if (!rc) d->verified = 0;
    return rc;
}

int HAFS_Logout(int32_t hDev)
{
    LOCKED(logout(hDev));
}

static int format(int32_t h, int64_t mode)
{
    devrec_t *d;
    hastate_t s;
    char ha[PATH_MAX];
    int rc = dev_begin(h, &d);
    if (!rc) rc = state_load(&d->pl, &s);
    if (rc) return rc;
    if (mode != 0 && mode != 1) return E_PARAM;
    if (s.formatted && !d->verified) return E_NOT_VERIFIED;
    if (ha_path(&d->pl, "", ha, sizeof ha)) return E_DEV_OP;
    int fd = open(ha, O_RDONLY | O_DIRECTORY | O_CLOEXEC);
    if (fd < 0) return E_DEV_OP;
    rc = rm_at(fd, "tree") || mkdirat(fd, "tree", 0755) ? E_DEV_OP : 0;
    close(fd);
    if (rc) return rc;
    s.formatted = 1;
    if ((rc = state_save(&d->pl, &s))) return rc;
    d->verified = 1;                  /* initDir goes on to CreateDir without verifying again */
    return 0;
}

int HAFS_Format(int32_t hDev, int64_t ulFormatMode)
{
    LOCKED(format(hDev, ulFormatMode));
}

static int get_size(int32_t h, uint64_t *out, int total)
{
    devrec_t *d;
    hastate_t s;
    int rc = dev_begin(h, &d);
    if (!rc) rc = state_load(&d->pl, &s);
    if (rc) return rc;
    if (!out) return E_PARAM;
    int64_t used = total ? 0 : tree_used(&d->pl);
    *out = (uint64_t)(used >= s.capacity ? 0 : s.capacity - used);
    return 0;
}

int HAFS_GetTotalSize(int32_t hDev, uint64_t *pulSize)
{
    LOCKED(get_size(hDev, pulSize, 1));
}

int HAFS_GetFreeSize(int32_t hDev, uint64_t *pulSize)
{
    LOCKED(get_size(hDev, pulSize, 0));
}

/* ------------------------------------------------------------------ file and find handles ---- */

typedef struct { uint32_t attr, size; uint16_t name[MAX_PATH_UNITS + 1]; } fent_t;

typedef struct hobj {
    uint64_t id;
    int kind;                         /* 1 file, 2 find */
    plug_t pl;
    int fd, ro;                       /* file */
    int64_t pos;
    fent_t *ents;                     /* find: snapshot taken at FindFirstFile */
    size_t n, next;
    struct hobj *link;
} hobj_t;

enum { K_FILE = 1, K_FIND = 2 };
static hobj_t *g_objs;                /* open handles only */
static uint64_t g_nextid = 0x48410000;

static hobj_t *obj_new(int kind, const plug_t *pl)
{
    hobj_t *o = calloc(1, sizeof *o);
    if (!o) return NULL;
    o->id = (g_nextid += 0x10);
    o->kind = kind;
    o->pl = *pl;
    o->fd = -1;
    o->link = g_objs;
    g_objs = o;
    return o;
}

static hobj_t *obj_get(const void *h, int kind)
{
    for (hobj_t *o = g_objs; o; o = o->link)
        if (o->id == (uint64_t)(uintptr_t)h) return o->kind == kind ? o : NULL;
    return NULL;
}

static void obj_free(hobj_t *o)
{
    for (hobj_t **pp = &g_objs; *pp; pp = &(*pp)->link)
        if (*pp == o) { *pp = o->link; break; }
    if (o->fd >= 0) close(o->fd);
    free(o->ents);
    free(o);
}

/* Looks up a handle of the given kind: unknown or closed → PARAM, unplugged key → NOT_READY. */
static int obj_begin(const void *h, int kind, hobj_t **o)
{
    if (!(*o = obj_get(h, kind))) return E_PARAM;
    return plug_ok(&(*o)->pl) ? 0 : E_NOT_READY;
}

static int open_file(int32_t h, const void *name, int64_t mode, void **ph)
{
    devrec_t *d;
    hastate_t s;
    hpath_t hp;
    char full[PATH_MAX];
    int rc = dev_ready(h, &d, &s);
    if (rc) return rc;
    if (!name || !ph || (mode & ~(int64_t)(OPEN_CREATE_NEW | OPEN_READ_ONLY))) return E_PARAM;
    int create = (mode & OPEN_CREATE_NEW) != 0;
    if ((rc = parse_path(name, &hp, 0))) return rc;
    if (hp.too_long) return create ? E_NAME_TOO_LONG : E_NOT_FOUND;
    if (hp.n == 0) return create ? E_EXISTED : E_NOT_FOUND;
    if (full_path(&d->pl, &hp, full, sizeof full)) return E_DEV_OP;
    int fd = open(full, O_RDWR | O_NOFOLLOW | O_CLOEXEC | (create ? O_CREAT | O_TRUNC : 0), 0644);
    if (fd < 0) return errno_code(errno, create);
    struct stat st;
    if (fstat(fd, &st) || !S_ISREG(st.st_mode)) {
        close(fd);
        return create ? E_EXISTED : E_NOT_FOUND;
    }
    hobj_t *o = obj_new(K_FILE, &d->pl);
    if (!o) { close(fd); return E_DEV_OP; }
    o->fd = fd;
    o->ro = (mode & OPEN_READ_ONLY) != 0;
    *ph = (void *)(uintptr_t)o->id;
    return 0;
}

int HAFS_OpenFile(int32_t hDev, const uint16_t *pFileName, int64_t ulOpenMode, void **phFile)
{
    LOCKED(open_file(hDev, pFileName, ulOpenMode, phFile));
}

static int close_obj(void *h, int kind)
{
    hobj_t *o;
    int rc = obj_begin(h, kind, &o);
    if (o) obj_free(o);
    return rc;
}

int HAFS_CloseFile(void *hFile)
{
    LOCKED(close_obj(hFile, K_FILE));
}

static int set_pos(void *h, int64_t origin, int32_t offset)
{
    hobj_t *o;
    struct stat st;
    int rc = obj_begin(h, K_FILE, &o);
    if (rc) return rc;
    if (fstat(o->fd, &st)) return E_DEV_OP;
    int64_t base = origin == 1 ? 0 : origin == 2 ? o->pos : origin == 3 ? st.st_size : -1;
    if (base < 0 || base + offset < 0) return E_PARAM;
    o->pos = base + offset;
    return 0;
}

/* The callers pass the origin second and the offset third: (h, 3L, 0) appends, (h, 1L, 0) rewinds. */
int HAFS_SetFilePos(void *hFile, int64_t iOrigin, int32_t lOffset)
{
    LOCKED(set_pos(hFile, iOrigin, lOffset));
}

/* Checks that growing the file behind o to end bytes fits into the capacity. */
static int room_for(hobj_t *o, int64_t end)
{
    hastate_t s;
    struct stat st;
    int rc = state_load(&o->pl, &s);
    if (rc) return rc;
    if (fstat(o->fd, &st)) return E_DEV_OP;
    if (end > st.st_size && tree_used(&o->pl) + (end - st.st_size) > s.capacity) return E_NO_SPACE;
    return 0;
}

static int truncate_file(void *h, int64_t size)
{
    hobj_t *o;
    int rc = obj_begin(h, K_FILE, &o);
    if (rc) return rc;
    if (o->ro) return E_READ_ONLY;
    if (size < 0) return E_PARAM;
    if ((rc = room_for(o, size))) return rc;
    if (ftruncate(o->fd, size)) return errno_code(errno, 1);
    if (o->pos > size) o->pos = size;
    return 0;
}

int HAFS_Truncate(void *hFile, int64_t ulFileSize)
{
    LOCKED(truncate_file(hFile, ulFileSize));
}

static int write_file(void *h, const uint8_t *data, int64_t len, uint32_t *pwl)
{
    hobj_t *o;
    int rc = obj_begin(h, K_FILE, &o);
    if (rc) return rc;
    if (o->ro) return E_READ_ONLY;
    if (len < 0 || len > INT64_MAX - o->pos) return E_PARAM;
    if (len == 0) {                   /* an empty byte[] may arrive as any address: leave it alone */
        if (pwl) *pwl = 0;
        return 0;
    }
    if (!data) return E_PARAM;
    if ((rc = room_for(o, o->pos + len))) return rc;
    for (int64_t done = 0; done < len;) {
        ssize_t w = pwrite(o->fd, data + done, (size_t)(len - done), o->pos + done);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return errno_code(w < 0 ? errno : EIO, 1);
        done += w;
    }
    o->pos += len;
    if (pwl) *pwl = (uint32_t)len;
    return 0;
}

int64_t HAFS_WriteFile(void *hFile, const uint8_t *pData, int64_t ulDataLen, uint32_t *pulWriteLen)
{
    LOCKED((int64_t)write_file(hFile, pData, ulDataLen, pulWriteLen));
}

static int read_file(void *h, uint8_t *data, int64_t len, uint32_t *prl)
{
    hobj_t *o;
    int64_t got = 0;
    int rc = obj_begin(h, K_FILE, &o);
    if (rc) return rc;
    if (len < 0 || (len > 0 && !data)) return E_PARAM;
    while (got < len) {
        ssize_t r = pread(o->fd, data + got, (size_t)(len - got), o->pos + got);
        if (r < 0 && errno == EINTR) continue;
        if (r < 0) return E_DEV_OP;
        if (r == 0) break;
        got += r;
    }
    o->pos += got;
    if (prl) *prl = (uint32_t)got;
    return 0;
}

int64_t HAFS_ReadFile(void *hFile, uint8_t *pData, int64_t ulDataLen, uint32_t *pulReadLen)
{
    LOCKED((int64_t)read_file(hFile, pData, ulDataLen, pulReadLen));
}

static int file_length(void *h, uint32_t *pl)
{
    hobj_t *o;
    struct stat st;
    int rc = obj_begin(h, K_FILE, &o);
    if (rc) return rc;
    if (!pl) return E_PARAM;
    if (fstat(o->fd, &st)) return E_DEV_OP;
    *pl = st.st_size > UINT32_MAX ? UINT32_MAX : (uint32_t)st.st_size;
    return 0;
}

int HAFS_GetFileLength(void *hFile, uint32_t *pulFileLen)
{
    LOCKED(file_length(hFile, pulFileLen));
}

/* ------------------------------------------------------------------ directories ------------- */

/* Common start of the calls taking a device and an HA path; fills d, hp and full. */
static int dev_path(int32_t h, const void *name, devrec_t **d, hpath_t *hp, char *full, size_t n)
{
    hastate_t s;
    int rc = dev_ready(h, d, &s);
    if (rc) return rc;
    if (!name) return E_PARAM;
    if ((rc = parse_path(name, hp, 0))) return rc;
    if (!hp->too_long && full_path(&(*d)->pl, hp, full, n)) return E_DEV_OP;
    return 0;
}

static int create_dir(int32_t h, const void *name)
{
    devrec_t *d;
    hpath_t hp;
    char full[PATH_MAX];
    int rc = dev_path(h, name, &d, &hp, full, sizeof full);
    if (rc) return rc;
    if (hp.too_long) return E_NAME_TOO_LONG;
    if (hp.n == 0) return E_EXISTED;
    return mkdir(full, 0755) ? errno_code(errno, 1) : 0;
}

int64_t HAFS_CreateDir(int32_t hDev, const uint16_t *pName)
{
    LOCKED((int64_t)create_dir(hDev, pName));
}

static int delete_file(int32_t h, const void *name)
{
    devrec_t *d;
    hpath_t hp;
    char full[PATH_MAX];
    struct stat st;
    int rc = dev_path(h, name, &d, &hp, full, sizeof full);
    if (rc) return rc;
    if (hp.too_long || hp.n == 0 || lstat(full, &st) || !S_ISREG(st.st_mode)) return E_NOT_FOUND;
    return unlink(full) ? errno_code(errno, 0) : 0;
}

int HAFS_DeleteFile(int32_t hDev, const uint16_t *pFileName)
{
    LOCKED(delete_file(hDev, pFileName));
}

static int delete_dir(int32_t h, const void *name, int64_t mode)
{
    devrec_t *d;
    hpath_t hp;
    char full[PATH_MAX];
    struct stat st;
    int rc = dev_path(h, name, &d, &hp, full, sizeof full);
    if (rc) return rc;
    if (mode != 1 && mode != 2) return E_PARAM;
    if (hp.n == 0 && !hp.too_long) return E_DELETE_ROOT;
    if (hp.too_long || lstat(full, &st) || !S_ISDIR(st.st_mode)) return E_NOT_FOUND;
    if (mode == 1) return rmdir(full) ? (errno == EEXIST ? E_DIR_NOT_EMPTY : errno_code(errno, 0)) : 0;
    char *slash = strrchr(full, '/');
    *slash = 0;
    int pfd = open(full, O_RDONLY | O_DIRECTORY | O_CLOEXEC);
    if (pfd < 0) return E_DEV_OP;
    rc = rm_at(pfd, slash + 1) ? E_DEV_OP : 0;
    close(pfd);
    return rc;
}

int HAFS_DeleteDir(int32_t hDev, const uint16_t *pDirName, int64_t ulMode)
{
    LOCKED(delete_dir(hDev, pDirName, ulMode));
}

/* ------------------------------------------------------------------ find --------------------- */

static void fill_find(const fent_t *e, void *out)
{
    Linux_HAFS_FIND_DATA fd;
    memset(&fd, 0, sizeof fd);
    fd.ulFileAttributes = e->attr;
    memcpy(fd.szFullFileName, e->name, sizeof fd.szFullFileName);
    fd.ulFileSize = e->size;
    memcpy(out, &fd, sizeof fd);
}

static int find_first(int32_t h, const void *filter, void **ph, void *data)
{
    devrec_t *d;
    hastate_t s;
    hpath_t hp;
    char full[PATH_MAX];
    int rc = dev_ready(h, &d, &s);
    if (rc) return rc;
    if (!filter || !ph || !data) return E_PARAM;
    if ((rc = parse_path(filter, &hp, 1))) return rc;
    if (hp.too_long) return E_NOT_FOUND;
    if (full_path(&d->pl, &hp, full, sizeof full)) return E_DEV_OP;
    int dfd = open(full, O_RDONLY | O_DIRECTORY | O_NOFOLLOW | O_CLOEXEC);
    DIR *dir = dfd < 0 ? NULL : fdopendir(dfd);
    if (!dir) {
        if (dfd >= 0) close(dfd);
        return E_NOT_FOUND;
    }
    char **names = NULL;
    size_t n = 0, k = 0;
    struct dirent *e;
    while ((e = readdir(dir))) {
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        char **nn = realloc(names, (n + 1) * sizeof *names);
        if (!nn || !(nn[n] = strdup(e->d_name))) abort();
        names = nn;
        n++;
    }
    if (n) qsort(names, n, sizeof *names, cmp_str);
    fent_t *ents = calloc(n ? n : 1, sizeof *ents);
    if (!ents) abort();
    for (size_t i = 0; i < n; i++) {
        struct stat st;
        fent_t *f = &ents[k];
        int u = u8_to_u16(names[i], f->name + hp.n + 1, MAX_PATH_UNITS - hp.n - 1);
        /* only regular files and folders, with names that round-trip and fit: never a cut name */
        if (u > 0 && name_ok(f->name + hp.n + 1, u) && !fstatat(dirfd(dir), names[i], &st, AT_SYMLINK_NOFOLLOW) &&
            (S_ISREG(st.st_mode) || S_ISDIR(st.st_mode))) {
            memcpy(f->name, hp.u, hp.n * sizeof(uint16_t));
            f->name[hp.n] = '\\';
            f->attr = S_ISDIR(st.st_mode) ? ATTR_DIR : 0;
            f->size = S_ISDIR(st.st_mode) ? 0 : st.st_size > UINT32_MAX ? UINT32_MAX : (uint32_t)st.st_size;
            k++;
        } else {
            memset(f, 0, sizeof *f);
        }
        free(names[i]);
    }
    free(names);
    closedir(dir);
    if (!k) {
        free(ents);
        return E_NOT_FOUND;           /* empty or missing folder: the normal end for the Java */
    }
    hobj_t *o = obj_new(K_FIND, &d->pl);
    if (!o) { free(ents); return E_DEV_OP; }
    o->ents = ents;
    o->n = k;
    o->next = 1;
    fill_find(&ents[0], data);
    *ph = (void *)(uintptr_t)o->id;
    return 0;
}

int HAFS_FindFirstFile(int32_t hDev, const uint16_t *pFileFilter, void **phFindHandle, Linux_HAFS_FIND_DATA *pFileData)
{
    LOCKED(find_first(hDev, pFileFilter, phFindHandle, pFileData));
}

static int find_next(void *h, void *data)
{
    hobj_t *o;
    int rc = obj_begin(h, K_FIND, &o);
    if (rc) return rc;
    if (!data) return E_PARAM;
    if (o->next >= o->n) return E_NO_MORE;
    fill_find(&o->ents[o->next++], data);
    return 0;
}

int64_t HAFS_FindNextFile(void *hFindHandle, Linux_HAFS_FIND_DATA *pFileData)
{
    LOCKED((int64_t)find_next(hFindHandle, pFileData));
}

/* NULL and already closed handles give HAFS_PARAM_ERROR (the Java closes some twice). */
int HAFS_FindClose(void *hFindHandle)
{
    LOCKED(close_obj(hFindHandle, K_FIND));
}

/* ------------------------------------------------------------------ CopyHostDirToHA ---------- */

static int copy_file(int sfd, const char *name, int dfd)
{
    char buf[65536];
    int in = openat(sfd, name, O_RDONLY | O_NOFOLLOW | O_CLOEXEC), rc = 0;
    if (in < 0) return E_HOST_FIND;
    int out = openat(dfd, name, O_WRONLY | O_CREAT | O_TRUNC | O_NOFOLLOW | O_CLOEXEC, 0644);
    if (out < 0) { close(in); return errno_code(errno, 1); }
    for (;;) {
        ssize_t r = read(in, buf, sizeof buf);
        if (r < 0 && errno == EINTR) continue;
        if (r < 0) { rc = E_HOST_READ; break; }
        if (r == 0) break;
        for (ssize_t o = 0; o < r;) {
            ssize_t w = write(out, buf + o, (size_t)(r - o));
            if (w < 0 && errno == EINTR) continue;
            if (w <= 0) { rc = errno_code(w < 0 ? errno : EIO, 1); break; }
            o += w;
        }
        if (rc) break;
    }
    close(in);
    if (close(out) && !rc) rc = E_DEV_OP;
    return rc;
}

/* Copies the contents of host folder sfd into HA folder dfd; plen is dfd's HA path length (root 0).
 * The dry run (dry set; dfd may be -1 for a folder still to be made) checks names, lengths and
 * clashes and adds the growth in bytes to *delta, so that a copy that cannot work changes nothing. */
static int copy_dir(int sfd, int dfd, int plen, int dry, int64_t *delta)
{
    int dup_fd = dup(sfd), rc = 0;
    DIR *dir = dup_fd < 0 ? NULL : fdopendir(dup_fd);
    if (!dir) {
        if (dup_fd >= 0) close(dup_fd);
        return E_HOST_FIND;
    }
    rewinddir(dir);                   /* the dup shares the offset the dry run left at the end */
    struct dirent *e;
    while (!rc && (e = readdir(dir))) {
        struct stat ss, ds;
        uint16_t u[MAX_PATH_UNITS + 1];
        if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
        if (fstatat(sfd, e->d_name, &ss, AT_SYMLINK_NOFOLLOW)) { rc = E_HOST_FIND; break; }
        if (!S_ISREG(ss.st_mode) && !S_ISDIR(ss.st_mode)) continue;
        int n = u8_to_u16(e->d_name, u, MAX_PATH_UNITS);    /* a host name has at most 255 bytes */
        if (n < 0 || !name_ok(u, n)) { rc = E_PARAM; break; }
        int clen = plen + 1 + n;
        if (clen > MAX_PATH_UNITS) { rc = E_NAME_TOO_LONG; break; }
        int exists = dfd >= 0 && !fstatat(dfd, e->d_name, &ds, AT_SYMLINK_NOFOLLOW);
        if (exists && (S_ISDIR(ss.st_mode) ? !S_ISDIR(ds.st_mode) : !S_ISREG(ds.st_mode))) { rc = E_EXISTED; break; }
        if (S_ISREG(ss.st_mode)) {
            if (dry) *delta += ss.st_size - (exists ? ds.st_size : 0);
            else rc = copy_file(sfd, e->d_name, dfd);
            continue;
        }
        if (!dry && !exists && mkdirat(dfd, e->d_name, 0755)) { rc = errno_code(errno, 1); break; }
        int cs = openat(sfd, e->d_name, O_RDONLY | O_DIRECTORY | O_NOFOLLOW | O_CLOEXEC);
        int cd = dfd >= 0 && (exists || !dry) ? openat(dfd, e->d_name, O_RDONLY | O_DIRECTORY | O_NOFOLLOW | O_CLOEXEC) : -1;
        if (cs < 0) rc = E_HOST_FIND;
        else if (!dry && cd < 0) rc = E_DEV_OP;
        else rc = copy_dir(cs, cd, clen, dry, delta);
        if (cs >= 0) close(cs);
        if (cd >= 0) close(cd);
    }
    closedir(dir);
    return rc;
}

static int copy_host_dir(int32_t h, const char *host, const void *name)
{
    devrec_t *d;
    hpath_t hp;
    hastate_t s;
    char full[PATH_MAX];
    struct stat st;
    int64_t delta = 0;
    int rc = dev_path(h, name, &d, &hp, full, sizeof full);
    if (rc) return rc;
    if (!host) return E_PARAM;
    if (hp.too_long) return E_NAME_TOO_LONG;
    if ((rc = state_load(&d->pl, &s))) return rc;
    int sfd = open(host, O_RDONLY | O_DIRECTORY | O_CLOEXEC);
    if (sfd < 0) return E_HOST_FIND;
    int exists = !lstat(full, &st);
    int dfd = -1;
    if (exists && !S_ISDIR(st.st_mode)) rc = E_EXISTED;
    else if (exists && (dfd = open(full, O_RDONLY | O_DIRECTORY | O_NOFOLLOW | O_CLOEXEC)) < 0) rc = E_DEV_OP;
    if (!rc) rc = copy_dir(sfd, dfd, hp.n, 1, &delta);
    if (!rc && delta > 0 && tree_used(&d->pl) + delta > s.capacity) rc = E_NO_SPACE;
    if (!rc && !exists) {
        if (mkdir(full, 0755)) rc = errno_code(errno, 1);
        else if ((dfd = open(full, O_RDONLY | O_DIRECTORY | O_NOFOLLOW | O_CLOEXEC)) < 0) rc = E_DEV_OP;
    }
    if (!rc) rc = copy_dir(sfd, dfd, hp.n, 0, &delta);
    close(sfd);
    if (dfd >= 0) close(dfd);
    return rc;
}

int HAFS_CopyHostDirToHA(int32_t hDev, const char *pHostDirName, const uint16_t *pHADirName)
{
    LOCKED(copy_host_dir(hDev, pHostDirName, pHADirName));
}
