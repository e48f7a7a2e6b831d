package com.fennovik.kjdp.transport.handler.impl;

/**
 * 服务端处理器的适配器类。
 */
public class ServerHandlerAdapter extends ServerHandler {

}
