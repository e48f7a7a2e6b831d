/*
 * Operator login failure messages with fixed texts; each code is 30100 plus the declaration
 * position, a range apart from the 30000 business codes.
 */
package com.fennovik.kjdp.biz.support;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.model.AtomMessage;

/**
 * 操作员登录消息.
 */
public enum LoginMessages implements AtomMessage {

	/** 验证码不匹配. */
	VALIDATE_CODE_MISMATCHING("验证码不正确."),
	/** 本会话登录失败次数超限. */
	LOGIN_ATTEMPT_FAIL("登录失败次数过多,不允许登录."),
	/** 操作员已锁定. */
	LOGIN_OP_LOCK_FAIL("操作员登录失败次数过多,已被锁定."),
	/** 操作员不存在或密码不正确. */
	LOGIN_OP_AUTH_INCORRECT("操作员编号或密码不正确."),
	/** 操作员状态不正常. */
	LOGIN_OP_STATUS_ABNORMAL("操作员状态不正常,不允许登录.");

	/** 消息描述文本. */
	private String msgText;

	private LoginMessages(String msgText) {
		this.msgText = msgText;
	}

	/**
	 * 获取消息编码: 30100加序号, 新消息加在末尾.
	 */
	@Override
	public String getMsgCode() {
		// VALIDATE_CODE_MISMATCHING gives 30100 and LOGIN_OP_STATUS_ABNORMAL, the fifth constant,
		// gives 30104; inserting a constant mid-list shifts every later code.
		return Integer.toString(30100 + ordinal());
	}

	@Override
	public String getMsgText() {
		return msgText;
	}

	@Override
	public String getMsgText(Object... params) {
		return StringUtils.format(msgText, params);
	}
}
