/*
 * Funnels file create, change and delete events from a commons-io observer into one abstract
 * onChange hook that subclasses implement; directory events stay the no-ops inherited from the
 * adaptor.
 */
package com.fennovik.kjdp.core.config.parser.support;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;

/**
 * 监听文件改变事件，调用解析器重新解析配置文件.
 */
public abstract class ConfigFileListener
	extends FileAlterationListenerAdaptor {

	@Override
	public void onFileCreate(File file) {
		onChange(file);
	}
	
	@Override
	public void onFileChange(File file) {
		onChange(file);
	}
	
	@Override
	public void onFileDelete(File file) {
		onChange(file);
	}
	
	public abstract void onChange(File file);

}
