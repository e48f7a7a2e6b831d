/*
 * Holds the host, port and metadata of one service endpoint, filled from a UrlRegisterData through
 * UrlProviderBuilder rather than set piece by piece.
 */
package com.fennovik.kjdp.register.discovery.service;

import com.fennovik.kjdp.register.UrlRegisterData;

import java.util.Map;

public class ServiceProvider {
    private String host;
    private String port;
    private Map<String, String> metaInfo;

    public static UrlProviderBuilder urlBuilder() {
        return new UrlProviderBuilder();
    }

    public String getHost() {
        return host;
    }

    public void setHost(String ip) {
        this.host = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public Map getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(Map metaInfo) {
        this.metaInfo = metaInfo;
    }

    public static class UrlProviderBuilder {
        private UrlRegisterData urlData;

        /**
         * Private, so builders are only made through ServiceProvider.urlBuilder().
         */
        private UrlProviderBuilder() {
        }

        public UrlProviderBuilder withUrlData(UrlRegisterData urlData) {
            this.urlData = urlData;
            return this;
        }

        /**
         * withUrlData must be called first; with no data set, the getter calls below throw
         * NullPointerException.
         */
        public ServiceProvider build() {
            // Each call to build makes a new provider from the current data, so one builder can
            // produce several.
            ServiceProvider provider = new ServiceProvider();
            provider.setHost(urlData.getHost());
            provider.setPort(urlData.getPort());
            provider.setMetaInfo(urlData.getMetaInfo());
            return provider;
        }
    }
}
