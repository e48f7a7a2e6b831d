/*
 * Treats each request's data as a service request JSON string: it sets up the per-thread service
 * context and stores the invoker's JSON answer in the response. The invoker must have been checked
 * at init.
 */
package com.fennovik.kjdp.container.app;

import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.container.listener.NotifyProcessHandler;
import com.fennovik.kjdp.core.context.ServiceContext;
import com.fennovik.kjdp.core.service.ServiceFactory;
import com.fennovik.kjdp.core.service.parser.ServiceParserFactory;
import com.fennovik.kjdp.transport.exchange.Request;
import com.fennovik.kjdp.transport.exchange.Response;
import com.fennovik.kjdp.web.utils.RestUtils;

/**
 * 容器应用的消息处理器: 请求的数据(服务请求json)交给服务层处理, 应答(json)放入Response.
 */
public class ServiceProcessHandler implements NotifyProcessHandler {

    @Override
    public void onProcess(Request request, Response response) {
        String req = ObjectUtils.toString(request.getData());
        ServiceContext serviceContext = ServiceContext.getServiceContext();
        // The request id becomes the context id, linking the service layer's work to this request.
        serviceContext.setContextId(ObjectUtils.toString(request.getId()));
        // 容器内的调用: 请求中的服务即允许调用的服务
        serviceContext.setInvokeServices(ArrayUtils.join(RestUtils.getServices(ServiceParserFactory.getServiceParser().parse(req))));
        // Nothing here catches exceptions from parsing or from the invoker, so they leave
        // onProcess.
        response.setData(ServiceFactory.getServiceInvoker().doService(req));
    }
}
