/*
 * Result holder that fills its code and text from one of four sources: a business message template
 * (optionally formatted with arguments), an atom result, or a driver result whose numeric return
 * code is turned into text.
 */
package com.fennovik.kjdp.core.business.model;

import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.config.kcxp.driver.KcxpResult;
import com.fennovik.kjdp.core.model.AbstractData;

public class BusinessResult extends AbstractData {

	/**
	 * Stays "2" unless an atom result supplies its own level, because the other setters never
	 * touch it.
	 */
	private String msgLvl = "2";

	public void setMessage(BusinessMessage message) {
		msgCode = message.getMsgCode();
		msgText = message.getMsgText();
	}

	public void setMessage(BusinessMessage message, Object... args) {
		msgCode = message.getMsgCode();
		msgText = message.getMsgText(args);
	}

	public void setMessage(AtomResult result) {
		msgLvl = result.getMsgLvl();
		msgCode = result.getMsgCode();
		msgText = result.getMsgText();
	}

	public void setMessage(KcxpResult result) {
		msgCode = ObjectUtils.toString(result.getReturnCode());
		msgText = result.getReturnMessage();
	}

	public String getMsgLvl() {
		return msgLvl;
	}
}
