/*
 * Holds one pool's settings as raw strings. KcxpPool.setUpProperties parses timeout, maxPoolSize,
 * minPoolSize and delayTime with Integer.parseInt, so those must be numeric text there.
 * paramFomatter is read by KcxpPool.newKcxpDriver.
 */
package com.fennovik.kjdp.core.config.kcxp.model;

public class KcxpPoolProerties {
	private String timeout;
	private String minPoolSize;
	private String maxPoolSize;
	private String appedSize;
	private String delayTime;
	/**
	 * May stay null; KcxpPool only passes a formatter to new drivers when this is non-null.
	 */
	private String paramFomatter;

	public String getParamFomatter() {
		return paramFomatter;
	}

	public void setParamFomatter(String paramFomatter) {
		this.paramFomatter = paramFomatter;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public String getMinPoolSize() {
		return minPoolSize;
	}

	public void setMinPoolSize(String minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public String getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(String maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}

	public String getAppedSize() {
		return appedSize;
	}

	public void setAppedSize(String appedSize) {
		this.appedSize = appedSize;
	}

	public String getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(String delayTime) {
		this.delayTime = delayTime;
	}
}
