package com.fennovik.kjdp.biz.interceptor;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.bex.kesb.PrefixConverter;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.model.GenericRequest;

/**
 * 
 * @description default interception rule
 * <p>builds the prefix of the bex name from the system code and the node id
 */
public class KesbPrefixConverter implements PrefixConverter{
	
	public KesbPrefixConverter(){

	}
	
	@Override
	public String convert(GenericRequest request, BexConfig bexConfig) {
		String sysCode = StringUtils.substringBeforeLast(bexConfig.getAttr1(), ".");
		
		String nodeId = request.getCommonParam("P_NODE_ID");
		return sysCode + nodeId;
	}

}
