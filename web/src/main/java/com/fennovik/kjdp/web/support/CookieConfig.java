/*
 * Describes one cookie to be written, built only through the nested Builder, which fills a private
 * instance field by field. Defaults give a session cookie (maxAge -1) that is HttpOnly. The config
 * carries no behaviour: WebUtils.addCookie turns it into a servlet Cookie.
 */
package com.fennovik.kjdp.web.support;

/**
 * cookie配置, 由{@link #builder()}构建
 */
public class CookieConfig {

    private String name;
    private String value;
    private String domain;
    private String contextPath;
    /** 有效期(s), 负数为浏览器关闭时失效, 0为立即失效 */
    private int maxAge = -1;
    /**
     * No Builder method changes this flag, so every config built here stays HttpOnly.
     */
    private boolean httpOnly = true;

    /**
     * Private so that the Builder is the only way to obtain an instance.
     */
    private CookieConfig() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDomain() {
        return domain;
    }

    public String getContextPath() {
        return contextPath;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public boolean isHttpOnly() {
        return httpOnly;
    }

    public static class Builder {
        /**
         * The builder writes straight into this single instance and build() hands out that same
         * object, so calling a with* method after build() still changes the config already
         * returned.
         */
        private final CookieConfig config = new CookieConfig();

        public Builder withName(String name) {
            config.name = name;
            return this;
        }

        public Builder withValue(String value) {
            config.value = value;
            return this;
        }

        public Builder withDomain(String domain) {
            config.domain = domain;
            return this;
        }

        public Builder withContextPath(String contextPath) {
            config.contextPath = contextPath;
            return this;
        }

        public Builder withMaxAge(int maxAge) {
            config.maxAge = maxAge;
            return this;
        }

        public CookieConfig build() {
            return config;
        }
    }
}
