/*
 * Loads every .properties file under the conf directory into Spring's placeholder mechanism, then
 * copies the final merged values into a static map that the static getters read. loadProperties
 * must run before Spring calls processProperties, because it sets the start time and the
 * properties array that processing uses. While loading, each file's listed keys are decrypted in
 * memory. Values wrapped in encrypt(...) are kept as plain text in memory, and the file is
 * rewritten with their encrypted form.
 */
package com.fennovik.kjdp.core.config;

import com.fennovik.kjdp.commons.crypto.Crypto;
import com.fennovik.kjdp.commons.crypto.CryptoAES;
import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.PropertiesUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * properties管理器
 */
public final class PropertyConfigurer extends PropertyPlaceholderConfigurer {

	/** 存储properties配置 */
	private static Map<String, String> ctxPropertiesMap = new ConcurrentHashMap<String, String>();
	/** 加密模式,配置示例:key=encrypt(明文值) */
	private static Pattern ENCRYPT_PATTERN = Pattern.compile("([\\S\\s]*)encrypt\\((\\S+)\\)");
	/** properties文件存放根路径 */
	private static final String CONF_DIR = "conf";
	/** 解密器(默认使用AES) */
	private Crypto crypto = CryptoAES.getInstance();
	/** 加载开始时间 */
	private long startTime;

	public void setCrypto(Crypto crypto) {
		this.crypto = crypto;
	}

	/**
	 * If no .properties files are found, the properties array is never set, so processProperties
	 * later receives none of these files' values.
	 */
	@SuppressWarnings("deprecation")
	public void loadProperties() throws IOException {
		startTime = DateUtils.now();
		LogUtils.info("开始加载properties配置.");
		// 取出所有扩展配置文件,properties后缀为扩展配置
		File[] files = FileUtils.getChildFiles(FileUtils.getFile(CONF_DIR), "properties");
		if (ArrayUtils.isEmpty(files)) {
			LogUtils.info("properties配置加载完成,没有获取到配置文件.");
			return;
		}

		// 加载所有配置
		List<Properties> propList = new ArrayList<Properties>();
		for (File file : files) {
			Properties prop = PropertiesUtils.load(file);
			handleProperties(file, prop);
			propList.add(prop);
			LogUtils.info("{} 已加载.", file.getName());
		}
		super.setPropertiesArray(propList.toArray(new Properties[0]));
	}

	/**
	 * 解密配置项,并将encrypt()标记的明文加密后回写到配置文件
	 */
	@SuppressWarnings("javadoc")
	private void handleProperties(File file, Properties prop) throws IOException {
		// The prefix is the file name with the word "properties" removed, e.g. jdbc.properties
		// gives "jdbc.". That file's list is then read from jdbc.decryptKeys, and a listed name
		// such as password is looked up as jdbc.password.
		String prefix = file.getName().replace("properties", "");
		String decryptKeys = prop.getProperty(prefix + "decryptKeys");
		// Files without a decryptKeys entry are left exactly as loaded.
		if (StringUtils.isEmpty(decryptKeys)) {
			return;
		}

		// 需要加密回写的配置项
		Map<String, Boolean> encMap = new HashMap<String, Boolean>();
		// 待解密key
		String decryptKey = null;
		// 待解密值
		String confVal = null;
		// 为了和配置文件的key区分提示,在每个key前拼固定前缀
		for (String tmpKey : decryptKeys.split(",")) {
			decryptKey = prefix + tmpKey;
			confVal = prop.getProperty(decryptKey);
			// 没有配置
			if (StringUtils.isEmpty(confVal)) {
				continue;
			}
			// 待加密回写的值
			Matcher matcher = ENCRYPT_PATTERN.matcher(confVal);
			// A whole value of the form encrypt(secret) marks plain text waiting to be encrypted:
			// memory keeps secret as it is, and the key is remembered for the file rewrite. Any
			// other value is treated as ciphertext and replaced by its decryption.
			if (matcher.matches()) {
				String matchValue = matcher.group(2);
				prop.setProperty(decryptKey, matchValue);
				encMap.put(decryptKey, true);
			} else {
				// 替换为解密后的值
				prop.setProperty(decryptKey, crypto.decrypt(confVal));
			}
		}
		// 没有需要加密回写的配置项
		if (encMap.isEmpty()) {
			return;
		}

		// 回写加密后的配置项
		BufferedReader bReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		// 重新组织整个配置文件内容
		StringBuffer buf = new StringBuffer();
		// 读取到的每行【原始】内容
		String line = null;
		// This is a rewrite pass over the raw file text. Only lines that match the pattern and
		// whose key was marked above are changed, so comments, ordering and other entries survive.
		while (null != (line = bReader.readLine())) {
			Matcher matcher = ENCRYPT_PATTERN.matcher(line);
			if (matcher.matches()) {
				// key
				String tmpKey = StringUtils.trim(matcher.group(1));
				String key = StringUtils.trim(tmpKey.substring(0, tmpKey.length() - 1));
				// Keys written as encrypt(...) in the file but absent from decryptKeys keep their
				// text untouched.
				if (Boolean.TRUE.equals(encMap.get(key))) {
					// 回写加密的值
					buf.append(line.replaceAll(ENCRYPT_PATTERN.pattern(), "$1" + crypto.encrypt(matcher.group(2))));
				} else {
					// 保持不变
					buf.append(line);
				}
			} else {
				// 保持不变
				buf.append(line);
			}
			// 拼换行符
			buf.append("\r\n");
		}
		bReader.close();

		/* 输出到配置文件 */
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
		// The file is overwritten in full, with every line ending in CRLF whatever the original
		// line endings were.
		out.write(buf.toString());
		out.flush();
		out.close();
	}

	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactoryToProcess, Properties props)
			throws BeansException {
		// After Spring has resolved placeholders, every final property is also copied into the
		// static map that all static getters read; before this runs, they find nothing.
		super.processProperties(beanFactoryToProcess, props);

		for (Enumeration names = props.propertyNames(); names.hasMoreElements();) {
			String name = ObjectUtils.toString(names.nextElement());
			ctxPropertiesMap.put(name, props.getProperty(name));
		}

		// The elapsed time counts from loadProperties, which set startTime.
		LogUtils.info("properties配置加载完成,共加载[{}]项配置,耗时:{}ms.", ctxPropertiesMap.size(), (DateUtils.now() - startTime));
	}

	@SuppressWarnings("javadoc")
	public static Map<String, String> getConfigs(String prefix) {
		// Returns a new map of every loaded key that starts with the prefix; an empty prefix
		// matches all keys.
		Map<String, String> tmpMap = new HashMap<String, String>();
		for (String key : ctxPropertiesMap.keySet()) {
			if (key.startsWith(prefix)) {
				tmpMap.put(key, getString(key));
			}
		}
		return tmpMap;
	}

	/**
	 * 取指定字符串
	 * @param key key
	 * @return 返回指定字符串
	 */
	public static String getString(String key) {
		return getString(key, "");
	}

	@SuppressWarnings("javadoc")
	public static String getString(String key, String defVal) {
		// Both a missing key and an empty value fall back to the default.
		String v = ctxPropertiesMap.get(key);
		/* 没有配置值 */
		if (StringUtils.isEmpty(v)) {
            return defVal;
        }
		return v;
	}

	/**
	 * 取指定的int值
	 * @param key key
	 * @return 返回整型值
	 */
	public static int getInt(String key) {
		// A missing or empty key yields "" here, so parseInt throws NumberFormatException; the
		// overload with a default avoids this.
		return Integer.parseInt(getString(key));
	}

	/**
	 * 取指定的int值
	 * @param key key
	 * @param defVal 默认值
	 * @return 返回整型值
	 */
	public static int getInt(String key, int defVal) {
		String v = getString(key);
		if (StringUtils.isEmpty(v)) {
			return defVal;
		}
		// A value that is present but not numeric still throws NumberFormatException.
		return Integer.parseInt(v);
	}

	/**
	 * 获取指定值的分隔数组
	 * @param key key
	 * @return 返回分隔数组
	 */
	public static String[] getStringArray(String key) {
		String value = getString(key);
		if (!StringUtils.isEmpty(value)) {
			// Parts are not trimmed, so "a, b" yields "a" and " b".
			return value.split(",");
		}
		return new String[0];
	}

	/**
	 * 取指定的boolean值
	 * @param key key
	 * @return 返回boolean值
	 */
	public static boolean getBoolean(String key) {
		// Only a value equal to "true", ignoring case, gives true; missing keys give false.
		return Boolean.valueOf(getString(key));
	}

	/**
	 * 取指定的boolean值
	 * @param key key
	 * @param defVal 默认值
	 * @return 返回boolean值
	 */
	public static boolean getBoolean(String key, boolean defVal) {
		String value = getString(key);
		if (StringUtils.isEmpty(value)) {
			return defVal;
		}
		return Boolean.valueOf(value);
	}
}
