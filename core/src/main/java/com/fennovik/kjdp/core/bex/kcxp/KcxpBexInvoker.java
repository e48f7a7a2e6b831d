/*
 * Sends one request to a KCXP pool as a bex configuration describes: attr1 gives the function id,
 * and attr2 gives an optional pool key that falls back to the pools' default name. A missing id,
 * key or pool ends with an error result before any call is made. Otherwise the request data map is
 * filled from the pool's input parameters and handed to the pool driver's synchronous call.
 */
package com.fennovik.kjdp.core.bex.kcxp;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.bex.BexInvoker;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.config.kcxp.KcxpPools;
import com.fennovik.kjdp.core.config.kcxp.driver.IDriver;
import com.fennovik.kjdp.core.config.kcxp.driver.KcxpResult;
import com.fennovik.kjdp.core.config.kcxp.model.KcxpParams;
import com.fennovik.kjdp.core.config.kcxp.pool.KcxpPool;
import com.fennovik.kjdp.core.config.param.InputParameter;
import com.fennovik.kjdp.core.model.DataMap;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.core.support.ParameterSupport;

import java.util.List;

/**
 * kcxp bex处理器
 */
public class KcxpBexInvoker implements BexInvoker {

  /**
   * Parsed input parameter lists, which doBex looks up by pool key and not by function id.
   */
  private KcxpParams kcxpParams; // kcxp或者kesb的普通化的入参列表
  private KcxpPools kcxpPools;

  public void setKcxpParams (final KcxpParams kcxpParams) { this.kcxpParams = kcxpParams; }

  public void setKcxpPools (final KcxpPools kcxpPools) { this.kcxpPools = kcxpPools; }

  @Override
  public BusinessResult doBex (final GenericRequest request, final BexConfig bexConfig) {

    BusinessResult result = new BusinessResult ();

    String funcId = bexConfig.getAttr1 (); // kcxp必传
    // A missing function id fails fast, and the message carries the bex code so the broken
    // configuration can be found.
    if (StringUtils.isEmpty (funcId)) {
      result.setMessage (KcxpMessages.NO_FUNC_ID, bexConfig.getBexCode ());
      return result;
    }

    String poolKey = bexConfig.getAttr2 (); // 可选参数
    if (StringUtils.isEmpty (poolKey)) {
      poolKey = this.kcxpPools.getDefaultKcxpPoolName ();
    }

    // Checked again because the default pool name may itself be empty.
    if (StringUtils.isEmpty (poolKey)) {
      result.setMessage (KcxpMessages.EMPTY_POOL_KEY);
      return result;
    }

    if (null == this.kcxpPools || null == this.kcxpPools.getKcxpPool (poolKey)) {
      result.setMessage (KcxpMessages.NULL_POOL, poolKey);
      return result;
    }

    DataMap dataMap = ParameterSupport.getRequestDataMap (request);
    List<InputParameter> parameters = this.kcxpParams.getParams (poolKey);// 获取已解析的入参列表
    // An empty or absent parameter list leaves the data map as the request built it.
    if (!CollectionUtils.isEmpty (parameters)) {
      ParameterSupport.handleInput (dataMap, parameters);
    }

    KcxpPool kcxpPool = this.kcxpPools.getKcxpPool (poolKey);
    IDriver driver = kcxpPool.getDriver ();
    KcxpResult kcxpResult = driver.syncCall (funcId, dataMap.getMap (), bexConfig.getPageMode ());

    return kcxpResult.getBusinessResult ();
  }
}
