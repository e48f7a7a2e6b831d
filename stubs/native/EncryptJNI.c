/*
 * Stand-in for the vendor's libEncryptJNI.so (Windows: EncryptJNI.dll), the JNI bridge of
 * com.fennovik.kcbp.util.EncryptJNI, loaded by JNIUtils after libencrypt.so. The vendor library
 * cannot be had. Every cipher pair runs the keyed, reversible cipher of libencrypt (encrypt.c);
 * the label and numbers passed to it keep the pairs apart, so a text only decrypts through its
 * own pair with the same algorithm, type and key. A failed call returns "".
 * KbssCheckOem, the licence check, always refuses: it can verify no OEM authorisation code.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>

#include "encrypt.h"

/* Code KbssCheckOem answers: negative and not -4, so OEMCheckResult reads "OEM信息有误". */
#define OEM_REFUSED (-1)

/* A malloc'ed copy of a Java string in (modified) UTF-8; null gives "". */
static char *chars(JNIEnv *env, jstring s)
{
    const char *c;
    char *copy;
    if (s == NULL) {
        return strdup("");
    }
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) {
        return NULL;
    }
    copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Encrypts (encrypt != 0) or decrypts text; a malloc'ed result, or NULL on failure. */
static char *run(int encrypt, const char *label, long a, long b, const char *key, const char *text)
{
    int len = (int) strlen(text);
    int cap = encrypt ? enc_cipher_len(len) : len;
    char *out = malloc((size_t) cap + 1);
    int n;
    if (out == NULL) {
        return NULL;
    }
    n = encrypt ? enc_encrypt(label, a, b, key, (int) strlen(key), text, len, out, cap)
                : enc_decrypt(label, a, b, key, (int) strlen(key), text, len, out, cap);
    if (n < 0) {
        free(out);
        return NULL;
    }
    out[n] = '\0';
    return out;
}

static jstring answer(JNIEnv *env, char *result)
{
    jstring s = (*env)->NewStringUTF(env, result != NULL ? result : "");
    free(result);
    return s;
}

static jstring cipher(JNIEnv *env, int encrypt, const char *label, long a, long b, jstring key, jstring text)
{
    char *k = chars(env, key), *t = chars(env, text), *result = NULL;
    if (k != NULL && t != NULL) {
        result = run(encrypt, label, a, b, k, t);
    }
    free(k);
    free(t);
    return answer(env, result);
}

/* Decrypts a KBSS cipher text with oldKey and encrypts the plain text again with newKey. */
static jstring recrypt(JNIEnv *env, long algor, long encodeType, jstring text, jstring oldKey, jstring newKey)
{
    char *t = chars(env, text), *ok = chars(env, oldKey), *nk = chars(env, newKey);
    char *plain = NULL, *result = NULL;
    if (t != NULL && ok != NULL && nk != NULL) {
        plain = run(0, "KBSS", algor, encodeType, ok, t);
    }
    if (plain != NULL) {
        result = run(1, "KBSS", algor, encodeType, nk, plain);
    }
    free(t);
    free(ok);
    free(nk);
    free(plain);
    return answer(env, result);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_KbssEncrypt
  (JNIEnv *env, jobject self, jlong arAlgor, jstring enInfo, jstring key)
{
    return cipher(env, 1, "KBSS", arAlgor, 0, key, enInfo);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_kbssDecrypt
  (JNIEnv *env, jobject self, jlong arAlgor, jstring decrInfo, jstring key)
{
    return cipher(env, 0, "KBSS", arAlgor, 0, key, decrInfo);
}

/* With one key only, the text is encrypted again under the same key (a fresh IV). */
JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_KbssRecrypt
  (JNIEnv *env, jobject self, jlong arAlgor, jstring cipherText, jstring oldKey)
{
    return recrypt(env, arAlgor, 0, cipherText, oldKey, oldKey);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_KbssRecrypt1
  (JNIEnv *env, jobject self, jlong arAlgor, jstring cipherText, jstring oldKey, jstring newKey, jlong encodeType)
{
    return recrypt(env, arAlgor, encodeType, cipherText, oldKey, newKey);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_KbssEncrypt1
  (JNIEnv *env, jobject self, jlong arAlgor, jstring enInfo, jstring key, jlong encodeType)
{
    return cipher(env, 1, "KBSS", arAlgor, encodeType, key, enInfo);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_KbssDecrypt1
  (JNIEnv *env, jobject self, jlong arAlgor, jstring decrInfo, jstring key, jlong encodeType)
{
    return cipher(env, 0, "KBSS", arAlgor, encodeType, key, decrInfo);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_KbssComencrypt
  (JNIEnv *env, jobject self, jstring originalText, jstring key)
{
    return cipher(env, 1, "COMM", 0, 0, key, originalText);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_KbssComdecrypt
  (JNIEnv *env, jobject self, jstring cipherText, jstring key)
{
    return cipher(env, 0, "COMM", 0, 0, key, cipherText);
}

/* AES, RC5 (by algorithm) and UF calls carry no key: the algorithm or type number keys them. */
JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_AESEncrypt1
  (JNIEnv *env, jobject self, jlong arAlgor, jstring enInfo)
{
    return cipher(env, 1, "AES", arAlgor, 0, NULL, enInfo);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_AESDecrypt1
  (JNIEnv *env, jobject self, jlong arAlgor, jstring enInfo)
{
    return cipher(env, 0, "AES", arAlgor, 0, NULL, enInfo);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_RC5Encrypt1
  (JNIEnv *env, jobject self, jlong arAlgor, jstring enInfo)
{
    return cipher(env, 1, "RC5", arAlgor, 0, NULL, enInfo);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_RC5Decrypt1
  (JNIEnv *env, jobject self, jlong arAlgor, jstring decrInfo)
{
    return cipher(env, 0, "RC5", arAlgor, 0, NULL, decrInfo);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_RC5Encrypt
  (JNIEnv *env, jobject self, jstring key, jint encryptType, jstring enInfo)
{
    return cipher(env, 1, "RC5KEY", encryptType, 0, key, enInfo);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_RC5Decrypt
  (JNIEnv *env, jobject self, jstring key, jint encryptType, jstring randValue)
{
    return cipher(env, 0, "RC5KEY", encryptType, 0, key, randValue);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_UFCommEncrypt
  (JNIEnv *env, jobject self, jlong type, jstring originalText)
{
    return cipher(env, 1, "UF", type, 0, NULL, originalText);
}

JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_UFCommDecrypt
  (JNIEnv *env, jobject self, jlong type, jstring cipherText)
{
    return cipher(env, 0, "UF", type, 0, NULL, cipherText);
}

/* An 8-digit random number, 10000000 to 99999999, as EncryptJNI.randomNo gives. */
JNIEXPORT jstring JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_RandomNo
  (JNIEnv *env, jobject self)
{
    unsigned char r[4];
    char no[16] = "";
    if (enc_random(r, 4) == 0) {
        unsigned int n = r[0] | (unsigned int) r[1] << 8 | (unsigned int) r[2] << 16 | (unsigned int) r[3] << 24;
        snprintf(no, sizeof(no), "%u", 10000000u + n % 90000000u);
    }
    return (*env)->NewStringUTF(env, no);
}

/* KbssCheckOem is overloaded in Java, so both carry the long (signature) names. */
JNIEXPORT jint JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_KbssCheckOem__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2I_3I
  (JNIEnv *env, jobject self, jstring oemAppName, jstring oemProductCode, jstring oemKeyValue,
   jstring authCustName, jint nTradeDate, jintArray pDate)
{
    return OEM_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_fennovik_kcbp_util_EncryptJNI_KbssCheckOem__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2I_3II
  (JNIEnv *env, jobject self, jstring oemAppName, jstring oemProductCode, jstring oemKeyValue,
   jstring authCustName, jint nTradeDate, jintArray pDate, jint nPinCode)
{
    return OEM_REFUSED;
}
