/*
 * Gives one shared instance through which code reaches the current servlet request and values kept
 * in that request's session, such as login state, login-failure count, user info, validate code,
 * encryption key, channel and identity. The request is stored with the inherited put and must be
 * set before any session accessor is used. Session reads go through the Kjdp session's typed
 * lookup and yield null when no request is stored; writes go through the standard HttpSession of
 * the stored request.
 */
package com.fennovik.kjdp.web.support;

import com.fennovik.kjdp.commons.context.ThreadContext;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.web.core.KjdpServletRequest;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * requestContext
 * 请求的上下文信息
 */
public class RequestContext extends ThreadContext {
	public static final String REQUEST_CONTEXT_KEY = "KJDP_REQUEST";
	public static final String ENCRYPT_KEY = "KJDP_ENCRYPT";
	public static final String SESSION_USER_INFO_KEY = "USER_INFO";
	public static final String SESSION_LOGIN_FLAG_KEY = "LOGIN_FLAG";
	public static final String SESSION_VALIDATE_CODE_KEY = "VALIDATE_CODE";
	public static final String SESSION_LOGIN_FAIL_COUNT_KEY = "LOGIN_FAIL_COUNT";
	/**
	 * The single instance returned by getRequestContext; the constructor is private, so no other
	 * instance is made here.
	 */
	protected static final RequestContext context = new RequestContext();

	/**
	 * 构造方法
	 */
	private RequestContext() {
	}

	/**
	 * 获取RequestContext
	 */
	public static RequestContext getRequestContext() {
		return context;
	}

	/**
	 * 设置request
	 */
	public void setRequest(HttpServletRequest request) {
		this.put(REQUEST_CONTEXT_KEY, request);
	}

	/**
	 * 获取request
	 */
	public HttpServletRequest getRequest() {
		return (HttpServletRequest) this.get(REQUEST_CONTEXT_KEY);
	}

	/**
	 * 设置秘钥
	 */
	public void setEncryptKey(String key) {
		this.setSessionAttribute(ENCRYPT_KEY, key);
	}

	/**
	 * 获取秘钥
	 */
	public String getEncryptKey() {
		// Passed through ObjectUtils.toString instead of a cast, so a stored value of any type is
		// turned into a string.
		return ObjectUtils.toString(this.getSessionAttribute(ENCRYPT_KEY));
	}

	/**
	 * 设置验证码
	 */
	public void setValidateCode(String validateCode) {
		this.setSessionAttribute(SESSION_VALIDATE_CODE_KEY, validateCode);
	}

	/**
	 * 获取验证码
	 */
	public String getValidateCode() {
		return this.getSessionAttribute(SESSION_VALIDATE_CODE_KEY);
	}

	/**
	 * 设置登录失败计数
	 */
	public void setLoginFailCount(int count) {
		this.setSessionAttribute(SESSION_LOGIN_FAIL_COUNT_KEY, count);
	}

	/**
	 * 增加失败计数
	 */
	public int increaseFailCount() {
		// Read and write are separate steps: with no stored count this stores and returns 1, and
		// with 2 stored it stores and returns 3.
		int increaseCount = this.getLoginFailCount() + 1;
		this.setLoginFailCount(increaseCount);
		return increaseCount;
	}

	/**
	 * 获取登录失败计数
	 */
	public int getLoginFailCount() {
		Integer current = this.getSessionAttribute(SESSION_LOGIN_FAIL_COUNT_KEY);
		return current == null ? 0 : current;
	}

	/**
	 * 设置用户信息
	 */
	public void setOpInfo(Map userInfo) {
		this.setSessionAttribute(SESSION_USER_INFO_KEY, userInfo);
	}

	/**
	 * 获取用户信息
	 */
	public Map<String, String> getOpInfo() {
		return this.getSessionAttribute(SESSION_USER_INFO_KEY);
	}

	/**
	 * 设置session中的登录标志
	 */
	public void setLoginFlag(boolean flag) {
		this.setSessionAttribute(SESSION_LOGIN_FLAG_KEY, flag);
	}

	/**
	 * 是否登录状态
	 */
	public boolean isLogin() {
		Boolean flag = this.getSessionAttribute(SESSION_LOGIN_FLAG_KEY);
		// A missing flag reads as not logged in.
		return flag == null ? false : flag;
	}

	/**
	 * 设置通道
	 */
	public void setChannel(String channel) {
		// Empty values are ignored, so any earlier channel stays in the session.
		if (!StringUtils.isEmpty(channel)) {
			this.setSessionAttribute("CHANNEL", channel);
		}
	}

	/**
	 * 获取通道
	 */
	public String getChannel() {
		return this.getSessionAttribute("CHANNEL");
	}

	/**
	 * 设置identity
	 */
	public void setIdentity(String identity) {
		if (!StringUtils.isEmpty(identity)) {
			this.setSessionAttribute("IDENTITY", identity);
		}
	}

	/**
	 * 获取identity
	 */
	public String getIdentity() {
		return this.getSessionAttribute("IDENTITY");
	}

	/**
	 * 获取session对象属性
	 */
	protected <T> T getSessionAttribute(String key) {
		// The stored request must be a KjdpServletRequest, because the cast otherwise throws
		// ClassCastException.
		KjdpServletRequest request = (KjdpServletRequest) this.get(REQUEST_CONTEXT_KEY);
		if (request != null) {
			return request.getKjdpSession().getAttributeWithType(key);
		}
		return null;
	}

	/**
	 * 设置session对象属性
	 */
	protected void setSessionAttribute(String key, Object obj) {
		this.getRequest().getSession().setAttribute(key, obj);
	}
}
