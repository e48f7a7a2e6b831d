/*
 * Unchecked exception that pairs a message code with its text; the no-argument form takes both
 * from InnerAtomMessages.ATOM_FAIL.
 */
package com.fennovik.kjdp.core.business;

import com.fennovik.kjdp.core.atom.InnerAtomMessages;

public class BusinessException extends RuntimeException {

	private String msgCode;

	public BusinessException() {
		super(InnerAtomMessages.ATOM_FAIL.getMsgText());
		this.msgCode = InnerAtomMessages.ATOM_FAIL.getMsgCode();
	}

	public BusinessException(String msgCode, String msgText) {
		super(msgText);
		this.msgCode = msgCode;
	}

	public String getMsgCode() {
		return msgCode;
	}

	public String getMsgText() {
		// The text lives in the inherited exception message.
		return super.getMessage();
	}

}
