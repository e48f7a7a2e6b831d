/*
 * Wraps a native storage-crypto library loaded through JNA and converts Java strings to byte
 * arrays and back. The library is loaded once in the static block from a path under the class path
 * and is shared by all instances. The encrypting and converting methods give the native call a
 * fixed-size output buffer with its length. They build the result from as many bytes as the call
 * returns, log any exception and then return the empty string. queryType and checkCipher have no
 * catch, so their exceptions reach the caller.
 */
package com.fennovik.kjdp.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.SystemUtils;

import java.io.File;

public class StorageCryptJNA implements Library  {

	private static StorageCryptLibrary library;

	static {
		String path;
		if(SystemUtils.isWindows()){
			// Windows uses the file name without the lib prefix. JNA receives the full path rather
			// than a bare library name.
			path = FileUtils.getClassPath() + File.separator + "KDStorageCrypt.dll"; // 没有lib前缀
		} else {
			path = FileUtils.getClassPath() + File.separator + "libKDStorageCrypt.so";
		}
		library = Native.loadLibrary(path, StorageCryptLibrary.class);
	}

    /**
     * Encodes the ciphertext with the platform default charset and ignores the native return code.
     * The result is the single byte the call writes into the one-byte buffer, decoded as a string.
     */
    public String queryType(String cipherText) {
		byte[] encryptType = new byte[1];
        byte[] bCipherText = cipherText.getBytes();
    	library.QueryType(encryptType, bCipherText, bCipherText.length);
    	return new String(encryptType);
    }

    /**
     * Only the plain text is encoded as UTF-8; the key uses the default charset.
     */
    public String encrypt(String originalText, String key) {
        String cipherText = "";
        try {
            // The ciphertext must fit in 256 bytes. A negative native return, declared by the
            // library as an error code, makes the String constructor throw, and the catch then
            // leaves the empty result.
            byte[] bCipherText = new byte[256];
            byte[] bOriginalText = originalText.getBytes("utf-8");
            byte[] bKey = key.getBytes();
            int len = library.GM_Encrypt(bCipherText, bCipherText.length, bOriginalText, bOriginalText.length, bKey, bKey.length);
            cipherText = new String(bCipherText, 0, len);
        } catch(Exception e) {
            LogUtils.error(e);
        }
        return cipherText;
    }

    /**
     * A native return of 0 means the two ciphertexts match under the key. Any other code,
     * including an error, yields false.
     */
    public boolean checkCipher(String cipherText1, String cipherText2, String key) {
        byte[] bCipherText1 = cipherText1.getBytes();
        byte[] bCipherText2 = cipherText2.getBytes();
        byte[] bKey = key.getBytes();
        int nRetCode = library.GM_CipherCheck(bCipherText1, bCipherText1.length, bCipherText2, bCipherText2.length, bKey, bKey.length);
        return nRetCode == 0 ? true : false;
    }
    
    /**
     * Follows the same pattern as encrypt, but with a 2048-byte buffer and the default charset for
     * the plain text too.
     */
    public String commonEncrypt(String originalText, String key) {
        String cipherText = "";
        try {
            byte[] bCipherText = new byte[2048];
            byte[] bOriginalText = originalText.getBytes();
            byte[] bKey = key.getBytes();
            int len = library.GM_CommEncrypt(bCipherText, bCipherText.length, bOriginalText, bOriginalText.length, bKey, bKey.length);
            cipherText = new String(bCipherText, 0, len);
        } catch(Exception e) {
            LogUtils.error(e);
        }
        return cipherText;
    }
    
    public String commDecrypt(String cipherText, String key) {
        String originalText = "";
        try {
            // Up to 2048 bytes of plain text can come back; they are decoded with the default
            // charset.
            byte[] bOriginalText = new byte[2048];
            byte[] bCipherText = cipherText.getBytes();
            byte[] bKey = key.getBytes();
            int len = library.GM_CommDecrypt(bOriginalText, bOriginalText.length, bCipherText, bCipherText.length, bKey, bKey.length);
            originalText = new String(bOriginalText, 0, len);
        } catch(Exception e) {
            LogUtils.error(e);
        }
        return originalText;
    }
    
    // 老密文转国密密文
    public String toGMCipher(String oldCipherText, String oldKey, int oldEncryptType, String key) {
        String cipherText = "";
        try {
            // The converted ciphertext must fit in 256 bytes. oldEncryptType names the algorithm
            // of the old ciphertext.
            byte[] bCipherText = new byte[256];
            byte[] bOldCipherText = oldCipherText.getBytes();
            byte[] bOldKey = oldKey.getBytes();
            byte[] bKey = key.getBytes();
            // The native call takes the new key before the old ciphertext and old key, so the
            // arguments are reordered here.
            int len = library.CipherToGMCipher(bCipherText, bCipherText.length, bKey, bKey.length, 
                                               bOldCipherText, bOldCipherText.length, bOldKey, bOldKey.length, oldEncryptType);
            cipherText = new String(bCipherText, 0, len);
        } catch(Exception e) {
            LogUtils.error(e);
        }
        return cipherText;
    }
}
