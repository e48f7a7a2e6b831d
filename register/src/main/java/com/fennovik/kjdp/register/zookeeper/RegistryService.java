package com.fennovik.kjdp.register.zookeeper;

import com.alibaba.dubbo.common.URL;
import com.fennovik.kjdp.register.discovery.NotifyListener;

import java.util.List;

/**
 * Every operation names a registry node by URL. setData and getData write and read that node's
 * value, and lookup returns the matching URLs.
 */
public interface RegistryService {

    /**
     * 注册,url不重复注册
     *
     * @param url
     */
    void register(URL url);

    /**
     * 反注册
     *
     * @param url
     */
    void unregister(URL url);

    /**
     * 订阅此url的服务,此url会发布成服务
     *
     * @param url
     * @param listener
     */
    void subscribe(URL url, NotifyListener<List<URL>, URL> listener);

    /**
     * 解订阅
     *
     * @param url
     * @param listener
     */
    void unsubscribe(URL url, NotifyListener listener);

    /**
     * 查询服务
     *
     * @param url
     * @return
     */
    List<URL> lookup(URL url);

    /**
     * 注册顺序节点
     * @param url
     * @return
     */
    String registerSequence(URL url);

    /**
     * 设置节点值
     * @param url
     * @param data
     */
    void setData(URL url,String data);

    /**
     * 获取节点值
     * @param url
     * @return
     */
    String getData(URL url);

}
