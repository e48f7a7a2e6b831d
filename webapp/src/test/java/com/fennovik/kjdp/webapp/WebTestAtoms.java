/*
 * Test atoms deployed with the test webapp and called through its services. Login writes session
 * state into the RequestContext; context reads the resulting ServiceContext and session id back as
 * one data row; logout invalidates the session. KjdpRestTest calls them in that order to follow a
 * session from creation to invalidation.
 */
package com.fennovik.kjdp.webapp;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.config.atom.AtomClass;
import com.fennovik.kjdp.core.config.atom.AtomMethod;
import com.fennovik.kjdp.core.config.atom.InputParam;
import com.fennovik.kjdp.core.context.ServiceContext;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.web.support.RequestContext;

import java.util.HashMap;
import java.util.Map;

/**
 * 测试用atom(随测试 web 应用的 WEB-INF/classes 发布): 如登录 atom 一样写会话, 读出服务上下文, 注销会话.
 */
@AtomClass
public class WebTestAtoms {

	@AtomMethod("webtest_loginAtom")
	@InputParam(para_code = "OP_CODE", para_name = "操作员", nullable = false)
	public AtomResult login(GenericRequest request) {
		// Setting the login flag, channel, identity and operator info here is what later requests
		// see as CHANNEL "0", the operator code as IDENTITY and P_OP_CODE in COMMON.
		RequestContext context = RequestContext.getRequestContext();
		context.setLoginFlag(true);
		context.setChannel("0");
		context.setIdentity(request.getString("OP_CODE"));
		context.setOpInfo(CollectionUtils.toMap("P_OP_CODE", request.getString("OP_CODE"), "P_ORG_CODE", "0001"));
		return new AtomResult();
	}

	@AtomMethod("webtest_contextAtom")
	public AtomResult context(GenericRequest request) {
		ServiceContext serviceContext = ServiceContext.getServiceContext();
		Map<String, String> commonParams = serviceContext.getCommonParams();
		AtomResult result = new AtomResult();
		// An absent common-parameter map is replaced by an empty one, so COMMON always reaches the
		// client as a JSON object.
		result.addData(CollectionUtils.toMap("CHANNEL", serviceContext.getChannel(), "IDENTITY", serviceContext.getIdentity(),
				"COMMON", commonParams == null ? new HashMap<>() : commonParams,
				"SID", RequestContext.getRequestContext().getRequest().getSession().getId()));
		return result;
	}

	@AtomMethod("webtest_logoutAtom")
	public AtomResult logout(GenericRequest request) {
		// Invalidating here makes the response clear the JSESSION cookie and removes the stored
		// session.
		RequestContext.getRequestContext().getRequest().getSession().invalidate();
		return new AtomResult();
	}
}
