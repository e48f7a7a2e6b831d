/*
 * Holds an atom's outcome: a message level plus the code, text and data inherited from
 * AbstractData. A message can be set from an AtomMessage (optionally formatted with arguments),
 * from a Throwable, or from a BusinessResult. One constructor copies a whole BusinessResult,
 * including its data. msgCode and msgText are inherited fields and are assigned directly here.
 */
package com.fennovik.kjdp.core.atom.model;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.InnerAtomMessages;
import com.fennovik.kjdp.core.atom.support.AtomException;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.business.support.BusinessException;
import com.fennovik.kjdp.core.model.AbstractData;

public class AtomResult extends AbstractData {

    /**
     * The level defaults to "3". Only setMessage(BusinessResult) replaces it; every other setter
     * and constructor leaves it alone.
     */
    private String msgLvl = "3";

    public AtomResult() {
    }

    /**
     * Copies code, text, run times, row count and both data lists. The message level is not copied
     * and keeps its default.
     */
    public AtomResult(BusinessResult businessResult) {
        this.msgCode = businessResult.getMsgCode();
        this.msgText = businessResult.getMsgText();
        super.setRunTimes(businessResult.getRunTimes());
        super.setDataRows(businessResult.getDataRows());
        super.setDataList(businessResult.getDataList().getList());
        super.setExtDataList(CollectionUtils.map(businessResult.getExtDataList(), (index, dataList) -> dataList.getList()));
    }

    public AtomResult(AtomMessage message) {
        this.setMessage(message);
    }

    public AtomResult(AtomMessage message, Object... args) {
        this.setMessage(message, args);
    }

    public void setMessage(AtomMessage message) {
        this.msgCode = message.getMsgCode();
        this.msgText = message.getMsgText();
    }

    public void setMessage(AtomMessage message, Object... args) {
        this.msgCode = message.getMsgCode();
        this.msgText = message.getMsgText(args);
    }

    /**
     * AtomException and BusinessException keep their own code and text. Any other throwable gets
     * the ATOM_FAIL code, with text built from the ATOM_FAIL_MSG template around the exception's
     * message.
     */
    public void setMessage(Throwable t) {
        if (t instanceof AtomException) {
            AtomException ex = AtomException.class.cast(t);
            this.msgCode = ex.getMsgCode();
            this.msgText = ex.getMsgText();
        } else if (t instanceof BusinessException) {
            BusinessException ex = BusinessException.class.cast(t);
            this.msgCode = ex.getMsgCode();
            this.msgText = ex.getMsgText();
        } else {
            String exInfo = t.getMessage();
            if (StringUtils.isEmpty(exInfo)) {
                // For example, an exception with a null or empty message puts its fully qualified
                // class name inside the brackets instead of leaving them blank.
                exInfo = t.getClass().getName();
            }

            // The code and the text come from two different constants: the code is 10200
            // (ATOM_FAIL), while the wording comes from ATOM_FAIL_MSG.
            this.msgCode = InnerAtomMessages.ATOM_FAIL.getMsgCode();
            this.msgText = StringUtils.format(InnerAtomMessages.ATOM_FAIL_MSG.getMsgText(), exInfo);
        }
    }

    /**
     * The only setter that also copies the message level.
     */
    public void setMessage(BusinessResult result) {
        this.msgLvl = result.getMsgLvl();
        this.msgCode = result.getMsgCode();
        this.msgText = result.getMsgText();
    }

    @Override
    public String getMsgLvl() {
        return msgLvl;
    }
}
