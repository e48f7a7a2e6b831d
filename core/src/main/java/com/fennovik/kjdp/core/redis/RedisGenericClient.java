/*
 * Implements the Redis client operations on a pool of plain Jedis connections. The pool is either
 * a sentinel pool that follows the named master or a direct pool to one host. Every operation goes
 * through execute, which borrows a connection, runs a callback on it and returns the connection to
 * the pool in a finally block.
 */
package com.fennovik.kjdp.core.redis;

import com.fennovik.kjdp.commons.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.util.Pool;

/**
 * redis通用客户端
 */
public class RedisGenericClient implements RedisClient {
	
	/**
	 * The constructor chooses either a JedisSentinelPool or a JedisPool, and volatile makes the
	 * assigned pool visible to other threads.
	 */
	private volatile Pool<Jedis> jedisPool;
	
	public RedisGenericClient(String masterName, Set<String> hosts, JedisPoolConfig config) {
		jedisPool = new JedisSentinelPool(masterName, hosts, config);
	}
	
	public RedisGenericClient(String host, int port, JedisPoolConfig config) {
		jedisPool = new JedisPool(config, host, port);
	}

	public RedisGenericClient(String masterName, Set<String> hosts, String password, JedisPoolConfig config) {
		// The password constructors use Jedis' default timeout, as the others do.
		jedisPool = new JedisSentinelPool(masterName, hosts, config, Protocol.DEFAULT_TIMEOUT, password);
	}

	public RedisGenericClient(String host, int port, String password, JedisPoolConfig config) {
		jedisPool = new JedisPool(config, host, port, Protocol.DEFAULT_TIMEOUT, password);
	}

	@Override
	public String set(String key, String value) {
		return execute(jedis -> jedis.set(key, value));
	}

	@Override
	public String set(String key, String value, long mills) {
		return execute(jedis -> jedis.psetex(key, mills, value));
	}

	@Override
	public String get(String key) {
		return execute(jedis -> jedis.get(key));
	}

	@Override
	public Boolean exists(String key) {
		return execute(jedis -> jedis.exists(key));
	}

	@Override
	public Long expire(String key, long mills) {
		return execute(jedis -> jedis.pexpire(key, mills));
	}

	@Override
	public Long ttl(String key) {
		return execute(jedis -> jedis.ttl(key));
	}
	
	@Override
	public Long remove(String key) {
		return execute(jedis -> jedis.del(key));
	}

	@Override
	public Set<String> keys(String pattern) {
		// The whole SCAN loop runs on one borrowed connection, which stays out of the pool until
		// every page has been read.
		return execute(jedis -> {
			List<String> results = new ArrayList<>();
			ScanParams scanParams = new ScanParams().count(SCAN_PAGE_SIZE).match(pattern);
			String cursor = ScanParams.SCAN_POINTER_START;
			do {
				ScanResult<String> scanResult = jedis.scan(cursor, scanParams);
				// SCAN can return a key more than once, so pages are gathered in a list and
				// deduplicated into a set at the end.
				results.addAll(scanResult.getResult());
				cursor = scanResult.getStringCursor();
			} while (!"0".equals(cursor));
						  
			return new HashSet<>(results);
		});
	}
	
	/**
	 * 执行redis命令回调
	 * @param cb
	 * @return 回调的返回值
	 */
	public <V> V execute(RedisCallback<V> cb) {
		// If borrowing fails, the exception propagates before the try block begins, so there is
		// nothing to close.
		Jedis jedis = jedisPool.getResource();
		try {
            // Any exception from the callback reaches the caller after the finally block has given
            // the connection back.
            return cb.execute(jedis); 
        } finally {  
           if (!ObjectUtils.isNull(jedis)) {
               jedis.close();  
           }  
        }
	}
	
	/**
	 * Redis命令回调接口
	 *
	 * @param <V>
	 */
	public interface RedisCallback<V> {

		/**
		 * 在此方法中执行Redis命令
		 *
		 * @param jedis
		 * @return 命令结果
		 */
		V execute(Jedis jedis);
	}

	@Override
	public List<String> lRange(String key, long start, long end) {
		return execute(jedis -> jedis.lrange(key, start, end));
	}
	
}
