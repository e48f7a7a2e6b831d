/*
 * Encrypts UTF-8 text with DES into Base64 and back, through one shared instance. It uses ECB mode
 * with PKCS5 padding and no IV, so the same text and key always give the same ciphertext. Keys are
 * forced to 8 characters, and any exception is logged and turned into an empty string.
 */
package com.fennovik.kjdp.commons.crypto;

import com.fennovik.kjdp.commons.utils.LogUtils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * DES加密算法
 */
public class CryptoDES implements Crypto {

    private CryptoDES() {
    }

    private static Crypto instance = new CryptoDES();

    /**
     * 获取实例
     *
     * @return 实例
     */
    public static Crypto getInstance() {
        return instance;
    }

    private static final String DEFAULT_ENCRYPT_KEY = "DES_KEY_PLACEHOLDER";

    public static final String CIPHER_ALGORITHM_ECB = "DES/ECB/PKCS5Padding";
    public static final String SECRET_KEY_MODE = "DES";


    public String encrypt(String data) {
        return encrypt(data, DEFAULT_ENCRYPT_KEY);
    }


    public String encrypt(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_ECB);

            //处理key
            key = new StringBuilder(key + "^^^^^^^^").substring(0, 8);

            SecretKey secKey = new SecretKeySpec(key.getBytes("UTF-8"), SECRET_KEY_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, secKey);

            byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));

            return Base64.encodeBase64String(encrypted);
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

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_ECB);

            //处理key
            key = new StringBuilder(key + "^^^^^^^^").substring(0, 8);
            Key secKey = new SecretKeySpec(key.getBytes("UTF-8"), SECRET_KEY_MODE);
            cipher.init(Cipher.DECRYPT_MODE, secKey);

            byte[] decrypted = cipher.doFinal(Base64.decodeBase64(data.getBytes("UTF-8")));

            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return "";
    }

}
