/*
 * Handles operator session tasks for the current request and for the shared session store. Logout
 * invalidates the caller's HTTP session. Session info returns the caller's operator data from
 * RequestContext. The login check reports whether a validation code is required. The
 * online-operator listing and the kick-out both walk every entry of the SessionStore from
 * KjdpSessionManager and match on the P_OP_CODE inside each session's USER_INFO map.
 */
package com.fennovik.kjdp.biz.atom.frame;

import com.fennovik.kjdp.biz.support.BizAtomMessages;
import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.config.atom.AtomClass;
import com.fennovik.kjdp.core.config.atom.AtomMethod;
import com.fennovik.kjdp.core.config.atom.InputParam;
import com.fennovik.kjdp.core.config.atom.InputParams;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.web.api.SessionStore;
import com.fennovik.kjdp.web.core.KjdpSessionManager;
import com.fennovik.kjdp.web.support.RequestContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@AtomClass
public class SessionAtom {

	/**
	 * 操作员登出
	 * 
	 * @param request
	 * @return
	 */
	@AtomMethod("kjdp_opLogoutAtom")
	public AtomResult opLogout(GenericRequest request) {

		// Invalidates the container session tied to the current request; the empty AtomResult
		// returned afterwards carries no message.
		RequestContext.getRequestContext().getRequest().getSession()
				.invalidate();
		return new AtomResult();
	}

	@AtomMethod("kjdp_getSessionInfoAtom")
	public AtomResult getSessionInfo(GenericRequest request) {
		AtomResult result = new AtomResult();
		result.addData(RequestContext.getRequestContext().getOpInfo());
		return result;
	}

	/**
	 * 登录验证码验证
	 * 
	 * @param request
	 * @return
	 */
	@AtomMethod("kjdp_checkLoginValValidatorAtom")
	public AtomResult checkLoginValidator(GenericRequest request) {
		AtomResult result = new AtomResult();
		// With both defaults (check on, max attempts 0), any fail count satisfies ">= 0", so
		// MUST_VALIDATE_CODE is "1". With maxAttemptCount 3 and a fail count of 2 it is "0".
		// Turning the check off always gives "0".
		boolean checkVerification = PropertyConfigurer.getBoolean(
				"kjdp.login.checkValidateCode", true);
		int maxAttemptCount = PropertyConfigurer.getInt(
				"kjdp.login.maxAttemptCount", 0);

		result.addData(CollectionUtils.toMap(new Object[] {
				"MUST_VALIDATE_CODE",
				checkVerification
						&& RequestContext.getRequestContext()
								.getLoginFailCount() >= maxAttemptCount ? "1"
						: "0" }));

		return result;
	}

	/**
	 * 获取当前系统在线操作员信息
	 * 
	 * @param request
	 * @return
	 */
	@AtomMethod("kjdp_getOnlineOpAtom")
	@InputParams({
			@InputParam(para_code = "OP_CODE", para_name = "柜员代码", nullable = true, length = 32),
			@InputParam(para_code = "ORG_CODE", para_name = "机构代码", nullable = true, length = 32), })
	public AtomResult getOnlineOp(GenericRequest request) {

		AtomResult result = new AtomResult();
		String opCode = request.getParam("OP_CODE");
		String orgCode = request.getParam("ORG_CODE");

		// ORG_CODE may be comma separated, e.g. "A01,B02" becomes ["A01","B02"]. A null array
		// means no organisation filter is applied.
		String[] orgCodes = (!StringUtils.isEmpty(orgCode)) ? orgCode
				.split(",") : null;

		SessionStore sessionStore = KjdpSessionManager.getInstance()
				.getSessionStore();
		Map<String, Map<String, Object>> opSessions = sessionStore.getAll();

		List<Map> resultSessions = new ArrayList<Map>();

		for (String sid : opSessions.keySet()) {
			Map session = opSessions.get(sid);
			// Sessions without USER_INFO have no logged-in operator and are left out of the
			// listing.
			if (session.containsKey("USER_INFO")) {
				Map userInfo = (Map) session
						.get("USER_INFO");
				// Keeps a session only if it matches OP_CODE (when given) and its org is in
				// orgCodes (when given). It also drops the caller's own operator code, so the
				// caller never sees themselves.
				if ((StringUtils.isEmpty(opCode) || opCode.equals(userInfo
						.get("P_OP_CODE")))
						&& (ObjectUtils.isNull(orgCodes) || ArrayUtils
								.contains(orgCodes, userInfo.get("P_ORG_CODE")))
						&& !userInfo.get("P_OP_CODE").equals(
								RequestContext.getRequestContext().getOpInfo()
										.get("P_OP_CODE"))) {

					// Renames the P_-prefixed user fields to the output keys and adds the
					// session's channel, last access and expiry times.
					resultSessions.add(CollectionUtils.toMap(new Object[] {
							"OP_CODE", userInfo.get("P_OP_CODE"), "OP_NAME",
							userInfo.get("P_OP_NAME"), "ORG_CODE",
							userInfo.get("P_ORG_CODE"), "ORG_NAME",
							userInfo.get("P_OP_ORG_NAME"), "LOGIN_IP",
							userInfo.get("P_OP_LOGIN_IP"), "CHANNEL",
							session.get("CHANNEL"), "LAST_ACCESS_TIME",
							session.get("LAST_ACCESS_TIME"),
							"SESSION_EXPIRE_TIME",
							session.get("SESSION_EXPIRE_TIME") }));
				}
			}
		}

		// Removes duplicate rows by OP_CODE, since one operator may hold several sessions.
		result.setDataList(CollectionUtils.uniq(resultSessions,
				(index, item) -> item.get("OP_CODE")));
		return result;
	}

	/**
	 * 踢出柜员
	 * 
	 * @param request
	 * @return
	 */
	@AtomMethod("kjdp_exitOpAtom")
	@InputParam(para_code = "OP_CODE", para_name = "柜员代码", nullable = false, length = 32)
	public AtomResult exitOp(GenericRequest request) {

		AtomResult result = new AtomResult();
		String opCode = request.getParam("OP_CODE");
		boolean flag = false;

		SessionStore sessionStore = KjdpSessionManager.getInstance()
				.getSessionStore();
		Map<String, Map<String, Object>> opSessions = sessionStore.getAll();

		// Does not stop at the first hit: every session of the given operator is expired, and flag
		// records whether any matched.
		for (String sid : opSessions.keySet()) {
			Map session = opSessions.get(sid);
			if (session.containsKey("USER_INFO")) {
				Map userInfo = (Map) session
						.get("USER_INFO");
				if (opCode.equals(userInfo.get("P_OP_CODE"))) {
					sessionStore.expire(sid);
					flag = true;
				}
			}
		}

		// Reports a failure message only when no session with that operator code was found.
		if (!flag) {
			result.setMessage(BizAtomMessages.BIZ_ATOM_FAIL_MSG, "该柜员会话不存在或者已过期。");
		}

		return result;
	}
}
