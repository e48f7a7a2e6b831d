package com.fennovik.kjdp.transport.handler;

import com.fennovik.kjdp.transport.connection.Connection;
import com.fennovik.kjdp.transport.exception.RemotingException;

/**
 * 处理器<br/>
 * {@linkplain Connection 连接}建立/断开/发馈消息/接收消息时，均有相应<b>处理器</b>处理作出响应。
 * 按当前所扮演的角色：客户端/服务端，而定义了<b>2个</b>实现类：<br/>
 * <li>针对客户端，定义示例为：{@link com.fennovik.kjdp.transport.handler.impl.ClientHandler}</li>
 * <li>针对服务端，定义示例为：{@link com.fennovik.kjdp.transport.handler.impl.ServerHandler}</li>
 */
public interface Handler<T, K> {

    /**
     * 建立{@linkplain Connection 连接}后执行该方法，用于完成连接建立时的后续处理
     * 
     * @param connection {@linkplain Connection 连接}对象
     * @throws RemotingException
     */
    void connected(Connection connection) throws RemotingException;

    /**
     * {@linkplain Connection 连接}断开后将执行该方法，用于完成连接断开时后续处理
     * 
     * @param connection {@linkplain Connection 连接}对象
     * @throws RemotingException
     */
    void disconnected(Connection connection) throws RemotingException;

    /**
     * 连接发送消息完成
     * 
     * @param connection {@link Connection} 连接对象
     * @param message 消息对象
     * @throws RemotingException
     */
    void sent(Connection connection, T message) throws RemotingException;

    /**
     * 连接接受到对端消息
     * 
     * @param connection {@link Connection} 连接对象
     * @param message 消息对象
     * @throws RemotingException
     */
    void received(Connection connection, K message) throws RemotingException;

    /**
     * 捕获到该连接处理异常时执行该方法
     * 
     * @param connection {@link Connection} 连接对象
     * @param exception 异常对象
     * @throws RemotingException
     */
    void caught(Connection connection, Throwable exception) throws RemotingException;

}
