/*
 * Implements the Redis client operations on a Redis Cluster connection, passing each single-key
 * command straight to JedisCluster. Key listing is the one exception. It borrows a connection from
 * every known node's pool, runs a SCAN loop on each, and merges the names into one set.
 */
package com.fennovik.kjdp.core.redis;

import com.fennovik.kjdp.commons.utils.LogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

import rx.functions.Func1;

/**
 * redis集群客户端
 */
public class RedisClusterClient implements RedisClient {

	private JedisCluster jedisCluster;
	
	public RedisClusterClient(Set<HostAndPort> hostAndPort, JedisPoolConfig config) {
		jedisCluster = new JedisCluster(hostAndPort, config);
	}
	
	public RedisClusterClient(Set<HostAndPort> hostAndPort,
			String password, JedisPoolConfig config) {
		// This constructor uses a fixed connection timeout, socket timeout and attempt count
		// instead of taking them as arguments.
		jedisCluster = new JedisCluster(hostAndPort, 2000, 1000, 1000, password, config);
	}

	public RedisClusterClient(Set<HostAndPort> hostAndPort,
			int connectionTimeout, int soTimeout, int maxAttempts, String password, JedisPoolConfig poolConfig) {
		jedisCluster = new JedisCluster(hostAndPort, connectionTimeout, soTimeout, maxAttempts, password, poolConfig);
	}

	public RedisClusterClient(Set<HostAndPort> hostAndPort,
			int connectionTimeout, int soTimeout, int maxAttempts, JedisPoolConfig poolConfig) {
		jedisCluster = new JedisCluster(hostAndPort, connectionTimeout, soTimeout, maxAttempts, poolConfig);
	}

	@Override
	public String set(String key, String value) {
		return jedisCluster.set(key, value);
	}

	@Override
	public String set(String key, String value, long mills) {
		return jedisCluster.psetex(key, mills, value);
	}

	@Override
	public String get(String key) {
		return jedisCluster.get(key);
	}

	@Override
	public Boolean exists(String key) {
		return jedisCluster.exists(key);
	}

	@Override
	public Long expire(String key, long mills) {
		return jedisCluster.pexpire(key, mills);
	}

	@Override
	public Long ttl(String key) {
		// ttl returns seconds, while set with expiry and expire take milliseconds.
		return jedisCluster.ttl(key);
	}

	@Override
	public Long remove(String key) {
		return jedisCluster.del(key);
	}

	@Override
	public Set<String> keys(String pattern) {
		Set<String> keys = new HashSet<>();
		// A key seen on more than one node is kept only once by the HashSet.
		Map<String, JedisPool> clusterNodes = jedisCluster.getClusterNodes();
        for(String k : clusterNodes.keySet()){  
        	JedisPool jp = clusterNodes.get(k);
            Jedis connection = jp.getResource(); //Jedis(ip,port)
            try {
            	// The callback always returns true, so scanning on each node goes on until the
            	// cursor comes back as "0".
            	scanKeys(connection, pattern, scanResult -> {
            		keys.addAll(scanResult.getResult());
            		return true;
            	});
            } catch (Exception e) {
            	LogUtils.error(e); 
            	// The exception is logged and rethrown, so keys fails as a whole, and the finally
            	// block still returns the connection to its pool.
            	throw e;
            } finally {
            	connection.close();
            } 
        }
		return keys;
	}

	@Override
	public List<String> lRange(String key, long start, long end) {
		return jedisCluster.lrange(key, start, end);
	}

	/**
	 * Pages through SCAN using the configured page size as the COUNT hint. The callback sees each
	 * page and can stop early by returning false.
	 */
	public void scanKeys(Jedis connection, String pattern, Func1<ScanResult, Boolean> callback) {
		ScanParams scanParams = new ScanParams().count(SCAN_PAGE_SIZE).match(pattern);
		String cursor = ScanParams.SCAN_POINTER_START;
		do {
			ScanResult<String> scanResult = connection.scan(cursor, scanParams);
			if(!callback.call(scanResult)){
				break;
			}
			// The loop ends when the server hands back cursor "0", which marks a full pass over
			// that node's keyspace.
			cursor = scanResult.getStringCursor();
		} while (!"0".equals(cursor));
	}
}
