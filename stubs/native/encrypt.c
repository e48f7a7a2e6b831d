/*
 * Stand-in for the vendor's libencrypt.so (Windows: encrypt.dll), which EncryptJNI loads before
 * libEncryptJNI.so. The vendor library cannot be had. This one does real, keyed, reversible
 * work: RC5-32/12 (Rivest) in CBC mode with a random IV, a 4-byte check of the plain text and
 * PKCS#7 padding, written as upper-case hex. A wrong key fails the check and does not decrypt.
 * Its cipher texts are not compatible with the vendor's.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "encrypt.h"

#define RC5_ROUNDS 12
#define RC5_TABLE (2 * RC5_ROUNDS + 2)
#define MAX_KEY 255

#define ROTL(x, y) (((x) << ((y) & 31)) | ((x) >> ((32 - ((y) & 31)) & 31)))
#define ROTR(x, y) (((x) >> ((y) & 31)) | ((x) << ((32 - ((y) & 31)) & 31)))

typedef unsigned int u32;

/* RC5 key schedule over the key material "label:a:b:" followed by the key bytes. */
static void make_table(u32 *s, const char *label, long a, long b, const char *key, int keyLen)
{
    unsigned char k[MAX_KEY];
    u32 l[(MAX_KEY + 3) / 4];
    char head[64];
    int headLen, n, c, i, j, t;
    u32 x = 0, y = 0;

    headLen = snprintf(head, sizeof(head), "%s:%ld:%ld:", label, a, b);
    if (headLen >= (int) sizeof(head)) {
        headLen = sizeof(head) - 1;
    }
    memset(k, 0, sizeof(k));
    /* Material longer than MAX_KEY is folded in by XOR, so every byte counts. */
    for (i = 0; i < headLen + keyLen; i++) {
        k[i % MAX_KEY] ^= (unsigned char) (i < headLen ? head[i] : key[i - headLen]);
    }
    n = headLen + keyLen < MAX_KEY ? headLen + keyLen : MAX_KEY;
    c = (n + 3) / 4;
    memset(l, 0, sizeof(l));
    for (i = n - 1; i >= 0; i--) {
        l[i / 4] = (l[i / 4] << 8) + k[i];
    }
    s[0] = 0xB7E15163;
    for (i = 1; i < RC5_TABLE; i++) {
        s[i] = s[i - 1] + 0x9E3779B9;
    }
    i = j = 0;
    for (t = 0; t < 3 * (RC5_TABLE > c ? RC5_TABLE : c); t++) {
        x = s[i] = ROTL(s[i] + x + y, 3);
        y = l[j] = ROTL(l[j] + x + y, x + y);
        i = (i + 1) % RC5_TABLE;
        j = (j + 1) % c;
    }
}

static void get_block(u32 *w, const unsigned char *p)
{
    w[0] = p[0] | (u32) p[1] << 8 | (u32) p[2] << 16 | (u32) p[3] << 24;
    w[1] = p[4] | (u32) p[5] << 8 | (u32) p[6] << 16 | (u32) p[7] << 24;
}

static void put_block(unsigned char *p, const u32 *w)
{
    int i;
    for (i = 0; i < 4; i++) {
        p[i] = (unsigned char) (w[0] >> (8 * i));
        p[4 + i] = (unsigned char) (w[1] >> (8 * i));
    }
}

static void encrypt_block(const u32 *s, unsigned char *p)
{
    u32 w[2];
    int i;
    get_block(w, p);
    w[0] += s[0];
    w[1] += s[1];
    for (i = 1; i <= RC5_ROUNDS; i++) {
        w[0] = ROTL(w[0] ^ w[1], w[1]) + s[2 * i];
        w[1] = ROTL(w[1] ^ w[0], w[0]) + s[2 * i + 1];
    }
    put_block(p, w);
}

static void decrypt_block(const u32 *s, unsigned char *p)
{
    u32 w[2];
    int i;
    get_block(w, p);
    for (i = RC5_ROUNDS; i >= 1; i--) {
        w[1] = ROTR(w[1] - s[2 * i + 1], w[0]) ^ w[0];
        w[0] = ROTR(w[0] - s[2 * i], w[1]) ^ w[1];
    }
    w[1] -= s[1];
    w[0] -= s[0];
    put_block(p, w);
}

/* FNV-1a over the plain text: the check that tells a right key from a wrong one. */
static u32 check_sum(const unsigned char *p, int len)
{
    u32 h = 2166136261u;
    int i;
    for (i = 0; i < len; i++) {
        h = (h ^ p[i]) * 16777619u;
    }
    return h;
}

int enc_cipher_len(int inLen)
{
    return 2 * (8 + ((inLen + 4) / 8 + 1) * 8);
}

int enc_random(unsigned char *buf, int len)
{
    FILE *f = fopen("/dev/urandom", "rb");
    int n;
    if (f == NULL) {
        return -1;
    }
    n = (int) fread(buf, 1, (size_t) len, f);
    fclose(f);
    return n == len ? 0 : -1;
}

int enc_encrypt(const char *label, long a, long b, const char *key, int keyLen,
                const char *in, int inLen, char *out, int outCap)
{
    static const char HEX[] = "0123456789ABCDEF";
    u32 s[RC5_TABLE];
    unsigned char *buf;
    int len = enc_cipher_len(inLen) / 2, pad, i, j;
    u32 sum;

    if (inLen < 0 || enc_cipher_len(inLen) > outCap || (buf = malloc((size_t) len)) == NULL) {
        return -1;
    }
    if (enc_random(buf, 8) != 0) {
        free(buf);
        return -1;
    }
    memcpy(buf + 8, in, (size_t) inLen);
    sum = check_sum((const unsigned char *) in, inLen);
    for (i = 0; i < 4; i++) {
        buf[8 + inLen + i] = (unsigned char) (sum >> (8 * i));
    }
    pad = len - 8 - inLen - 4;
    memset(buf + 8 + inLen + 4, pad, (size_t) pad);
    make_table(s, label, a, b, key, keyLen);
    for (i = 8; i < len; i += 8) {
        for (j = 0; j < 8; j++) {
            buf[i + j] ^= buf[i - 8 + j];
        }
        encrypt_block(s, buf + i);
    }
    for (i = 0; i < len; i++) {
        out[2 * i] = HEX[buf[i] >> 4];
        out[2 * i + 1] = HEX[buf[i] & 15];
    }
    free(buf);
    return 2 * len;
}

static int hex_value(char c)
{
    if (c >= '0' && c <= '9') {
        return c - '0';
    }
    if (c >= 'A' && c <= 'F') {
        return c - 'A' + 10;
    }
    if (c >= 'a' && c <= 'f') {
        return c - 'a' + 10;
    }
    return -1;
}

int enc_decrypt(const char *label, long a, long b, const char *key, int keyLen,
                const char *in, int inLen, char *out, int outCap)
{
    u32 s[RC5_TABLE];
    unsigned char *buf, prev[8], cur[8];
    int len = inLen / 2, pad, plainLen, i, j, ret = -1;
    u32 sum = 0;

    if (inLen % 16 != 0 || len < 16 || (buf = malloc((size_t) len)) == NULL) {
        return -1;
    }
    for (i = 0; i < len; i++) {
        int hi = hex_value(in[2 * i]), lo = hex_value(in[2 * i + 1]);
        if (hi < 0 || lo < 0) {
            free(buf);
            return -1;
        }
        buf[i] = (unsigned char) (hi << 4 | lo);
    }
    make_table(s, label, a, b, key, keyLen);
    memcpy(prev, buf, 8);
    for (i = 8; i < len; i += 8) {
        memcpy(cur, buf + i, 8);
        decrypt_block(s, buf + i);
        for (j = 0; j < 8; j++) {
            buf[i + j] ^= prev[j];
        }
        memcpy(prev, cur, 8);
    }
    pad = buf[len - 1];
    plainLen = len - 8 - 4 - pad;
    if (pad >= 1 && pad <= 8 && plainLen >= 0 && plainLen <= outCap) {
        for (i = 0; i < 4; i++) {
            sum |= (u32) buf[8 + plainLen + i] << (8 * i);
        }
        for (i = len - pad; i < len && buf[i] == pad; i++) {
        }
        if (i == len && sum == check_sum(buf + 8, plainLen)) {
            memcpy(out, buf + 8, (size_t) plainLen);
            ret = plainLen;
        }
    }
    free(buf);
    return ret;
}
