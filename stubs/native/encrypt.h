/*
 * Stand-in for the vendor's libencrypt (encrypt.h): the cipher core that libEncryptJNI and
 * libKDStorageCrypt call. The vendor library cannot be had; this one is written from the
 * callers in fennovik (EncryptJNI, StorageCryptLibrary) and is not compatible with the
 * vendor's cipher texts.
 */
#ifndef KJDP_STUB_ENCRYPT_H
#define KJDP_STUB_ENCRYPT_H

/*
 * Encrypts in[0..inLen) under the key made of label, the numbers a and b and key[0..keyLen).
 * Writes the cipher text (upper-case hex of 8 random IV bytes and the RC5-CBC blocks) to out,
 * returns its length, or -1 if outCap is too small or no random bytes can be read.
 */
int enc_encrypt(const char *label, long a, long b, const char *key, int keyLen,
                const char *in, int inLen, char *out, int outCap);

/*
 * Reverses enc_encrypt with the same label, numbers and key. Returns the length of the plain
 * text written to out, or -1 for a malformed cipher text, a wrong key or a short buffer.
 */
int enc_decrypt(const char *label, long a, long b, const char *key, int keyLen,
                const char *in, int inLen, char *out, int outCap);

/* Room enc_encrypt needs for inLen bytes of plain text. */
int enc_cipher_len(int inLen);

/* Fills buf with len bytes from /dev/urandom; returns 0, or -1 if it cannot. */
int enc_random(unsigned char *buf, int len);

#endif
