/*
 * Static entry points that encrypt and decrypt strings through one shared CryptoSM4 instance. Each
 * method first validates its arguments with ParamUtils.checkNotEmpty, so an empty text or key is
 * rejected before it reaches the cipher.
 */
package com.fennovik.kjdp.commons.utils;

import com.fennovik.kjdp.commons.crypto.Crypto;
import com.fennovik.kjdp.commons.crypto.CryptoSM4;

public class CryptoUtils {
	
	private static final Crypto cryptoSM4 = CryptoSM4.getInstance();
	
	private CryptoUtils(){};
	
	private static void checkArg(String str){
		ParamUtils.checkNotEmpty(str);
	}
	private static void checkArg(String str,String key){
		ParamUtils.checkNotEmpty(str);
		// The key gets its own message so an empty key can be told apart from empty text.
		ParamUtils.checkNotEmpty(key, "密钥不能为空");
	}
	
	public static String encrypt(String str){
		checkArg(str);
		return cryptoSM4.encrypt(str);
	}
	
	public static String encrypt(String str,String key) {
		checkArg(str,key);
		return 	cryptoSM4.encrypt(str, key);
	}
	
	public static String decrypt(String str){
		checkArg(str);
		return cryptoSM4.decrypt(str);
	}
	
	public static String decrypt(String str,String key) {
		checkArg(str,key);
		return 	cryptoSM4.decrypt(str,key);
	}

}
