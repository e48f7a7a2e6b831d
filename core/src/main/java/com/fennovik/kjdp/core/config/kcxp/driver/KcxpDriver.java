/*
 * Wraps one KCBP client handle as a pooled driver. connect() initialises and configures the
 * handle. syncCall() writes the map entries as request parameters, executes the function and hands
 * the reply to KcxpResult.buildResult. releaseDriver() marks the driver free and returns it to its
 * KcxpPool, which must be set before any call. claim() stamps the start time that releaseDriver()
 * logs as the call's duration. Every path of syncCall releases the driver, directly or inside
 * buildResult, except asyncInvoke, which leaves the handle, client and driver in the result.
 */
package com.fennovik.kjdp.core.config.kcxp.driver;

import com.fennovik.kcbpcli.KCBPClient;
import com.fennovik.kcbpcli.KCBPHandle;
import com.fennovik.kcbpcli.tagKCBPConnectOptionEx;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.kcxp.pool.KcxpPool;

import java.util.Iterator;
import java.util.Map;

/**
 * KCXP连接驱动类
 */
public class KcxpDriver implements IDriver {
	
	/** KCXP环境上送参数 - 超时时长 */
	private static final String ALL_TIME_OUT = "AllTimeOut";
	
	/** KCBP访问句柄 */
	private KCBPClient pKCBPCli = null;
	
	/** KCBP连接句柄 */
	private KCBPHandle handle;
	
	/** 是否连接中 */
	private boolean isConnected = false;
	
	/** 是否空闲中 */
	private boolean free = true;
	
	/** 驱动状态 */
	private boolean status = true;
	
	/** 开始时间 */
	private long start = 0;

	/** KCXP连接池 */
	private KcxpPool kcxpPool = null;
	
	/** 参数格式化方式 */
	private String paramFommatter = "none";
	
	/** KCXP连接池 */
	public void setKcxpPool(KcxpPool kcxpPool) {
		// The pool is read by releaseDriver, by the timeout fallback in syncCall and by the retry,
		// so it has to be set before the first call.
		this.kcxpPool = kcxpPool;
	}
	
	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		// Cleared by claim() and set again by releaseDriver() just before the driver goes back to
		// the pool.
		this.free = free;
	}
	
	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		// Within this class status only moves from true to false: on a missing connection or a
		// network code in syncCall, and in disconnDriver.
		this.status = status;
	}
	
	/** 设置连接状态 */
	public void setConnect(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * KCXP连接
	 * @param connection
	 * @param timeout
	 * @param sysId
	 * @return boolean true: 成功  false: 失败
	 */
	public boolean connect(tagKCBPConnectOptionEx connection, int timeout, String sysId) {
		
		// A driver that is already connected refuses a second connect and reports false, so the
		// existing handle is not replaced.
		if (isConnected) return false;
		
		// A fresh client and handle are made on each connect; a failed init returns before the
		// handle field is touched, so exit() is not called for it.
		pKCBPCli = new KCBPClient();
		KCBPHandle handle = new KCBPHandle();
		
		if (init(handle) != 0) return false;
		// Stored before the options run, since setOption, setTimeOut and sqlConnect all read the
		// field rather than the local handle.
		this.handle = handle;

		// 设置连接选项; a failed setting exits the initialised handle
		if (setOption(3, new Integer(0)) != 0) return exit();
		if (setOption(4, new Integer(0)) != 0) return exit();
		
		// A non-null, non-empty SSL setting passes the connection block under option 13, otherwise
		// under option 7; exactly one of the two is applied.
		if (connection.szSSL != null && !"".equals(connection.szSSL)) {
			if (setOption(13, connection) != 0) return exit();
		} else {
			if (setOption(7, connection) != 0) return exit();
		}

		if (setOption(14, new Integer(0)) != 0) return exit();
		if (setTimeOut(timeout) != 0) return exit();
		// A failed SQL connect also exits the handle and leaves isConnected false, so connect can
		// be tried again.
		if (sqlConnect(connection) != 0) {
			pKCBPCli.KCBPCLI_Exit(this.handle);
			return false;
		}

		// Only a complete run of init, options, timeout and connect marks the driver connected.
		setConnect(true);
		
		return true;
	}
	
	/** 释放已初始化的句柄, 连接失败 */
	private boolean exit() {
		pKCBPCli.KCBPCLI_Exit(this.handle);
		return false;
	}
	
	/** 初始化 */
	private int init (KCBPHandle handle) {
		// ret starts at -1 so a missing native library, caught as UnsatisfiedLinkError, still
		// reports failure to connect().
		int ret = -1;
		try {
			ret = pKCBPCli.KCBPCLI_Init(handle);
			if (ret != 0) {
				LogUtils.error("【DRIVER】:初始化kcxp连接失败,KCBPCLI_Init方法执行失败.");
			}
		} catch (UnsatisfiedLinkError e) {
			LogUtils.error("【DRIVER】:初始化kcxp连接失败,KCBPCLI_Init方法执行失败." + e.getMessage());
		}
		return ret;
	}
	
	/** KCXP参数设置 */
	private int setOption(int pos, Object option) {
		int ret = pKCBPCli.KCBPCLI_SetOption(handle, pos, option);
		if (ret != 0) {
			LogUtils.error("【DRIVER】:设置kcxp参数失败,KCBPCLI_SetOption方法执行失败.pos:" + pos + " option:" + option);
		}
		return ret;
	}

	/** KCXP连接 */
	private int sqlConnect(tagKCBPConnectOptionEx connection) {
		int ret = pKCBPCli.KCBPCLI_SQLConnect(handle,
				connection.getSzServerName(), connection.getUsername(), connection.getPassword());
		if (ret != 0) {
			LogUtils.error("【DRIVER】:设置kcxp[" + connection.szAddress + "]连接失败,KCBPCLI_SQLConnect方法执行失败.ret =" + ret);
		}
		return ret;
	}
	
	/**
	 * KCXP设置系统路由参数
	 * @param pos
	 * @param param
	 * @return ret
	 */
	public int setSysParam(int pos, String param) {
		// syncCall and setParams both call this with position 7, with the funcId prefix and with
		// F_SUBSYS_SN.
		LogUtils.debug("【DRIVER】设置系统路由参数：" + param);
		int ret = pKCBPCli.KCBPCLI_SetSystemParam(handle, pos, param);
		if (ret != 0) {
			LogUtils.error("【DRIVER】:设置kcxp系统参数失败,KCBPCLI_SetSystemParam方法执行失败.pos:" + pos + " param:" + param);
		}
		return ret;
	}
	
	public int setTimeOut(int timeout) {
		
		// syncCall calls this before every execute, so each call's timeout replaces the one set at
		// connect.
		int ret = pKCBPCli.KCBPCLI_SetCliTimeOut(handle, timeout);
		if(ret != 0) {
			LogUtils.error("【DRIVER】:设置kcxp超时失败,KCBPCLI_SetCliTimeOut方法执行失败.timeout:" + timeout);
		}
		return ret;
	}

	/**
	 * KCXP同步调用
	 * @param funcId
	 * @param vo
	 * @param pageMode(1为统计直接获取count值,2为统计需额外执行sql获取count值)
	 * @return KcxpResult
	 */
	public KcxpResult syncCall(String funcId, Map vo, int pageMode) {
		
		KcxpResult result = null;

		// Fixed to "list", the only result type for which buildResult reads data sets.
		String resultType = "list";		// 返回结果集类型
		
		if (isConnected()) {
			// setParams runs first, so when both F_SUBSYS_SN and a funcId prefix are given, the
			// prefix is the last value written to position 7.
			setParams(funcId, vo);
			String funcIdEx = funcId;
			// A dotted funcId carries a route: for "A.B.100", "A.B" goes to position 7 and "100"
			// is executed; a leading dot, as in ".100", gives indexOf 0 and is not split.
			if (funcId.indexOf(".") > 0) {
				// 路由参数
				setSysParam(7, StringUtils.substringBeforeLast(funcId, "."));
				funcIdEx = StringUtils.substringAfterLast(funcId, ".");
			}
			
			// timeout
			Object kbssTimeoutValue = vo.get(KcxpDriver.ALL_TIME_OUT); // 大写
			Object kspbTimeoutValue = vo.get(KcxpDriver.ALL_TIME_OUT.toLowerCase()); // 小写
			// Timeout precedence is vo's "AllTimeOut", then "alltimeout", then the pool's timeout.
			Object objectTimeout = ((kbssTimeoutValue == null) ? (kspbTimeoutValue == null ? kcxpPool.getTimeout() : kspbTimeoutValue) : kbssTimeoutValue);
			// A value StringUtils.isNumeric rejects falls back to 60 seconds; "30" gives 30.
			int timeout = 60;
			if (StringUtils.isNumeric(objectTimeout.toString())) {
				timeout = Integer.parseInt(objectTimeout.toString());
			}
			setTimeOut(timeout);
			
			// start call
			int ret = 0;
			try {
				ret = pKCBPCli.KCBPCLI_SQLExecute(handle, funcIdEx);
			} catch(Exception e) {
				LogUtils.error("Call lbm fail -- pKCBPCli.KCBPCLI_SQLExecute -- lbm: " + funcIdEx + ", exception: " + e.getLocalizedMessage());
				e.printStackTrace();
			}
			
			// With asyncInvoke "true" the result carries the handle, client and driver and returns
			// at once; no reply is read and the driver is not released here, leaving both to the
			// holder of the result.
			boolean asyncInvoke = Boolean.parseBoolean((String)vo.get("asyncInvoke"));
			if (asyncInvoke) {
				result = new KcxpResult();
				result.setReturnCode(ret);
				result.setRet(ret);
				result.setFuncId(funcId);
				result.setHandle(handle);
				result.setKcbpClient(pKCBPCli);
				result.setDriver(this);
				return result;
			}
			
			if (ret == 0) {
				// On success buildResult reads the reply and releases the driver itself, so this
				// branch does not call releaseDriver.
				result = KcxpResult.buildResult(this, this.pKCBPCli, this.handle, funcId, resultType, pageMode, vo);
			} else {
				result = new KcxpResult();
				result.setReturnCode(ret);
				LogUtils.error("【DRIVER】:执行kcxp执行功能失败，KCBPCLI_SQLExecute方法执行失败.ret："+ret+" funcId:" + funcIdEx + " params:" + vo);
				
				// These codes clear status but leave the driver connected. 2011 instead disconnects
				// the driver and frees its handle, keeping its status.
				if (ret == 2054 || ret == 2055 || ret == 2003 || ret == 2043) {
					this.setStatus(false);
					result.setReturnMessage("功能号[" + funcId + "]执行失败, 网络异常！");
				} else if (ret == 2011) {
					pKCBPCli.KCBPCLI_DisConnectForce(handle);
					pKCBPCli.KCBPCLI_Exit(handle);
					this.setConnect(false);
					result.setReturnMessage("功能号[" + funcId + "]执行超时！");
				} else {
					// Any other code takes the client's own error text, with a fixed message when
					// that text is empty.
					String retMsg = pKCBPCli.KCBPCLI_GetErrorMsg(handle);
					if(StringUtils.isEmpty(retMsg)) {
						retMsg = "KCBPCLI_SQLExecute方法执行失败！";
					}
					result.setReturnMessage("功能号["+funcId+"]执行异常,错误信息:"+retMsg);
				}
				// Every failed execute returns the driver to the pool, including the 2011 case
				// whose handle has already been exited.
				releaseDriver(funcId);
			}
		} else {
			result = new KcxpResult();
			result.setReturnCode(-1);
			result.setReturnMessage("连接异常，请重试。");
			// No connection gives code -1 and clears status, and the driver still goes back to the
			// pool.
			this.setStatus(false);
			releaseDriver(funcId);
		}
		
		result.setDriver(this);
		result.setFuncId(funcId);
		
		// Retries once on another pooled driver, only for code 1 with exactly this message and
		// only when vo lacks KJDP_RETRY. KJDP_RETRY is put into vo first so the second attempt
		// cannot retry again; it stays in the caller's map and is sent as a request parameter on
		// the retry. The retry driver gets this driver's formatter; if the pool yields no
		// connected driver, the first result is returned.
		if (result.getReturnCode() == 1 && 
				"GetReply open cursor fail, errno=1".equals(result.getReturnMessage())
				&& !vo.containsKey("KJDP_RETRY")) {
			LogUtils.error("【DRIVER】:执行kcxp执行功能失败，GetReply open cursor fail, errno=1,请求重发一次");
			IDriver kcxpDriver = this.kcxpPool.getDriver();
			if (null != kcxpDriver && kcxpDriver.isConnected()) {
				kcxpDriver.setParamFommatter(paramFommatter);
				vo.put("KJDP_RETRY", "1");
				return kcxpDriver.syncCall(funcId, vo, pageMode);
			}

		}
		
		return result;
	}
	
	/** 设置上送参数 */
	private void setParams(String funcId, Map vo) {
		
		// Starts a fresh request on the handle, so it must come before every SetValue or SetVal
		// made in setParam.
		pKCBPCli.KCBPCLI_BeginWrite(handle);
		// When non-empty, F_SUBSYS_SN sets the route and is also sent as an ordinary parameter
		// with the rest of the map.
		String sysId = (String) vo.get("F_SUBSYS_SN");
		if (!StringUtils.isEmpty(sysId)) {
			setSysParam(7, sysId);
		}
		
		Iterator it = vo.keySet().iterator();
		StringBuffer paramStr = new StringBuffer();
		while (it.hasNext()) {
			
			String paraName = (String) it.next();
			String type = "String";
			Object paraValue = vo.get(paraName);

			// A "blob_" prefix is stripped and forces BLOB, so "blob_IMG" is sent as "IMG"; a
			// byte[] value is BLOB under any name.
			if (paraName.startsWith("blob_")) {
				paraName = paraName.substring(5);
				type = "BLOB";
			}
			
			if (paraValue instanceof byte[]) {
				type = "BLOB";
			}
			
			setParam(paraName, paraValue, type);
			
			// The log records the stripped name and the value's string form, so byte[] values
			// print as array identities.
			paramStr.append(paraName);
			paramStr.append(":");
			paramStr.append(paraValue);			
			paramStr.append(",");
		}
		
		// Drops the trailing comma; an empty map logs an empty parameter list.
		String paramLog = paramStr.length() > 0 ? paramStr.substring(0, paramStr.length() - 1) : "";
		LogUtils.info("【DRIVER】:功能调用funcId:" + funcId + ",请求参数:" + paramLog);
	}
	
	/** 设置请求参数 */
	private void setParam(String name, Object value, String type) {
		
		// upper 参数名大写, lower 参数名小写
		if (!"PageOffset".equals(name) && !"PageCount".equals(name) && !"p_gnbh".equalsIgnoreCase(name)) {
			if ("upper".equals(paramFommatter)) {
				name = name.toUpperCase();
			} else if ("lower".equals(paramFommatter)) {
				name = name.toLowerCase();
			}
		}
		
        // setParams only passes "String" or "BLOB", so the CLOB test is not reached from this
        // class.
        if ("BLOB".equals(type) || "CLOB".equals(type)) {
        	byte[] byteValue;
        	if( value instanceof byte[] ){
        		byteValue = (byte[])value;
        	} else {
        		// 转换为byte
        		byteValue = "".equals(ObjectUtils.toString(value)) ? new byte[1024] : ObjectUtils.toString(value).getBytes();
        	}
            // Only an Error is caught here; that parameter is then skipped with a log line.
            try {
            	pKCBPCli.KCBPCLI_SetVal(handle, name, byteValue, byteValue.length);
            } catch(Error e) {
            	LogUtils.error("【DRIVER】:调用LBM设置参数时出错KCBPCLI_SetVal" + e.getMessage());
            }
        } else {
        	pKCBPCli.KCBPCLI_SetValue(handle, name, ObjectUtils.toString(value));
        }
	}
	
	public String getParamFommatter() { return this.paramFommatter; }
	/**
	 * setParam reads this on every call, so a change affects the names of the next request.
	 */
	public void setParamFommatter(String paramFommatter) { this.paramFommatter = paramFommatter; }
	

	/** 释放连接 */
	@Override
	public void releaseDriver(String funcId) {

		// The duration counts from the time claim() stored; start is reset to 0 afterwards.
		LogUtils.debug("【DRIVER】:kcxp驱动释放，功能号[" + funcId + "]持续时间：" + (System.currentTimeMillis() - start) + "毫秒!");
		start = 0;
		
		this.setFree(true);
		// free is set before the pool gets the driver back, so the pool sees it idle.
		kcxpPool.release(this);
	}
	
	/** 占用中 */
	public void claim() {
		
		start = System.currentTimeMillis();
		this.setFree(false);
	}

	/** 连接关闭 */
	public void disconnDriver() {
		
		// Disconnecting an unconnected driver does nothing. Afterwards connect() may run again,
		// but status stays false unless set from outside this class.
		if (!isConnected) return;
		
		pKCBPCli.KCBPCLI_DisConnectForce(handle);
		pKCBPCli.KCBPCLI_Exit(handle);
		isConnected = false;
		status = false;
        LogUtils.debug("【DRIVER】:kcxp连接句柄handle:" + handle + "连接关闭.");
	}
	
	public boolean isConnected() {
		return this.isConnected;
	}
	
	public KCBPHandle getHandle() {
		return handle;
	}
}
