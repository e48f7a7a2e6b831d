/*
 * Holds the settings for one HTTP request: request and response character encodings, the request
 * content type and one timeout in milliseconds. Every field starts with a default (UTF-8 for both
 * encodings, JSON, 30000 ms), so a new instance is usable without any setter calls.
 */
package com.fennovik.kjdp.web.http.model;

import org.apache.http.entity.ContentType;

/**
 * 单次http请求的配置
 */
public class HttpConfig {
    /** 请求编码 */
    private String requestEncoding = "UTF-8";
    /** 请求内容类型 */
    private ContentType contentType = ContentType.APPLICATION_JSON;
    /** 连接、等待连接及读取的超时时间(毫秒) */
    private int timeout = 30000;
    /** 响应编码 */
    private String responseEncoding = "UTF-8";

    public String getRequestEncoding() {
        return requestEncoding;
    }

    public void setRequestEncoding(String requestEncoding) {
        this.requestEncoding = requestEncoding;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * The value is stored as given, with no range check, and a getter caller reads the same number
     * back unchanged.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getResponseEncoding() {
        return responseEncoding;
    }

    public void setResponseEncoding(String responseEncoding) {
        this.responseEncoding = responseEncoding;
    }
}
