/*
 * Keeps the ApplicationContext that Spring hands to this bean in a static field, so static code
 * can look beans up by name. This works only after Spring has created the bean.
 */
package com.fennovik.kjdp.core.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * @Description Spring容器工具类, 需在Spring配置中声明为bean
 */
public class SpringUtils implements ApplicationContextAware {

    /**
     * The field is static, so every instance shares it and the last context set wins.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        SpringUtils.applicationContext = context;
    }

    /**
     * 按名称获取bean
     * @param name bean名称
     * @return bean实例
     */
    public static Object getBean(String name) {
        // Before setApplicationContext has run, the field is null and this call throws
        // NullPointerException.
        return applicationContext.getBean(name);
    }
}
