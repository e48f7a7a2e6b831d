/*
 * Callback that receives a request together with its response object.
 */
package com.fennovik.kjdp.container.listener;

import com.fennovik.kjdp.transport.exchange.Request;
import com.fennovik.kjdp.transport.exchange.Response;

public interface NotifyProcessHandler {
	void  onProcess(Request request, Response response);
}
