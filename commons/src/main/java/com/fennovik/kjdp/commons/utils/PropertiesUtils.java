/*
 * Loads UTF-8 properties files and turns maps into Properties. Loading also requires every key to
 * start with a prefix derived from the file's name, and throws if any key does not.
 */
package com.fennovik.kjdp.commons.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

/**
 * 
 * 描述: 帮助类, 帮助实现一些Properties配置项的操作.
 */
public class PropertiesUtils {

	private PropertiesUtils() {
		// 工具类不允许实例化.
	}

	/**
	 * 属性扩展名, 用户默认的配置文件扩展名.
	 */
	public static final String PROPERTIES_EXT_NAME = "properties";

	/**
	 * 加载默认的配置文件. 根据具体的路径, 来加载文件
	 * 
	 * @param absPath
	 * @return
	 * @throws IOException
	 */
	public static Properties load(String absPath) throws IOException {
		return load(new File(absPath));
	}

	/**
	 * 加载默认的配置文件. 根据文件对象, 来加载文件.
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public static Properties load(File file) throws IOException {
		Properties prop = new Properties();
		// The reader and stream are closed in the finally block so a parse error does not leak the
		// file handle; the prefix check runs only after a full load.
		FileInputStream fis = new FileInputStream(file);
		Reader reader = new InputStreamReader(fis, "UTF-8");
		try {
			prop.load(reader);
		} finally {
			reader.close();
			fis.close();
		}

		/*
		 * 检查配置项的前缀是否为配置文件名.
		 */
		final String fileName = file.getName();
		final String prefix = FileUtils.getFileName(fileName);

		final Enumeration names = prop.propertyNames();
		while (names.hasMoreElements()) {
			final String name = ObjectUtils.toString(names.nextElement());
			// This is a plain startsWith check: with a prefix "db", both "db.url" and "dbUrl"
			// pass, but "url" throws.
			if (!name.startsWith(prefix)) {
				throw new RuntimeException(StringUtils.format("加载配置文件发生了错误,[{}]中的配置项[{}]前缀必须是[{}].", fileName, name, prefix));
			}
		}
		return prop;
	}

	/**
	 * 将Map类型转换为Properties类型.
	 * 
	 * @param map
	 * @return
	 */
	public static Properties asProperties(Map<String, Object> map) {
		Properties prop = new Properties();
		// Null values become empty strings through ObjectUtils.toString, because Properties cannot
		// hold null.
		for (String key : map.keySet()) {
			prop.setProperty(key, ObjectUtils.toString(map.get(key)));
		}
		return prop;
	}

}
