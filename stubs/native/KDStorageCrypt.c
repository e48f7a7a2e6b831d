/*
 * Stand-in for the vendor's libKDStorageCrypt.so (Windows: KDStorageCrypt.dll), the storage
 * cipher library that StorageCryptJNA loads through JNA (StorageCryptLibrary). The vendor
 * library cannot be had. It is built with libencrypt's cipher core (encrypt.c), not with the
 * national-standard (GM) algorithm: a "GM" cipher text here is "GM" followed by that core's hex
 * text. Buffers are not NUL-terminated; each function returns the byte count written, or a
 * negative error code, as StorageCryptLibrary describes.
 */
#include <ctype.h>
#include <stdlib.h>
#include <string.h>

#include "encrypt.h"

#define GM_TAG "GM"
#define GM_TAG_LEN 2

static int gm_encrypt(const char *label, char *out, int cap, const char *in, int inLen, const char *key, int keyLen)
{
    int n;
    if (cap < GM_TAG_LEN) {
        return -1;
    }
    n = enc_encrypt(label, 0, 0, key, keyLen, in, inLen, out + GM_TAG_LEN, cap - GM_TAG_LEN);
    if (n < 0) {
        return -1;
    }
    memcpy(out, GM_TAG, GM_TAG_LEN);
    return n + GM_TAG_LEN;
}

static int gm_decrypt(const char *label, char *out, int cap, const char *in, int inLen, const char *key, int keyLen)
{
    if (inLen < GM_TAG_LEN || memcmp(in, GM_TAG, GM_TAG_LEN) != 0) {
        return -1;
    }
    return enc_decrypt(label, 0, 0, key, keyLen, in + GM_TAG_LEN, inLen - GM_TAG_LEN, out, cap);
}

/* 'Y' and 0 for a cipher text in the GM form ("GM" and whole hex blocks), else 'N' and 1. */
int QueryType(char *EncryptType, char *CipherBuff, int CipherLen)
{
    int i = GM_TAG_LEN;
    if (CipherLen >= GM_TAG_LEN + 32 && (CipherLen - GM_TAG_LEN) % 16 == 0
            && memcmp(CipherBuff, GM_TAG, GM_TAG_LEN) == 0) {
        for (; i < CipherLen && isxdigit((unsigned char) CipherBuff[i]); i++) {
        }
    }
    *EncryptType = i == CipherLen ? 'Y' : 'N';
    return i == CipherLen ? 0 : 1;
}

int GM_CommEncrypt(char *pcCiperText, int iCipherLen, char *pcOriData, int iOriDataLen, char *pcKey, int iKeyLen)
{
    return gm_encrypt("GMCOMM", pcCiperText, iCipherLen, pcOriData, iOriDataLen, pcKey, iKeyLen);
}

int GM_CommDecrypt(char *pcOriData, int iOriDataLen, char *pcCiperText, int iCipherLen, char *pcKey, int iKeyLen)
{
    return gm_decrypt("GMCOMM", pcOriData, iOriDataLen, pcCiperText, iCipherLen, pcKey, iKeyLen);
}

int GM_Encrypt(char *pcCipherText, int iBuffLen, char *pcOriData, int iOriDataLen, char *pcKey, int iKeyLen)
{
    return gm_encrypt("GM", pcCipherText, iBuffLen, pcOriData, iOriDataLen, pcKey, iKeyLen);
}

/* 0 when both GM_Encrypt texts decrypt with the key to the same plain text, 1 when they differ. */
int GM_CipherCheck(char *pcCipherText1, int iCipherLen1, char *pcCipherText2, int iCipherLen2, char *pcKey, int iKeyLen)
{
    char *p1 = malloc((size_t) iCipherLen1 + 1), *p2 = malloc((size_t) iCipherLen2 + 1);
    int n1 = -1, n2 = -1, ret;
    if (p1 != NULL && p2 != NULL) {
        n1 = gm_decrypt("GM", p1, iCipherLen1, pcCipherText1, iCipherLen1, pcKey, iKeyLen);
        n2 = gm_decrypt("GM", p2, iCipherLen2, pcCipherText2, iCipherLen2, pcKey, iKeyLen);
    }
    ret = n1 < 0 || n2 < 0 ? -1 : (n1 == n2 && memcmp(p1, p2, (size_t) n1) == 0 ? 0 : 1);
    free(p1);
    free(p2);
    return ret;
}

/* Decrypts an old cipher text made by EncryptJNI.KbssEncrypt(iOldType, text, oldKey) and encrypts it as GM_Encrypt does. */
int CipherToGMCipher(char *pcGMCipher, int iGMCipherBuffLen, char *pcKey, int iKeyLen,
                     char *pcOldCipherText, int iOldCipherLen, char *pcOldKey, int iOldKeyLen, int iOldType)
{
    char *plain = malloc((size_t) iOldCipherLen + 1);
    int n = -1;
    if (plain != NULL) {
        n = enc_decrypt("KBSS", iOldType, 0, pcOldKey, iOldKeyLen, pcOldCipherText, iOldCipherLen, plain, iOldCipherLen);
    }
    if (n >= 0) {
        n = gm_encrypt("GM", pcGMCipher, iGMCipherBuffLen, plain, n, pcKey, iKeyLen);
    }
    free(plain);
    return n;
}
