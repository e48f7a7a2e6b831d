/*
 * Holds one process-wide session setup as an eagerly built singleton. It reads class names from
 * configuration and creates the session store, id generator and id injector by reflection. Each
 * init method falls back to a default, namely CacheSessionStore, DefaultSessionIdGenerator or
 * CookieInjector, when the name is empty or creation fails. KjdpServletRequest and KjdpSession
 * obtain all three, plus the default inactive interval, through getInstance.
 */
package com.fennovik.kjdp.web.core;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.web.api.SessionIdGenerator;
import com.fennovik.kjdp.web.api.SessionIdInjector;
import com.fennovik.kjdp.web.api.SessionManager;
import com.fennovik.kjdp.web.api.SessionStore;

/**
 * Session 会话管理
 */
public class KjdpSessionManager implements SessionManager {

    /**
     * Created when the class is initialized, so the configuration is read once, on first use of
     * the class.
     */
    private static KjdpSessionManager sessionManager = new KjdpSessionManager();

    /*** 默认session有效期(s) */
    public static final int DEFAULT_MAX_INACTIVE_INTERVAL = 30 * 60;

    /**
     * Used for sessions that have not stored their own interval; KjdpSession reads it when it is
     * constructed.
     */
    private int maxInactiveInterval = PropertyConfigurer.getInt("web.session.maxInactiveInterval",
                                                                DEFAULT_MAX_INACTIVE_INTERVAL);

    private SessionIdGenerator sessionIdGenerator;

    private SessionStore sessionStore;

    private SessionIdInjector sessionIdInjector;

    private KjdpSessionManager() {
        this.initSessionStore(PropertyConfigurer.getString("web.session.store"));
        this.initSessionIdGenerator(PropertyConfigurer.getString("web.session.generator"));
        this.initSessionIdInjector(PropertyConfigurer.getString("web.session.inject"));
    }

    /**
     * 初始化session-store
     */
    public void initSessionStore(final String storeClass) {
        try {
            if (!StringUtils.isEmpty(storeClass)) {
                // The class needs an accessible no-arg constructor. A missing class, a failing
                // constructor or a class that is not a SessionStore throws, and the exception is
                // logged.
                this.sessionStore = (SessionStore) Class.forName(storeClass).newInstance();
            }
        } catch (Exception e) {
            LogUtils.warn("failed to init session store[{}]", storeClass);
            LogUtils.warn(e);
        } finally {
            // The finally block only replaces a null store. Calling this again with an empty or
            // failing name therefore keeps the current store, while a successful call replaces it.
            if (this.sessionStore == null) {
                LogUtils.info("use default session store[{}]", CacheSessionStore.class.getSimpleName());
                this.sessionStore = new CacheSessionStore();
            }
        }
    }

    /**
     * 初始化sessionId生成器
     */
    private void initSessionIdGenerator(final String generatorClass) {
        try {
            if (!StringUtils.isEmpty(generatorClass)) {
                // Follows the same pattern as the store: reflective creation, with a default when
                // nothing usable results.
                this.sessionIdGenerator = (SessionIdGenerator) Class.forName(generatorClass).newInstance();
            }
        } catch (Exception e) {
            LogUtils.warn("failed to init session id generator[{}]", generatorClass);
            LogUtils.warn(e);
        } finally {
            if (this.sessionIdGenerator == null) {
                LogUtils.info("use default session id generator[{}]",
                              DefaultSessionIdGenerator.class.getSimpleName());
                this.sessionIdGenerator = new DefaultSessionIdGenerator();
            }
        }
    }

    /**
     * 初始化sessionId注入器
     */
    private void initSessionIdInjector(final String injectorClass) {
        try {
            if (!StringUtils.isEmpty(injectorClass)) {
                this.sessionIdInjector = (SessionIdInjector) Class.forName(injectorClass).newInstance();
            }
        } catch (Exception e) {
            LogUtils.warn("failed to init session id injector[{}]", injectorClass);
            LogUtils.warn(e);
        } finally {
            if (this.sessionIdInjector == null) {
                LogUtils.info("use default session id injector[{}]", CookieInjector.class.getSimpleName());
                this.sessionIdInjector = new CookieInjector();
            }
        }
    }

    public static KjdpSessionManager getInstance() {
        return sessionManager;
    }

    @Override
    public SessionStore getSessionStore() {
        return this.sessionStore;
    }

    @Override
    public SessionIdGenerator getSessionIdGenerator() {
        return this.sessionIdGenerator;
    }

    @Override
    public SessionIdInjector getSessionIdInjector() {
        return this.sessionIdInjector;
    }

    @Override
    public void destroy() {
        // The store and generator get their destroy hooks, while the injector is only dropped;
        // afterwards the getters return null.
        this.sessionStore.destroy();
        this.sessionIdGenerator.destroy();
        this.sessionIdGenerator = null;
        this.sessionStore = null;
        this.sessionIdInjector = null;
    }

    public String getGeneratorClass() {
        // Reports the class actually in use, which is the default's name when the configured one
        // could not be created.
        return this.sessionIdGenerator.getClass().getName();
    }

    public String getStoreClass() {
        return this.sessionStore.getClass().getName();
    }

    public String getInjectorClass() {
        return this.sessionIdInjector.getClass().getName();
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }
}
