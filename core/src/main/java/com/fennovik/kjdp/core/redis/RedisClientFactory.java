/*
 * Builds the one shared Redis client from configuration properties. It picks a standalone,
 * sentinel or cluster client by redis.mode and stores it in a static field that getRedisClient
 * hands out. The pool config must be set through setJedisPoolConfig before initRedisClient runs,
 * because every client constructor receives it. When redis.mode is empty, nothing is built and the
 * getter keeps returning null.
 */
package com.fennovik.kjdp.core.redis;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ParamUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.PropertyConfigurer;

import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis客户端工厂
 */
public class RedisClientFactory {

	/**
	 * The field is static, so the instance built by initRedisClient is visible to every caller of
	 * the static getter.
	 */
	private static RedisClient redisClient;
	private JedisPoolConfig jedisPoolConfig;
	
	//集群模式
	private static final String CLUSTER_MODE = "cluster";
	//哨兵模式
	private static final String SENTINEL_MODE = "sentinel";
	//单机模式
	private static final String STANDALONE_MODE = "standalone";
	
	/**
	 * 初始化Redis客户端
	 */
	public void initRedisClient() {
		String mode = PropertyConfigurer.getString("redis.mode");
		//当redis.mode为空时，认为解决方案中不存在redis
		if (!StringUtils.isEmpty(mode)) {
			String password = PropertyConfigurer.getString("redis.password");
			
			String host = PropertyConfigurer.getString("redis.host");
			ParamUtils.checkNotEmpty(host, "redis配置错误：host参数不能为空");
			// The host value is a comma-separated list that is trimmed and has blanks dropped, so
			// "a:6379, b:6380," yields a:6379 and b:6380. The set also merges repeated entries.
			Iterable<String> hosts = Splitter.on(',').trimResults().omitEmptyStrings().split(host);
			Set<String> hostsSet = Sets.newHashSet(hosts);
			// This is reached when host holds only separators or spaces, such as ",,", which
			// passes the empty check but splits to nothing.
			if (hostsSet.size() == 0) {
				throw new IllegalArgumentException("redis配置错误：host参数不能为空");
			}
			//单机模式
			if (STANDALONE_MODE.equals(mode)) {
				// Standalone mode uses a single node, and with several hosts the one taken depends
				// on the hash set's iteration order.
				String hostFirst = CollectionUtils.toList(hostsSet).get(0);
				String shost = StringUtils.substringBeforeLast(hostFirst, ":");
				// Entries must be host:port, and a non-numeric port makes Integer.parseInt throw
				// NumberFormatException.
				int sport = Integer.parseInt(StringUtils.substringAfterLast(hostFirst, ":"));
				if (!StringUtils.isEmpty(password)) {
					//redis单机密码模式
					redisClient = new RedisGenericClient(shost, sport, password, jedisPoolConfig);
				} else {
					redisClient = new RedisGenericClient(shost, sport, jedisPoolConfig);
				}
			} 
			//哨兵模式
			else if (SENTINEL_MODE.equals(mode)) {
				// Sentinel mode passes the raw host:port strings to the sentinel pool, which finds
				// the master by this name through them.
				String masterName = PropertyConfigurer.getString("redis.masterName");
				ParamUtils.checkNotEmpty(masterName, "redis配置错误：sentinel模式下masterName参数不能为空");
				if (!StringUtils.isEmpty(password)) {
					//哨兵密码模式
					redisClient = new RedisGenericClient(masterName, hostsSet, password, jedisPoolConfig);
				} else {
					redisClient = new RedisGenericClient(masterName, hostsSet, jedisPoolConfig);
				}
			} 
			//集群模式
			else if (CLUSTER_MODE.equals(mode)) {
				//ask重定向次数，默认值5
				int attempts = PropertyConfigurer.getInt("redis.cluster.maxAttempts", 5);
				//socket读取超时时间
				int soTimeout = PropertyConfigurer.getInt("redis.cluster.soTimeout", 5000);
				int timeout = PropertyConfigurer.getInt("redis.timeout", 2000);
				//获取集群节点信息集合
				Set<HostAndPort> hostAndPorts = Sets.newHashSet();
                // Cluster entries are parsed the same way as the standalone host, but every listed
                // node becomes a seed node.
                for (String thost : hosts) {
                	hostAndPorts.add(new HostAndPort(StringUtils.substringBeforeLast(thost, ":"), Integer.parseInt(StringUtils.substringAfterLast(thost, ":"))));
				}
                if (!StringUtils.isEmpty(password)) {
					//集群密码模式
                    redisClient = new RedisClusterClient(hostAndPorts, timeout, soTimeout, attempts, password, jedisPoolConfig);
                } else {
                    redisClient = new RedisClusterClient(hostAndPorts, timeout, soTimeout, attempts, jedisPoolConfig);
                }
			} else {
				throw new IllegalArgumentException("redis配置错误：mode配置了不支持的模式");
			}
		}
	}
	
	/**
	 * 设置Jedis连接池配置
	 * @param jedisPoolConfig
	 */
	public void setJedisPoolConfig(JedisPoolConfig jedisPoolConfig) {
		this.jedisPoolConfig = jedisPoolConfig;
	}

	/**
	 * 取得Redis客户端
	 * @return RedisClient
	 */
	public static RedisClient getRedisClient() {
		return redisClient;
	}

}
