/*
 * Builds, once at construction, a per-pool list of input parameters from configuration. For each
 * pool name in "kcxp.pools", it reads the keys listed under "kcxp.<pool>.params" and turns each
 * key's configured value into an InputParameter map. getParams then looks the list up by pool
 * name.
 */
package com.fennovik.kjdp.core.config.kcxp.model;

import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.config.param.InputParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查询配参表实体
 */
public class KcxpParams {

	private Map<String, List<InputParameter>> params = new HashMap<String, List<InputParameter>>();

	public KcxpParams() {
		String[] kcxpPools = PropertyConfigurer.getStringArray("kcxp.pools");
		if( ArrayUtils.isEmpty(kcxpPools) ) return;
		
		// 遍历配置
		for( String poolKey : kcxpPools ) {
			String prefix = "kcxp."+poolKey+".";
			String[] paramKeys = PropertyConfigurer.getStringArray(prefix+"params");
			
			// A pool with no listed parameter keys gets no entry, so getParams returns null for
			// it.
			if( 0 == paramKeys.length ) continue;
					
			List<InputParameter> tmpList = new ArrayList<InputParameter>();
			for( String paramKey : paramKeys ){
				String paramConf = PropertyConfigurer.getString(prefix+paramKey);
				// Keys whose value is empty are skipped, so the list can be shorter than
				// paramKeys.
				if( StringUtils.isEmpty(paramConf) ) continue;
				
				Map<String,String> tmpMap = new HashMap<String,String>();
				String[] confArr = ArrayUtils.split(paramConf + " ");
				// With two or more parts, the first part is both code and name, the second is the
				// default, and the config key is kept as alias. With one part, the config key
				// itself serves as code and name.
				if( confArr.length >= 2 ){
					String code = StringUtils.trim(confArr[0]);
					tmpMap.put("para_code",code);
					tmpMap.put("para_name",code);
					tmpMap.put("alias", paramKey);
					tmpMap.put("def_val", StringUtils.trim(confArr[1]));
				}else if( 1 == confArr.length ){
					tmpMap.put("para_code",paramKey);
					tmpMap.put("para_name",paramKey);
					tmpMap.put("def_val", StringUtils.trim(confArr[0]));
				}
				// If the split yields no parts, an InputParameter is still added with an empty
				// map.
				tmpList.add(new InputParameter(tmpMap));
			}
			params.put(poolKey,tmpList);
		}
	}
	
	/**
	 * 获取配参表列表
	 */
	public List<InputParameter> getParams(String poolKey){
		// Returns null for a pool name that was not configured or had no parameter keys.
		if( null != params ) return params.get(poolKey);
		return null;
	}
	
}
