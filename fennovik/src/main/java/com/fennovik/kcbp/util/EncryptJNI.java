/*
 * Gives Java access to native routines for encryption, decryption, random numbers and OEM licence
 * checks through JNI, and adds Java wrappers that guard inputs and fix some parameters. The static
 * block loads the platform's native libraries when the class is first initialized. This happens
 * before any instance can call a native method. Most public wrappers return an empty string for
 * empty text or keys without reaching native code. Otherwise they forward to a native method with
 * a fixed algorithm code or an encode/encrypt type of 1 or 2. The OEM wrappers pass through an
 * output array that the native check fills.
 */
package com.fennovik.kcbp.util;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.commons.utils.SystemUtils;
import com.fennovik.kjdp.jni.utils.JNIUtils;

import java.security.SecureRandom;

public class EncryptJNI {
	
	/**
	 * Used only by randomNo, which builds its number in Java rather than through the native
	 * RandomNo.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	static {
		// Windows takes the .dll names and every other system the lib-prefixed .so names; in both
		// branches encrypt is loaded before EncryptJNI.
		if (SystemUtils.isWindows()) {
			JNIUtils.loadJNI("encrypt.dll");
			JNIUtils.loadJNI("EncryptJNI.dll");
		} else {
			JNIUtils.loadJNI("libencrypt.so");
			JNIUtils.loadJNI("libEncryptJNI.so");
		}
	}
	
    /** 加密
     * 
     * @param arAlgor 密钥加密算法
     * @param enInfo 待加密信息
     * @param key 要使用的密钥
     * @return 加密后字串
     */
    public native String KbssEncrypt(long arAlgor, String enInfo, String key);
    
    /** 解密
     * 
     * @param arAlgor 密钥加密算法
     * @param decrInfo 待解密信息
     * @param key 要使用的密钥
     * @return 解密后字串
     */
    public native String kbssDecrypt(long arAlgor, String decrInfo, String key);
    
    public native String KbssRecrypt(long arAlgor, String cipherText, String oldKey);
    public native String KbssRecrypt1(long arAlgor, String cipherText, String oldKey, String newKey, long encodeType);
    public native String KbssEncrypt1(long arAlgor, String enInfo, String key, long encodeType);
    public native String KbssDecrypt1(long arAlgor, String decrInfo, String key, long encodeType);
    public native String KbssComencrypt(String originalText, String key);
    public native String KbssComdecrypt(String cipherText, String key);
    
    // AES加解密
    private native String AESEncrypt1(long arAlgor, String enInfo);
    private native String AESDecrypt1(long arAlgor, String enInfo);
    
    // RC5加解密
    public native String RC5Encrypt1(long arAlgor, String enInfo);
    public native String RC5Decrypt1(long arAlgor ,String decrInfo);
    
	// RC5加解密，encryptType 指定加密方式
    private native String RC5Encrypt(String key, int encryptType, String enInfo);
    private native String RC5Decrypt(String key, int encryptType, String randValue);

    // 统一帐户相关加解密方法
    public native String UFCommEncrypt(long type, String originalText);//加密
    public native String UFCommDecrypt(long type, String cipherText);//解密

    public native String RandomNo();//生成随机数

    /**
     * OEM校验
     * @param oemAppName 应用名称
     * @param oemProductCode 厂商产品编码
     * @param oemKeyValue OEM密文串
     * @param authCustName 授权客户名称
     * @param nTradeDate 交易日期
     * @param pDate 输出OEM到期时间或其它错误信息
     * @return 若为正数则表示OEM到期剩余天数，负数表示错误信息。
     */
    public native int KbssCheckOem(String oemAppName, String oemProductCode, String oemKeyValue, String authCustName, int nTradeDate, int[] pDate);
    public native int KbssCheckOem(String oemAppName, String oemProductCode, String oemKeyValue, String authCustName, int nTradeDate, int [] pDate, int nPinCode);
    
    /**
     * Uses encode type 1. The key comes first here but second in kbss_decrypt1/2, so the two
     * families do not share an argument order.
     */
    public String kbss_encrypt1(String key, String enInfo){
    	return kbss_encrypt(key, enInfo, 1);
    }
    
    public String kbss_encrypt2(String key, String enInfo){
    	return kbss_encrypt(key, enInfo, 2);
    }

    /**
     * Returns "" without a native call when StringUtils.isEmpty reports either argument empty. The
     * algorithm code is fixed at 32 and the text goes before the key. For example,
     * kbss_encrypt2("k", "abc") becomes KbssEncrypt1(32, "abc", "k", 2).
     */
    private String kbss_encrypt(String key, String enInfo, long encodeType){
    	if(StringUtils.isEmpty(key) || StringUtils.isEmpty(enInfo)){
            return "";
        }
        return KbssEncrypt1(32, enInfo, key, encodeType);
    }
    
    public String kbss_decrypt1(String decrInfo ,String key){
    	return kbss_decrypt(decrInfo, key, 1);
    }
    
    public String kbss_decrypt2(String decrInfo ,String key){
    	return kbss_decrypt(decrInfo, key, 2);
    }
    
    /**
     * Mirrors kbss_encrypt with the same empty-input short circuit, fixed algorithm 32 and the
     * encode type passed in by kbss_decrypt1 or kbss_decrypt2.
     */
    private String kbss_decrypt(String decrInfo ,String key, long encodeType){
        if(StringUtils.isEmpty(decrInfo) || StringUtils.isEmpty(key)){
            return "";
        }
        return KbssDecrypt1(32, decrInfo, key, encodeType);
    }
    
    /**
     * Only the text is checked; arAlgor and the native result are passed through unchanged.
     */
    public String AESEncrypt(long arAlgor, String enInfo){
        if(StringUtils.isEmpty(enInfo)){
            return "";
        }
        return AESEncrypt1(arAlgor ,enInfo);
    }
    public String AESDecrypt(long arAlgor, String enInfo){
        if(StringUtils.isEmpty(enInfo)){
            return "";
        }
        return AESDecrypt1(arAlgor ,enInfo);
    }
    
    /**
     * Overloads the native RC5Encrypt1(long, String) by its first parameter type. A String key
     * selects this wrapper and a long algorithm code selects the native method.
     */
    public String RC5Encrypt1(String key, String enInfo){
        return RC5Encrypt(key, enInfo, 1);
    }
    
	public String RC5Encrypt2(String key, String enInfo){
	    return RC5Encrypt(key, enInfo, 2);
	}

    /**
     * After the empty check, the arguments are reordered to (key, type, text). Because the int is
     * in the middle, overload resolution picks the native method rather than recursing into this
     * one.
     */
    private String RC5Encrypt(String key, String enInfo, int encryptType){
        if(StringUtils.isEmpty(key) || StringUtils.isEmpty(enInfo)){
            return "";
        }
        return RC5Encrypt(key, encryptType, enInfo);
    }
    public String RC5Decrypt1(String key, String randValue){
        return RC5Decrypt(key, randValue, 1);
    }
    
    public String RC5Decrypt2(String key, String randValue){
        return RC5Decrypt(key, randValue, 2);
    }
    
    /**
     * Uses the same guard and reordering as RC5Encrypt, with randValue as the ciphertext.
     */
    private String RC5Decrypt(String key, String randValue, int decryptType){
        if(StringUtils.isEmpty(key) || StringUtils.isEmpty(randValue)){
            return "";
        }
        return RC5Decrypt(key, decryptType, randValue);
    }

	/**
	 * OEMCheckUtil passes a one-element pDate. By the native declaration, pDate receives the
	 * expiry date or error detail, and a positive return is the remaining days while a negative
	 * one is an error.
	 */
	public int checkOEM(String oemAppName, String oemProductCode, String oemKeyValue, String authCustName, int nTradeDate, int[] pDate) {
		return KbssCheckOem(oemAppName, oemProductCode, oemKeyValue, authCustName, nTradeDate, pDate);
	}

	/**
	 * Runs the same check through the seven-argument native overload, which also takes a PIN code.
	 */
	public int checkOEMWithPIN(String oemAppName, String oemProductCode, String oemKeyValue, String authCustName, int nTradeDate, int[] pDate, int nPinCode) {
		return KbssCheckOem(oemAppName, oemProductCode, oemKeyValue, authCustName, nTradeDate, pDate, nPinCode);
	}

    /**
     * Draws a double in [10000000, 99999999) and formats it with no decimals, so the result is
     * eight digits. For example, nextDouble 0.25 gives 10000000 + 22499999.75 = 32499999.75, which
     * prints as "32500000".
     */
    public String randomNo() {
        return String.format("%8.0f", (1e7 + RANDOM.nextDouble() * (99999999 - 10000000)));
    }
	
}
