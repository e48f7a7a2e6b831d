/*
 * Manages one application: on init it reads the app's properties, builds a class loader from its
 * jar and classes directories, creates the configured message handler and listeners through that
 * loader, and may create a Spring context. Init, start and stop become events through the
 * inherited notify method, while incoming requests bypass the listeners and go straight to the
 * loaded NotifyProcessHandler. Start and stop act on the Spring context before notifying
 * listeners. Processing needs loadAppConfig to have run first, because the handler field is only
 * set there.
 */
package com.fennovik.kjdp.container.core;

import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.PropertiesUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.container.AppEventNotifier;
import com.fennovik.kjdp.container.listener.BaseEventListener;
import com.fennovik.kjdp.container.listener.EventListenerManagerSupport;
import com.fennovik.kjdp.container.listener.NotifyProcessHandler;
import com.fennovik.kjdp.container.loader.ClassLoaderFactory;
import com.fennovik.kjdp.container.model.Application;
import com.fennovik.kjdp.container.model.EventContext;
import com.fennovik.kjdp.transport.exchange.Request;
import com.fennovik.kjdp.transport.exchange.Response;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 应用项目容器，负责对每个应用做管理以及消息的派发
 * 
 * @ClassName: ApplicationManager
 *
 */
public class ApplicationManager extends EventListenerManagerSupport implements AppEventNotifier {

	/**
	 * Relative to the application path and ending in a separator, so appPath "/srv/demo/" gives
	 * "/srv/demo/APP_INF/lib/" when app.jarPath is not set.
	 */
	private static final String DEFAULT_JAR_PATH = StringUtils.join(new String[] { "APP_INF",
			"lib" }, File.separator) + File.separator;

	private static final String DEFAULT_CLASSES_PATH = StringUtils.join(new String[] { "APP_INF",
			"classes" }, File.separator) + File.separator;

	private static final String DEFAULT_SPRING_PATH = StringUtils.join(new String[] { "APP_INF",
			"spring", "spring.xml" }, File.separator);

	/**
	 * Built by loadAppConfig and used to load the handler, every listener and the Spring context's
	 * classes.
	 */
	private ClassLoader classLoader;

	private Application application;

	private NotifyProcessHandler notifyProcessHandler;

	public ApplicationManager(Application application) {
		this.application = application;
	}

	@Override
	public void notifyInit(Object data) throws Exception {
		LogUtils.info("加载应用[{}]配置...", application.getAppId());
		loadAppConfig();
		LogUtils.info("应用[{}]配置加载完成...", application.getAppId());

		LogUtils.info("应用[{}]开始发布[{}]消息...", application.getAppId(), BaseEventListener.INIT_EVENT_TYPE);
		// Only the init event carries an EventContext with the application; start and stop publish
		// a null context.
		notify(BaseEventListener.INIT_EVENT_TYPE, new EventContext(application));
		LogUtils.info("应用[{}]发布[{}]消息结束...", application.getAppId(), BaseEventListener.INIT_EVENT_TYPE);
	}

	@Override
	public void notifyStart(Object data) {
		LogUtils.info("应用[{}]开始发布[{}]消息...", application.getAppId(), BaseEventListener.START_EVENT_TYPE);
		// 优先启动spring
		if (application.isSpringApp()) {
			application.getAppSpringContext().start();
		}
		notify(BaseEventListener.START_EVENT_TYPE, null);
		LogUtils.info("应用[{}]发布[{}]消息结束...", application.getAppId(), BaseEventListener.START_EVENT_TYPE);
	}

	@Override
	public void notifyStop(Object data) {
		LogUtils.info("应用[{}]开始发布[{}]消息...", application.getAppId(), BaseEventListener.STOP_EVENT_TYPE);
		// Stopping mirrors start: the Spring context stops before the stop listeners are notified.
		if (application.isSpringApp()) {
			application.getAppSpringContext().stop();
		}
		notify(BaseEventListener.STOP_EVENT_TYPE, null);
		LogUtils.info("应用[{}]发布[{}]消息结束...", application.getAppId(), BaseEventListener.STOP_EVENT_TYPE);
	}

	@Override
	public void notifyProcess(Request request, Response res) {
		LogUtils.debug("应用[{}]开始发布[{}]消息...", application.getAppId(),
				BaseEventListener.PROCESS_EVENT_TYPE);
		// Requests skip the registered listeners and go straight to the handler created in
		// loadAppConfig; KjdpContainer drops managers whose init threw, so requests only reach
		// managers whose init completed.
		notifyProcessHandler.onProcess(request, res);
		LogUtils.debug("应用[{}]发布[{}]消息结束...", application.getAppId(),
				BaseEventListener.PROCESS_EVENT_TYPE);
	}

	/**
	 * The steps run in a fixed order because later ones need the class loader: the handler, the
	 * Spring context and the listeners are all loaded through it. Any exception here propagates
	 * out of notifyInit.
	 */
	public void loadAppConfig() throws Exception {
		String appPath = application.getAppPath();
		// 加载应用路径下的配置文件
		Properties appProperties = PropertiesUtils.load(appPath + application.getAppConfigPath());

		// jar包目录地址
		String jarPath = FileUtils.fixFilePath(appProperties.getProperty("app.jarPath",
				DEFAULT_JAR_PATH));
		application.setJarPath(jarPath);

		// 编译class文件目录地址
		String classesPath = FileUtils.fixFilePath(appProperties.getProperty("app.classesPath",
				DEFAULT_CLASSES_PATH));
		application.setClassPath(classesPath);

		// 加载应用jar包、class文件，创建ClassLoader
		File[] jarFiles = FileUtils.getChildFiles(appPath + jarPath, ClassLoaderFactory.JAR_SUFFIX);
		classLoader = ClassLoaderFactory.createClassLoader(jarFiles, null);
		// The jar loader is passed into the second call, so the classes-directory loader is
		// created on top of it, and this combined loader is the one stored and used from here on.
		classLoader = ClassLoaderFactory.createClassLoader(appPath + classesPath, classLoader);
		application.setClassLoader(classLoader);

		// 事件消息处理器
		String processClassName = appProperties.getProperty("app.processClassName");
		// A handler class is mandatory; without app.processClassName, init fails with a
		// RuntimeException.
		if (StringUtils.isEmpty(processClassName)) {
			String errorMsg = StringUtils.format("应用[{}]未配置消息处理器，请检查配置！", application.getAppId());
			LogUtils.error(errorMsg);
			throw new RuntimeException(errorMsg);
		}
		// Class.newInstance needs an accessible no-argument constructor, and a class that is not a
		// NotifyProcessHandler fails here with a ClassCastException.
		notifyProcessHandler = (NotifyProcessHandler) classLoader.loadClass(processClassName)
				.newInstance();
		application.setNotifyProcessHandler(notifyProcessHandler);

		// 加载spring容器
		String springPropertiesPath = FileUtils.fixFilePath(appProperties
				.getProperty("app.springPath"));
		String springPath;
		if (StringUtils.isEmpty(springPropertiesPath)) {
			springPath = DEFAULT_SPRING_PATH;
		} else {
			springPath = springPropertiesPath;
		}

		springPath = appPath + springPath;
		// A missing file is an error only when app.springPath was set; with the default path the
		// app simply gets no Spring context.
		if (new File(springPath).exists()) {
			// spring通过线程上下文类加载器加载应用的类与资源
			Thread.currentThread().setContextClassLoader(classLoader);
			ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("file:"
					+ springPath);
			application.setAppSpringContext(context);
		} else {
			if (!StringUtils.isEmpty(springPropertiesPath)) {
				String errorMsg = StringUtils.format("应用[{}]加载配置失败:未找到spring配置文件：[{}]",
						application.getAppId(), springPropertiesPath);
				LogUtils.error(errorMsg);
				throw new FileNotFoundException(errorMsg);
			}
		}

		// 订阅事件消息处理器
		String listeners = StringUtils.trim(appProperties.getProperty("app.listeners"));
		// app.listeners is a comma-separated id list (ids trimmed; none when empty), and each id
		// needs an app.<id>.className entry; listeners are registered in list order.
		String[] listenersArr = StringUtils.isEmpty(listeners) ? new String[0] : listeners.split(",");
		// Keyed by listener id and handed to the application once every listener is registered.
		Map<String, BaseEventListener> appListenerMap = new HashMap<>();
		for (int i = 0; i < listenersArr.length; i++) {
			String listenerId = StringUtils.trim(listenersArr[i]);
			String className = StringUtils.trim(appProperties.getProperty(StringUtils.format(
					"app.{}.className", listenerId)));
			BaseEventListener listener = (BaseEventListener) classLoader.loadClass(className)
					.newInstance();
			appListenerMap.put(listenerId, listener);
			register(listener);
		}
		application.setListeners(appListenerMap);
	}

	public String getApplicationId() {
		return application.getAppId();
	}

}
