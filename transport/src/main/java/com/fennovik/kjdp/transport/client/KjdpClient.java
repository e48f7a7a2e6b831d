package com.fennovik.kjdp.transport.client;

import com.fennovik.kjdp.transport.connection.Connection;
import com.fennovik.kjdp.transport.exchange.Request;

/**
 * Client side of the transport: connect first, then send, and close releases the connection.
 */
public interface KjdpClient {

	/**
	 * 关闭客户端
	 */
	void close();
	
	/**
	 * 发送信息
	 * 
	 * @param request
	 * @throws Exception
	 */
	void send(Request request) throws Exception;
	
	/**
	 *客户端连接 
	 * @return
	 * @throws Exception
	 */
	Connection connect() throws Exception;
	
}
