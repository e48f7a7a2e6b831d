/*
 * Lists business-level messages whose texts carry {} slots, filled by getMsgText(Object...), and
 * whose codes come from their declaration order.
 */
package com.fennovik.kjdp.core.business;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.business.model.BusinessMessage;

/**
 * business消息.
 * 
 */
public enum BusinessMessages implements BusinessMessage {

    /** 业务处理抛出异常. */
    BUSINESS_FAIL_MSG("business调用失败,错误信息:[{}]."), 
    /** business类型不合法. */
    ILLEGAL_BUSINESS_TYPE("business类型不合法[business_code={},business_type={}]."),
    /** bex配置没有找到. */
    BEX_CONF_NOT_FOUND("bex配置没有找到[business_code={},business_type=1]."),
    /** bex类型不合法. */
    ILLEGAL_BEX_TYPE("bex类型不合法[business_code={},business_type=1]."), 
    /** atom配置不存在. */
    ATOM_CONF_NOT_FOUND("atom配置不存在[business_code={},business_type=3]."),
    ;

    /** 消息描述文本. */
    private String msgText;

    /**
     * 私有枚举类构造函数.
     * @param msgText 消息描述文本
     */
    private BusinessMessages(String msgText) {
        this.msgText = msgText;
    }

    /**
     * 获取消息编码.
     * @return 消息编码
     */
    public String getMsgCode() {
        // Codes are 10100 plus the constant's position, so BUSINESS_FAIL_MSG is 10100 and
        // ATOM_CONF_NOT_FOUND is 10104. Inserting or reordering constants changes existing codes.
        return Integer.toString(10100 + this.ordinal());
    }

    /**
     * 获取消息描述文本.
     * @return 消息描述文本
     */
    public String getMsgText() {
        return msgText;
    }

    /**
     * 获取格式化后的消息描述文本.
     * @param params 格式化参数列表
     * @return 格式化后的消息描述文本
     */
    public String getMsgText(Object... params) {
        // The params fill the {} slots in order; for example, ILLEGAL_BUSINESS_TYPE takes a
        // business code and then a business type.
        return StringUtils.format(msgText, params);
    }

}
