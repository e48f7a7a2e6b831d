/*
 * Accepts a file only when its name ends with the configured suffix, so observers report changes
 * to one type of config file.
 */
package com.fennovik.kjdp.core.config.parser.support;

import java.io.File;
import java.io.FileFilter;

/**
 * 文件过滤器，只监听指定类型文件改动.
 */
public class ConfigFileFilter
	implements FileFilter {
	
	private String extName;
	
	public ConfigFileFilter(String extName) {
		this.extName = extName;
	}

	@Override
	public boolean accept(File file) {
		return file.getName().endsWith(extName);
	}
	
}
