package com.fennovik.kjdp.jna;

import com.sun.jna.Library;

/**
 * JNA binds each method by name to the exported C function, so names must match the C declarations
 * exactly. Each byte[] is passed as a char* buffer, and the int after it is its length. Output
 * buffers are allocated by the caller, with the int after them as capacity. A positive return is
 * the byte count written; a negative return is an error code. The one exception is GM_CipherCheck,
 * where 0 means the two ciphertexts match.
 */
public interface StorageCryptLibrary extends Library {
	
	/*
	 * 函数声明　：　int QueryType(char * EncryptType, char * CipherBuff, int CipherLen)
	 * 函数功能　：　获取加密方式 
	 * 传入参数　：　CipherBuff[IN]    密文 
	 * 			   CipherLen[IN]    密文长度 
	 * 传出参数　：　EncryptType[OUT] 　加密方式
	 * 			   返回值为0表示为国密加密“Y”，返回值非0表示为非国密加密“N”。 
	 */
	public int QueryType(byte[] encryptType, byte[] cipherText, int cipherTextLength);

	/*
	 * 函数声明　：　int GM_CommEncrypt (char * pcCiperText, int iCipherLen, char * pcOriData, int iOriDataLen, char * pcKey, int iKeyLen) 
	 * 函数功能　：　通用国密密文加密 
	 * 传入参数　：　pcOriData[IN]  加密源 
	 * 			   iOriDataLen[IN]  加密源长度ㄥ 
	 * 			   pcKey[IN]        密钥 
	 * 			   iKeyLen[IN]      密钥长度 
	 * 传出参数　：　char *pcCiperText[OUT]  密文 
	 * 			   int iCipherLen[OUT]  密文长度 
	 * 返    回    值　：目前内部未命名错误码定义，大于0为有效密文，小于0为错误码 
	 */
	public int GM_CommEncrypt(byte[] cipherText, int cipherTextLength, byte[] originalText, int originalTextLength, byte[] key, int keyLength);

	/*
	 * 函数声明　：　int GM_CommDecrypt (char * pcOriData, int iOriDataLen, char * pcCiperText, int iCipherLen, char * pcKey, int iKeyLen) 
	 * 函数功能　：　通用国密密文解密
	 * 传入参数　：　pcCiperText[IN]      密文 
	 * 			   iCipherLen[IN]        密文长度 
	 * 			   pcKey[IN]             密钥 
	 * 			   iKeyLen[IN]           密钥长度 
	 * 传出参数　：　pcOriData[OUT]       加密源 
	 * 			   int iOriDataLen[OUT]  加密源长度
	 * 返    回    值　：目前内部未命名错误码定义，大于0为有效密文长度，小于0为错误码
	 */
	public int GM_CommDecrypt(byte[] originalText, int originalTextLength, byte[] cipherText, int cipherTextLength, byte[] key, int keyLength);

	/*
	 * 函数声明　：　int GM_Encrypt (char * pcCipherText, int iBuffLen int iCipherLen, char * pcOriData, int iOriDataLen, char * pcKey, int iKeyLen) 
	 * 函数功能　：　国密密文加密 
	 * 传入参数　：　pcOriData[IN]  加密源 
	 * 			   iOriDataLen[IN]  加密源长度ㄥ
	 * 			   pcKey[IN]       密钥 
	 * 			   iKeyLen[IN]      密钥长度 
	 * 传出参数　：　char *pcCipherText[OUT]  密文
	 * 			   int iCipherLen[OUT]  密文长度 
	 * 返    回    值　：目前内部未命名错误码定义，大于0为有效密文，小于0为错误码 
	 */
	public int GM_Encrypt(byte[] cipherText, int cipherTextLength, byte[] originalText, int originalTextLength, byte[] key, int keyLength);

	/*
	 * 函数声明　：　int GM_CipherCheck (char * pcCipherText1, int iCipherLen1, char * pcCipherText2, int iCipherLen2, char * pcKey, int iKeyLen)
	 * 函数功能　：　国密密文比对
	 * 传入参数　：　pcCipherText1[IN]  密文1
	 * 			   iCipherLen1[IN]   密文1长度
	 * 			   pcCipherText2[IN]  密文2
	 * 			   iCipherLen2[IN]   密文2长度
	 * 			   pcKey[IN]        密钥
	 * 			   iKeyLen[IN]       密钥长度
	 * 传出参数　：　无
	 * 返    回    值　：返回0 为密文比对成功，密文相同，其他为密文比对失败，密文不同。
	 */
	public int GM_CipherCheck(byte[] cipherText1, int cipherText1Length, byte[] cipherText2, int cipherText2Length, byte[] key, int keyLength);
	
	/*
	 * 函数声明　：　int CipherToGMCipher (char *pcGMCipher, int iGMCipherBuffLen, char * pcKey, int iKeyLen, 
	 *               char * pcOldCipherText, int iOldCipherLen, char * pcOldKey, int iOldKeyLen, int iOldType);
	 * 函数功能　：　密文转国密密文
	 * 传入参数　：　pcKey[IN]        明文密钥串，待加密用 
	 * 			     iKeyLen[IN]      明文密钥串长度 
	 * 			     pcOldCipherText[IN]   老密文
     *             iOldCipherLen[IN] 老密文长度
     *             pcOldKey[IN]  待转密文密钥
     *             iOldKeyLen[IN]  待转密文密钥长度
	 *             iOldType[IN] 老密文加密算法
	 * 传出参数　：　char *pcGMCipher[OUT]  密文
	 * 			     int iGMCipherBuffLen[IN]  密文缓存长度
	 *             iGMCipherBuffLen[OUT]  密文长度
	 * 返    回    值　：现内部未命名密文转换错误码, 小于0 转换失败
	 */
	public int CipherToGMCipher(byte[] cipherText, int cipherTextLength, byte[] key, int keyLength, 
	                             byte[] oldCipherText, int oldCipherTextLength, byte[] oldKey, int oldKeyLength, int oldEncryptType);
}
