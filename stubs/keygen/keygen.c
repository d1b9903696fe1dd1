/*
 * Key generator for the stand-in keys (run it through make-keys.sh beside this file).
 *
 * keygen <outdir> writes, under <outdir>:
 *   keys/RED1, keys/BLUE1, keys/BLUE2   the SKF part of each key, in the layout described at the top
 *                                       of stubs/skf/skf.c (the HA part is added by init-ha.sh)
 *   ca/ca.key.pem, ca/ca.cert.der, ca/ca.cert.pem   the stand-in root CA
 *   sdk-default.properties              MANAGE_PIN, UNLOCK and CHAIN (same text for -test)
 * It first checks its crypto against known answers (self_test).
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <openssl/bn.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>
#include "../skf/der.h"

typedef uint8_t BYTE;

#define USER_PIN   "12345678"                  /* SDKConstant.DEFAULT_PIN */
#define P_MANAGE   "Mng-48213907"              /* app_3 user PIN of every key (MANAGE_PIN) */
#define P_UNLOCK   "Ulk-73526148"              /* admin PIN of every application (UNLOCK) */
#define DISTID     "1234567812345678"
#define CONTAINER  "SM2Container"
#define MAKER      "Maplecrest"

static const char *g_out;

static void die(const char *what) { fprintf(stderr, "keygen: %s failed\n", what); exit(1); }
#define CHECK(x) do { if (!(x)) die(#x); } while (0)

static void rnd(BYTE *p, int n) { CHECK(RAND_bytes(p, n) == 1); }

static void hex(const BYTE *p, size_t n, char *out)
{
    for (size_t i = 0; i < n; i++) sprintf(out + 2 * i, "%02X", p[i]);
}

static void unhex(const char *s, BYTE *out)
{
    for (size_t i = 0; s[2 * i]; i++) { unsigned v; sscanf(s + 2 * i, "%2x", &v); out[i] = (BYTE)v; }
}

/* opens <outdir>/<path> for writing, making its folders */
static FILE *out(const char *path)
{
    char p[4096];
    snprintf(p, sizeof p, "%s/%s", g_out, path);
    for (char *s = strchr(p + strlen(g_out) + 1, '/'); s; s = strchr(s + 1, '/')) {
        *s = 0; mkdir(p, 0755); *s = '/';
    }
    FILE *f = fopen(p, "wb");
    CHECK(f);
    return f;
}

static void put_file(const char *path, const void *data, size_t len)
{
    FILE *f = out(path);
    CHECK(fwrite(data, 1, len, f) == len && fclose(f) == 0);
}

static void put_text(const char *path, const char *text) { put_file(path, text, strlen(text)); }

/* SM4 CBC (iv != NULL) or ECB, no padding */
static void sm4(const BYTE key[16], const BYTE *iv, const BYTE *in, int len, BYTE *out)
{
    int l1, l2;
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    CHECK(c && EVP_EncryptInit_ex(c, iv ? EVP_sm4_cbc() : EVP_sm4_ecb(), NULL, key, iv));
    CHECK(EVP_CIPHER_CTX_set_padding(c, 0) && EVP_EncryptUpdate(c, out, &l1, in, len) &&
          EVP_EncryptFinal_ex(c, out + l1, &l2) && l1 + l2 == len);
    EVP_CIPHER_CTX_free(c);
}

/* PKCS#5 pad then SM4-CBC; returns the length */
static int sm4_cbc_pad(const BYTE key[16], const BYTE iv[16], const BYTE *in, int len, BYTE *out)
{
    int n = (len / 16 + 1) * 16;
    BYTE *buf = malloc(n);
    memcpy(buf, in, len);
    memset(buf + len, n - len, n - len);
    sm4(key, iv, buf, n, out);
    free(buf);
    return n;
}

/* CBC-MAC of one block: SM4_K(iv xor data) */
static void cmac1(const BYTE key[16], const BYTE iv[16], const BYTE data[16], BYTE out[16])
{
    BYTE x[16];
    for (int i = 0; i < 16; i++) x[i] = iv[i] ^ data[i];
    sm4(key, NULL, x, 16, out);
}

/* CONST(P) = HEX(salt || SM4-CBC(cMAC(encryptKey, macIv, salt), contentIv, PKCS5(P))) */
static void make_const(const BYTE encKey[16], const BYTE macIv[16], const BYTE contentIv[16],
                       const BYTE salt[16], const char *pin, char *out)
{
    BYTE fileKey[16], buf[16 + 64];
    cmac1(encKey, macIv, salt, fileKey);
    memcpy(buf, salt, 16);
    int n = sm4_cbc_pad(fileKey, contentIv, (const BYTE *)pin, (int)strlen(pin), buf + 16);
    hex(buf, 16 + n, out);
}

static void self_test(void)
{
    BYTE k[16], iv[16], d[16], s[16], o[64], mac[16], ek[16];
    char h[256];
    unsigned l;
    CHECK(EVP_Digest("abc", 3, o, &l, EVP_sm3(), NULL));
    hex(o, 32, h);
    CHECK(!strcmp(h, "66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0"));
    unhex("0123456789ABCDEFFEDCBA9876543210", k);
    sm4(k, NULL, k, 16, o);
    hex(o, 16, h);
    CHECK(!strcmp(h, "681EDF34D206965E86B3E94F536E4246"));
    for (int i = 0; i < 16; i++) { iv[i] = i; d[i] = 0x10 + i; k[i] = 0x20 + i; s[i] = 0x30 + i; }
    cmac1(k, iv, d, mac);                                 /* encryptKey = cMAC(sm4Key, macIv, contentIv) */
    hex(mac, 16, h);
    CHECK(!strcmp(h, "A232841CEA0AADAD719AF1C05D0709A6"));
    memcpy(ek, mac, 16);
    cmac1(ek, iv, s, mac);
    hex(mac, 16, h);
    CHECK(!strcmp(h, "14829A792068588CEFDF6724BB5394F1"));
    make_const(ek, iv, d, s, "12345678", h);
    CHECK(!strcmp(h, "303132333435363738393A3B3C3D3E3F263A2E4B7FBF359FE135A8A35344C38B"));
}

static EVP_PKEY *sm2_key(void)
{
    EVP_PKEY *pk = NULL;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    CHECK(c && EVP_PKEY_keygen_init(c) > 0 && EVP_PKEY_keygen(c, &pk) > 0);
    EVP_PKEY_CTX_free(c);
    return pk;
}

static void add_ext(X509 *x, X509 *issuer, int nid, const char *val)
{
    X509V3_CTX ctx;
    X509V3_set_ctx(&ctx, issuer ? issuer : x, x, NULL, NULL, 0);
    X509_EXTENSION *e = X509V3_EXT_conf_nid(NULL, &ctx, nid, val);
    CHECK(e && X509_add_ext(x, e, -1));
    X509_EXTENSION_free(e);
}

/* kind 0 = root CA, 1 = sign certificate, 2 = encryption certificate */
static X509 *make_cert(EVP_PKEY *key, const char *cn, X509 *ca, EVP_PKEY *cakey, int kind)
{
    static BYTE used[16][16]; static int nused;
    BYTE serial[16];
    X509 *x = X509_new();
    X509_NAME *n = X509_NAME_new();
    CHECK(x && n && X509_set_version(x, 2));
    for (int again = 1; again;) {                         /* random positive serial, unique here */
        rnd(serial, 16);
        serial[0] = (BYTE)(0x10 | (serial[0] & 0x3f));
        again = 0;
        for (int i = 0; i < nused; i++) if (!memcmp(used[i], serial, 16)) again = 1;
    }
    memcpy(used[nused++], serial, 16);
    BIGNUM *bn = BN_bin2bn(serial, 16, NULL);
    CHECK(bn && BN_to_ASN1_INTEGER(bn, X509_get_serialNumber(x)));
    BN_free(bn);
    CHECK(X509_NAME_add_entry_by_txt(n, "C", MBSTRING_ASC, (const BYTE *)"CN", -1, -1, 0));
    CHECK(X509_NAME_add_entry_by_txt(n, "O", MBSTRING_ASC, (const BYTE *)MAKER " Stand-in", -1, -1, 0));
    CHECK(X509_NAME_add_entry_by_txt(n, "CN", MBSTRING_ASC, (const BYTE *)cn, -1, -1, 0));
    CHECK(X509_set_subject_name(x, n) && X509_set_issuer_name(x, ca ? X509_get_subject_name(ca) : n));
    X509_NAME_free(n);
    CHECK(X509_gmtime_adj(X509_getm_notBefore(x), -86400L));
    CHECK(X509_time_adj_ex(X509_getm_notAfter(x), 20 * 365, 0, NULL));
    CHECK(X509_set_pubkey(x, key));
    add_ext(x, ca, NID_subject_key_identifier, "hash");
    if (ca) add_ext(x, ca, NID_authority_key_identifier, "keyid:always");
    if (kind == 0) {
        add_ext(x, ca, NID_basic_constraints, "critical,CA:TRUE");
        add_ext(x, ca, NID_key_usage, "critical,keyCertSign,cRLSign");
    } else if (kind == 1) {   /* also the trust anchor of the child certificates of role 3/4 keys */
        add_ext(x, ca, NID_basic_constraints, "critical,CA:TRUE");
        add_ext(x, ca, NID_key_usage, "critical,digitalSignature,nonRepudiation,keyCertSign");
    } else {
        add_ext(x, ca, NID_basic_constraints, "critical,CA:FALSE");
        add_ext(x, ca, NID_key_usage, "critical,keyEncipherment,dataEncipherment,keyAgreement");
    }
    /* SM3withSM2 with the distinguishing ID 1234567812345678 */
    EVP_MD_CTX *mc = EVP_MD_CTX_new();
    EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(cakey, NULL);
    CHECK(mc && pc && EVP_PKEY_CTX_set1_id(pc, DISTID, 16) > 0);
    EVP_MD_CTX_set_pkey_ctx(mc, pc);
    CHECK(EVP_DigestSignInit(mc, NULL, EVP_sm3(), NULL, cakey) > 0 && X509_sign_ctx(x, mc) > 0);
    EVP_MD_CTX_free(mc);
    EVP_PKEY_CTX_free(pc);
    /* check it as a verifier using that ID would */
    ASN1_OCTET_STRING *id = ASN1_OCTET_STRING_new();
    CHECK(id && ASN1_OCTET_STRING_set(id, (const BYTE *)DISTID, 16));
    X509_set0_distinguishing_id(x, id);
    CHECK(X509_verify(x, cakey) == 1);
    unsigned char *der = NULL;
    int dl = i2d_X509(x, &der);
    CHECK(dl > 0 && dl <= 1024);
    OPENSSL_free(der);
    return x;
}

static int cert_der(X509 *x, BYTE **der) { *der = NULL; int n = i2d_X509(x, der); CHECK(n > 0); return n; }

static char *b64(const BYTE *p, int n)
{
    char *o = malloc(4 * ((n + 2) / 3) + 1);
    CHECK(o && EVP_EncodeBlock((BYTE *)o, p, n) >= 0);
    return o;
}

static void put_key(const char *path, EVP_PKEY *pk)
{
    FILE *f = out(path);
    CHECK(PEM_write_PrivateKey(f, pk, NULL, NULL, 0, NULL, NULL) && fclose(f) == 0);
}

static void put_cert(const char *path, X509 *x)
{
    BYTE *der;
    int n = cert_der(x, &der);
    put_file(path, der, n);
    OPENSSL_free(der);
}

static void put_app(const char *key, const char *app, const char *userpin)
{
    char path[256], text[1024];
    snprintf(path, sizeof path, "keys/%s/skf/apps/%s/app.info", key, app);
    snprintf(text, sizeof text,
             "# SKF application state (see skf.c)\nuser_pin=%s\nuser_max=10\nuser_left=10\n"
             "admin_pin=%s\nadmin_max=10\nadmin_left=10\ncreate_rights=0x10\n", userpin, P_UNLOCK);
    put_text(path, text);
}

static void put_skf_file(const char *key, const char *app, const char *name, const void *data, size_t len,
                         unsigned rd, unsigned wr)
{
    char path[256], text[128];
    snprintf(path, sizeof path, "keys/%s/skf/apps/%s/files/%s", key, app, name);
    put_file(path, data, len);
    snprintf(path, sizeof path, "keys/%s/skf/apps/%s/attrs/%s", key, app, name);
    snprintf(text, sizeof text, "# SKF file rights (see skf.c)\nread=0x%02X\nwrite=0x%02X\n", rd, wr);
    put_text(path, text);
}

/* SerialUtils TLV record of bytes: tag u16 BE, type 3, len u32 BE, value */
static size_t tlv(BYTE *o, int tag, const BYTE *v, size_t n)
{
    o[0] = (BYTE)(tag >> 8); o[1] = (BYTE)tag; o[2] = 3;
    o[3] = (BYTE)(n >> 24); o[4] = (BYTE)(n >> 16); o[5] = (BYTE)(n >> 8); o[6] = (BYTE)n;
    memcpy(o + 7, v, n);
    return 7 + n;
}

static void der_int(const BYTE **p, const BYTE *end, BYTE out[64])
{
    size_t l;
    const BYTE *v = der_get(p, end, 0x02, &l);
    CHECK(v);
    while (l > 0 && !*v) { v++; l--; }
    CHECK(l <= 32);
    memset(out, 0, 64);
    memcpy(out + 64 - l, v, l);
}

/* SDK byte form of an SM2 ciphertext of 16 bytes: X64 || Y64 || C3 || len4 BE || C2 (180 bytes) */
static void sm2_wrap16(EVP_PKEY *pub, const BYTE in[16], BYTE out[180])
{
    BYTE der[256];
    size_t dl = sizeof der, sl, l3, l2;
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(pub, NULL);
    CHECK(c && EVP_PKEY_encrypt_init(c) > 0 && EVP_PKEY_encrypt(c, der, &dl, in, 16) > 0);
    EVP_PKEY_CTX_free(c);
    const BYTE *p = der, *seq, *c3, *c2;
    CHECK(seq = der_get(&p, der + dl, 0x30, &sl));
    p = seq;
    der_int(&p, seq + sl, out);
    der_int(&p, seq + sl, out + 64);
    CHECK((c3 = der_get(&p, seq + sl, 0x04, &l3)) && l3 == 32 && (c2 = der_get(&p, seq + sl, 0x04, &l2)) && l2 == 16);
    memcpy(out + 128, c3, 32);
    memcpy(out + 160, "\0\0\0\x10", 4);
    memcpy(out + 164, c2, 16);
}

int main(int argc, char **argv)
{
    static const char *names[3] = { "RED1", "BLUE1", "BLUE2" };
    X509 *sign[3], *enc[3];
    EVP_PKEY *enckey[3];
    char path[256], text[1024];

    if (argc != 2) { fprintf(stderr, "usage: keygen <outdir>\n"); return 2; }
    g_out = argv[1];
    mkdir(g_out, 0755);
    self_test();

    /* root CA */
    EVP_PKEY *cakey = sm2_key();
    X509 *ca = make_cert(cakey, MAKER " Stand-in Root CA", NULL, cakey, 0);
    put_key("ca/ca.key.pem", cakey);
    put_cert("ca/ca.cert.der", ca);
    FILE *f = out("ca/ca.cert.pem");
    CHECK(PEM_write_X509(f, ca) && fclose(f) == 0);

    for (int i = 0; i < 3; i++) {
        const char *k = names[i];
        BYTE sn[4]; char snhex[9], cn[64];
        EVP_PKEY *sk = sm2_key();
        enckey[i] = sm2_key();
        snprintf(cn, sizeof cn, "%s", k);
        sign[i] = make_cert(sk, cn, ca, cakey, 1);
        snprintf(cn, sizeof cn, "%s-enc", k);
        enc[i] = make_cert(enckey[i], cn, ca, cakey, 2);

        rnd(sn, 4); hex(sn, 4, snhex);
        snprintf(path, sizeof path, "keys/%s/skf/dev.info", k);
        snprintf(text, sizeof text, "# SKF device (see skf.c)\nserial=%s-%s-%s\nlabel=%s\nmanufacturer=%s\nissuer=%s\n",
                 "MAPLECREST", k, snhex, i ? "KEY_BLUE_NOT_INIT" : "KEY_RED_NOT_INIT", MAKER, MAKER);
        put_text(path, text);

        put_app(k, "JITAPPLICATION_SM2", USER_PIN);
        put_app(k, "app_3", P_MANAGE);
        const char *tag = i ? "{\"keyType\":\"BLUE\"}" : "{\"keyType\":\"RED\"}";
        put_skf_file(k, "JITAPPLICATION_SM2", "key-info.json", tag, strlen(tag), 0xFF, 0x01);

        snprintf(path, sizeof path, "keys/%s/skf/apps/JITAPPLICATION_SM2/containers/%s/sign.cert.der", k, CONTAINER);
        put_cert(path, sign[i]);
        snprintf(path, sizeof path, "keys/%s/skf/apps/JITAPPLICATION_SM2/containers/%s/enc.cert.der", k, CONTAINER);
        put_cert(path, enc[i]);
        snprintf(path, sizeof path, "keys/%s/skf/apps/JITAPPLICATION_SM2/containers/%s/sign.key.pem", k, CONTAINER);
        put_key(path, sk);
        snprintf(path, sizeof path, "keys/%s/skf/apps/JITAPPLICATION_SM2/containers/%s/enc.key.pem", k, CONTAINER);
        put_key(path, enckey[i]);
        EVP_PKEY_free(sk);
    }

    /* review.init on RED1 */
    BYTE macIv[16], contentIv[16], sm4Key[16], S[16], wrapIv[16], salt[16], encryptKey[16];
    BYTE info[69], encData[80], encKey[180], review[297];
    rnd(macIv, 16); rnd(contentIv, 16); rnd(sm4Key, 16); rnd(S, 16); rnd(wrapIv, 16);
    size_t n = tlv(info, 1, macIv, 16);
    n += tlv(info + n, 2, contentIv, 16);
    n += tlv(info + n, 3, sm4Key, 16);
    CHECK(n == 69 && sm4_cbc_pad(S, wrapIv, info, 69, encData) == 80);
    sm2_wrap16(enckey[0], S, encKey);
    n = tlv(review, 1, wrapIv, 16);
    n += tlv(review + n, 2, encKey, 180);
    n += tlv(review + n, 3, encData, 80);
    CHECK(n == 297);
    put_skf_file("RED1", "app_3", "review.init", review, n, 0xFF, 0x10);

    /* admin.cert (RED1's encryption certificate) and review.cert (BLUE2's) on the blue keys */
    BYTE *der;
    int dl = cert_der(enc[0], &der);
    char *adminCert = b64(der, dl);
    OPENSSL_free(der);
    dl = cert_der(enc[2], &der);
    char *reviewCert = b64(der, dl);
    OPENSSL_free(der);
    for (int i = 1; i < 3; i++) {
        put_skf_file(names[i], "app_3", "admin.cert", adminCert, strlen(adminCert), 0xFF, 0x10);
        put_skf_file(names[i], "app_3", "review.cert", reviewCert, strlen(reviewCert), 0xFF, 0x10);
    }

    /* MANAGE_PIN, UNLOCK, CHAIN */
    char cm[256], cu[256];
    cmac1(sm4Key, macIv, contentIv, encryptKey);
    rnd(salt, 16); make_const(encryptKey, macIv, contentIv, salt, P_MANAGE, cm);
    rnd(salt, 16); make_const(encryptKey, macIv, contentIv, salt, P_UNLOCK, cu);
    dl = cert_der(ca, &der);
    char *chain = b64(der, dl);
    OPENSSL_free(der);
    char *props = malloc(strlen(chain) + 1024);
    sprintf(props, "MANAGE_PIN=%s\nUNLOCK=%s\nCHAIN=%s\n", cm, cu, chain);
    put_text("sdk-default.properties", props);
    printf("keygen: made RED1, BLUE1, BLUE2 (P_manage=%s, P_unlock=%s)\n", P_MANAGE, P_UNLOCK);
    return 0;
}
