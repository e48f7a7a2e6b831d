/*
 * At init, checks that the application's Spring setup has produced a service invoker, and keeps
 * the application in a package-level static field that the start and close listeners read. An
 * application that fails the check makes onInit throw, and the field is left unchanged.
 */
package com.fennovik.kjdp.container.app;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.container.listener.InitEventListener;
import com.fennovik.kjdp.container.model.Application;
import com.fennovik.kjdp.container.model.EventContext;
import com.fennovik.kjdp.core.config.ResourcesConfigurer;
import com.fennovik.kjdp.core.service.ServiceFactory;

/**
 * 应用初始化: 检查应用的spring配置已启动服务层, 记下应用供停止时释放.
 */
public class ServiceInitListener extends InitEventListener {

    /** 已初始化的应用 */
    static Application application;

    @Override
    public void onInit(EventContext context) {
        Application app = context.getApplication();
        // 没有服务层的应用不接收请求(抛出异常, 容器移除该应用)
        if (!app.isSpringApp() || ObjectUtils.isNull(ServiceFactory.getServiceInvoker())) {
            throw new IllegalStateException(StringUtils.format("应用[{}]的spring配置未启动服务层(ServiceFactory.serviceInvoker)",
                                                               app.getAppId()));
        }
        // Set only after the check passes, so the start and close listeners see an application
        // whose service layer is up.
        application = app;
        LogUtils.info("应用[{}]服务层已启动, 共[{}]项service配置.", app.getAppId(), ResourcesConfigurer.getServiceConfig().size());
    }
}
