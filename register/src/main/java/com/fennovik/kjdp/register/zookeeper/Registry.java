package com.fennovik.kjdp.register.zookeeper;

import com.alibaba.dubbo.common.Node;

/**
 * 用于注册服务
 * 同时服务发送变化时会推送至监听器
 */
public interface Registry extends Node, RegistryService {
}
