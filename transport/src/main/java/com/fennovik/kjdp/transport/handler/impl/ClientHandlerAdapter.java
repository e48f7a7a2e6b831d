package com.fennovik.kjdp.transport.handler.impl;

/**
 * 客户端处理器的适配器类。
 */
public class ClientHandlerAdapter extends ClientHandler {

}
