/*
 * Handles a service call entirely inside this filter. It requires a channel parameter, copies the
 * allowed services and the request context's channel, identity and operator info into the thread's
 * service context, and refuses ticket-checked services when nobody is logged in. It then hands the
 * raw body to the service invoker and writes that answer. filterChain is never called, so nothing
 * after this filter sees the request.
 */
package com.fennovik.kjdp.web.filter;

import com.fennovik.kjdp.commons.context.ThreadMap;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.ResourcesConfigurer;
import com.fennovik.kjdp.core.config.service.ServiceConfig;
import com.fennovik.kjdp.core.context.ServiceContext;
import com.fennovik.kjdp.core.service.ServiceFactory;
import com.fennovik.kjdp.core.service.ServiceMessages;
import com.fennovik.kjdp.core.service.model.ServiceResult;
import com.fennovik.kjdp.core.service.model.ServiceResults;
import com.fennovik.kjdp.core.service.parser.ServiceParserFactory;
import com.fennovik.kjdp.web.support.RequestContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * /kjdp_rest 服务调用入口: POST /kjdp_rest?services=服务1,服务2&amp;channel=渠道, 请求体为服务请求json.<br>
 * 须在RequestTransformFilter, RequestContextFilter之后.
 */
public class KjdpRestFilter extends BaseFilter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Set before any branch, so both error replies and the invoker's answer go out as UTF-8
        // JSON.
        response.setContentType("application/json;charset=UTF-8");

        String channel = servletRequest.getParameter("channel");
        // A missing or empty channel ends the request with a CHANNEL_EMPTY result before the
        // service context is touched or the body is read.
        if (StringUtils.isEmpty(channel)) {
            this.doResponse(response, ServiceMessages.CHANNEL_EMPTY);
            return;
        }

        // 允许调用的服务、渠道, 以及登录时写入会话的渠道、身份和操作员信息(通用参数)放入服务上下文
        RequestContext requestContext = RequestContext.getRequestContext();
        ServiceContext serviceContext = ServiceContext.getServiceContext();
        serviceContext.setInvokeServices(servletRequest.getParameter("services"));
        serviceContext.setChannel(channel);
        serviceContext.setChannel(requestContext.getChannel());
        // 线程会被复用: 未登录的请求不能带上前一请求的身份
        ThreadMap.getThreadMap().remove(ServiceContext.IDENTITY_KEY);
        serviceContext.setIdentity(requestContext.getIdentity());
        serviceContext.setCommonParams(requestContext.getOpInfo());

        // 未登录时, 需要会话的服务(ticket_check)不允许调用
        if (!requestContext.isLogin()) {
            // Services without a configuration are skipped here and left to the invoker. A single
            // ticket-checked service rejects the whole call: for services=a,b where only b needs a
            // session, NO_SESSION_REQUEST is returned.
            for (String serviceCode : serviceContext.getInvokeServices()) {
                ServiceConfig serviceConfig = ResourcesConfigurer.getServiceConfig(serviceCode);
                if (!ObjectUtils.isNull(serviceConfig) && serviceConfig.isTicketCheck()) {
                    this.doResponse(response, ServiceMessages.NO_SESSION_REQUEST);
                    return;
                }
            }
        }

        String encoding = servletRequest.getCharacterEncoding();
        // The body is decoded with the request's declared charset, falling back to UTF-8 when none
        // is declared.
        String req = IOUtils.toString(servletRequest.getInputStream(), StringUtils.isEmpty(encoding) ? "UTF-8" : encoding);
        this.doResponse(response, ServiceFactory.getServiceInvoker().doService(req));
    }

    /**
     * 以一条失败的服务结果应答
     */
    private void doResponse(HttpServletResponse response, ServiceMessages message) throws IOException, ServletException {
        // The message is wrapped in a one-entry ServiceResults, stringified by the configured
        // parser, and sent through the base filter's String overload, the same path the invoker's
        // output takes.
        ServiceResult result = new ServiceResult();
        result.setMessage(message);
        this.doResponse(response, ServiceParserFactory.getServiceParser().stringify(new ServiceResults(result)));
    }
}
