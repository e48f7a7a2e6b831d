/*
 * On close, first withdraws the registry entries made at start, then closes the Spring context of
 * the application that the init listener kept. When no application passed init, or it has no
 * Spring setup, only the unregistering happens.
 */
package com.fennovik.kjdp.container.app;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.container.listener.CloseEventListener;
import com.fennovik.kjdp.container.model.Application;

/**
 * 应用停止: 注销启动时注册的节点与服务; 容器只停止(stop)应用的spring容器, 这里关闭它, 释放服务层持有的数据源、连接池与文件监视.
 */
public class ServiceCloseListener extends CloseEventListener {

    @Override
    public void onClose() {
        ServiceStartListener.unregister();
        Application app = ServiceInitListener.application;
        if (app != null && app.isSpringApp()) {
            app.getAppSpringContext().close();
            LogUtils.info("应用[{}]服务层已关闭.", app.getAppId());
        }
    }
}
