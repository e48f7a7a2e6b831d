/*
 * Turns one whole request string into one whole response string.
 */
package com.fennovik.kjdp.core.service;

/**
 * 服务调用器
 */
public interface ServiceInvoker {

	String doService(String req);

}
