/*
 * Kcxp error messages: each constant holds a text with optional {} placeholders, filled by the
 * varargs getMsgText, and a numeric code derived from its position.
 */
package com.fennovik.kjdp.core.bex.kcxp;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.business.model.BusinessMessage;

/**
 * kcxp消息，错误码从20200起.
 */
public enum KcxpMessages implements BusinessMessage {

  NO_FUNC_ID("bex配置[{}]错误,attr1属性不能为空."),
  EMPTY_POOL_KEY("没有获取到kcxp数据源配置,请检查配置."),
  NULL_POOL("kcxp连接池[{}]为空,请检查配置.")
  ;

  private String msgText;

  private KcxpMessages (final String msgText) {
    this.msgText = msgText;
  }

  /**
   * The code is 20200 plus the ordinal: NO_FUNC_ID 20200, EMPTY_POOL_KEY 20201, NULL_POOL 20202.
   * Reordering the constants changes the codes.
   */
  public String getMsgCode () {
    return Integer.toString (20200 + ordinal ());
  }

  public String getMsgText () {
    return this.msgText;
  }

  /**
   * Arguments fill the placeholders in order; for example, NULL_POOL takes the pool key.
   */
  public String getMsgText (final Object... args) {
    return StringUtils.format (this.msgText, args);
  }

}
