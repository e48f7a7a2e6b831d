/*
 * Tests StorageCryptJNA. Ciphertexts are compared with checkCipher under a key rather than by
 * string equality. queryType tells national-standard ciphertexts ("Y") from old KBSS ones ("N").
 * toGMCipher converts an old ciphertext and returns an empty string when given the wrong old key.
 */
package com.fennovik.kjdp.jna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fennovik.kcbp.util.EncryptJNI;

public class StorageCryptJNATest {

    private final StorageCryptJNA crypt = new StorageCryptJNA();

    /**
     * 国密密文：类型为"Y"，同一明文同一密钥比对成功，明文或密钥不同则失败。
     */
    @Test
    public void gmEncryptAndCheck() {
        String cipher = crypt.encrypt("密码", "key");
        assertEquals("Y", crypt.queryType(cipher));
        // Two encryptions of the same text under the same key compare as matching.
        assertTrue(crypt.checkCipher(cipher, crypt.encrypt("密码", "key"), "key"));
        assertFalse(crypt.checkCipher(cipher, crypt.encrypt("other", "key"), "key"));
        // A wrong key fails the comparison even for identical ciphertexts.
        assertFalse(crypt.checkCipher(cipher, cipher, "bad"));
    }

    @Test
    public void commonEncryptDecrypt() {
        String cipher = crypt.commonEncrypt("数据", "key");
        assertEquals("数据", crypt.commDecrypt(cipher, "key"));
        assertEquals("", crypt.commDecrypt(cipher, "bad"));
    }

    /**
     * 老密文（KBSS）类型为"N"，转为国密密文后与同一明文的国密密文比对一致。
     */
    @Test
    public void oldCipherToGMCipher() {
        String old = new EncryptJNI().KbssEncrypt(32, "pwd", "oldKey");
        assertEquals("N", crypt.queryType(old));
        String cipher = crypt.toGMCipher(old, "oldKey", 32, "key");
        assertEquals("Y", crypt.queryType(cipher));
        assertTrue(crypt.checkCipher(cipher, crypt.encrypt("pwd", "key"), "key"));
        assertEquals("", crypt.toGMCipher(old, "wrong", 32, "key"));
    }
}
