/*
 * Unchecked exception that carries a message code alongside its text. The text is stored as the
 * standard exception message and read back through getMsgText. It can be built from an
 * AtomMessage, optionally formatted with arguments, or from a BusinessResult's code and text.
 */
package com.fennovik.kjdp.core.atom.support;

import com.fennovik.kjdp.core.atom.model.AtomMessage;
import com.fennovik.kjdp.core.business.model.BusinessResult;

public class AtomException extends RuntimeException {

    private String msgCode;

    public AtomException(AtomMessage message) {
        super(message.getMsgText());
        this.msgCode = message.getMsgCode();
    }

    public AtomException(AtomMessage message, Object... args) {
        super(message.getMsgText(args));
        this.msgCode = message.getMsgCode();
    }

    /**
     * Takes only the code and text from the result. Its level and data are not kept.
     */
    public AtomException(BusinessResult result) {
        super(result.getMsgText());
        this.msgCode = result.getMsgCode();
    }

    public String getMsgCode() {
        return msgCode;
    }

    public String getMsgText() {
        return super.getMessage();
    }
}
