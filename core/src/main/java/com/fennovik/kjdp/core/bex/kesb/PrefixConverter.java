package com.fennovik.kjdp.core.bex.kesb;

import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.model.GenericRequest;

/**
 * KESB的接口前缀转换器：用于灵活决定功能ID的前缀.
 */
public interface PrefixConverter {

  /**
   * 根据请求和bex配置动态决定功能ID的前缀
   * @return 前缀，为空时不添加
   */
  public String convert (final GenericRequest request, final BexConfig bexConfig);
}
