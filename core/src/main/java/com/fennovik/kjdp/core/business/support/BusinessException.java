/*
 * Unchecked exception that carries a business result's code, with the result's text becoming the
 * standard exception message; the result's level is not carried.
 */
package com.fennovik.kjdp.core.business.support;

import com.fennovik.kjdp.core.business.model.BusinessResult;

/**
 * 业务异常类
 *
 */
public class BusinessException extends RuntimeException {

	/** 消息代码 */
	private String msgCode;

	public BusinessException(BusinessResult result) {
		super(result.getMsgText());
		msgCode = result.getMsgCode();
	}

	public String getMsgCode() {
		return msgCode;
	}

	public String getMsgText() {
		return super.getMessage();
	}
}
