package com.fennovik.kjdp.core.redis;

import com.fennovik.kjdp.core.config.PropertyConfigurer;

import java.util.List;
import java.util.Set;

/**
 * Redis客户端
 */
public interface RedisClient {
	
	//SCAN操作每页元素个数
	public static final int SCAN_PAGE_SIZE = PropertyConfigurer.getInt("redis.scanSize", 100);

	/**
	 * 设置一个key/value对
	 * @param key
	 * @param value
	 * @return OK 表示成功
	 */
	String set(String key, String value);
	
	/**
	 * 设置一个key/value对,附加毫秒级expire设置
	 * @param key
	 * @param value
	 * @param mills
	 * @return OK 表示成功
	 */
	String set(String key, String value, long mills);
	
	/**
	 * 获取指定key的值
	 * @param key
	 * @return 值
	 */
	String get(String key);
	
	/**
	 * 是否存在指定KEY
	 * @param key
	 * @return true/false
	 */
	Boolean exists(String key);
	
	/**
	 * 给指定KEY加毫秒级expire设置
	 * @param key
	 * @param mills 时长(毫秒)
	 * @return 1:成功,0:失败
	 */
	Long expire(String key, long mills);
	
	/**
	 * 取得指定key的过期时间(秒)
	 * @param key
	 * @return>0: 存活的秒数;-1: 存活的永久性的 ;-2: 不存在指定key
	 */
	Long ttl(String key);
	
	/**
	 * 删除指定key对
	 * @param key
	 * @return 删除的key数量
	 */
	Long remove(String key);
	
	/**
	 * 取得指定条件的key集合
	 * @param keyPattern: 格式'key*'
	 * @return key集合
	 */
	Set<String> keys(String keyPattern);
	
	/**
	 * 取得指定key的list指定范围值
	 * @param key
	 * @param begin
	 * @param end
	 * @return 范围内的元素列表
	 */
	List<String> lRange(String key, long begin, long end);
	
}
