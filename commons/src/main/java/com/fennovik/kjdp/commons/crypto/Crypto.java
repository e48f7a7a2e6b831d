package com.fennovik.kjdp.commons.crypto;

/**
 * 加解密接口
 *
 */
public interface Crypto {
    /**
     * 加密
     *
     * @param data 需要加密的内容
     * @return 加密之后的密文
     */
    public String encrypt(String data);

    /**
     * 加密
     *
     * @param data 需要加密的内容
     * @param key  加密密码
     * @return 加密之后的密文
     */
    public String encrypt(String data, String key);

    /**
     * 解密
     *
     * @param data 需要解密的内容
     * @return 解密后的明文
     */
    public String decrypt(String data);

    /**
     * 解密
     *
     * @param data 需要解密的内容
     * @param key  解密密码
     * @return 解密后的明文
     */
    public String decrypt(String data, String key);
}
