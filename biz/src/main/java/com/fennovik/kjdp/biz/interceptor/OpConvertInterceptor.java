/*
 * Before each BEX call of type "9", puts a virtual operator code, its encrypted form and a session
 * ticket into the request's common parameters. The property kesb.opConvert.mode chooses where
 * these come from and defaults to "1". Mode "0" uses fixed headquarters values from properties.
 * Any other mode looks up the operator configured for the caller's organization in the subsystem's
 * cached list. A request parameter P_CONVERT of "0" skips the conversion.
 */
package com.fennovik.kjdp.biz.interceptor;

import com.fennovik.kjdp.biz.utils.CacheUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.ParamUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.bex.BexInterceptor;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.model.DataMap;
import com.fennovik.kjdp.core.model.GenericRequest;

import java.util.List;
import java.util.Map;

/**
 * @description KESB虚拟柜员转换拦截器
 * 将虚拟柜员代码、加密柜员代码和会话票据放置于公共参数中
 */
public class OpConvertInterceptor implements BexInterceptor{
	
	public OpConvertInterceptor(){

	}
	
	@Override
	public void beforeInvoke(GenericRequest request, BexConfig bexConfig) {
		if(!"9".equals(bexConfig.getBexType())){
			return;
		}
		
		String flag = request.getParam("P_CONVERT");
		String mode = PropertyConfigurer.getString("kesb.opConvert.mode", "1");
		if("0".equals(flag)){
			return;
		}
		
		DataMap commParams = request.getCommonParams();

		if("0".equals(mode)){
			String opUser = PropertyConfigurer.getString("kesb.opConvert.opUser");
			String opUserEnc = PropertyConfigurer.getString("kesb.opConvert.opUserEnc");
			String opSession = PropertyConfigurer.getString("kesb.opConvert.opSession");
			
			// Each of the three properties must be configured; an empty one is reported with its
			// message instead of being sent.
			ParamUtils.checkNotEmpty(opUser, "转换虚拟柜员失败：总部柜员代码未配置.");
			ParamUtils.checkNotEmpty(opUserEnc, "转换虚拟柜员失败：总部加密柜员代码未配置.");
			ParamUtils.checkNotEmpty(opSession, "转换虚拟柜员失败：总部会话票据未配置.");
			
			commParams.put("P_VIRTUAL_OP_CODE", opUser);
			commParams.put("P_VIRTUAL_OP_CODE_ENC", opUserEnc);
			commParams.put("P_VIRTUAL_OP_SESSION", opSession);
		}else{
			// The part of attr1 before its last dot selects which subsystem's operator list is
			// searched.
			String sysCode = StringUtils.substringBeforeLast(bexConfig.getAttr1(), ".");
			
			String opCode = request.getCommonParam("P_OP_CODE");
			// The organization comes from G_ORG_CODE, falling back to the common parameter
			// P_ORG_CODE.
			String orgCode = request.getParam("G_ORG_CODE", request.getCommonParam("P_ORG_CODE"));

			ParamUtils.checkNotEmpty(opCode, "转换虚拟柜员失败：柜员代码不存在.");
			ParamUtils.checkNotEmpty(orgCode, "转换虚拟柜员失败：机构代码不存在.");

			List<Map<String, String>> virtualOperators = CacheUtils.getVirtualOperators(sysCode);
			// A subsystem with no operator list only logs and returns, leaving the parameters
			// unset. A list that lacks the organization throws below instead.
			if(CollectionUtils.isEmpty(virtualOperators)){
				LogUtils.info(StringUtils.format("转换虚拟柜员失败：没有找到子系统[{}]的虚拟柜员配置.", sysCode));
				return;
			}
			
			Map virtualInfo = CollectionUtils.find(virtualOperators, (index, item) -> {
				// Matching is exact equality on ORG_CODE, unlike the comma list used to find
				// nodes.
				return orgCode.equals(item.get("ORG_CODE"));
			});
			
			if(ObjectUtils.isNull(virtualInfo)){
				throw new RuntimeException(StringUtils.format("转换虚拟柜员失败：没有找到[{}]机构的虚拟柜员配置.", orgCode));
			}
			// The row's OP_CODE becomes the operator code, F_OP_USER the encrypted code and
			// F_SESSION the session ticket.
			commParams.put("P_VIRTUAL_OP_CODE", virtualInfo.get("OP_CODE"));
			commParams.put("P_VIRTUAL_OP_CODE_ENC", virtualInfo.get("F_OP_USER"));
			commParams.put("P_VIRTUAL_OP_SESSION", virtualInfo.get("F_SESSION"));
		}
	}

	@Override
	public void afterInvoke(BusinessResult result) {
		// do nothing
	}
}
