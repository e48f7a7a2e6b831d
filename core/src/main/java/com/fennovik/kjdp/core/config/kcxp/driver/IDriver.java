/*
 * Defines a pooled KCXP call driver: it exposes its handle, sets timeouts, runs synchronous calls
 * by function id with a parameter map, and can be released or disconnected.
 */
package com.fennovik.kjdp.core.config.kcxp.driver;

import com.fennovik.kcbpcli.KCBPHandle;

import java.util.Map;

public interface IDriver {

	public KCBPHandle getHandle();

	public int setTimeOut(int timeout);
	
	public void disconnDriver();
	
	public void releaseDriver(String funcId);

	public KcxpResult syncCall(String funcId, Map vo, int pageMode);
	
	public void setParamFommatter(String paramFommatter);
	
	public boolean isConnected();
}
