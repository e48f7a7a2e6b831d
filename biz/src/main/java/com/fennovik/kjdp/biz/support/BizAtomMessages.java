/*
 * General business error messages: each constant holds a text with one {} slot, filled by
 * getMsgText(params) through StringUtils.format, and a code derived from its declaration position.
 */
package com.fennovik.kjdp.biz.support;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.model.AtomMessage;

/**
 * 框架atom(biz)消息.
 */
public enum BizAtomMessages implements AtomMessage {

	/** 业务处理失败. */
	BIZ_ATOM_FAIL_MSG("业务处理失败,错误信息:[{}]."),
	/** 参数不正确. */
	BIZ_PARAM_MSG("参数不正确,错误信息:[{}]."),
	/** 没有权限. */
	BIZ_PERM_MSG("没有权限,错误信息:[{}].");

	/** 消息描述文本. */
	private String msgText;

	private BizAtomMessages(String msgText) {
		this.msgText = msgText;
	}

	/**
	 * 获取消息编码: 30000加序号, 新消息加在末尾.
	 */
	@Override
	public String getMsgCode() {
		// BIZ_ATOM_FAIL_MSG gives 30000 and BIZ_PERM_MSG gives 30002; reordering the constants
		// changes the codes.
		return Integer.toString(30000 + ordinal());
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
