/*
 * Loads a native library from a named file, and throws a RuntimeException with the name before
 * System.load if the file is missing.
 */
package com.fennovik.kjdp.jni.utils;

import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;

import java.io.File;

public class JNIUtils {
	
	private JNIUtils() {
	}
	
	public static void loadJNI(String fileName) {
		File file = FileUtils.getFile(fileName);
		if (!file.exists()) {
			throw new RuntimeException(
					StringUtils.format("文件[{}]不存在.", fileName));
		}
		// System.load needs an absolute path, and a relative one raises UnsatisfiedLinkError.
		System.load(file.toString());
	}
}
