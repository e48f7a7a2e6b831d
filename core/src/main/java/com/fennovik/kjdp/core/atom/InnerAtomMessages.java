/*
 * Enumerates the built-in atom failure messages. Each numeric code is derived from the constant's
 * declaration position, and {} placeholders are filled via StringUtils.format.
 */
package com.fennovik.kjdp.core.atom;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.business.model.BusinessMessage;

public enum InnerAtomMessages implements BusinessMessage {

    ATOM_FAIL("atom调用失败."),
    NULL_RESULT("atom调用失败,业务返回值为NULL."),
    ATOM_FAIL_MSG("atom调用失败,错误信息:[{}].");

    private String msgText;

    InnerAtomMessages(String msgText) {
        this.msgText = msgText;
    }

    @Override
    public String getMsgCode() {
        // Codes count up from 10200 by ordinal: ATOM_FAIL is 10200, NULL_RESULT 10201 and
        // ATOM_FAIL_MSG 10202. Reordering the constants changes the codes.
        return Integer.toString(10200 + ordinal());
    }

    @Override
    public String getMsgText() {
        return msgText;
    }

    @Override
    public String getMsgText(Object... args) {
        return StringUtils.format(msgText, args);
    }
}
