/*
 * Error messages for the KESB invoker, each with a code derived from its position and a text that
 * can be formatted with arguments.
 */
package com.fennovik.kjdp.core.bex.kesb;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.bex.kcxp.KcxpMessages;
import com.fennovik.kjdp.core.business.model.BusinessMessage;

public enum KesbMessages implements BusinessMessage {

  NO_FUNC_ID(KcxpMessages.NO_FUNC_ID.getMsgText ()),
  GET_DRIVER_FAIL("总线异常,没有获取到连接,请稍后再试.")
  ;

  private String msgText;

  private KesbMessages (final String msgText) {
    this.msgText = msgText;
  }

  public String getMsgCode () {
    // NO_FUNC_ID yields 20900 and GET_DRIVER_FAIL yields 20901, so reordering the constants
    // changes their codes.
    return Integer.toString (20900 + ordinal ());
  }

  public String getMsgText () {
    return this.msgText;
  }

  public String getMsgText (final Object... args) {
    return StringUtils.format (this.msgText, args);
  }
}
