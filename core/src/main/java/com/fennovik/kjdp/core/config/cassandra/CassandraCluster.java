/*
 * Connects to a Cassandra cluster with the DataStax driver and loads a MyBatis configuration for
 * it, all in the constructor. When the cassandra.keyspaces property is empty, nothing is built and
 * getSession returns null. Otherwise the properties are validated, one Session is opened per
 * keyspace with an optional alias sharing it, and the first keyspace becomes the default. The
 * MyBatis XML file is then parsed. A failure inside that block closes what was opened and rethrows
 * as a RuntimeException, and close releases the sessions before the cluster.
 */
package com.fennovik.kjdp.core.config.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.policies.ConstantReconnectionPolicy;
import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.PropertyConfigurer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.session.Configuration;
import org.springframework.core.io.FileSystemResource;

/**
 * Cassandra集群相关配置
 */
public class CassandraCluster {
	
	public static final String CASSANDRA_DIR = "/conf/cassandra";
	public static final String CASSANDRA_FILE_PATH = "/conf/cassandra/mybatis-cassandra.xml";
	private static final String ILLEGAL_CONF = "cassandra数据源配置不合法, 请检查[{}]配置.";
	
	private Cluster cluster;
	/**
	 * Maps both keyspace names and their aliases to sessions, so one Session can appear under two
	 * keys.
	 */
	private Map<String,Session> sessions = new ConcurrentHashMap<String,Session>();
	private String defaultKeySpace;
	private Configuration configuration;
	
	public CassandraCluster(){
		// Read as a plain string only to test for emptiness; the array form and the other
		// properties are read only when it is non-empty.
		String strKeySpaces = PropertyConfigurer.getString("cassandra.keyspaces");
		if(!StringUtils.isEmpty(strKeySpaces)){
			String keyspaces[] = PropertyConfigurer.getStringArray("cassandra.keyspaces");
			String addresses[] = PropertyConfigurer.getStringArray("cassandra.address");
			boolean credential = PropertyConfigurer.getBoolean("cassandra.credential");
			String username = PropertyConfigurer.getString("cassandra.username");
			String password = PropertyConfigurer.getString("cassandra.password");
			
			//cassandra配置有效性检查
			if(ArrayUtils.isEmpty(addresses)){
				throw new RuntimeException(StringUtils.format(ILLEGAL_CONF, "cassandra.address"));
			}
			
			if(ArrayUtils.isEmpty(keyspaces)){
				throw new RuntimeException(StringUtils.format(ILLEGAL_CONF, "cassandra.keyspaces"));
			}
			
			// A username and a password are required only when cassandra.credential is true.
			if(credential && StringUtils.isEmpty(username)){
				throw new RuntimeException(StringUtils.format(ILLEGAL_CONF, "cassandra.username"));
			}

			if(credential && StringUtils.isEmpty(password)){
				throw new RuntimeException(StringUtils.format(ILLEGAL_CONF, "cassandra.password"));
			}
			
			//默认的keySpace为第一个
			this.defaultKeySpace = ArrayUtils.split(keyspaces[0], ":")[0];
			
			try {
				Cluster.Builder builder = Cluster.builder();
				
				//添加地址, 格式为 host:port
				for(String address : addresses){
					// Each address must be host:port. An entry without a colon makes arr[1] throw,
					// and the catch block turns that into a RuntimeException after closing what
					// was opened.
					String[] arr = address.split(":");
					builder.addContactPointsWithPorts(new InetSocketAddress(arr[0],Integer.parseInt(arr[1])));
				}
				
				builder.withSocketOptions(new SocketOptions())
			        .withReconnectionPolicy(new ConstantReconnectionPolicy(30 * 1000L));
				if(credential){
					builder.withCredentials(username, password);
				}
				
				this.cluster = builder.build();
				
				//keyspace格式为 keyspace[:别名], 别名与keyspace共用同一个session
				for(String tmpStr : keyspaces){
					String tmpArr[] = ArrayUtils.split(tmpStr, ":");
					String keyspace = tmpArr[0];
					// connect binds the session to that keyspace. If it fails partway through the
					// list, the sessions opened so far are still in the map for close to release.
					Session session = cluster.connect(keyspace);
					sessions.put(keyspace, session);
					if(tmpArr.length>1){
						sessions.put(tmpArr[1], session);
					}
				}
				
				//加载cassandra mybatis配置
				File file = FileUtils.getFile(CASSANDRA_FILE_PATH);
				XMLConfigBuilder xmlBuilder = new XMLConfigBuilder(new FileSystemResource(file).getInputStream());
				this.configuration = xmlBuilder.parse();
			} catch (Exception ex) {
				LogUtils.error(ex);
				// What was opened before the failure is closed.
				close();
				throw new RuntimeException(ex.getMessage());
			}
		}
	}
	
	/**
	 * Closes every session in the map, then the cluster if it was built. With no keyspaces
	 * configured, both are empty and nothing happens.
	 */
	public void close(){
		for(String key : sessions.keySet()){
			Session session = sessions.get(key);
			session.close();
		}
		
		if(null != this.cluster){
			this.cluster.close();
		}
	}
	
	public Configuration getConfiguration(){
		return this.configuration;
	}

	public String getDefaultKeySpace() {
		return this.defaultKeySpace;
	}
	
	public Session getSession(){
		return getSession(this.defaultKeySpace);
	}
	
	public Session getSession(String keySpace){
		// A null cluster means Cassandra was not configured, so null is returned instead of an
		// exception; once configured, an unknown keyspace or alias throws.
		if(null == cluster){
			return null;
		}
		if(!sessions.containsKey(keySpace)){
			throw new RuntimeException(StringUtils.format("获取session失败, 没有获取到keyspace[{}]对应的连接.", keySpace));
		}
		return sessions.get(keySpace);
	}

}
