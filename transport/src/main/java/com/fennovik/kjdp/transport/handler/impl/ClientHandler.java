/*
 * Handler for the client side, typed to send Request and receive Response. Each of its five
 * callbacks is empty, so events are dropped unless a subclass such as ClientHandlerAdapter
 * overrides the ones it needs.
 */
package com.fennovik.kjdp.transport.handler.impl;

import com.fennovik.kjdp.transport.connection.Connection;
import com.fennovik.kjdp.transport.exception.RemotingException;
import com.fennovik.kjdp.transport.exchange.Request;
import com.fennovik.kjdp.transport.exchange.Response;
import com.fennovik.kjdp.transport.handler.Handler;

/**
 * 客户端角色下的请求处理器<br/>
 */
public class ClientHandler implements Handler<Request, Response> {

    @Override
    public void connected(Connection connection) throws RemotingException {
        // doNothing
    }

    @Override
    public void disconnected(Connection connection) throws RemotingException {
        // doNothing
    }

    @Override
    public void sent(Connection connection, Request message) throws RemotingException {
        // doNothing
    }

    /**
     * Incoming responses end here and are discarded unless a subclass overrides this method.
     */
    @Override
    public void received(Connection connection, Response message) throws RemotingException {
        // doNothing
    }

    @Override
    public void caught(Connection connection, Throwable exception) throws RemotingException {
        // doNothing
    }

}
