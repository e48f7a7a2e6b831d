/*
 * Watches a folder tree for changes to files with one name suffix, starting a separate commons-io
 * monitor and observer for the folder and for each subfolder. Listeners must be added before
 * start, because start registers only the listeners held at that moment with every observer it
 * creates.
 */
package com.fennovik.kjdp.core.config.parser.support;

import com.fennovik.kjdp.commons.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

/**
 * apache-common提供的文件监听实现.
 */
public class FileMonitor {
	
	private File dir;
	private String fileType;
	private int interval;
	private List<ConfigFileListener> listeners = new ArrayList<ConfigFileListener>();
	
	public FileMonitor(File dir, String fileType, int interval) {
		this.dir = dir;
		this.fileType = fileType;
		this.interval = interval;
	}

	public void addListener(ConfigFileListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * 监听器启动.
	 */
	public void start() {
		start(dir);
	}
	
	/**
	 * 监听器启动.
	 */
	private void start(File dir) {
		// A missing folder gets no monitor, and start returns without error; the path is not
		// checked again later.
		if (!dir.exists()) { // 监听的路径可能不存在
			return;
		}
		
		FileAlterationMonitor monitor = new FileAlterationMonitor(interval);
		FileAlterationObserver observer = new FileAlterationObserver(dir, new ConfigFileFilter(fileType));
		
		for (ConfigFileListener listener : listeners) {
			observer.addListener(listener);
		}
		
		monitor.addObserver(observer);
		
		try {
			monitor.start();
		} catch (Exception ex) {
			LogUtils.error(ex);
			throw new RuntimeException("文件监听器启动异常.");
		}
		
		// 递归子文件夹
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				start(file);
			}
		}
	}
	
}
