/*
 * Authenticates an operator login and records the outcome in the session's RequestContext and in a
 * stored per-operator failure counter. opLogin checks the validate code once the session failure
 * count reaches a threshold. It then refuses the login if either the session count or the
 * operator's stored FAIL_NUM has reached the configured maximum. Otherwise it decrypts the
 * password and hands the request to the atom named by kjdp.login.atom. Success fills the context
 * with operator details and zeroes both counters; failure raises both.
 */
package com.fennovik.kjdp.biz.atom.frame;

import com.fennovik.kjdp.biz.support.LoginMessages;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.CryptoUtils;
import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ParamUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.config.atom.AtomClass;
import com.fennovik.kjdp.core.config.atom.AtomMethod;
import com.fennovik.kjdp.core.config.atom.InputParam;
import com.fennovik.kjdp.core.config.atom.InputParams;
import com.fennovik.kjdp.core.model.DataMap;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.core.utils.DaoUtils;
import com.fennovik.kjdp.web.support.RequestContext;
import com.fennovik.kjdp.web.utils.WebUtils;

import java.util.Map;

@AtomClass
public class LoginAtom {
	/** 操作员编号 */
	public static final String AUTH_OP_CODE_KEY = "OP_CODE";
	/** 操作员密码 */
	public static final String AUTH_PASSWORD_KEY = "OP_PASS";
	/** 操作员密码(加密) */
	public static final String AUTH_PASSWORD_ENCRYPT_KEY = "OP_PASS_ENCRYPT";
	/**
	 * Filled in only after a successful login, with the client address taken from the servlet
	 * request.
	 */
	public static final String AUTH_OP_LOGIN_IP_KEY = "OP_LOGIN_IP";
	/** 验证码 */
	public static final String AUTH_VALIDATE_CODE_KEY = "VALIDATE_CODE";
	/** 失败次数 */
	public static final String AUTH_FAIL_NUM_KEY = "FAIL_NUM";
	/** 锁定时间 */
	public static final String AUTH_LOCK_TIME_KEY = "LOCK_TIME";
	/** 操作员状态 */
	public static final String AUTH_OP_STATUS_KEY = "OP_STATUS";
	/**
	 * 操作员登录
	 */
	@AtomMethod(value = "kjdp_opLoginAtom")
	@InputParams({ @InputParam(para_code = AUTH_OP_CODE_KEY, para_name = "操作员编号", length = 32, nullable = false),
			@InputParam(para_code = AUTH_PASSWORD_KEY, para_name = "操作员密码", length = 64, nullable = false) })
	public AtomResult opLogin(GenericRequest request) {
		AtomResult result = new AtomResult();
		String loginAtom = PropertyConfigurer.getString("kjdp.login.atom");
		// A missing kjdp.login.atom setting stops every login here, before any counter is read or
		// changed.
		ParamUtils.checkNotEmpty(loginAtom, StringUtils.format("身份校验atom[kjdp.login.atom]未配置."));
		RequestContext context = RequestContext.getRequestContext();
		// 验证登录次数
		boolean checkVerification = PropertyConfigurer.getBoolean("kjdp.login.checkValidateCode", true);// 是否检查验证码
		// With the default 0, any session count satisfies the check below, so the validate code is
		// required on every attempt while checking is enabled.
		int maxAttemptCount = PropertyConfigurer.getInt("kjdp.login.maxAttemptCount", 0);// 单会话失败达到此次数后校验验证码
		String opCode = request.getParam(AUTH_OP_CODE_KEY);
		// Example: with maxAttemptCount 3, the first three attempts in a session skip the code
		// check and the fourth onward must match.
		if (checkVerification && context.getLoginFailCount() >= maxAttemptCount) {
			String validateCode = request.getParam(AUTH_VALIDATE_CODE_KEY, "");
			String sessionValCode = context.getValidateCode();
			// An empty session code rejects the attempt even when the user also sent nothing, so a
			// code must have been issued first.
			if (StringUtils.isEmpty(sessionValCode) || !validateCode.equalsIgnoreCase(sessionValCode)) {
				LogUtils.debug("登陆失败,验证码不匹配,用户输入验证码为[{}],session存储验证码为[{}].", validateCode, sessionValCode);
				result.setMessage(LoginMessages.VALIDATE_CODE_MISMATCHING);
				return result;
			}
		}
		// 安全策略
		if (checkFailCount(context.getLoginFailCount())) {
			result.setMessage(LoginMessages.LOGIN_ATTEMPT_FAIL);
			return result;
		}
		// 验证登录次数(按该用户)
		int opFailCount = getOpFailCount(opCode);
		// 安全策略
		if (checkFailCount(opFailCount)) {
			// Only the session count rises here; the stored operator count stays as it is while
			// locked.
			context.increaseFailCount();
			result.setMessage(LoginMessages.LOGIN_OP_LOCK_FAIL);
			return result;
		}
		String opPass = request.getParam(AUTH_PASSWORD_KEY);
		// The still-encrypted value is kept under OP_PASS_ENCRYPT before OP_PASS is overwritten
		// with plaintext, decrypted with the operator code as key.
		request.setParam(AUTH_PASSWORD_ENCRYPT_KEY, opPass);
		request.setParam(AUTH_PASSWORD_KEY, CryptoUtils.decrypt(opPass, request.getParam(AUTH_OP_CODE_KEY)));// 解密
		BusinessResult loginResult = DaoUtils.doAtomInvoke(loginAtom, request, true);// 身份调用判断
		DataMap opInfo = loginResult.getDataMap();
		if (loginResult.isSuccess()) {
			// Stored in opInfo so the P_OP_LOGIN_IP entry below can read it back.
			opInfo.put(AUTH_OP_LOGIN_IP_KEY, WebUtils.getClientIpAddr(context.getRequest()));
			context.setLoginFlag(true);
			context.setChannel("0");
			context.setIdentity(opInfo.getString("OP_CODE"));
			context.setOpInfo(CollectionUtils.toMap(//
					"P_OP_CODE", opInfo.getString("OP_CODE"), //
					"P_OP_NAME", opInfo.getString("OP_NAME"), //
					"P_ORG_CODE", opInfo.getString("ORG_CODE"), //
					"P_OP_ORG_NAME", opInfo.getString("ORG_NAME"), //
					"P_ORG_FULL_NAME", opInfo.getString("ORG_FULL_NAME"), //
					"P_OP_ROLES", opInfo.getString("POST_IDS"), //
					"P_OP_ROLE_NAMES", opInfo.getString("POST_NAMES"), //
					"P_OP_STATUS", opInfo.getString(AUTH_OP_STATUS_KEY) ,//
					"P_OP_LOGIN_IP", opInfo.getString(AUTH_OP_LOGIN_IP_KEY),//
					"P_CHANNEL", context.getChannel(),//
					"P_SESSION", opInfo.getString("SESSION")//
					));
			// Clears both the session counter and the stored counter and lock time, so the next
			// login starts fresh.
			resetFailCount(opCode);// 重置失败次数

			result.addData(context.getOpInfo());
		} else {
			context.increaseFailCount();
			// Passes the count read before the attempt, so the stored value becomes that count
			// plus one.
			increaseOpFailCount(opCode, opFailCount);
			result.setMessage(loginResult);
		}
		return result;
	}

	/**
	 * 用户重复尝试登录次数
	 * 
	 * @param opCode
	 */
	private int getOpFailCount(String opCode) {
		BusinessResult result = DaoUtils.doBexInvoke("kjdp_opJoinSelectBex", CollectionUtils.toMap(AUTH_OP_CODE_KEY, opCode));
		// If the lookup returns no FAIL_NUM, the current session failure count is used instead.
		return result.getDataMap().getInt(AUTH_FAIL_NUM_KEY, RequestContext.getRequestContext().getLoginFailCount());
	}

	/**
	 * 判断失败次数
	 * 
	 * @param currentCount
	 *            当前失败次数
	 */
	private boolean checkFailCount(int currentCount) {
		// The default Integer.MAX_VALUE means no count ever reaches the limit unless
		// kjdp.login.maxFailCount is set.
		int maxFailCount = PropertyConfigurer.getInt("kjdp.login.maxFailCount", Integer.MAX_VALUE);// 禁止登录参数
		if (currentCount >= maxFailCount) {
			return true;
		}
		return false;
	}

	/**
	 * 增加用户失败次数
	 * 
	 * @param opCode
	 */
	private void increaseOpFailCount(String opCode, int opFailCount) {
		int increase = ++opFailCount;
		Map reqMap = CollectionUtils.toMap(AUTH_OP_CODE_KEY, opCode, AUTH_FAIL_NUM_KEY, increase);
		// The failure that reaches the maximum also stamps LOCK_TIME, e.g. maxFailCount 5 and a
		// prior count of 4.
		if (checkFailCount(increase)) {
			reqMap.put(AUTH_LOCK_TIME_KEY, DateUtils.currentDateTime());
		}
		DaoUtils.doBexInvoke("kjdp_opUpdateBex", reqMap);
	}

	/**
	 * 重置用户失败次数
	 * 
	 * @param opCode
	 */
	private void resetFailCount(String opCode) {
		RequestContext.getRequestContext().setLoginFailCount(0);
		// LOCK_TIME is written as an empty string to clear any earlier lock stamp.
		DaoUtils.doBexInvoke("kjdp_opUpdateBex", CollectionUtils.toMap(AUTH_OP_CODE_KEY, opCode, AUTH_FAIL_NUM_KEY, 0, AUTH_LOCK_TIME_KEY, ""));
	}
}
