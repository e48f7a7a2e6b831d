/*
 * Registry entry whose metadata also carries the parts of a Dubbo URL (protocol, host, port, path)
 * beside category and classifier. This lets a URL be turned into registry metadata and back.
 * Instances come only from UrlDataBuilder, which collects keys in its own map and copies them into
 * a fresh instance on build. toUrl rebuilds a Dubbo URL from the metadata.
 */
package com.fennovik.kjdp.register;

import com.alibaba.dubbo.common.URL;
import com.fennovik.kjdp.commons.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class UrlRegisterData extends RegisterData {

    public static final String URL_PROTOCOL_KEY = "protocol";
    public static final String EMPTY_PROTOCOL = "empty";
    public static final String NULL_PROTOCOL = "null";
    public static final String URL_HOST_KEY = "host";
    public static final String URL_PORT_KEY = "port";
    public static final String URL_PATH_KEY = "path";

    /**
     * Private so that instances are created only through urlBuilder().build().
     */
    private UrlRegisterData() {
    }

    /**
     * 描述：Url数据构建器入口
     */
    public static UrlDataBuilder urlBuilder() {
        return new UrlDataBuilder();
    }

    public String getProtocol() {
        // An absent or empty protocol yields "" rather than null, so the equalsIgnoreCase checks
        // below never compare against null.
        return getKey(URL_PROTOCOL_KEY, "");
    }

    public void setProtocol(String protocol) {
        setKey(URL_PROTOCOL_KEY, protocol);
    }

    public boolean isEmptyProtocol() {
        // Compares case-insensitively with the literal "empty". withUrl lowercases protocols, but
        // setProtocol stores them as given.
        return EMPTY_PROTOCOL.equalsIgnoreCase(getProtocol());
    }

    public boolean isNullProtocol() {
        return NULL_PROTOCOL.equalsIgnoreCase(getProtocol());
    }

    public String getHost() {
        return getKey(URL_HOST_KEY);
    }

    public void setHost(String host) {
        setKey(URL_HOST_KEY, host);
    }

    public String getPort() {
        return getKey(URL_PORT_KEY);
    }

    public void setPort(String port) {
        setKey(URL_PORT_KEY, port);
    }

    public String getPath() {
        return getKey(URL_PATH_KEY);
    }

    public void setPath(String path) {
        setKey(URL_PATH_KEY, path);
    }

    /**
     * A missing or empty port becomes 0, and a non-numeric port makes Integer.valueOf throw
     * NumberFormatException. The whole metadata map is passed as URL parameters, including
     * category, classifier and the four URL keys.
     */
    public URL toUrl() {
        Integer port = 0;
        if (!StringUtils.isEmpty(getPort())) {
            port = Integer.valueOf(getPort());
        }

        return new URL(getProtocol(), getHost(), port, getPath(), getMetaInfo());
    }

    @Override
    public String toString() {
        // Rebuilds the URL on every call, so it fails in the same cases as toUrl.
        return toUrl().toFullString();
    }

    public static class UrlDataBuilder {

        private Map<String, String> metaInfo = new HashMap<>();

        private UrlDataBuilder() {
        }

        public UrlDataBuilder withUrl(URL url) {
            // URL parameters are copied first, so the fixed keys written after them win over any
            // parameter of the same name.
            metaInfo.putAll(url.getParameters());
            metaInfo.put(URL_PROTOCOL_KEY, url.getProtocol().toLowerCase());
            metaInfo.put(URL_HOST_KEY, url.getHost());
            // Stored as text: a URL port 20880 becomes "20880", and toUrl parses it back to an
            // integer.
            metaInfo.put(URL_PORT_KEY, String.valueOf(url.getPort()));
            metaInfo.put(URL_PATH_KEY, url.getPath());
            return this;
        }

        public UrlDataBuilder withProtocol(String protocol) {
            metaInfo.put(URL_PROTOCOL_KEY, protocol);
            return this;
        }

        public UrlDataBuilder withHost(String host) {
            metaInfo.put(URL_HOST_KEY, host);
            return this;
        }

        public UrlDataBuilder withPort(String port) {
            metaInfo.put(URL_PORT_KEY, port);
            return this;
        }

        public UrlDataBuilder withPath(String path) {
            metaInfo.put(URL_PATH_KEY, path);
            return this;
        }

        /**
         * Stores the value as given, without the "default" fallback of RegisterData.setCategory.
         */
        public UrlDataBuilder withCategory(String category) {
            metaInfo.put(CATEGORY_KEY, category);
            return this;
        }

        public UrlDataBuilder withClassifier(String... classifier) {
            metaInfo.put(CLASSIFIER_KEY, buildClassifier(classifier));
            return this;
        }

        public UrlDataBuilder withMetaInfo(Map<String, String> metaInfo) {
            this.metaInfo.putAll(metaInfo);
            return this;
        }

        public UrlRegisterData build() {
            UrlRegisterData urlRegisterData = new UrlRegisterData();
            // Copies the entries into the new instance, so changing this builder afterwards does
            // not alter an already built object.
            urlRegisterData.extendMetaInfo(metaInfo);
            return urlRegisterData;
        }
    }
}
