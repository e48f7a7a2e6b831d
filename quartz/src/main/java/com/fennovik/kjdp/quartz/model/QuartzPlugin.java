package com.fennovik.kjdp.quartz.model;

/**
 * 定时任务插件模型.
 */
public class QuartzPlugin {
	
	//插件名称
	private String name;
	
	//插件类名
	private String klass;
	
	/**
	 * @param name
	 * @param klass
	 */
	public QuartzPlugin(String name, String klass) {
		// name becomes the segment in org.quartz.plugin.<name>.class, and klass is the plugin's
		// class name.
		this.name = name;
		this.klass = klass;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the klass
	 */
	public String getKlass() {
		return klass;
	}

}
