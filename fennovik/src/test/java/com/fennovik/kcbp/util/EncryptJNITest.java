/*
 * Round-trip tests for the native EncryptJNI ciphers: each decrypt must undo its encrypt with the
 * same key, and a wrong key yields an empty string rather than an exception. Recrypt must produce
 * a new ciphertext that still decrypts, and the key-moving variant must leave only the new key
 * working.
 */
package com.fennovik.kcbp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EncryptJNITest {

    private final EncryptJNI jni = new EncryptJNI();

    /**
     * KBSS 加解密往返；重加密后旧密文换新，换钥后只有新密钥能解。
     */
    @Test
    public void kbssEncryptDecryptRecrypt() {
        // Argument order differs: kbss_encrypt1 takes the key then the text, while kbss_decrypt1
        // takes the ciphertext then the key.
        String cipher = jni.kbss_encrypt1("key1", "密码123");
        assertNotEquals("密码123", cipher);
        assertEquals("密码123", jni.kbss_decrypt1(cipher, "key1"));
        assertEquals("", jni.kbss_decrypt1(cipher, "key2"));

        String old = jni.KbssEncrypt(32, "pwd", "old");
        assertEquals("pwd", jni.kbssDecrypt(32, old, "old"));
        String again = jni.KbssRecrypt(32, old, "old");
        assertNotEquals(old, again);
        assertEquals("pwd", jni.kbssDecrypt(32, again, "old"));

        String moved = jni.KbssRecrypt1(32, jni.KbssEncrypt1(32, "pwd", "old", 2), "old", "new", 2);
        assertEquals("pwd", jni.KbssDecrypt1(32, moved, "new", 2));
        assertEquals("", jni.KbssDecrypt1(32, moved, "old", 2));
    }

    /**
     * AES、RC5、统一帐户与通用加解密往返。
     */
    @Test
    public void ciphersRoundTrip() {
        String text = "abc中文";
        assertEquals(text, jni.AESDecrypt(1, jni.AESEncrypt(1, text)));
        assertEquals(text, jni.RC5Decrypt1(1L, jni.RC5Encrypt1(1L, text)));
        assertEquals(text, jni.RC5Decrypt1("k", jni.RC5Encrypt1("k", text)));
        assertEquals(text, jni.RC5Decrypt2("k", jni.RC5Encrypt2("k", text)));
        assertEquals(text, jni.UFCommDecrypt(1, jni.UFCommEncrypt(1, text)));
        String cipher = jni.KbssComencrypt(text, "k");
        assertEquals(text, jni.KbssComdecrypt(cipher, "k"));
        assertEquals("", jni.KbssComdecrypt(cipher, "x"));
    }

    @Test
    public void randomNo() {
        String no = jni.RandomNo();
        // The number must have eight digits with a non-zero first digit, and a second call must
        // return a different value.
        assertTrue(no, no.matches("[1-9]\\d{7}"));
        assertNotEquals(no, jni.RandomNo());
    }
}
