/*
 * Handler for the server side, typed to send Response and receive Request, which is the reverse of
 * ClientHandler. Each callback is empty, so a subclass such as ServerHandlerAdapter must override
 * the events it needs.
 */
package com.fennovik.kjdp.transport.handler.impl;

import com.fennovik.kjdp.transport.connection.Connection;
import com.fennovik.kjdp.transport.exception.RemotingException;
import com.fennovik.kjdp.transport.exchange.Request;
import com.fennovik.kjdp.transport.exchange.Response;
import com.fennovik.kjdp.transport.handler.Handler;

/**
 * 服务端角色下的请求处理器<br/>
 */
public class ServerHandler implements Handler<Response, Request> {

    @Override
    public void connected(Connection connection) throws RemotingException {
        // doNothing
    }

    @Override
    public void disconnected(Connection connection) throws RemotingException {
        // doNothing
    }

    @Override
    public void sent(Connection connection, Response message) throws RemotingException {
        // doNothing
    }

    /**
     * Incoming requests end here and are discarded unless a subclass overrides this method.
     */
    @Override
    public void received(Connection connection, Request message) throws RemotingException {
        // doNothing
    }

    @Override
    public void caught(Connection connection, Throwable exception) throws RemotingException {
        // doNothing
    }
}
