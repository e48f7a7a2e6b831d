/*
 * Wraps another handler and records each connection's last read and write times as connection
 * attributes, in milliseconds since the epoch. Opening a connection sets both stamps, sends
 * refresh the write stamp, receives refresh the read stamp, and disconnecting removes both. Each
 * of these events is then forwarded to the wrapped handler. Heartbeat traffic is the exception: a
 * heartbeat request is answered at once with a heartbeat Response, a heartbeat response is only
 * logged, and neither one reaches the wrapped handler.
 */
package com.fennovik.kjdp.transport.handler.impl.dispatcher;

import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.transport.connection.Connection;
import com.fennovik.kjdp.transport.exception.RemotingException;
import com.fennovik.kjdp.transport.exchange.Message;
import com.fennovik.kjdp.transport.exchange.Request;
import com.fennovik.kjdp.transport.exchange.Response;
import com.fennovik.kjdp.transport.handler.AbstractHandlerDelegate;
import com.fennovik.kjdp.transport.handler.Handler;

/**
 * 心跳处理
 */
public class HeartBeatHandler extends AbstractHandlerDelegate<Message, Message> {

    /**
     * This is the attribute key for the last read time. It is a public static field that is not
     * final, so any code can reassign it.
     */
    public static String KEY_READ_TIMESTAMP = "READ_TIMESTAMP";

    public static String KEY_WRITE_TIMESTAMP = "WRITE_TIMESTAMP";

    public HeartBeatHandler(Handler handler) {
        super(handler);
    }

    @Override
    public void connected(Connection connection) throws RemotingException {
        setReadTimestamp(connection);
        setWriteTimestamp(connection);
        getHandler().connected(connection);
    }

    @Override
    public void disconnected(Connection connection) throws RemotingException {
        clearReadTimestamp(connection);
        clearWriteTimestamp(connection);
        getHandler().disconnected(connection);
    }

    @Override
    public void sent(Connection connection, Message message) throws RemotingException {
        setWriteTimestamp(connection);
        getHandler().sent(connection, message);
    }

    @Override
    public void received(Connection connection, Message message) throws RemotingException {
        // The read stamp is refreshed before the heartbeat checks, so heartbeats also count as
        // read activity on the connection.
        setReadTimestamp(connection);
        if (isHeartbeatRequest(message)) {
            Request req = (Request) message;
            LogUtils.info("return info:{}", req.toString());
            // The reply copies the request's id and version and is sent back on the same
            // connection the request came in on.
            Response res = new Response(req.getId(), req.getVersion());
            res.setEvent(Response.HEARTBEAT_EVENT);
            connection.send(res);
            // heartbeat is fixed at 0, so the period part of the debug message below is always
            // left out.
            int heartbeat = 0;
            LogUtils.debug("Received heartbeat from remote channel {}, cause: The channel has no data-transmission exceeds a heartbeat period {}",
                    connection.getRemoteAddress(), heartbeat > 0 ? ": " + heartbeat + "ms" : "");
            // Returning here keeps heartbeat requests away from the wrapped handler.
            return;
        }
        if (isHeartbeatResponse(message)) {
            LogUtils.debug("Receive heartbeat response in thread [{}]", Thread.currentThread().getName());
            return;
        }
        getHandler().received(connection, message);
    }

    @Override
    public void caught(Connection connection, Throwable exception) throws RemotingException {
        getHandler().caught(connection, exception);
    }

    private void setReadTimestamp(Connection connection) {
        connection.setAttribute(KEY_READ_TIMESTAMP, System.currentTimeMillis());
    }

    private void setWriteTimestamp(Connection connection) {
        connection.setAttribute(KEY_WRITE_TIMESTAMP, System.currentTimeMillis());
    }

    private void clearReadTimestamp(Connection connection) {
        connection.removeAttribute(KEY_READ_TIMESTAMP);
    }

    private void clearWriteTimestamp(Connection connection) {
        connection.removeAttribute(KEY_WRITE_TIMESTAMP);
    }

    /**
     * instanceof is false for null, so a null message is not treated as a heartbeat and is
     * forwarded to the wrapped handler.
     */
    private boolean isHeartbeatRequest(Object message) {
        return message instanceof Request && ((Request) message).isHeartbeat();
    }

    private boolean isHeartbeatResponse(Object message) {
        return message instanceof Response && ((Response) message).isHeartbeat();
    }

}
