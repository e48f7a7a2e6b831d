package com.fennovik.kjdp.transport.connection;

import com.fennovik.kjdp.transport.exception.RemotingException;
import com.fennovik.kjdp.transport.exchange.Message;

import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Contract for one end of a transport link: sending a Message, closing, reporting whether it is
 * live and both socket addresses, plus a per-connection key/value store for business data.
 * NettyConnection implements it over a Netty channel, and ConnectionManager keeps one per channel.
 */
public interface Connection {

	/** 关闭连接 **/
	void close();

	/**
	 * 发送消息
	 * 
	 * @param message
	 * @throws RemotingException
	 */
	void send(Message message) throws RemotingException;

	/**
	 * 是否连接
	 * 
	 * @return
	 */
	boolean isConnected();

	/**
	 * 获取本地地址
	 * 
	 * @return
	 */
	InetSocketAddress getLocalAddress();

	/**
	 * 远程地址，返回联接的另一端，
	 * 
	 * @return
	 */
	InetSocketAddress getRemoteAddress();

	/** Connection 持有的业务数据存储结构 **/
	boolean hasAttribute(String key);

	Object getAttribute(String key);

	void setAttribute(String key, Object value);

	void removeAttribute(String key);

	/**取所有的attribute结构*/
	Map getAttributes();
}
