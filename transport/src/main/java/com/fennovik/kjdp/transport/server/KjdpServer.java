package com.fennovik.kjdp.transport.server;

/**
 * Kjdp service interface
 * 
 */
public interface KjdpServer {
	
	/**
     * Start the server
     */
    void start() throws Exception;
    
    /**
     * Shutdown the server
     */
	void close() throws Exception;

}
