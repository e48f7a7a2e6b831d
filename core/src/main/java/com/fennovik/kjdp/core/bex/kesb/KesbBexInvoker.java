/*
 * Calls a KESB function for a bex configuration and retries on a fixed set of return codes. doBex
 * splits attr1 at its last dot into a prefix, which picks the input parameters, and a function id;
 * a configured PrefixConverter may put a new prefix in front of the id. syncCall gets a driver
 * from selectDriver on each attempt, either at random among pools that are not halted or
 * preferring the default pool. The retry counter and the halted-pool set live in thread locals and
 * are cleared on every exit path.
 */
package com.fennovik.kjdp.core.bex.kesb;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.bex.BexInvoker;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.config.kcxp.driver.IDriver;
import com.fennovik.kjdp.core.config.kcxp.driver.KcxpResult;
import com.fennovik.kjdp.core.config.kcxp.pool.KcxpPool;
import com.fennovik.kjdp.core.config.kesb.KesbParams;
import com.fennovik.kjdp.core.config.kesb.KesbPools;
import com.fennovik.kjdp.core.config.param.InputParameter;
import com.fennovik.kjdp.core.model.DataMap;
import com.fennovik.kjdp.core.model.GenericRequest;
import com.fennovik.kjdp.core.support.ParameterSupport;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * KESB专用的bex处理器：
 * <li>支持kesb的随机负载均衡和高可用两种方式，默认是高可用；当loadBananceKey配置为random时才启用随机负载均衡方式.
 * <li>支持通过PrefixConverter为功能ID动态添加前缀.
 */
public class KesbBexInvoker implements BexInvoker {

  private static final String RANDOM_RULE = "random"; //随机模式标志
  private KesbParams kesbParams; // kcxp或者kesb的普通化的入参列表
  private KesbPools kesbPools;
  private PrefixConverter converter;
  private int retryNum = 3;

  /**
   * Return codes that trigger a retry; any other failure code is returned at once.
   */
  private static final List<Integer> RETRY_FLAGS = CollectionUtils.toList (new Integer[] {2003, 2043, 2054, 2055});
  /**
   * Counts the calls made for the current request on this thread, starting at 1. syncCall removes
   * it on every exit so the next request on the same thread starts fresh.
   */
  private static final ThreadLocal<Integer> CURRENT_RETRY_NUM = ThreadLocal.withInitial (() -> Integer.valueOf (1));
  // 逻辑负载均衡情况下，不可用的客户端池
  private static final ThreadLocal<Set<String /* 客户端池key */>> HALT_POOL_KEYS = ThreadLocal.withInitial (() -> new HashSet<> ());

  private Random random = new Random ();

  public void setKesbPools (final KesbPools kesbPools) { this.kesbPools = kesbPools; }

  public void setKesbParams (final KesbParams kesbParams) { this.kesbParams = kesbParams; }

  public void setConverter (final String converter) throws Exception {

    if (StringUtils.isEmpty (converter)) return;
    // The named class must have an accessible no-argument constructor and implement
    // PrefixConverter; lookup, construction or cast errors propagate to the caller.
    Object instance = Class.forName (converter).newInstance ();
    this.converter = (PrefixConverter) instance;
  }

  @Override
  public BusinessResult doBex (final GenericRequest request, final BexConfig bexConfig) {

    BusinessResult result = new BusinessResult ();

    String attr1 = bexConfig.getAttr1 ();
    if (StringUtils.isEmpty (attr1)) {
      result.setMessage (KesbMessages.NO_FUNC_ID, bexConfig.getBexCode ());
      return result;
    }

    // For attr1 "abc.123" the prefix is "abc" and the function id is "123". The prefix only picks
    // the parameter list and is not sent unless the converter supplies one.
    String prefix = StringUtils.substringBeforeLast (attr1, ".");
    String funcId = StringUtils.substringAfterLast (attr1, ".");

    DataMap dataMap = ParameterSupport.getRequestDataMap (request);

    List<InputParameter> parameters = this.kesbParams.getParams (prefix);
    if (!CollectionUtils.isEmpty (parameters)) {
      ParameterSupport.handleInput (dataMap, parameters);
    }

    // 如果配置了转换器就执行转换
    if (!ObjectUtils.isNull (this.converter)) {
      final String tmpPrefix = converter.convert (request, bexConfig);
      if (!StringUtils.isEmpty (tmpPrefix)) {
        // The converted prefix stands in for the one from attr1, so "xyz" gives "xyz.123"; an
        // empty result leaves the bare function id.
        funcId = tmpPrefix + "." + funcId;
      }
    }

    return syncCall (funcId, dataMap.getMap (), bexConfig.getPageMode ());
  }

  /**
   * 同步调用，遇到可重试的错误码时重试
   *
   * @param funcId 功能ID
   * @param reqMap 请求参数
   * @param pageMode 分页模式
   * @return 调用结果
   */
  private BusinessResult syncCall (final String funcId, final Map reqMap, final int pageMode) {

    BusinessResult result = new BusinessResult ();
    // A driver is chosen again on each attempt, so a retry may go to a different pool.
    IDriver driver = this.selectDriver ();
    if (null == driver) {
      result.setMessage (KesbMessages.GET_DRIVER_FAIL);
      CURRENT_RETRY_NUM.remove ();
      return result;
    }

    KcxpResult kcxpResult = driver.syncCall (funcId, reqMap, pageMode);
    if (kcxpResult.isSuccess ()) {
      CURRENT_RETRY_NUM.remove ();
      return kcxpResult.getBusinessResult ();
    }

    // ---------- 如果出错, 并且错误码是RETRY_FLAGS中定义的才需要重试 ----------
    int retCode = kcxpResult.getReturnCode ();
    // Trace with retryNum 3: the counter reads 1, 2 and 3 at the first three retryable failures,
    // each below 4, so the call repeats. The fourth failure sees 4 and returns its result, which
    // makes at most four calls in all.
    if (RETRY_FLAGS.contains (retCode) && CURRENT_RETRY_NUM.get () < retryNum + 1) {
      LogUtils.warn ("kesb调用出错, 正在请求重试[msgCode={}, retryTimes={}].", new Object[] {retCode, CURRENT_RETRY_NUM.get ()});
      CURRENT_RETRY_NUM.set (CURRENT_RETRY_NUM.get () + 1);
      return syncCall (funcId, reqMap, pageMode);
    }

    CURRENT_RETRY_NUM.remove ();
    return kcxpResult.getBusinessResult ();
  }

  /**
   * 选择使用哪个连接池
   *
   * @return 选中连接池的驱动，获取失败时为null
   */
  private IDriver selectDriver () {

    IDriver driver = null;

    try {
      if (RANDOM_RULE.equalsIgnoreCase (this.kesbPools.getLoadBananceKey ())) { // 随机拿
        driver = this.getRandomDriver ();
      }
      else { // 高可用：总是优先拿kesbPools.getDefaultKcxpPoolName()
        driver = this.getHADriver ();
      }
    }
    catch (Exception e) {
      LogUtils.error (e);
      LogUtils.error ("");
    }
    finally {
      // Clearing the halted set after each selection keeps pool halts from one attempt out of the
      // next, even when an exception was caught.
      HALT_POOL_KEYS.remove ();
    }

    return driver;
  }

  /**
   * 随机拿一个驱动，如果要求暂停则尝试下一个，直到全部都试过，才算结束！！！
   *
   * @return 驱动，所有连接池都暂停时为null
   */
  private IDriver getRandomDriver () {

    IDriver driver = null;

    while (driver == null) { // 如果没拿到就重试

      if (null == this.kesbPools) return null;

      Set<String> haltedKeys = HALT_POOL_KEYS.get ();
      Set<String> poolSet = this.kesbPools.keySet ();

      int poolCount = poolSet.size ();
      // Returns null when there are no pools or when every key has been seen halted; only then
      // does the loop give up.
      if (poolCount == 0 || haltedKeys.containsAll (poolSet)) return null;

      // Keys are drawn with replacement, so a key already marked halted can be drawn again and is
      // skipped again.
      int index = this.random.nextInt (poolCount);
      Object[] poolKeys = poolSet.toArray ();
      String poolKey = (String) poolKeys [index];
      KcxpPool pool = this.kesbPools.getKcxpPool (poolKey);

      if (pool.isPoolHalt ()) {// 如果客户端暂停则跳过
        haltedKeys.add (poolKey);
        continue;
      }

      driver = pool.getDriver ();
    }

    return driver;
  }

  /**
   * 高可用：优先使用主连接池
   *
   * @return 驱动
   */
  private IDriver getHADriver () {

    if (null == this.kesbPools) return null;

    final String poolName = this.kesbPools.getDefaultKcxpPoolName ();
    KcxpPool pool = this.kesbPools.getKcxpPool (poolName);

    // 如果主客户端暂停，就改用第一个其他客户端
    if (pool.isPoolHalt ()) {
      // Takes the first other key in the key set's iteration order, compared case-insensitively
      // with the default name. With only the default pool present, the halted default stays
      // selected.
      for (final String poolKey : this.kesbPools.keySet ()) {
        if (poolName.equalsIgnoreCase (poolKey)) continue;
        pool = this.kesbPools.getKcxpPool (poolKey);
        break;
      }
    }

    return pool.getDriver ();
  }
}
