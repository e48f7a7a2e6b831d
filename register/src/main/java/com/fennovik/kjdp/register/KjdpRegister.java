package com.fennovik.kjdp.register;

import com.fennovik.kjdp.register.discovery.NotifyListener;

import java.util.List;
import java.util.Map;

/**
 * 描述：注册中心接口
 */
public interface KjdpRegister {

    /**
     * 描述：初始化注册中心访问实例
     *
     * @param config 配置信息
     */
    void initialization(Map<String, String> config);

    /**
     * 描述：注册
     *
     * @param registerData 待注册数据
     */
    void register(RegisterData registerData);

    /**
     * 描述：注销,删除注册中心数据
     *
     * @param registerData 注册信息
     */
    void unregister(RegisterData registerData);

    /**
     * 描述：订阅
     *
     * @param category 订阅主题
     * @param listener 监听器
     */
    void subscribe(String category, NotifyListener<List<RegisterData>, RegisterData> listener);

    /**
     * 描述：退订
     *
     * @param category 订阅主题
     * @param listener 监听器
     */
    void unsubscribe(String category, NotifyListener listener);

    /**
     * 描述：数据更新至注册中心
     *
     * @param registerData 注册信息
     * @param data         待更新数据
     */
    void setData(RegisterData registerData, String data);

    /**
     * 描述：从注册中心获取数据
     *
     * @param registerData 注册信息
     */
    String getData(RegisterData registerData);

}
