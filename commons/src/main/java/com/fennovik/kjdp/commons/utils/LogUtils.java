/*
 * Static logging facade that sends trace, debug, info, warn and error calls, each as a plain
 * message, a format with arguments or a throwable, to one slf4j logger set up in the static
 * initializer. That setup builds a cglib subclass of the log4j Logger and makes a JDK proxy the
 * log4j repository's default logger factory, returning that one instance. Only then does it ask
 * slf4j for the logger. The interceptor changes the caller class name given to log4j so that
 * reported locations point past this class.
 */
package com.fennovik.kjdp.commons.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

/**
 *
 * 描述: 日志工具类
 */
public class LogUtils {

	private LogUtils() {
		// 工具类不允许实例化.
	}

	/**
	 * Assigned only in the static block, which throws if setup fails, so every public method can
	 * call it without a null check.
	 */
	private static org.slf4j.Logger logger;

	public static void trace(String msg) {
		logger.trace(msg);
	}

	public static void trace(String format, Object... args) {
		logger.trace(format, args);
	}

	/**
	 * The throwable overloads log the exception with its message, or its class name when there is
	 * none, as the text.
	 */
	public static void trace(Throwable t) {
		logger.trace(getThrowableMessage(t), t);
	}

	public static void debug(String msg) {
		logger.debug(msg);
	}

	public static void debug(String format, Object... args) {
		logger.debug(format, args);
	}

	public static void debug(Throwable t) {
		logger.debug(getThrowableMessage(t), t);
	}

	public static void info(String msg) {
		logger.info(msg);
	}

	public static void info(String format, Object... args) {
		logger.info(format, args);
	}

	public static void info(Throwable t) {
		logger.info(getThrowableMessage(t), t);
	}

	public static void warn(String msg) {
		logger.warn(msg);
	}

	public static void warn(String format, Object... args) {
		logger.warn(format, args);
	}

	public static void warn(Throwable t) {
		logger.warn(getThrowableMessage(t), t);
	}

	public static void error(String msg) {
		logger.error(msg);
	}

	public static void error(String format, Object... args) {
		logger.error(format, args);
	}

	public static void error(Throwable t) {
		logger.error(getThrowableMessage(t), t);
	}

	/**
	 * 获取异常的信息, 没有信息时返回异常的类名.
	 * 
	 * @param t
	 * @return
	 */
	private static String getThrowableMessage(Throwable t) {
		// A NullPointerException created without a message gives "java.lang.NullPointerException"
		// instead of an empty log text.
		final String message = t.getMessage();
		if (!StringUtils.isEmpty(message)) {
			return message;
		}
		return t.getClass().getName();
	}

	/**
	 * 类全名
	 */
	private static final String FQCN = LogUtils.class.getName();

	/**
	 * 初始化logger, 使用动态代理和Cglib实现.
	 */
	static {
		// The order matters: callbacks must be registered before the constructor is called so the
		// new instance is intercepted, and the factory must be replaced before slf4j is asked for
		// the logger.
		try {
			// 使用cglib动态代理Logger类, 并重写log方法.
			Enhancer enhancer = new Enhancer();
			// 指定被代理的类是Logger类
			enhancer.setSuperclass(Logger.class);
			// 指定执行回调的类型是LoggerInterceptor
			enhancer.setCallbackType(LoggerInterceptor.class);
			// 定义代理类.
			Class proxyClass = enhancer.createClass();

			// 为代理类注册回调, 并获取代理类的构造方法
			Enhancer.registerCallbacks(proxyClass, new Callback[] { new LoggerInterceptor() });
			Constructor<Logger> constructor = proxyClass.getConstructor(String.class);

			// 通过动态代理获取LoggerFactory接口的动态代理类
			Object loggerFactoryProxy = Proxy.newProxyInstance(LoggerFactory.class.getClassLoader(),
					new Class[] { LoggerFactory.class }, new LoggerFactoryHandler(constructor.newInstance(FQCN)));

			// 获取LogManager类的实际有效的LoggerRepository, 并初始化对象的缺省工厂类为动态代理类.
			ReflectUtils.setFieldValue(LogManager.getLoggerRepository(), "defaultFactory", loggerFactoryProxy);

			// 通过slf4j获取初始化的logger.
			logger = org.slf4j.LoggerFactory.getLogger(FQCN);
		} catch (Exception e) {
			// Printed to stderr because logging may not work yet; the rethrow makes class loading
			// fail, so no call can reach a half-built logger.
			e.printStackTrace(); // 如果此时系统没有初始化, 打印出错误信息.
			throw new RuntimeException("初始化Logger失败", e);
		}
	}

	/**
	 * 获取调用LogUtils的类名.
	 * 
	 * 从堆栈底部向上查找, 返回紧挨在LogUtils之下的堆栈元素的类名, 没有找到则返回空字符串.
	 *
	 * @return
	 */
	private static String getCallerFQCN() {

		final StackTraceElement[] stackTrace = new Throwable().getStackTrace();
		StackTraceElement last = null;
		// Walks from the outermost frame inward; indexes 0 and 1 are left out. The frame seen just
		// before the first LogUtils frame is the code that called the facade.
		for (int i = stackTrace.length - 1; i > 1; i--) {
			String className = stackTrace[i].getClassName();
			if (FQCN.equals(className)) {
				return last.getClassName();
			} else {
				last = stackTrace[i];
			}
		}
		return "";
	}

	/**
	 * 
	 * 描述: 拦截器LoggerInterceptor类, 主要是拦截Logger的log方法.
	 */
	private static class LoggerInterceptor implements MethodInterceptor {

		@Override
		public Object intercept(Object obj, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
			// The four-argument log call on the log4j Logger takes the caller's class name first,
			// which log4j uses to find the location to report.
			if ("log".equals(method.getName()) && 4 == args.length) {
				String callerFQCN = getCallerFQCN();
				if (!StringUtils.isEmpty(callerFQCN) && callerFQCN.startsWith("com.fennovik")) {
					// Naming this class as the caller makes log4j report the frame that called
					// LogUtils; this is done only for callers under the project's own package
					// prefix.
					args[0] = FQCN;
				}
			}
			return methodProxy.invokeSuper(obj, args);
		}
	}

	/**
	 * 描述: 代理LoggerFactory接口, 当用户获取Logger实例, 总是返回自定义的Logger.
	 */
	private static class LoggerFactoryHandler implements InvocationHandler {

		private final Logger logger;

		public LoggerFactoryHandler(Logger logger) {
			this.logger = logger;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Any method called on the factory proxy returns the same interceptor-backed Logger,
			// whatever name was asked for.
			return logger;
		}
	}

}
