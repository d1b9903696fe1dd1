/*
 * Stand-in for the key maker's SKF library (GM/T 0016, libSKFInterface.so), used so that the SDK
 * can run without hardware. It exports only the functions the SDK's Java code calls, does real
 * crypto with OpenSSL 3 libcrypto (SM2, SM3, SM4, SHA-1/256) and keeps each key's state in a folder.
 *
 * Keys. Every sub-folder $UKEY_HOME/<name> whose name does not start with '.' and which holds the
 * regular file <name>/skf/dev.info is a plugged-in key; <name> is its device name. Plug a key by
 * renaming a complete folder into place, unplug it by moving it away or deleting it. With
 * UKEY_HOME unset or missing no key is present. This library only touches <name>/skf/; <name>/ha/
 * belongs to the HAFS stand-in.
 *
 * Layout of <name>/skf/ (text files are "key=value" lines, '#' lines are comments; in values the
 * bytes below 0x20, 0x7F and '%' are written as %XX):
 *   dev.info                         serial=<at most 32 ASCII bytes>  label=<at most 32 bytes>
 *                                    manufacturer=<text>  issuer=<text>
 *   apps/<app>/app.info              user_pin=  user_max=  user_left=   (PIN, retry maximum, retries left)
 *                                    admin_pin= admin_max= admin_left=
 *                                    create_rights=0x10               (right needed by SKF_CreateFile)
 *   apps/<app>/files/<file>          the file's bytes; its length is the file size, fixed at creation
 *   apps/<app>/attrs/<file>          read=0xFF  write=0x10            (access rights of <file>)
 *   apps/<app>/containers/<cont>/    sign.key.pem, enc.key.pem  (PKCS#8 SM2 private keys, unencrypted)
 *                                    sign.cert.der, enc.cert.der (X.509 certificates, DER)
 * Rights: 0xFF = anyone, 0x10 = after the user PIN, 0x01 = after the admin PIN.
 * The verified state of the PINs lives in memory only, per key and application. Files are rewritten
 * through a temporary file and rename. stubs/keygen/ makes the issued keys.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/inotify.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/params.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include "der.h"

typedef uint32_t ULONG;
typedef int32_t BOOL;
typedef uint8_t BYTE;
typedef void *HANDLE;
#define EXPORT __attribute__((visibility("default")))

#define SAR_OK                     0x00000000
#define SAR_FAIL                   0x0A000001
#define SAR_NOTSUPPORTYETERR       0x0A000003
#define SAR_INVALIDHANDLEERR       0x0A000005
#define SAR_INVALIDPARAMERR        0x0A000006
#define SAR_NOTINITIALIZEERR       0x0A00000C
#define SAR_INDATALENERR           0x0A000010
#define SAR_GENRANDERR             0x0A000012
#define SAR_CERTNOTFOUNTERR        0x0A00001C
#define SAR_DECRYPTPADERR          0x0A00001E
#define SAR_BUFFER_TOO_SMALL       0x0A000020
#define SAR_DEVICE_REMOVED         0x0A000023
#define SAR_PIN_INCORRECT          0x0A000024
#define SAR_PIN_LOCKED             0x0A000025
#define SAR_PIN_LEN_RANGE          0x0A000027
#define SAR_USER_TYPE_INVALID      0x0A00002A
#define SAR_USER_NOT_LOGGED_IN     0x0A00002D
#define SAR_APPLICATION_NOT_EXISTS 0x0A00002E
#define SAR_FILE_ALREADY_EXIST     0x0A00002F
#define SAR_FILE_NOT_EXIST         0x0A000031
#define SAR_CONTAINER_NOT_FOUND    0x0B000035

#define SGD_SM3     0x001
#define SGD_SHA1    0x002
#define SGD_SHA256  0x004
#define SGD_SM4_ECB 0x401
#define SGD_SM4_CBC 0x402

#pragma pack(push, 1)
typedef struct { BYTE major, minor; } VERSION;
typedef struct {
    VERSION Version;
    char Manufacturer[64], Issuer[64], Label[32], SerialNumber[32];
    VERSION HWVersion, FirmwareVersion;
    ULONG AlgSymCap, AlgAsymCap, AlgHashCap, DevAuthAlgId, TotalSpace, FreeSpace,
          MaxECCBufferSize, MaxBufferSize;
    BYTE Reserved[56];                           /* 56, not 64: the Java struct is 286 bytes */
} DEVINFO;
typedef struct { char FileName[32]; ULONG FileSize, ReadRights, WriteRights; } FILEATTRIBUTE;
typedef struct { ULONG BitLen; BYTE X[64], Y[64]; } ECCPUBLICKEYBLOB;
typedef struct { BYTE X[64], Y[64], HASH[32]; ULONG CipherLen; BYTE Cipher[]; } ECCCIPHERBLOB;
typedef struct { BYTE r[64], s[64]; } ECCSIGNATUREBLOB;
#pragma pack(pop)
/* passed by value: keep the natural layout (44 bytes, alignment 4) that libffi gives JNA's struct */
typedef struct { BYTE IV[32]; ULONG IVLen, PaddingType, FeedBitLen; } BLOCKCIPHERPARAM;

_Static_assert(sizeof(DEVINFO) == 286, "DEVINFO");
_Static_assert(sizeof(BLOCKCIPHERPARAM) == 44, "BLOCKCIPHERPARAM");

/* ------------------------------------------------------------------ global state and locking */

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static void unlock_fn(int *p) { (void)p; pthread_mutex_unlock(&g_mu); }
static int lock_fn(void) { pthread_mutex_lock(&g_mu); return 0; }
/* holds the global lock until the enclosing function returns */
#define LOCKED int lk_ __attribute__((cleanup(unlock_fn), unused)) = lock_fn()

typedef struct { char app[64]; int user, admin; } secstate;
typedef struct {
    char name[NAME_MAX + 1];
    int present, seen;
    uint64_t inst;       /* plug instance, never reused; handles remember it */
    uint64_t reported;   /* instance last reported by SKF_WaitForDevEvent, 0 = absent */
    dev_t dev; ino_t ino;
    secstate sec[8]; int nsec;
} keyrec;

static keyrec *g_keys; static int g_nkeys;
static uint64_t g_inst;
static int g_ifd = -1, g_wd = -1;

static const char *home(void) { const char *h = getenv("UKEY_HOME"); return h && *h ? h : NULL; }

static void mark_gone(keyrec *k) { k->present = 0; k->nsec = 0; }

static keyrec *key_find(const char *name)
{
    for (int i = 0; i < g_nkeys; i++) if (!strcmp(g_keys[i].name, name)) return &g_keys[i];
    return NULL;
}

static keyrec *key_add(const char *name)
{
    keyrec *k = key_find(name);
    if (k) return k;
    keyrec *n = realloc(g_keys, (g_nkeys + 1) * sizeof *n);
    if (!n) return NULL;
    g_keys = n; k = &g_keys[g_nkeys++];
    memset(k, 0, sizeof *k);
    snprintf(k->name, sizeof k->name, "%s", name);
    return k;
}

/* Brings the key table up to date: inotify events first (so a quick unplug and replug is seen as
 * such), then a scan of $UKEY_HOME. Called with the lock held; never blocks. */
static void refresh(void)
{
    const char *h = home();
    if (g_ifd >= 0) {
        char buf[4096] __attribute__((aligned(__alignof__(struct inotify_event))));
        ssize_t r;
        while ((r = read(g_ifd, buf, sizeof buf)) > 0) {
            for (char *p = buf; p < buf + r;) {
                struct inotify_event *e = (struct inotify_event *)p;
                p += sizeof *e + e->len;
                if (!(e->mask & IN_Q_OVERFLOW) && (g_wd < 0 || e->wd != g_wd)) continue;   /* an old watch */
                if (e->mask & (IN_Q_OVERFLOW | IN_IGNORED | IN_DELETE_SELF | IN_MOVE_SELF | IN_UNMOUNT)) {
                    for (int i = 0; i < g_nkeys; i++) mark_gone(&g_keys[i]);
                    if (!(e->mask & IN_Q_OVERFLOW)) {
                        if (!(e->mask & IN_IGNORED)) inotify_rm_watch(g_ifd, g_wd);
                        g_wd = -1;
                    }
                    continue;
                }
                keyrec *k = e->len ? key_find(e->name) : NULL;
                if (!k || !k->present) continue;
                if (e->mask & (IN_DELETE | IN_MOVED_FROM)) mark_gone(k);
                else if (e->mask & IN_MOVED_TO) {           /* replaced by another folder? */
                    char path[PATH_MAX]; struct stat st;
                    snprintf(path, sizeof path, "%s/%s", h ? h : "", k->name);
                    if (stat(path, &st) || st.st_dev != k->dev || st.st_ino != k->ino) mark_gone(k);
                }
            }
        }
    }
    for (int i = 0; i < g_nkeys; i++) g_keys[i].seen = 0;
    DIR *d = h ? opendir(h) : NULL;
    if (d) {
        if (g_ifd >= 0 && g_wd < 0)
            g_wd = inotify_add_watch(g_ifd, h, IN_CREATE | IN_DELETE | IN_MOVED_FROM | IN_MOVED_TO |
                                     IN_DELETE_SELF | IN_MOVE_SELF | IN_ONLYDIR);
        struct dirent *de;
        while ((de = readdir(d))) {
            char path[PATH_MAX]; struct stat st, sf;
            if (de->d_name[0] == '.') continue;
            if (snprintf(path, sizeof path, "%s/%s", h, de->d_name) >= (int)sizeof path) continue;
            if (stat(path, &st) || !S_ISDIR(st.st_mode)) continue;
            if (snprintf(path, sizeof path, "%s/%s/skf/dev.info", h, de->d_name) >= (int)sizeof path) continue;
            if (stat(path, &sf) || !S_ISREG(sf.st_mode)) continue;
            keyrec *k = key_add(de->d_name);
            if (!k) continue;
            k->seen = 1;
            if (k->present && (k->dev != st.st_dev || k->ino != st.st_ino)) mark_gone(k);
            if (!k->present) { k->present = 1; k->inst = ++g_inst; k->dev = st.st_dev; k->ino = st.st_ino; }
        }
        closedir(d);
    }
    for (int i = 0; i < g_nkeys; i++) if (!g_keys[i].seen && g_keys[i].present) mark_gone(&g_keys[i]);
}

__attribute__((constructor)) static void skf_init(void)
{
    LOCKED;
    g_ifd = inotify_init1(IN_NONBLOCK | IN_CLOEXEC);
    refresh();
    for (int i = 0; i < g_nkeys; i++) if (g_keys[i].present) g_keys[i].reported = g_keys[i].inst;
}

static secstate *sec_of(keyrec *k, const char *app)
{
    for (int i = 0; i < k->nsec; i++) if (!strcmp(k->sec[i].app, app)) return &k->sec[i];
    if (k->nsec == (int)(sizeof k->sec / sizeof k->sec[0])) return &k->sec[0];
    secstate *s = &k->sec[k->nsec++];
    memset(s, 0, sizeof *s);
    snprintf(s->app, sizeof s->app, "%s", app);
    return s;
}

/* ------------------------------------------------------------------ handles */

enum { H_DEV = 1, H_APP, H_CONT, H_HASH, H_KEY, H_MAC };
#define M(t) (1u << (t))

typedef struct hobj {
    uintptr_t id; int type; struct hobj *next;
    int key; uint64_t inst;                 /* owning key (index into g_keys) and its plug instance */
    char app[64], cont[64];                 /* H_APP, H_CONT */
    EVP_MD_CTX *md; size_t mdlen;           /* H_HASH (md == NULL once finished) */
    BYTE sk[16]; int ecb;                   /* H_KEY, H_MAC */
    int on[2], pad[2]; BYTE iv[2][16];      /* H_KEY: [0] encrypt, [1] decrypt state; H_MAC: iv[0] */
} hobj;

#define NBUCKET 256
static hobj *g_h[NBUCKET];
static uintptr_t g_next_id = 0x5f000;       /* handle IDs only grow, so none is reused */

static hobj *h_new(int type, const hobj *owner)
{
    hobj *o = calloc(1, sizeof *o);
    if (!o) return NULL;
    o->id = g_next_id++; o->type = type;
    if (owner) { o->key = owner->key; o->inst = owner->inst; snprintf(o->app, sizeof o->app, "%s", owner->app); }
    o->next = g_h[o->id % NBUCKET]; g_h[o->id % NBUCKET] = o;
    return o;
}

static hobj *h_find(HANDLE h)
{
    for (hobj *o = g_h[(uintptr_t)h % NBUCKET]; o; o = o->next) if (o->id == (uintptr_t)h) return o;
    return NULL;
}

static void h_free(hobj *o)
{
    for (hobj **pp = &g_h[o->id % NBUCKET]; *pp; pp = &(*pp)->next)
        if (*pp == o) { *pp = o->next; break; }
    EVP_MD_CTX_free(o->md);
    OPENSSL_cleanse(o, sizeof *o);
    free(o);
}

/* Looks up a live handle of one of the given types on a key that is still plugged in. */
static ULONG h_get(HANDLE h, unsigned types, hobj **out)
{
    hobj *o = h ? h_find(h) : NULL;
    if (!o || !(types & M(o->type))) return SAR_INVALIDHANDLEERR;
    refresh();
    if (!g_keys[o->key].present || g_keys[o->key].inst != o->inst) return SAR_DEVICE_REMOVED;
    *out = o;
    return SAR_OK;
}

/* Closing a closed or stale handle is fine; only NULL or a handle of another kind is refused. */
static ULONG h_close(HANDLE h, unsigned types)
{
    if (!h) return SAR_INVALIDHANDLEERR;
    hobj *o = h_find(h);
    if (!o) return SAR_OK;
    if (!(types & M(o->type))) return SAR_INVALIDHANDLEERR;
    h_free(o);
    return SAR_OK;
}

static ULONG put_handle(hobj *o, HANDLE *ph)
{
    if (!o) return SAR_FAIL;
    *ph = (HANDLE)o->id;
    return SAR_OK;
}

/* ------------------------------------------------------------------ key=value files */

typedef struct { int n; char k[16][32]; char v[16][256]; } kvs;   /* values kept escaped */

static int kv_load(const char *path, kvs *kv)
{
    FILE *f = fopen(path, "r");
    char line[512];
    kv->n = 0;
    if (!f) return -1;
    while (fgets(line, sizeof line, f) && kv->n < 16) {
        line[strcspn(line, "\r\n")] = 0;
        char *eq = strchr(line, '=');
        if (line[0] == '#' || !eq || eq - line >= 32) continue;
        size_t vl = strlen(eq + 1);
        if (vl > 255) vl = 255;
        memcpy(kv->k[kv->n], line, eq - line); kv->k[kv->n][eq - line] = 0;
        memcpy(kv->v[kv->n], eq + 1, vl); kv->v[kv->n][vl] = 0;
        kv->n++;
    }
    fclose(f);
    return 0;
}

static const char *kv_raw(const kvs *kv, const char *key)
{
    for (int i = 0; i < kv->n; i++) if (!strcmp(kv->k[i], key)) return kv->v[i];
    return NULL;
}

/* Unescapes a value into out (NUL-terminated); returns its length or -1 if missing/too long. */
static int kv_get(const kvs *kv, const char *key, char *out, size_t cap)
{
    const char *s = kv_raw(kv, key);
    size_t n = 0;
    if (!s) return -1;
    for (; *s; s++) {
        unsigned c = (unsigned char)*s, x;
        if (c == '%' && sscanf(s + 1, "%2x", &x) == 1) { c = x; s += 2; }
        if (n + 1 >= cap) return -1;
        out[n++] = (char)c;
    }
    out[n] = 0;
    return (int)n;
}

static unsigned long kv_num(const kvs *kv, const char *key, unsigned long def)
{
    const char *s = kv_raw(kv, key);
    return s ? strtoul(s, NULL, 0) : def;
}

static void kv_set(kvs *kv, const char *key, const char *val, size_t len)
{
    int i;
    for (i = 0; i < kv->n && strcmp(kv->k[i], key); i++) ;
    if (i == kv->n) { if (kv->n == 16) return; snprintf(kv->k[kv->n++], 32, "%s", key); }
    char *o = kv->v[i];
    for (size_t j = 0; j < len && o < kv->v[i] + 250; j++) {
        unsigned char c = (unsigned char)val[j];
        if (c < 0x20 || c == 0x7f || c == '%') o += sprintf(o, "%%%02X", c); else *o++ = (char)c;
    }
    *o = 0;
}

static void kv_setnum(kvs *kv, const char *key, unsigned long v, int hex)
{
    char b[32];
    snprintf(b, sizeof b, hex ? "0x%02lX" : "%lu", v);
    kv_set(kv, key, b, strlen(b));
}

static int write_atomic(const char *path, const void *data, size_t len)
{
    char tmp[PATH_MAX + 8];
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    FILE *f = fopen(tmp, "wb");
    if (!f) return -1;
    int bad = fwrite(data, 1, len, f) != len;
    bad |= fclose(f) != 0;
    if (bad || rename(tmp, path)) { unlink(tmp); return -1; }
    return 0;
}

static int kv_save(const char *path, const kvs *kv, const char *comment)
{
    char buf[16 * 300 + 200];
    int n = snprintf(buf, sizeof buf, "# %s\n", comment);
    for (int i = 0; i < kv->n; i++) n += snprintf(buf + n, sizeof buf - n, "%s=%s\n", kv->k[i], kv->v[i]);
    return write_atomic(path, buf, n);
}

/* ------------------------------------------------------------------ paths and names */

/* "<UKEY_HOME>/<key>/skf/<rest>" */
static int kpath(char *out, const hobj *o, const char *fmt, ...) __attribute__((format(printf, 3, 4)));
static int kpath(char *out, const hobj *o, const char *fmt, ...)
{
    char rest[PATH_MAX];
    va_list ap;
    va_start(ap, fmt); vsnprintf(rest, sizeof rest, fmt, ap); va_end(ap);
    return snprintf(out, PATH_MAX, "%s/%s/skf/%s", home() ? home() : "/nonexistent",
                    g_keys[o->key].name, rest) < PATH_MAX ? 0 : -1;
}

static int name_ok(const char *s, size_t max)
{
    size_t n = s ? strlen(s) : 0;
    return n >= 1 && n <= max && s[0] != '.' && !strchr(s, '/');
}

static int is_file(const char *p) { struct stat st; return !stat(p, &st) && S_ISREG(st.st_mode); }
static int is_dir(const char *p) { struct stat st; return !stat(p, &st) && S_ISDIR(st.st_mode); }

/* Lists the non-hidden directory entries (dirs if want_dir, else regular files) as "a\0b\0\0". */
static int cmpstr(const void *a, const void *b) { return strcmp(*(char *const *)a, *(char *const *)b); }

static ULONG multi_sz(char **names, int n, char *buf, ULONG *size)
{
    ULONG need = 1;
    if (!size) return SAR_INVALIDPARAMERR;
    qsort(names, n, sizeof *names, cmpstr);
    for (int i = 0; i < n; i++) need += strlen(names[i]) + 1;
    if (n == 0) need = 2;
    if (!buf) { *size = need; return SAR_OK; }
    if (*size < need) { *size = need; return SAR_BUFFER_TOO_SMALL; }
    char *p = buf;
    for (int i = 0; i < n; i++) { size_t l = strlen(names[i]) + 1; memcpy(p, names[i], l); p += l; }
    *p++ = 0;
    if (n == 0) *p = 0;
    *size = need;
    return SAR_OK;
}

/* ------------------------------------------------------------------ crypto helpers */

static const char *SM2_CURVE_HEX =                 /* a, b, xG, yG of the SM2 curve */
    "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC"
    "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93"
    "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7"
    "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";

/* Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), fed into md */
static int feed_z(EVP_MD_CTX *md, const BYTE x[32], const BYTE y[32], const BYTE *id, size_t idlen)
{
    BYTE buf[2 + 128], z[32];
    unsigned zl;
    if (idlen > 8191) return 0;
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    buf[0] = (BYTE)(idlen * 8 >> 8); buf[1] = (BYTE)(idlen * 8);
    for (int i = 0; i < 128; i++) { unsigned v; sscanf(SM2_CURVE_HEX + 2 * i, "%2x", &v); buf[2 + i] = (BYTE)v; }
    int ok = c && EVP_DigestInit_ex(c, EVP_sm3(), NULL) && EVP_DigestUpdate(c, buf, 2) &&
             EVP_DigestUpdate(c, id, idlen) && EVP_DigestUpdate(c, buf + 2, 128) &&
             EVP_DigestUpdate(c, x, 32) && EVP_DigestUpdate(c, y, 32) && EVP_DigestFinal_ex(c, z, &zl) &&
             EVP_DigestUpdate(md, z, 32);
    EVP_MD_CTX_free(c);
    return ok;
}

static int all_zero(const BYTE *p, size_t n) { while (n--) if (*p++) return 0; return 1; }

static EVP_PKEY *pub_from_blob(const ECCPUBLICKEYBLOB *b)
{
    BYTE pt[65];
    EVP_PKEY *pk = NULL;
    pt[0] = 4; memcpy(pt + 1, b->X + 32, 32); memcpy(pt + 33, b->Y + 32, 32);
    OSSL_PARAM ps[] = {
        OSSL_PARAM_utf8_string(OSSL_PKEY_PARAM_GROUP_NAME, "SM2", 0),
        OSSL_PARAM_octet_string(OSSL_PKEY_PARAM_PUB_KEY, pt, sizeof pt), OSSL_PARAM_END };
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    if (!c || EVP_PKEY_fromdata_init(c) <= 0 || EVP_PKEY_fromdata(c, &pk, EVP_PKEY_PUBLIC_KEY, ps) <= 0) pk = NULL;
    EVP_PKEY_CTX_free(c);
    return pk;
}

static EVP_PKEY *load_priv(const hobj *cont, const char *which)
{
    char p[PATH_MAX];
    if (kpath(p, cont, "apps/%s/containers/%s/%s.key.pem", cont->app, cont->cont, which)) return NULL;
    FILE *f = fopen(p, "r");
    if (!f) return NULL;
    EVP_PKEY *pk = PEM_read_PrivateKey(f, NULL, NULL, NULL);
    fclose(f);
    return pk;
}

static size_t der_put_hdr(BYTE *o, BYTE tag, size_t len)
{
    o[0] = tag;
    if (len < 128) { o[1] = (BYTE)len; return 2; }
    if (len < 256) { o[1] = 0x81; o[2] = (BYTE)len; return 3; }
    o[1] = 0x82; o[2] = (BYTE)(len >> 8); o[3] = (BYTE)len; return 4;
}

/* a 32-byte big-endian value as a minimal DER INTEGER */
static size_t der_put_int(BYTE *o, const BYTE v[32])
{
    int i = 0;
    while (i < 31 && !v[i]) i++;
    int pad = v[i] & 0x80 ? 1 : 0;
    size_t h = der_put_hdr(o, 0x02, 32 - i + pad);
    if (pad) o[h++] = 0;
    memcpy(o + h, v + i, 32 - i);
    return h + 32 - i;
}

/* a DER INTEGER into 32 bytes, right-aligned */
static int der_int32(const BYTE **p, const BYTE *end, BYTE out[32])
{
    size_t l;
    const BYTE *v = der_get(p, end, 0x02, &l);
    if (!v) return 0;
    while (l > 0 && !*v) { v++; l--; }
    if (l > 32) return 0;
    memset(out, 0, 32); memcpy(out + 32 - l, v, l);
    return 1;
}

/* SM2-encrypt (SM3, C1C3C2) to pk and fill the cipher blob under the 64-byte convention */
static int sm2_encrypt_blob(EVP_PKEY *pk, const BYTE *in, size_t inlen, ECCCIPHERBLOB *b)
{
    size_t ol = 0, l3, l2;
    BYTE *der = NULL;
    int ok = 0;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(pk, NULL);
    if (!c || EVP_PKEY_encrypt_init(c) <= 0 || EVP_PKEY_encrypt(c, NULL, &ol, in, inlen) <= 0) goto done;
    if (!(der = malloc(ol)) || EVP_PKEY_encrypt(c, der, &ol, in, inlen) <= 0) goto done;
    const BYTE *p = der, *end = der + ol, *seq, *c3, *c2;
    size_t sl;
    if (!(seq = der_get(&p, end, 0x30, &sl))) goto done;
    p = seq; end = seq + sl;
    memset(b->X, 0, 64); memset(b->Y, 0, 64);
    if (!der_int32(&p, end, b->X + 32) || !der_int32(&p, end, b->Y + 32)) goto done;
    if (!(c3 = der_get(&p, end, 0x04, &l3)) || l3 != 32 || !(c2 = der_get(&p, end, 0x04, &l2)) || l2 != inlen) goto done;
    memcpy(b->HASH, c3, 32); b->CipherLen = (ULONG)l2; memcpy(b->Cipher, c2, l2);
    ok = 1;
done:
    free(der);
    EVP_PKEY_CTX_free(c);
    return ok;
}

/* SM2-decrypt a cipher blob (CipherLen already checked) with pk; returns plaintext length or -1 */
static long sm2_decrypt_blob(EVP_PKEY *pk, const ECCCIPHERBLOB *b, BYTE *out, size_t cap)
{
    size_t n = b->CipherLen, body, h;
    BYTE *der = malloc(n + 128), ints[80];
    long rv = -1;
    if (!der) return -1;
    size_t li = der_put_int(ints, b->X + 32);
    li += der_put_int(ints + li, b->Y + 32);
    body = li + 2 + 32 + (n < 128 ? 2 : n < 256 ? 3 : n < 65536 ? 4 : 99) + n;
    if (body > 65535) goto done;
    h = der_put_hdr(der, 0x30, body);
    memcpy(der + h, ints, li); h += li;
    h += der_put_hdr(der + h, 0x04, 32); memcpy(der + h, b->HASH, 32); h += 32;
    h += der_put_hdr(der + h, 0x04, n); memcpy(der + h, b->Cipher, n); h += n;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(pk, NULL);
    size_t ol = 0;
    if (c && EVP_PKEY_decrypt_init(c) > 0 && EVP_PKEY_decrypt(c, NULL, &ol, der, h) > 0) {
        BYTE *tmp = malloc(ol ? ol : 1);
        if (tmp && EVP_PKEY_decrypt(c, tmp, &ol, der, h) > 0 && ol <= cap) { memcpy(out, tmp, ol); rv = (long)ol; }
        if (tmp) { OPENSSL_cleanse(tmp, ol); free(tmp); }
    }
    EVP_PKEY_CTX_free(c);
done:
    free(der);
    return rv;
}

/* SM4 ECB/CBC without padding; len must be a multiple of 16 */
static int sm4(int enc, int ecb, const BYTE key[16], const BYTE iv[16], const BYTE *in, size_t len, BYTE *out)
{
    int l1 = 0, l2 = 0, ok;
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    ok = c && EVP_CipherInit_ex(c, ecb ? EVP_sm4_ecb() : EVP_sm4_cbc(), NULL, key, ecb ? NULL : iv, enc) &&
         EVP_CIPHER_CTX_set_padding(c, 0) && (len == 0 || EVP_CipherUpdate(c, out, &l1, in, (int)len)) &&
         EVP_CipherFinal_ex(c, out + l1, &l2) && (size_t)(l1 + l2) == len;
    EVP_CIPHER_CTX_free(c);
    return ok;
}

/* ------------------------------------------------------------------ applications and PINs */

static ULONG app_state(hobj *a, char *path, kvs *kv)
{
    if (kpath(path, a, "apps/%s/app.info", a->app) || kv_load(path, kv)) return SAR_APPLICATION_NOT_EXISTS;
    return SAR_OK;
}

static int right_ok(ULONG right, hobj *a)
{
    secstate *s = sec_of(&g_keys[a->key], a->app);
    return (right & 0xFF) == 0xFF || ((right & 0x10) && s->user) || ((right & 0x01) && s->admin);
}

/* Checks pin against the "<who>_pin" entry with its counter, as VerifyPIN does; persists the counter. */
static ULONG check_pin(const char *path, kvs *kv, const char *who, const char *pin, ULONG *retry)
{
    char key[32], stored[64];
    ULONG dummy, rv;
    if (!retry) retry = &dummy;
    snprintf(key, sizeof key, "%s_max", who);
    unsigned long max = kv_num(kv, key, 10);
    snprintf(key, sizeof key, "%s_left", who);
    unsigned long left = kv_num(kv, key, max);
    if (!pin) return SAR_INVALIDPARAMERR;
    if (left == 0) { *retry = 0; return SAR_PIN_LOCKED; }
    snprintf(key, sizeof key, "%s_pin", who);
    int sl = kv_get(kv, key, stored, sizeof stored);
    if (sl >= 0 && (size_t)sl == strlen(pin) && !CRYPTO_memcmp(stored, pin, sl)) {
        left = max; rv = SAR_OK;
    } else {
        left--; rv = left ? SAR_PIN_INCORRECT : SAR_PIN_LOCKED;
    }
    snprintf(key, sizeof key, "%s_left", who);
    if (kv_num(kv, key, ~0ul) != left) {
        kv_setnum(kv, key, left, 0);
        if (kv_save(path, kv, "SKF application state (see skf.c)")) return SAR_FAIL;
    }
    *retry = (ULONG)left;
    OPENSSL_cleanse(stored, sizeof stored);
    return rv;
}

static int pin_len_ok(const char *p) { return p && strlen(p) >= 1 && strlen(p) <= 32; }

/* ------------------------------------------------------------------ device functions */

EXPORT ULONG SKF_EnumDev(BOOL bPresent, char *szNameList, ULONG *pulSize)
{
    LOCKED;
    char *names[256];
    int n = 0;
    (void)bPresent;                    /* only present keys exist here */
    refresh();
    for (int i = 0; i < g_nkeys && n < 256; i++) if (g_keys[i].present) names[n++] = g_keys[i].name;
    return multi_sz(names, n, szNameList, pulSize);
}

EXPORT ULONG SKF_ConnectDev(char *szName, HANDLE *phDev)
{
    LOCKED;
    if (!szName || !phDev) return SAR_INVALIDPARAMERR;
    refresh();
    keyrec *k = key_find(szName);
    if (!k || !k->present) return SAR_DEVICE_REMOVED;
    hobj owner = { .key = (int)(k - g_keys), .inst = k->inst };
    return put_handle(h_new(H_DEV, &owner), phDev);
}

EXPORT ULONG SKF_DisConnectDev(HANDLE hDev) { LOCKED; return h_close(hDev, M(H_DEV)); }

EXPORT ULONG SKF_GetDevState(char *szDevName, ULONG *pulDevState)
{
    LOCKED;
    refresh();
    keyrec *k = szDevName ? key_find(szDevName) : NULL;
    if (pulDevState) *pulDevState = k && k->present ? 1 : 0;
    return SAR_OK;
}

EXPORT ULONG SKF_SetLabel(HANDLE hDev, char *szLabel)
{
    LOCKED;
    hobj *d; char p[PATH_MAX]; kvs kv;
    ULONG rv = h_get(hDev, M(H_DEV), &d);
    if (rv) return rv;
    if (!szLabel) return SAR_INVALIDPARAMERR;
    if (strlen(szLabel) > 32) return SAR_INDATALENERR;
    if (kpath(p, d, "dev.info") || kv_load(p, &kv)) return SAR_FAIL;
    kv_set(&kv, "label", szLabel, strlen(szLabel));
    return kv_save(p, &kv, "SKF device (see skf.c)") ? SAR_FAIL : SAR_OK;
}

EXPORT ULONG SKF_GetDevInfo(HANDLE hDev, DEVINFO *pDevInfo)
{
    LOCKED;
    hobj *d; char p[PATH_MAX], v[64]; kvs kv;
    ULONG rv = h_get(hDev, M(H_DEV), &d);
    if (rv) return rv;
    if (!pDevInfo) return SAR_INVALIDPARAMERR;
    if (kpath(p, d, "dev.info") || kv_load(p, &kv)) return SAR_FAIL;
    memset(pDevInfo, 0, sizeof *pDevInfo);
    pDevInfo->Version.major = pDevInfo->HWVersion.major = pDevInfo->FirmwareVersion.major = 1;
    int n;
    if ((n = kv_get(&kv, "manufacturer", v, sizeof v)) > 0) memcpy(pDevInfo->Manufacturer, v, n);
    if ((n = kv_get(&kv, "issuer", v, sizeof v)) > 0) memcpy(pDevInfo->Issuer, v, n);
    if ((n = kv_get(&kv, "label", v, sizeof v)) > 0) memcpy(pDevInfo->Label, v, n > 32 ? 32 : n);
    if ((n = kv_get(&kv, "serial", v, sizeof v)) > 0) memcpy(pDevInfo->SerialNumber, v, n > 32 ? 32 : n);
    pDevInfo->AlgSymCap = SGD_SM4_ECB | SGD_SM4_CBC;
    pDevInfo->AlgAsymCap = 0x00020100;                  /* SGD_SM2_1 */
    pDevInfo->AlgHashCap = SGD_SM3 | SGD_SHA1 | SGD_SHA256;
    pDevInfo->TotalSpace = pDevInfo->FreeSpace = 64 * 1024;
    pDevInfo->MaxECCBufferSize = pDevInfo->MaxBufferSize = 64 * 1024;
    return SAR_OK;
}

/* Blocks (without the lock) until the set of keys differs from the one last reported; reports one
 * difference per call, removals first. The name's length is reported without its NUL. */
EXPORT ULONG SKF_WaitForDevEvent(char *szDevName, ULONG *pulDevNameLen, ULONG *pulEvent)
{
    if (!szDevName || !pulDevNameLen || !pulEvent) return SAR_INVALIDPARAMERR;
    for (;;) {
        {
            LOCKED;
            keyrec *k = NULL; ULONG ev = 0;
            refresh();
            for (int i = 0; i < g_nkeys && !k; i++)
                if (g_keys[i].reported && (!g_keys[i].present || g_keys[i].inst != g_keys[i].reported))
                    k = &g_keys[i], ev = 2;
            for (int i = 0; i < g_nkeys && !k; i++) {
                char p[PATH_MAX], v[64]; kvs kv;
                if (!g_keys[i].present || g_keys[i].reported == g_keys[i].inst) continue;
                snprintf(p, sizeof p, "%s/%s/skf/dev.info", home(), g_keys[i].name);
                if (!kv_load(p, &kv) && kv_get(&kv, "serial", v, sizeof v) > 0) k = &g_keys[i], ev = 1;
            }
            if (k) {
                size_t n = strlen(k->name);
                if (n + 1 > *pulDevNameLen) { *pulDevNameLen = (ULONG)n; goto too_small; }
                memcpy(szDevName, k->name, n + 1);
                *pulDevNameLen = (ULONG)n;
                *pulEvent = ev;
                k->reported = ev == 2 ? 0 : k->inst;
                return SAR_OK;
            }
        }
        usleep(150 * 1000);
    }
too_small:
    usleep(200 * 1000);                  /* never fail without blocking: the caller retries at once */
    return SAR_BUFFER_TOO_SMALL;
}

/* ------------------------------------------------------------------ application functions */

EXPORT ULONG SKF_OpenApplication(HANDLE hDev, char *szAppName, HANDLE *phApplication)
{
    LOCKED;
    hobj *d; char p[PATH_MAX];
    ULONG rv = h_get(hDev, M(H_DEV), &d);
    if (rv) return rv;
    if (!phApplication) return SAR_INVALIDPARAMERR;
    if (!name_ok(szAppName, 48) || kpath(p, d, "apps/%s/app.info", szAppName) || !is_file(p))
        return SAR_APPLICATION_NOT_EXISTS;
    hobj *a = h_new(H_APP, d);
    if (a) snprintf(a->app, sizeof a->app, "%s", szAppName);
    return put_handle(a, phApplication);
}

EXPORT ULONG SKF_CloseApplication(HANDLE hApplication) { LOCKED; return h_close(hApplication, M(H_APP)); }

EXPORT ULONG SKF_ClearSecureState(HANDLE hApplication)
{
    LOCKED;
    hobj *a;
    ULONG rv = h_get(hApplication, M(H_APP), &a);
    if (rv) return rv;
    secstate *s = sec_of(&g_keys[a->key], a->app);
    s->user = s->admin = 0;
    return SAR_OK;
}

EXPORT ULONG SKF_VerifyPIN(HANDLE hApplication, ULONG ulPINType, char *szPIN, ULONG *pulRetryCount)
{
    LOCKED;
    hobj *a; char p[PATH_MAX]; kvs kv;
    ULONG rv = h_get(hApplication, M(H_APP), &a);
    if (rv) return rv;
    if (ulPINType > 1) return SAR_USER_TYPE_INVALID;
    if ((rv = app_state(a, p, &kv))) return rv;
    rv = check_pin(p, &kv, ulPINType ? "user" : "admin", szPIN, pulRetryCount);
    if (rv == SAR_OK) {
        secstate *s = sec_of(&g_keys[a->key], a->app);
        if (ulPINType) s->user = 1; else s->admin = 1;
    }
    return rv;
}

EXPORT ULONG SKF_ChangePIN(HANDLE hApplication, ULONG ulPINType, char *szOldPin, char *szNewPin,
                           ULONG *pulRetryCount)
{
    LOCKED;
    hobj *a; char p[PATH_MAX]; kvs kv;
    const char *who = ulPINType ? "user" : "admin";
    ULONG rv = h_get(hApplication, M(H_APP), &a);
    if (rv) return rv;
    if (ulPINType > 1) return SAR_USER_TYPE_INVALID;
    if (!pin_len_ok(szNewPin)) return SAR_PIN_LEN_RANGE;
    if ((rv = app_state(a, p, &kv)) || (rv = check_pin(p, &kv, who, szOldPin, pulRetryCount))) return rv;
    char key[32];
    snprintf(key, sizeof key, "%s_pin", who);
    kv_set(&kv, key, szNewPin, strlen(szNewPin));
    return kv_save(p, &kv, "SKF application state (see skf.c)") ? SAR_FAIL : SAR_OK;
}

EXPORT ULONG SKF_UnblockPIN(HANDLE hApplication, char *szAdminPIN, char *szNewUserPIN, ULONG *pulRetryCount)
{
    LOCKED;
    hobj *a; char p[PATH_MAX]; kvs kv;
    ULONG rv = h_get(hApplication, M(H_APP), &a);
    if (rv) return rv;
    if (!pin_len_ok(szNewUserPIN)) return SAR_PIN_LEN_RANGE;
    if ((rv = app_state(a, p, &kv)) || (rv = check_pin(p, &kv, "admin", szAdminPIN, pulRetryCount))) return rv;
    kv_set(&kv, "user_pin", szNewUserPIN, strlen(szNewUserPIN));
    kv_setnum(&kv, "user_left", kv_num(&kv, "user_max", 10), 0);
    return kv_save(p, &kv, "SKF application state (see skf.c)") ? SAR_FAIL : SAR_OK;
}

/* ------------------------------------------------------------------ file functions */

/* Resolves an application's file: content path, attrs path, rights and size. */
static ULONG file_get(hobj *a, const char *name, char *fp, char *ap, ULONG *rd, ULONG *wr, off_t *size)
{
    struct stat st; kvs kv;
    if (!name_ok(name, 32)) return SAR_INVALIDPARAMERR;
    if (kpath(fp, a, "apps/%s/files/%s", a->app, name) || kpath(ap, a, "apps/%s/attrs/%s", a->app, name))
        return SAR_INVALIDPARAMERR;
    if (stat(fp, &st) || !S_ISREG(st.st_mode)) return SAR_FILE_NOT_EXIST;
    kv.n = 0;
    kv_load(ap, &kv);
    if (rd) *rd = (ULONG)kv_num(&kv, "read", 0xFF);
    if (wr) *wr = (ULONG)kv_num(&kv, "write", 0xFF);
    if (size) *size = st.st_size;
    return SAR_OK;
}

EXPORT ULONG SKF_CreateFile(HANDLE hApplication, char *szFileName, ULONG ulFileSize, ULONG ulReadRights,
                            ULONG ulWriteRights)
{
    LOCKED;
    hobj *a; char p[PATH_MAX], fp[PATH_MAX], ap[PATH_MAX]; kvs kv;
    ULONG rv = h_get(hApplication, M(H_APP), &a);
    if (rv) return rv;
    if (!name_ok(szFileName, 32) || ulFileSize == 0) return SAR_INVALIDPARAMERR;
    if ((rv = app_state(a, p, &kv))) return rv;
    if (!right_ok((ULONG)kv_num(&kv, "create_rights", 0x10), a)) return SAR_USER_NOT_LOGGED_IN;
    rv = file_get(a, szFileName, fp, ap, NULL, NULL, NULL);
    if (rv == SAR_OK) return SAR_FILE_ALREADY_EXIST;
    if (rv != SAR_FILE_NOT_EXIST) return rv;
    kv.n = 0;
    kv_setnum(&kv, "read", ulReadRights, 1);
    kv_setnum(&kv, "write", ulWriteRights, 1);
    kpath(p, a, "apps/%s/files", a->app); mkdir(p, 0755);
    kpath(p, a, "apps/%s/attrs", a->app); mkdir(p, 0755);
    if (kv_save(ap, &kv, "SKF file rights (see skf.c)")) return SAR_FAIL;
    int fd = open(fp, O_WRONLY | O_CREAT | O_EXCL, 0644);
    if (fd < 0 || ftruncate(fd, ulFileSize)) { if (fd >= 0) close(fd); unlink(fp); unlink(ap); return SAR_FAIL; }
    close(fd);
    return SAR_OK;
}

EXPORT ULONG SKF_DeleteFile(HANDLE hApplication, char *szFileName)
{
    LOCKED;
    hobj *a; char fp[PATH_MAX], ap[PATH_MAX]; ULONG wr;
    ULONG rv = h_get(hApplication, M(H_APP), &a);
    if (rv || (rv = file_get(a, szFileName, fp, ap, NULL, &wr, NULL))) return rv;
    if (!right_ok(wr, a)) return SAR_USER_NOT_LOGGED_IN;
    if (unlink(fp)) return SAR_FAIL;
    unlink(ap);
    return SAR_OK;
}

EXPORT ULONG SKF_GetFileInfo(HANDLE hApplication, char *szFileName, FILEATTRIBUTE *pFileInfo)
{
    LOCKED;
    hobj *a; char fp[PATH_MAX], ap[PATH_MAX]; ULONG rd, wr; off_t size;
    ULONG rv = h_get(hApplication, M(H_APP), &a);
    if (rv || (rv = file_get(a, szFileName, fp, ap, &rd, &wr, &size))) return rv;
    if (!pFileInfo) return SAR_INVALIDPARAMERR;
    memset(pFileInfo, 0, sizeof *pFileInfo);
    memcpy(pFileInfo->FileName, szFileName, strlen(szFileName));
    pFileInfo->FileSize = (ULONG)size;
    pFileInfo->ReadRights = rd;
    pFileInfo->WriteRights = wr;
    return SAR_OK;
}

EXPORT ULONG SKF_ReadFile(HANDLE hApplication, char *szFileName, ULONG ulOffset, ULONG ulSize, BYTE *pbOutData,
                          ULONG *pulOutLen)
{
    LOCKED;
    hobj *a; char fp[PATH_MAX], ap[PATH_MAX]; ULONG rd; off_t size;
    ULONG rv = h_get(hApplication, M(H_APP), &a);
    if (rv || (rv = file_get(a, szFileName, fp, ap, &rd, NULL, &size))) return rv;
    if (!pulOutLen) return SAR_INVALIDPARAMERR;
    if (!right_ok(rd, a)) return SAR_USER_NOT_LOGGED_IN;
    if ((off_t)ulOffset > size) return SAR_INDATALENERR;
    ULONG n = (off_t)ulSize < size - ulOffset ? ulSize : (ULONG)(size - ulOffset);
    if (!pbOutData) { *pulOutLen = n; return SAR_OK; }
    if (*pulOutLen < n) { *pulOutLen = n; return SAR_BUFFER_TOO_SMALL; }
    int fd = open(fp, O_RDONLY);
    ssize_t got = fd < 0 ? -1 : pread(fd, pbOutData, n, ulOffset);
    if (fd >= 0) close(fd);
    if (got != (ssize_t)n) return SAR_FAIL;
    *pulOutLen = n;
    return SAR_OK;
}

EXPORT ULONG SKF_WriteFile(HANDLE hApplication, char *szFileName, ULONG ulOffset, BYTE *pbData, ULONG ulSize)
{
    LOCKED;
    hobj *a; char fp[PATH_MAX], ap[PATH_MAX]; ULONG wr; off_t size;
    ULONG rv = h_get(hApplication, M(H_APP), &a);
    if (rv || (rv = file_get(a, szFileName, fp, ap, NULL, &wr, &size))) return rv;
    if (!right_ok(wr, a)) return SAR_USER_NOT_LOGGED_IN;
    if ((off_t)ulOffset + ulSize > size) return SAR_INDATALENERR;
    if (ulSize && !pbData) return SAR_INVALIDPARAMERR;
    int fd = open(fp, O_WRONLY);
    ssize_t put = fd < 0 ? -1 : pwrite(fd, pbData, ulSize, ulOffset);
    if (fd >= 0) close(fd);
    return put == (ssize_t)ulSize ? SAR_OK : SAR_FAIL;
}

/* ------------------------------------------------------------------ container functions */

EXPORT ULONG SKF_EnumContainer(HANDLE hApplication, char *szContainerName, ULONG *pulSize)
{
    LOCKED;
    hobj *a; char p[PATH_MAX], *names[64];
    int n = 0;
    ULONG rv = h_get(hApplication, M(H_APP), &a);
    if (rv) return rv;
    if (kpath(p, a, "apps/%s/containers", a->app)) return SAR_FAIL;
    DIR *d = opendir(p);
    struct dirent *de;
    while (d && (de = readdir(d)) && n < 64) {
        char q[PATH_MAX];
        if (de->d_name[0] == '.' || strlen(de->d_name) > 62) continue;
        if (snprintf(q, sizeof q, "%s/%s", p, de->d_name) < (int)sizeof q && is_dir(q)) names[n++] = strdup(de->d_name);
    }
    if (d) closedir(d);
    rv = multi_sz(names, n, szContainerName, pulSize);
    while (n) free(names[--n]);
    return rv;
}

EXPORT ULONG SKF_OpenContainer(HANDLE hApplication, char *szContainerName, HANDLE *phContainer)
{
    LOCKED;
    hobj *a; char p[PATH_MAX];
    ULONG rv = h_get(hApplication, M(H_APP), &a);
    if (rv) return rv;
    if (!phContainer) return SAR_INVALIDPARAMERR;
    if (!name_ok(szContainerName, 62) || kpath(p, a, "apps/%s/containers/%s", a->app, szContainerName) || !is_dir(p))
        return SAR_CONTAINER_NOT_FOUND;
    hobj *c = h_new(H_CONT, a);
    if (c) snprintf(c->cont, sizeof c->cont, "%s", szContainerName);
    return put_handle(c, phContainer);
}

EXPORT ULONG SKF_CloseContainer(HANDLE hContainer) { LOCKED; return h_close(hContainer, M(H_CONT)); }

EXPORT ULONG SKF_GetContainerType(HANDLE hContainer, ULONG *pulContainerType)
{
    LOCKED;
    hobj *c;
    ULONG rv = h_get(hContainer, M(H_CONT), &c);
    if (rv) return rv;
    if (!pulContainerType) return SAR_INVALIDPARAMERR;
    *pulContainerType = 2;               /* ECC */
    return SAR_OK;
}

EXPORT ULONG SKF_ExportCertificate(HANDLE hContainer, BOOL bSignFlag, BYTE *pbCert, ULONG *pulCertLen)
{
    LOCKED;
    hobj *c; char p[PATH_MAX]; struct stat st;
    ULONG rv = h_get(hContainer, M(H_CONT), &c);
    if (rv) return rv;
    if (!pulCertLen) return SAR_INVALIDPARAMERR;
    if (kpath(p, c, "apps/%s/containers/%s/%s.cert.der", c->app, c->cont, bSignFlag ? "sign" : "enc") ||
        stat(p, &st) || !S_ISREG(st.st_mode) || st.st_size == 0 || st.st_size > 65536)
        return SAR_CERTNOTFOUNTERR;
    ULONG n = (ULONG)st.st_size;
    if (!pbCert) { *pulCertLen = n; return SAR_OK; }
    if (*pulCertLen < n) { *pulCertLen = n; return SAR_BUFFER_TOO_SMALL; }
    FILE *f = fopen(p, "rb");
    size_t got = f ? fread(pbCert, 1, n, f) : 0;
    if (f) fclose(f);
    if (got != n) return SAR_FAIL;
    *pulCertLen = n;
    return SAR_OK;
}

/* ------------------------------------------------------------------ crypto functions */

EXPORT ULONG SKF_GenRandom(HANDLE hDev, BYTE *pbRandom, ULONG ulRandomLen)
{
    LOCKED;
    hobj *d;
    ULONG rv = h_get(hDev, M(H_DEV), &d);
    if (rv) return rv;
    if (!ulRandomLen) return SAR_OK;
    if (!pbRandom) return SAR_INVALIDPARAMERR;
    return RAND_bytes(pbRandom, (int)ulRandomLen) == 1 ? SAR_OK : SAR_GENRANDERR;
}

EXPORT ULONG SKF_DigestInit(HANDLE hDev, ULONG ulAlgID, ECCPUBLICKEYBLOB *pPubKey, unsigned char *pucID,
                            ULONG ulIDLen, HANDLE *phHash)
{
    LOCKED;
    hobj *d;
    const EVP_MD *md;
    ULONG rv = h_get(hDev, M(H_DEV), &d);
    if (rv) return rv;
    if (!phHash) return SAR_INVALIDPARAMERR;
    switch (ulAlgID) {
    case SGD_SM3: md = EVP_sm3(); break;
    case SGD_SHA1: md = EVP_sha1(); break;
    case SGD_SHA256: md = EVP_sha256(); break;
    default: return SAR_NOTSUPPORTYETERR;
    }
    hobj *h = h_new(H_HASH, d);
    if (!h) return SAR_FAIL;
    h->md = EVP_MD_CTX_new();
    h->mdlen = (size_t)EVP_MD_get_size(md);
    int ok = h->md && EVP_DigestInit_ex(h->md, md, NULL);
    /* SM3 with a public key and an ID: e = SM3(Z || M) */
    if (ok && ulAlgID == SGD_SM3 && pPubKey && pucID && ulIDLen > 0 &&
        !(all_zero(pPubKey->X, 64) && all_zero(pPubKey->Y, 64)))
        ok = feed_z(h->md, pPubKey->X + 32, pPubKey->Y + 32, pucID, ulIDLen);
    if (!ok) { h_free(h); return SAR_FAIL; }
    return put_handle(h, phHash);
}

EXPORT ULONG SKF_Digest(HANDLE hHash, BYTE *pbData, ULONG ulDataLen, BYTE *pbHashData, ULONG *pulHashLen)
{
    LOCKED;
    hobj *h; unsigned outl;
    ULONG rv = h_get(hHash, M(H_HASH), &h);
    if (rv) return rv;
    if (!pulHashLen || (ulDataLen && !pbData)) return SAR_INVALIDPARAMERR;
    if (!h->md) return SAR_NOTINITIALIZEERR;
    if (!pbHashData) { *pulHashLen = (ULONG)h->mdlen; return SAR_OK; }
    if (*pulHashLen < h->mdlen) { *pulHashLen = (ULONG)h->mdlen; return SAR_BUFFER_TOO_SMALL; }
    int ok = EVP_DigestUpdate(h->md, pbData, ulDataLen) && EVP_DigestFinal_ex(h->md, pbHashData, &outl);
    EVP_MD_CTX_free(h->md);
    h->md = NULL;                         /* the hash object is finished */
    if (!ok) return SAR_FAIL;
    *pulHashLen = outl;
    return SAR_OK;
}

static ULONG need_user(hobj *c)
{
    return sec_of(&g_keys[c->key], c->app)->user ? SAR_OK : SAR_USER_NOT_LOGGED_IN;
}

EXPORT ULONG SKF_ECCSignData(HANDLE hContainer, BYTE *pbData, ULONG ulDataLen, ECCSIGNATUREBLOB *pSignature)
{
    LOCKED;
    hobj *c;
    ULONG rv = h_get(hContainer, M(H_CONT), &c);
    if (rv || (rv = need_user(c))) return rv;
    if (!pbData || !pSignature) return SAR_INVALIDPARAMERR;
    if (ulDataLen != 32) return SAR_INDATALENERR;
    EVP_PKEY *pk = load_priv(c, "sign");
    EVP_PKEY_CTX *ctx = pk ? EVP_PKEY_CTX_new(pk, NULL) : NULL;
    rv = SAR_FAIL;
    BYTE der[128]; size_t dl = sizeof der, sl;
    const BYTE *p = der, *seq;
    if (ctx && EVP_PKEY_sign_init(ctx) > 0 && EVP_PKEY_sign(ctx, der, &dl, pbData, 32) > 0
        && (seq = der_get(&p, der + dl, 0x30, &sl))) {
        p = seq;
        memset(pSignature, 0, sizeof *pSignature);
        if (der_int32(&p, seq + sl, pSignature->r + 32) && der_int32(&p, seq + sl, pSignature->s + 32)) rv = SAR_OK;
    }
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pk);
    return rv;
}

EXPORT ULONG SKF_ECCVerify(HANDLE hDev, ECCPUBLICKEYBLOB *pECCPubKeyBlob, BYTE *pbData, ULONG ulDataLen,
                           ECCSIGNATUREBLOB *pSignature)
{
    LOCKED;
    hobj *d;
    ULONG rv = h_get(hDev, M(H_DEV), &d);
    if (rv) return rv;
    if (!pECCPubKeyBlob || !pbData || !pSignature) return SAR_INVALIDPARAMERR;
    if (ulDataLen != 32) return SAR_INDATALENERR;
    BYTE der[80], ints[80];
    size_t li = der_put_int(ints, pSignature->r + 32);
    li += der_put_int(ints + li, pSignature->s + 32);
    size_t h = der_put_hdr(der, 0x30, li);
    memcpy(der + h, ints, li);
    EVP_PKEY *pk = pub_from_blob(pECCPubKeyBlob);
    EVP_PKEY_CTX *ctx = pk ? EVP_PKEY_CTX_new(pk, NULL) : NULL;
    rv = ctx && EVP_PKEY_verify_init(ctx) > 0 && EVP_PKEY_verify(ctx, der, h + li, pbData, 32) == 1 ? SAR_OK : SAR_FAIL;
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pk);
    return rv;
}

static hobj *new_key(const hobj *owner, ULONG alg, const BYTE key[16])
{
    hobj *k = h_new(H_KEY, owner);
    if (k) { memcpy(k->sk, key, 16); k->ecb = alg == SGD_SM4_ECB; }
    return k;
}

EXPORT ULONG SKF_ECCExportSessionKey(HANDLE hContainer, ULONG ulAlgId, ECCPUBLICKEYBLOB *pPubKey,
                                     ECCCIPHERBLOB *pData, HANDLE *phSessionKey)
{
    LOCKED;
    hobj *c; BYTE key[16];
    ULONG rv = h_get(hContainer, M(H_CONT), &c);
    if (rv) return rv;
    if (ulAlgId != SGD_SM4_CBC && ulAlgId != SGD_SM4_ECB) return SAR_NOTSUPPORTYETERR;
    if (!pPubKey || !pData || !phSessionKey) return SAR_INVALIDPARAMERR;
    if (RAND_bytes(key, 16) != 1) return SAR_GENRANDERR;
    EVP_PKEY *pk = pub_from_blob(pPubKey);
    rv = pk && sm2_encrypt_blob(pk, key, 16, pData) ? put_handle(new_key(c, ulAlgId, key), phSessionKey) : SAR_FAIL;
    EVP_PKEY_free(pk);
    OPENSSL_cleanse(key, sizeof key);
    return rv;
}

EXPORT ULONG SKF_ImportSessionKey(HANDLE hContainer, ULONG ulAlgId, BYTE *pbWrapedData, ULONG ulWrapedLen,
                                  HANDLE *phKey)
{
    LOCKED;
    hobj *c; BYTE key[64];
    ULONG rv = h_get(hContainer, M(H_CONT), &c);
    if (rv || (rv = need_user(c))) return rv;
    if (ulAlgId != SGD_SM4_CBC && ulAlgId != SGD_SM4_ECB) return SAR_NOTSUPPORTYETERR;
    if (!pbWrapedData || !phKey) return SAR_INVALIDPARAMERR;
    const ECCCIPHERBLOB *b = (const ECCCIPHERBLOB *)pbWrapedData;
    if (ulWrapedLen < 164 || b->CipherLen < 1 || b->CipherLen > ulWrapedLen - 164 || b->CipherLen > 4096)
        return SAR_INDATALENERR;
    EVP_PKEY *pk = load_priv(c, "enc");
    long n = pk ? sm2_decrypt_blob(pk, b, key, sizeof key) : -1;
    EVP_PKEY_free(pk);
    if (n < 0) rv = SAR_FAIL;
    else if (n != 16) rv = SAR_INDATALENERR;
    else rv = put_handle(new_key(c, ulAlgId, key), phKey);
    OPENSSL_cleanse(key, sizeof key);
    return rv;
}

EXPORT ULONG SKF_SetSymmKey(HANDLE hDev, BYTE *pbKey, ULONG ulAlgID, HANDLE *phKey)
{
    LOCKED;
    hobj *d;
    ULONG rv = h_get(hDev, M(H_DEV), &d);
    if (rv) return rv;
    if (ulAlgID != SGD_SM4_CBC && ulAlgID != SGD_SM4_ECB) return SAR_NOTSUPPORTYETERR;
    if (!pbKey || !phKey) return SAR_INVALIDPARAMERR;
    return put_handle(new_key(d, ulAlgID, pbKey), phKey);
}

static ULONG cipher_init(HANDLE hKey, const BLOCKCIPHERPARAM *prm, int dir)
{
    hobj *k;
    ULONG rv = h_get(hKey, M(H_KEY), &k);
    if (rv) return rv;
    if (prm->PaddingType > 1 || (!k->ecb && prm->IVLen < 16) || prm->IVLen > 32) return SAR_INVALIDPARAMERR;
    memset(k->iv[dir], 0, 16);
    if (!k->ecb) memcpy(k->iv[dir], prm->IV, 16);
    k->pad[dir] = (int)prm->PaddingType;
    k->on[dir] = 1;
    return SAR_OK;
}

EXPORT ULONG SKF_EncryptInit(HANDLE hKey, BLOCKCIPHERPARAM EncryptParam) { LOCKED; return cipher_init(hKey, &EncryptParam, 0); }
EXPORT ULONG SKF_DecryptInit(HANDLE hKey, BLOCKCIPHERPARAM DecryptParam) { LOCKED; return cipher_init(hKey, &DecryptParam, 1); }

/* One-part encrypt (dir 0) or decrypt (dir 1); a NULL output asks for the length and keeps the
 * operation open. PaddingType 1 is PKCS#7. */
static ULONG cipher_run(HANDLE hKey, int dir, const BYTE *in, ULONG inlen, BYTE *out, ULONG *outlen)
{
    hobj *k;
    ULONG rv = h_get(hKey, M(H_KEY), &k);
    if (rv) return rv;
    if (!outlen || (inlen && !in)) return SAR_INVALIDPARAMERR;
    if (!k->on[dir]) return SAR_NOTINITIALIZEERR;
    int pad = k->pad[dir];
    if ((dir || !pad) && (inlen == 0 || inlen % 16)) return SAR_INDATALENERR;
    ULONG n = dir || !pad ? inlen : (inlen / 16 + 1) * 16;
    if (n < inlen) return SAR_INDATALENERR;
    if (!out) { *outlen = n; return SAR_OK; }
    if (*outlen < n) { *outlen = n; return SAR_BUFFER_TOO_SMALL; }
    BYTE *buf = malloc(n);
    if (!buf) return SAR_FAIL;
    memcpy(buf, in, inlen);
    if (!dir) memset(buf + inlen, (int)(n - inlen), n - inlen);
    k->on[dir] = 0;
    if (!sm4(!dir, k->ecb, k->sk, k->iv[dir], buf, n, buf)) rv = SAR_FAIL;
    else if (dir && pad) {
        BYTE p = buf[n - 1];
        if (p < 1 || p > 16) rv = SAR_DECRYPTPADERR;
        for (ULONG i = 0; !rv && i < p; i++) if (buf[n - 1 - i] != p) rv = SAR_DECRYPTPADERR;
        n -= p;
    }
    if (!rv) { memcpy(out, buf, n); *outlen = n; }
    OPENSSL_cleanse(buf, inlen > n ? inlen : n);
    free(buf);
    return rv;
}

EXPORT ULONG SKF_Encrypt(HANDLE hKey, BYTE *pbData, ULONG ulDataLen, BYTE *pbEncryptedData, ULONG *pulEncryptedLen)
{
    LOCKED;
    return cipher_run(hKey, 0, pbData, ulDataLen, pbEncryptedData, pulEncryptedLen);
}

EXPORT ULONG SKF_Decrypt(HANDLE hKey, BYTE *pbEncryptedData, ULONG ulEncryptedLen, BYTE *pbData, ULONG *pulDataLen)
{
    LOCKED;
    return cipher_run(hKey, 1, pbEncryptedData, ulEncryptedLen, pbData, pulDataLen);
}

EXPORT ULONG SKF_MacInit(HANDLE hKey, BLOCKCIPHERPARAM *pMacParam, HANDLE *phMac)
{
    LOCKED;
    hobj *k;
    ULONG rv = h_get(hKey, M(H_KEY), &k);
    if (rv) return rv;
    if (!pMacParam || !phMac) return SAR_INVALIDPARAMERR;
    if (pMacParam->PaddingType != 0 || (pMacParam->IVLen && pMacParam->IVLen < 16) || pMacParam->IVLen > 32)
        return SAR_INVALIDPARAMERR;
    hobj *m = h_new(H_MAC, k);
    if (!m) return SAR_FAIL;
    memcpy(m->sk, k->sk, 16);
    if (pMacParam->IVLen) memcpy(m->iv[0], pMacParam->IV, 16);
    return put_handle(m, phMac);
}

/* CBC-MAC: the last block of SM4-CBC(K, IV, data) */
EXPORT ULONG SKF_Mac(HANDLE hMac, BYTE *pbData, ULONG ulDataLen, BYTE *pbMacData, ULONG *pulMacLen)
{
    LOCKED;
    hobj *m;
    ULONG rv = h_get(hMac, M(H_MAC), &m);
    if (rv) return rv;
    if (!pulMacLen || (ulDataLen && !pbData)) return SAR_INVALIDPARAMERR;
    if (!pbMacData) { *pulMacLen = 16; return SAR_OK; }
    if (*pulMacLen < 16) { *pulMacLen = 16; return SAR_BUFFER_TOO_SMALL; }
    if (ulDataLen == 0 || ulDataLen % 16) return SAR_INDATALENERR;
    BYTE *buf = malloc(ulDataLen);
    if (!buf) return SAR_FAIL;
    int ok = sm4(1, 0, m->sk, m->iv[0], pbData, ulDataLen, buf);
    if (ok) { memcpy(pbMacData, buf + ulDataLen - 16, 16); *pulMacLen = 16; }
    OPENSSL_cleanse(buf, ulDataLen);
    free(buf);
    return ok ? SAR_OK : SAR_FAIL;
}

EXPORT ULONG SKF_CloseHandle(HANDLE hHandle) { LOCKED; return h_close(hHandle, M(H_HASH) | M(H_KEY) | M(H_MAC)); }
