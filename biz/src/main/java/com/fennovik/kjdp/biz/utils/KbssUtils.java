/*
 * Encrypts operator codes through the native EncryptJNI library, sharing one instance created when
 * the class loads. Both methods pass the operator code as the first argument, with either the code
 * itself or a fresh random number as the second.
 */
package com.fennovik.kjdp.biz.utils;

import com.fennovik.kcbp.util.EncryptJNI;

/**
 * KBSS柜员工具: 柜员代码加密与会话票据, 由KBSS本地加密库(EncryptJNI)完成, 密钥为柜员代码.
 * 本地库(libencrypt.so, libEncryptJNI.so)须在程序根目录或classes目录下.
 */
public class KbssUtils {

	private static final EncryptJNI ENCRYPT_JNI = new EncryptJNI();

	private KbssUtils() {
	}

	/**
	 * 加密柜员代码
	 */
	public static String encryptOpCode(String opCode) {
		return ENCRYPT_JNI.kbss_encrypt1(opCode, opCode);
	}

	/**
	 * 生成柜员会话票据: 随机数以柜员代码加密
	 */
	public static String makeTicket(String opCode) {
		return ENCRYPT_JNI.kbss_encrypt1(opCode, ENCRYPT_JNI.RandomNo());
	}
}
