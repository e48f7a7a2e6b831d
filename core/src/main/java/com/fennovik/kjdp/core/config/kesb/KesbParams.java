/*
 * Builds, at construction, a map from each prefix key listed under "kesb.prefix" to the input
 * parameters configured under "kesb.<prefix>.". Each property value is split on commas: two or
 * more parts give a parameter code and default value, with the key's last segment as alias; one
 * part makes that segment the code. getParams only reads the finished map.
 */
package com.fennovik.kjdp.core.config.kesb;

import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.config.param.InputParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KesbParams {
	
	private Map<String, List<InputParameter>> params = new HashMap<String, List<InputParameter>>(); 
	
	public KesbParams() {
		String[] prefixKeys = PropertyConfigurer.getStringArray("kesb.prefix");
		if (ArrayUtils.isEmpty(prefixKeys)) {
			return;
		}
	    
		for (String prefixKey : prefixKeys) {
			// The trailing dot keeps a prefix such as "q" from also matching keys that start with
			// "kesb.qx".
			String prefix = "kesb." + prefixKey + ".";
			Map<String, String> confParams = PropertyConfigurer.getConfigs(prefix);
			// A prefix with no matching properties gets no entry at all, so getParams returns null
			// for it rather than an empty list.
			if (CollectionUtils.isEmpty(confParams)) {
				continue;
			}
			List<InputParameter> tmpList = new ArrayList<InputParameter>();
			for (String confKey : confParams.keySet()) {
				// For "kesb.q.cust" this yields "cust", which becomes the alias or the code
				// depending on the value's shape.
				String paramKey = StringUtils.substringAfterLast(confKey, ".");
				String paramConf = confParams.get(confKey);
				
				// The appended space keeps a trailing empty default, because split drops trailing
				// empty strings: "CODE," becomes "CODE, " and splits into two parts, giving
				// def_val "" after trim instead of a one-part result.
				String[] confArr = (paramConf + " ").split(",");
				Map<String, String> tmpMap = new HashMap<String, String>();
				// For key "kesb.q.cust" with value "CUST_NO,100" this gives code and name CUST_NO,
				// alias cust and default 100; parts after the second are ignored.
				if (confArr.length >= 2) {
					String code = StringUtils.trim(confArr[0]);
					tmpMap.put("para_code", code);
					tmpMap.put("para_name", code);
					tmpMap.put("alias", paramKey);
					tmpMap.put("def_val", StringUtils.trim(confArr[1]));
				} else if (1 == confArr.length) {
					tmpMap.put("para_code", paramKey);
					tmpMap.put("para_name", paramKey);
					tmpMap.put("def_val", StringUtils.trim(confArr[0]));
				}
				if (!CollectionUtils.isEmpty(tmpMap)) {
					tmpList.add(new InputParameter(tmpMap));
				}
			}
			params.put(prefixKey, tmpList);
		}
			
	}
	
	/**
	 * Returns null for any prefix not configured or skipped above for having no properties.
	 */
	public List<InputParameter> getParams(String funcPrefix) {
		if (null != params) {
			return params.get(funcPrefix);
		}
		return null;
	}

}
