/*
 * Boots the server process: it reads conf/container.properties for the port and server type,
 * builds a Netty server whose handler chain ends in an anonymous ServerHandler, and reads
 * conf/application.properties to create one ApplicationManager per enabled app. The appContainers
 * map, keyed by app id, is shared by every stage: loadAppsConfig fills it, initApps removes apps
 * whose init threw, and the request handler looks up each message's target app in it. The
 * constructor runs init, and initInternal keeps its steps in order because the server needs the
 * loaded port and the apps need the root path.
 */
package com.fennovik.kjdp.container.core;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.PropertiesUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.container.ParentContainer;
import com.fennovik.kjdp.container.lifecycle.LifeCycleBase;
import com.fennovik.kjdp.container.model.Application;
import com.fennovik.kjdp.container.model.Container;
import com.fennovik.kjdp.transport.connection.Connection;
import com.fennovik.kjdp.transport.exception.ExecutionException;
import com.fennovik.kjdp.transport.exception.RemotingException;
import com.fennovik.kjdp.transport.exchange.Request;
import com.fennovik.kjdp.transport.exchange.Response;
import com.fennovik.kjdp.transport.handler.impl.ServerHandler;
import com.fennovik.kjdp.transport.handler.impl.dispatcher.HeartBeatHandler;
import com.fennovik.kjdp.transport.handler.impl.dispatcher.ThreadHandler;
import com.fennovik.kjdp.transport.model.NettyServerConfig;
import com.fennovik.kjdp.transport.server.KjdpServer;
import com.fennovik.kjdp.transport.server.impl.BaseNettyServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 顶级容器 负责管理顶级主容器以及多个应用子容器
 * 
 * @ClassName: KjdpContainer
 *
 */
public class KjdpContainer extends LifeCycleBase implements ParentContainer<ApplicationManager> {

	private static final String CONF_DIR = "conf";

	private static final String DEFAULT_APP_PATH = "apps";

	private static final String DEFAULT_APP_CONF_PATH = StringUtils.join(new String[] { "APP_INFO",
			"app.properties" }, File.separator);

	private String rootPath;

	private Container container;

	private KjdpServer server;

	private ServerHandler requestHandler;

	/**
	 * Each manager appears once; addChild ignores a repeated id, so the first registration wins.
	 */
	Map<String, ApplicationManager> appContainers = new HashMap<>();

	ClassLoader classLoader = ClassLoader.getSystemClassLoader();

	public KjdpContainer() throws Exception {
		LogUtils.info("容器开始初始化....");
		init();
		LogUtils.info("容器初始化完成....");
	}

	@Override
	public void initInternal() throws IOException {
		// Every config path and default app path below is built from this root.
		rootPath = FileUtils.getRootPath() + File.separator;
		// 加载容器配置
		loadContainerConfig();
		// 加载容器服务，netty或者tomcat
		initServer();
		// 加载应用配置
		loadAppsConfig();
		// 应用初始化
		initApps();
	}

	@Override
	public void startInternal() throws Exception {
		server.start();
		// The server is started before any application receives its start event; stopping reverses
		// the order, notifying apps before closing the server.
		getChildren().forEach(app -> app.notifyStart(null));
	}

	@Override
	public void stopInternal() throws Exception {
		getChildren().forEach(app -> app.notifyStop(null));
		server.close();
	}

	@Override
	public void addChild(ApplicationManager child) {
		if (!appContainers.containsKey(child.getApplicationId())) {
			appContainers.put(child.getApplicationId(), child);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ApplicationManager> getChildren() {
		// Returns a new list on each call, so removing from it does not change appContainers.
		List<ApplicationManager> apps = new ArrayList<>();
		CollectionUtils.each(appContainers, (key, value) -> apps.add(value));
		return apps;
	}

	public void loadContainerConfig() throws IOException {
		LogUtils.info("开始加载容器配置...");
		// 这里应用配置文件路径，加载程序当前路径Property文件
		Properties containerProperties = PropertiesUtils.load(rootPath + File.separator + CONF_DIR
				+ File.separator + "container.properties");
		String port = containerProperties.getProperty("container.port");
		String containerType = containerProperties.getProperty("container.type", "netty");
		// The port is required and is parsed with Integer.parseInt, so a non-numeric value throws
		// NumberFormatException; the type defaults to netty.
		if (StringUtils.isEmpty(port)) {
			throw new RuntimeException("容器未配置端口，请检查配置!");
		}
		container = new Container();
		container.setPort(Integer.parseInt(port));
		container.setContainerType(containerType);
		LogUtils.info("容器配置加载完成...");
	}

	public void initServer() {
		LogUtils.info("开始加载容器服务...");
		if ("netty".equals(container.getContainerType())) {
			// The handler must exist before initNettyServer, which wraps requestHandler into the
			// server's handler chain.
			initNettyServerHandler();
			initNettyServer();
		} else if ("tomcat".equals(container.getContainerType())) {

		}
		LogUtils.info("容器服务加载完成...");
	}

	public void loadAppsConfig() throws IOException {
		LogUtils.info("加载项目配置...");
		// 这里应用配置文件路径，加载程序当前路径Property文件
		Properties appsProperties = PropertiesUtils.load(rootPath + File.separator + CONF_DIR
				+ File.separator + "application.properties");

		// 启用应用列表
		String enableApplications = (String) appsProperties.get("application.enableApplication");
		// A missing or blank list leaves no apps and returns before container.setApps is called.
		if (StringUtils.isEmpty(StringUtils.trim(enableApplications))) {
			return;
		}

		Map<String, Application> appsMap = new HashMap<>();
		String[] apps = enableApplications.split(",");
		for (int i = 0; i < apps.length; i++) {
			String appId = apps[i];
			// Looks up application.<appId>.path, for example application.demo.path for id demo,
			// and falls back to the apps directory under the root.
			String appPath = FileUtils.fixFilePath(appsProperties.getProperty(StringUtils.format(
					"application.{}.path", appId), rootPath + File.separator + DEFAULT_APP_PATH));

			// ApplicationManager appends relative paths directly onto appPath, so "/srv/demo"
			// becomes "/srv/demo/" here.
			if (!appPath.endsWith(File.separator)) {
				appPath += File.separator;
			}

			String appConfigPath = FileUtils.fixFilePath(StringUtils.trim(appsProperties
					.getProperty(StringUtils.format("application.{}.configPath", appId),
							DEFAULT_APP_CONF_PATH)));
			Application app = new Application();
			app.setAppId(appId);
			app.setAppPath(appPath);
			app.setAppConfigPath(appConfigPath);

			appsMap.put(appId, app);

			// 加入ApplicationManager
			ApplicationManager appManager = new ApplicationManager(app);
			addChild(appManager);
		}
		container.setApps(appsMap);
		LogUtils.info("项目配置加载完成");
	}

	public void initApps() {
		LogUtils.info("应用初始化...");
		// Iterating a copy lets a failing app be removed from appContainers without touching the
		// map being walked, and one app's failure does not stop the others from initializing.
		CollectionUtils.each(new HashMap<>(appContainers), (key, value) -> {
			ApplicationManager applicationManager = value;
			try {
				applicationManager.notifyInit(null);
			} catch (Exception e) {
				LogUtils.error(e);
				// 初始化失败，移除该容器
				appContainers.remove(applicationManager.getApplicationId());
			}
		});
		LogUtils.info("应用初始化完成...");
	}

	public void initNettyServer() {
		NettyServerConfig nettyServerConfig = new NettyServerConfig();
		nettyServerConfig.setPort(container.getPort());
		// requestHandler is wrapped first by ThreadHandler and then by HeartBeatHandler, and the
		// server is given the outermost one.
		server = new BaseNettyServer(nettyServerConfig, new HeartBeatHandler(new ThreadHandler(
				requestHandler)));
	}

	public void initNettyServerHandler() {
		requestHandler = new ServerHandler() {
			@Override
			public void received(Connection connection, Request req) throws RemotingException {
				String appId = req.getAId();
				// Built up front so that every branch replies with the request's id, version and
				// app id.
				Response res = new Response(req.getId(), req.getVersion(), req.getAId());
				LogUtils.debug("接受消息[{}]", req.toString());

				// 当前应用id不存在, 响应状态
				if (!appContainers.containsKey(appId)) {
					if (StringUtils.isEmpty(appId)) {
						LogUtils.error("收到未指定appId的消息:[{}]", req.toString());
					}
					res.setStatus((byte) 60);
					connection.send(res);
				} else {
					// Status 20 is set before dispatch, and the app's handler may change res
					// before it is sent.
					res.setStatus((byte) 20);
					try {
						appContainers.get(appId).notifyProcess(req, res);
					} catch (Exception e) {
						LogUtils.error("应用[{}]事件通知处理失败，失败原因：[{}]", appId, e);
						// On failure the partly filled res is discarded, and a fresh status 80
						// response carrying the exception text is sent instead.
						res = new Response(req.getId(), req.getVersion(), req.getAId());
						res.setStatus((byte) 80);
						res.setErrorMessage(e.toString());
					}
					connection.send(res);
				}
				// In every branch, the parent received runs only after the reply has been sent.
				super.received(connection, req);
			}

			@Override
			public void caught(Connection connection, Throwable exception) throws RemotingException {
				LogUtils.error(exception);
				// Only an ExecutionException wrapping a non-heartbeat Request gets a status 80
				// reply, and that path returns without calling the parent caught; every other case
				// goes to super.caught.
				if (exception instanceof ExecutionException) {
					ExecutionException e = (ExecutionException) exception;
					Object message = e.getMessages();
					if (!(message instanceof Request)) {
						super.caught(connection, exception);
						return;
					}
					Request req = (Request) message;
					// 心跳
					if (req.isHeartbeat()) {
						super.caught(connection, exception);
						return;
					}
					Response res = new Response(req.getId(), req.getVersion(), req.getAId());
					res.setStatus((byte) 80);
					res.setErrorMessage(e.toString());
					connection.send(res);
					return;
				}
				super.caught(connection, exception);
			}
		};
	}
}
