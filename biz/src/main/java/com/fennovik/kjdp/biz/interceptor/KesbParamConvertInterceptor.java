/*
 * Before each BEX call of type "9", fills in the function code and decides the target node,
 * writing it to the common parameter P_NODE_ID. An explicit P_SERVER_ID in the request wins.
 * Otherwise the organization code is matched against the cached node list of the subsystem. Any
 * missing piece logs a message and leaves P_NODE_ID unset.
 */
package com.fennovik.kjdp.biz.interceptor;

import com.fennovik.kjdp.biz.utils.CacheUtils;
import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.bex.BexInterceptor;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.model.GenericRequest;

import java.util.List;
import java.util.Map;

/**
 * @description KESB参数转换拦截器
 * 从系统区域获取当前机构的节点ID, 放置于公共节点: P_NODE_ID
 */
public class KesbParamConvertInterceptor implements BexInterceptor{
	
	public KesbParamConvertInterceptor(){

	}
	
	@Override
	public void beforeInvoke(GenericRequest request, BexConfig bexConfig) {
		
		if(!"9".equals(bexConfig.getBexType())){
			return;
		}
		
		//功能码设置
		if(StringUtils.isEmpty(request.getParam("F_FUNCTION"))){
			// attr1 is split at its last dot: the part after it is the function code and the part
			// before it the subsystem code. For example, "sys.f01" gives F_FUNCTION "f01" and
			// subsystem "sys".
			request.getParams().put("F_FUNCTION", StringUtils.substringAfterLast(bexConfig.getAttr1(), "."));
		}
		
		String serverId = request.getParam("P_SERVER_ID");
		if(StringUtils.isEmpty(serverId)){
			// G_ORG_CODE from the request takes precedence, falling back to the common parameter
			// P_ORG_CODE.
			String orgCode = request.getParam("G_ORG_CODE", request.getCommonParam("P_ORG_CODE"));
			if(StringUtils.isEmpty(orgCode)){
				LogUtils.warn("没有获得到机构参数[G_ORG_CODE],不自动转换节点.");
				return;
			}
			
			String sysCode = StringUtils.substringBeforeLast(bexConfig.getAttr1(), ".");
			List<Map<String, String>> sysNodesCache = CacheUtils.getSysNodes(sysCode);
			// Without cached nodes for the subsystem, the request is sent with no node set.
			if(CollectionUtils.isEmpty(sysNodesCache)){
				LogUtils.info("没有找到子系统[{}]的节点配置,不自动转换节点.", sysCode);
				return;
			}
			
			Map sysNodeInfo = CollectionUtils.find(sysNodesCache, (index, map) -> {
				String orgCodes = map.get("ORG_CODES");
				// ORG_CODES is a comma list: the org code must be one of its entries.
				if(!StringUtils.isEmpty(orgCodes) && ArrayUtils.contains(ArrayUtils.split(orgCodes), orgCode)){
					return true;
				} 
				return false;
			});
			
			if(ObjectUtils.isNull(sysNodeInfo)){
				LogUtils.warn("没有找到[{}]机构的节点配置,不自动转换节点.", orgCode);
				return;
			}
			
			// The matched node's NODE_ID fills the empty server id. A P_SERVER_ID given in the
			// request skips the cache lookup entirely.
			serverId = ObjectUtils.toString(sysNodeInfo.get("NODE_ID"));
		}

		request.getCommonParams().put("P_NODE_ID", serverId);
	}

	@Override
	public void afterInvoke(BusinessResult result) {
		// do nothing
	}
}
