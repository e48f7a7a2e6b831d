package com.fennovik.kjdp.commons.cache;

import java.util.Map;

/**
 * 缓存接口
 *
 */

public interface Cache<K, V> {
    /**
     * 保存key-value对象到缓存
     *
     * @param key   缓存key
     * @param value 缓存value
     */
    void put(K key, V value);

    /**
     * 批量加入缓存K-V列表对
     *
     * @param kvMap kv键值对
     */
    void putAll(Map<K, V> kvMap);

    /**
     * 根据key取单个缓存值
     *
     * @param key 缓存key
     * @return 返回对应的缓存对象
     **/
    V get(K key);

    /**
     * 读取缓存全部数据
     *
     * @return map 缓存数据
     */
    Map<K, V> getAll();


    /**
     * 批量加载缓存
     */
    void load();


    /**
     * 缓存加载单个值
     *
     * @param key 缓存key
     * @return 重新加载后的缓存值
     */
    V load(K key);


    /**
     * 清空缓存
     */
    void removeAll();


    /**
     * 删除单个缓存
     *
     * @param key 缓存key
     */
    void remove(K key);

}
