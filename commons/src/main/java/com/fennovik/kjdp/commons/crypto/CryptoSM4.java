/*
 * Encrypts and decrypts strings with SM4 in ECB mode with PKCS5 padding through the Bouncy Castle
 * provider, carrying ciphertext as Base64 text. One shared instance serves all callers, and the
 * one-argument methods use the default key. Each call builds a fresh Cipher keyed through
 * CryptoAES.ensureKey, and any failure is logged and returned as an empty string.
 */
package com.fennovik.kjdp.commons.crypto;

import com.fennovik.kjdp.commons.utils.LogUtils;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SM4(国密)加密算法
 */
public class CryptoSM4 implements Crypto {
    private CryptoSM4() {
    }

    private static Crypto instance = new CryptoSM4();

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static Crypto getInstance() {
        return instance;
    }

    /**
     * 加密默认秘钥
     */
    private static final String DEFAULT_ENCRYPT_KEY = "SM4_KEY_PLACEHOLDER";

    public static final String CIPHER_ALGORITHM_ECB = "SM4/ECB/PKCS5Padding";
    public static final String SECRET_KEY_MODE = "SM4";

    /**
     * Passed straight to Cipher.getInstance, so the provider need not be registered globally.
     */
    private static final Provider PROVIDER = new BouncyCastleProvider();

    public String encrypt(String data) {
        return encrypt(data, DEFAULT_ENCRYPT_KEY);
    }

    public String encrypt(String data, String key) {
        try {
            // On any exception the method returns "", so an empty result can also mean failure.
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeBase64String(cipher.doFinal(data.getBytes("UTF-8")));
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return "";
    }

    public String decrypt(String data) {
        return decrypt(data, DEFAULT_ENCRYPT_KEY);
    }

    public String decrypt(String data, String key) {
        try {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.decodeBase64(data.getBytes("UTF-8"))), "UTF-8");
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return "";
    }

    private static Cipher getCipher(int mode, String key) throws Exception {
        // A new Cipher per call, since a Cipher object holds state and should not be shared across
        // threads.
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_ECB, PROVIDER);
        // The key is first passed through CryptoAES.ensureKey, and its UTF-8 bytes become the SM4
        // key, so the accepted key length depends on that method.
        cipher.init(mode, new SecretKeySpec(CryptoAES.ensureKey(key).getBytes("UTF-8"), SECRET_KEY_MODE));
        return cipher;
    }
}
