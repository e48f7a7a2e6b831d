/*
 * Encrypts UTF-8 text with AES into Base64 and back, through one shared instance. Both directions
 * normalise the key to 16 ASCII characters with ensureKey and use those 16 bytes as both key and
 * IV. Any exception, including one from a null key or null data, is logged and turned into an
 * empty string.
 */
package com.fennovik.kjdp.commons.crypto;

import com.fennovik.kjdp.commons.utils.LogUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES加密算法
 *
 */
public class CryptoAES implements Crypto {
    private CryptoAES() {
    }

    private static Crypto instance = new CryptoAES();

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
    private static final String DEFAULT_ENCRYPT_KEY = "AES_KEY_PLACEHOLDER";


    /**
     * Despite the constant name, this selects CBC mode with ISO 10126 padding, whose random pad
     * bytes make repeated encryptions of the same text differ.
     */
    public static final String CIPHER_ALGORITHM_ECB ="AES/CBC/ISO10126Padding";
    public static final String SECRET_KEY_MODE ="AES";

    /**
     * 使用默认key 加密数据
     *
     * @param data 加密数据
     * @return 加密后数据(Base64编码)
     */
    public String encrypt(String data) {

        return encrypt(data, DEFAULT_ENCRYPT_KEY);
    }


    /**
     * 加密
     *
     * @param data 要加密的内容
     * @param key  加密密码
     * @return 加密之后的密文
     */
    public String encrypt(String data, String key) {
        try {
            key = ensureKey(key);
            // ensureKey leaves only ASCII characters, so this is always 16 bytes, which AES uses
            // as a 128-bit key.
            byte[] keyData = key.getBytes("UTF-8");

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_ECB);
            SecretKeySpec keySpec = new SecretKeySpec(keyData, SECRET_KEY_MODE);
            // The IV reuses the key bytes, so decrypt must derive it the same way.
            IvParameterSpec iv = new IvParameterSpec(keyData);

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);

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

    /**
     * 解密
     *
     * @param data 密文
     * @param key  密码
     * @return 解密内容
     */
    public String decrypt(String data, String key) {
        try {
            key = ensureKey(key);
            //设置key
            byte[] keyData = key.getBytes("UTF-8");

            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_ECB);
            SecretKeySpec keySpec = new SecretKeySpec(keyData, SECRET_KEY_MODE);

            IvParameterSpec iv = new IvParameterSpec(keyData);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);

            // The input is Base64-decoded before decryption; a padding failure ends in the catch
            // and yields an empty string.
            byte[] decrypted = cipher.doFinal(Base64.decodeBase64(data.getBytes("UTF-8")));

            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            LogUtils.error(e);
        }
        return "";
    }

    /**
     * 补足和截取key位数
     *
     * @param key 秘钥
     * @return 16位秘钥
     */
    static String ensureKey(String key) {
        //处理中文
        String tmpKey = key.replaceAll("[^\\x00-\\x7f]", "00");
        // Each non-ASCII UTF-16 char was replaced by "00", so "密钥ab" becomes "0000ab", 6 chars
        // long.
        int len = tmpKey.length();

        if (len == 16) {
            return tmpKey;
        } else if (len > 16) {
            return tmpKey.substring(0, 16);
        } else {
            // Short keys are left-padded with '0': "abc" becomes thirteen zeros followed by "abc";
            // longer keys keep only their first 16 chars.
            for (int i = 0; i < 16 - len; i++) {
                tmpKey = "0" + tmpKey;
            }

            return tmpKey;
        }
    }
}
