/*
 * Holds the parsed service, bex and view configurations in static maps that the static getters
 * expose, and delegates atom lookups to AtomParser. loadConfig fills the maps in the order bex,
 * service, view; a bex file change replaces the bex map and then reparses services. When dynamic
 * loading is on, file monitors also watch the jdbc and cassandra directories and swap freshly
 * parsed MyBatis configurations into the running beans through reflection. The setters must be
 * called before loadConfig, because both values are read only while it runs.
 */
package com.fennovik.kjdp.core.config;

import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ReflectUtils;
import com.fennovik.kjdp.core.bex.cassandra.CassandraBexInvoker;
import com.fennovik.kjdp.core.config.atom.AtomConfig;
import com.fennovik.kjdp.core.config.atom.AtomParser;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.config.cassandra.CassandraCluster;
import com.fennovik.kjdp.core.config.jdbc.DatasourcePostProcessor;
import com.fennovik.kjdp.core.config.parser.impl.BexConfigParser;
import com.fennovik.kjdp.core.config.parser.impl.ServiceConfigParser;
import com.fennovik.kjdp.core.config.parser.impl.ViewConfigParser;
import com.fennovik.kjdp.core.config.parser.support.ConfigFileListener;
import com.fennovik.kjdp.core.config.parser.support.FileMonitor;
import com.fennovik.kjdp.core.config.service.ServiceConfig;
import com.fennovik.kjdp.core.config.view.ViewConfig;
import com.fennovik.kjdp.core.support.mybatis.JdbcMap;
import com.fennovik.kjdp.core.support.mybatis.RawMap;
import com.fennovik.kjdp.core.utils.SpringUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.core.io.FileSystemResource;

/**
 * 配置文件管理器
 *
 */
public final class ResourcesConfigurer {
	/**
	 * These static maps are shared by every instance, and the map getters return them live, so
	 * callers see reloads as they happen.
	 */
	private static Map<String, ServiceConfig> serviceMap = new ConcurrentHashMap<String, ServiceConfig>();
	private static Map<String, BexConfig> bexMap = new ConcurrentHashMap<String, BexConfig>();
	private static Map<String, ViewConfig> viewMap = new ConcurrentHashMap<String, ViewConfig>();

	private boolean dynamicLoad = false;
	/**
	 * Passed unchanged to each parser and file monitor created during loadConfig.
	 */
	private int dynamicLoadInterval = 500;

	/*
	 * 取服务配置
	 */
	public static Map<String, ServiceConfig> getServiceConfig() {
		return serviceMap;
	}

	/*
	 * 获取所有服务配置
	 */
	public static List<ServiceConfig> getServiceConfigs() {
		return CollectionUtils.values(serviceMap);
	}

	/**
	 * 取指定的服务配置
	 *
	 * @param serviceCode
	 * @return 返回指定服务
	 */
	public static ServiceConfig getServiceConfig(String serviceCode) {
		return serviceMap.get(serviceCode);
	}

	/*
	 * bex配置
	 */
	public static Map<String, BexConfig> getBexConfig() {
		return bexMap;
	}

	/**
	 * 取指定的bex配置
	 *
	 * @param bexCode
	 * @return 返回指定bex
	 */
	public static BexConfig getBexConfig(String bexCode) {
		return bexMap.get(bexCode);
	}

	/**
	 * 取指定的view配置
	 *
	 * @param viewId
	 * @return 返回指定view
	 */
	public static ViewConfig getViewConfig(String viewId) {
		return viewMap.get(viewId);
	}


	public static Map<String, AtomConfig> getAtomConfig() {
		return AtomParser.getAtomConfig();
	}

	public static AtomConfig getAtomConfig(String atomId) {
		return AtomParser.getAtomConfig(atomId);
	}

	public void setDynamicLoad(boolean dynamicLoad) {
		this.dynamicLoad = dynamicLoad;
	}

	public void setDynamicLoadInterval(int interval) {
		this.dynamicLoadInterval = interval;
	}

	public void loadConfig() throws Exception {
		loadBex();
		loadService();
		loadView();

		// Monitors for jdbc and cassandra files start only here; the bex, service and view parsers
		// receive the flag themselves.
		if (dynamicLoad) {
			jdbcDynamicLoad();
			cassandraDynamicLoad();
		}
	}

	private void loadBex() throws Exception {
		long startTime = DateUtils.now();
		LogUtils.info("开始加载bex配置.");
		// 加载配置
		final BexConfigParser bexParser = new BexConfigParser(dynamicLoad, dynamicLoadInterval);
		bexMap.putAll(bexParser.parse());
		bexParser.onFileChange(map -> {
			// Dropping the codes no longer in the files and then refilling replaces the whole set,
			// while a code still present never reads as missing.
			bexMap.keySet().retainAll(map.keySet());
			bexMap.putAll(map);
			// 重新加载服务配置
			try {
				// Services are reparsed after every bex change. A failure there is only logged,
				// which leaves the new bex map alongside the previous services.
				loadService();
			} catch (Exception ex) {
				LogUtils.error(ex);
			}
		});
		LogUtils.info("bex配置加载完成,共加载[{}]项配置,耗时:{}ms.", bexMap.size(), (DateUtils.now() - startTime));
	}

	private void loadService() throws Exception {
		long startTime = DateUtils.now();
		LogUtils.info("开始加载service配置.");
		ServiceConfigParser serviceParser = new ServiceConfigParser(dynamicLoad, dynamicLoadInterval);
		// putAll merges rather than replaces. On a reload triggered by a bex change, service codes
		// still in the map but no longer in the files remain until the service parser's own change
		// callback trims them.
		serviceMap.putAll(serviceParser.parse());
		serviceParser.onFileChange(map -> {
				serviceMap.keySet().retainAll(map.keySet());
				serviceMap.putAll(map);
	    });
		LogUtils.info("service配置加载完成,共加载[{}]项配置,耗时:{}ms.", serviceMap.size(), (DateUtils.now() - startTime));
	}

	private void loadView() throws Exception {
		long startTime = DateUtils.now();
		LogUtils.info("开始加载view配置.");
		ViewConfigParser viewParser = new ViewConfigParser(dynamicLoad, dynamicLoadInterval);
		viewMap.putAll(viewParser.parse());
		viewParser.onFileChange(map -> {
				viewMap.keySet().retainAll(map.keySet());
				viewMap.putAll(map);
		});
		LogUtils.info("view配置加载完成,共加载[{}]项配置,耗时:{}ms.", viewMap.size(), (DateUtils.now() - startTime));
	}

	private void jdbcDynamicLoad() {
		// Any .xml change in the jdbc directory triggers a rebuild from the single JDBC_FILE_PATH
		// file, not from the file that changed.
		File jdbcDir = FileUtils.getFile(DatasourcePostProcessor.JDBC_DIR);
		FileMonitor jdbcMonitor = new FileMonitor(jdbcDir, ".xml", dynamicLoadInterval);
		jdbcMonitor.addListener(new ConfigFileListener() {

			@Override
			public void onChange(File file) {
				long start = DateUtils.now();
				LogUtils.info("检测到[{}]文件有变化,重新加载配置文件.", file.getName());
				try {
					int num = 0;
					// Each data source listed in jdbc.dataSources gets its own new configuration.
					// An empty list leaves all factories untouched and logs a count of zero.
					String[] dataSources = PropertyConfigurer.getStringArray("jdbc.dataSources");
					for (String dataSourceKey : dataSources) {
						// The bean is found by the naming rule of key plus SqlSessionFactory, e.g.
						// main resolves to mainSqlSessionFactory.
						SqlSessionFactory sqlSessionFactory = (SqlSessionFactory) SpringUtils
								.getBean(dataSourceKey + "SqlSessionFactory");
						Configuration oldConfiguration = sqlSessionFactory.getConfiguration();
						
						File jdbcFile = FileUtils.getFile(DatasourcePostProcessor.JDBC_FILE_PATH);
						XMLConfigBuilder builder = new XMLConfigBuilder(new FileSystemResource(jdbcFile).getInputStream());
						Configuration newConfiguration = builder.getConfiguration();
						boolean upperCaseField = PropertyConfigurer.getBoolean("jdbc." + dataSourceKey + ".upperCaseField");
						// The jdbcMap alias is registered before parse so that mapper files
						// referring to it resolve during parsing. jdbc.<key>.upperCaseField picks
						// JdbcMap when true and RawMap otherwise.
						newConfiguration.getTypeAliasRegistry().registerAlias("jdbcMap",
						upperCaseField ? JdbcMap.class : RawMap.class );
						// The environment and database id are copied from the running
						// configuration before parse, so the new configuration keeps the existing
						// data source setup.
						newConfiguration.setEnvironment(oldConfiguration.getEnvironment());
						newConfiguration.setDatabaseId(oldConfiguration.getDatabaseId());
						builder.parse();
						
						// Only the factory's configuration reference is replaced through
						// reflection; the factory bean itself stays the same object.
						ReflectUtils.setFieldValue(sqlSessionFactory, "configuration", newConfiguration);
						// The logged count comes from the first data source whose configuration
						// has any mapped statements.
						if (0 == num) {
							num = newConfiguration.getMappedStatements().size();
						}
					}
					LogUtils.info("配置文件加载完成,共加载[{}]项配置,数据源[{}]已刷新,耗时:{}ms.", num, ArrayUtils.join(dataSources),
							(DateUtils.now() - start));
				} catch (Exception ex) {
					// Any failure is only logged. Data sources already swapped earlier in the loop
					// keep their new configuration, while the rest keep the old one.
					LogUtils.error(ex);
				}
			}
		});
		// The monitor starts only after its listener is added, so the first detected change is
		// handled.
		jdbcMonitor.start();
	}

	private void cassandraDynamicLoad() {
		File cassandraDir = FileUtils.getFile(CassandraCluster.CASSANDRA_DIR);
		FileMonitor cassandraMonitor = new FileMonitor(cassandraDir, ".xml", dynamicLoadInterval);
		cassandraMonitor.addListener(new ConfigFileListener() {

			@Override
			public void onChange(File file) {
				long start = DateUtils.now();
				LogUtils.info("检测到[{}]文件有变化,重新加载配置文件.", file.getName());
				try {
					// As with jdbc, a change in any .xml file of the directory triggers a reparse
					// of the fixed CASSANDRA_FILE_PATH file.
					File cassandraFile = FileUtils.getFile(CassandraCluster.CASSANDRA_FILE_PATH);
					XMLConfigBuilder parser = new XMLConfigBuilder(new FileSystemResource(cassandraFile).getInputStream());
					Configuration configuration = parser.parse();
					
					CassandraCluster cassandraCluster = (CassandraCluster) SpringUtils.getBean("cassandraCluster");
					CassandraBexInvoker cassandraBexInvoker = (CassandraBexInvoker) SpringUtils.getBean("cassandraBexInvoker");
					// One parsed Configuration instance is injected into both the cluster and the
					// invoker, so they share it; a failure before these assignments leaves both
					// beans unchanged.
					ReflectUtils.setFieldValue(cassandraCluster, "configuration", configuration);
					ReflectUtils.setFieldValue(cassandraBexInvoker, "configuration", configuration);
					LogUtils.info("配置文件加载完成,共加载[{}]项配置,CassandraCluster已刷新,耗时:{}ms.", configuration.getMappedStatements().size(), (DateUtils.now() - start));
				} catch (Exception ex) {
					LogUtils.error(ex);
				}
			}
		});
		cassandraMonitor.start();
	}
}
