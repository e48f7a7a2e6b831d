/*
 * Holds the per-application settings the container works with: an identifier, file locations, a
 * class loader, an optional Spring XML context, a request-processing callback and a string-keyed
 * map of listeners. It is a plain mutable holder with no checks. Each getter returns the field as
 * it was last set, and null for anything never set.
 */
package com.fennovik.kjdp.container.model;

import com.fennovik.kjdp.container.listener.BaseEventListener;
import com.fennovik.kjdp.container.listener.NotifyProcessHandler;

import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 描述一个应用:
 * 1. 自己的classloader(jar包路径+java类), 传递的classloader
 * 2. 所使用的请求转发
 * 3. 所使用的处理器
 * 4. 所使用的事件
 *
 */
public class Application {
	//应用id
	private String appId;
	//应用路径
	private String appPath;
	//应用类所在目录
	private String classPath;
	//应用jar包所在路径
	private String jarPath;
	//应用类加载器
	private ClassLoader classLoader;
	//spring应用配置文件
	private String appConfigPath;
	//应用的spring上下文
	private ClassPathXmlApplicationContext appSpringContext;
	//请求处理通知回调
	private NotifyProcessHandler notifyProcessHandler;
	//application注册到容器中的事件
	private Map<String, BaseEventListener> listeners;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppPath() {
		return appPath;
	}

	public void setAppPath(String appPath) {
		this.appPath = appPath;
	}

	public String getClassPath() {
		return classPath;
	}

	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	public String getJarPath() {
		return jarPath;
	}

	public void setJarPath(String jarPath) {
		this.jarPath = jarPath;
	}

	public String getAppConfigPath() {
		return appConfigPath;
	}

	public void setAppConfigPath(String appConfigPath) {
		this.appConfigPath = appConfigPath;
	}

	/**
	 * Returns the stored map, not a copy, so edits made through it change this application's
	 * listeners.
	 */
	public Map<String, BaseEventListener> getListeners() {
		return listeners;
	}

	public void setListeners(Map<String, BaseEventListener> listeners) {
		this.listeners = listeners;
	}

	public NotifyProcessHandler getNotifyProcessHandler() {
		return notifyProcessHandler;
	}

	public void setNotifyProcessHandler(NotifyProcessHandler notifyProcessHandler) {
		this.notifyProcessHandler = notifyProcessHandler;
	}

	/**
	 * Nothing here builds the loader; it stays null until setClassLoader is called.
	 */
	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public ClassPathXmlApplicationContext getAppSpringContext() {
		return appSpringContext;
	}

	/**
	 * An application counts as a Spring one only after a context has been set; setting
	 * appConfigPath alone does not change the result.
	 */
	public boolean isSpringApp() {
		return appSpringContext != null;
	}

	public void setAppSpringContext(ClassPathXmlApplicationContext appSpringContext) {
		this.appSpringContext = appSpringContext;
	}
}
