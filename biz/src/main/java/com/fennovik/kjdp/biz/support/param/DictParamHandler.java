/*
 * Checks a parameter value against the dict cache: a non-blank value passes only if some item of
 * the chosen dictionary has a DICT_ITEM equal to it, and it is then returned in its String form.
 */
package com.fennovik.kjdp.biz.support.param;

import com.fennovik.kjdp.biz.utils.CacheUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.ParamUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.param.InputParameter;
import com.fennovik.kjdp.core.support.param.DataTypeHandler;

import java.util.List;
import java.util.Map;

/**
 * 数据类型dict: 参数值须为数据字典(缓存dict)中的字典项DICT_ITEM. 字典编码取参数的format, 未设置时取参数编码;
 * 空值原样返回.
 */
public class DictParamHandler implements DataTypeHandler {

	@Override
	public Object handle(Object value, InputParameter inputParameter) {
		String str = ObjectUtils.toString(value);
		if (StringUtils.isEmpty(str)) {
			return value;
		}
		// A format of BIZTEST_COLOR selects dictionary BIZTEST_COLOR; an empty format falls back
		// to the parameter's own code.
		String dictCode = StringUtils.isEmpty(inputParameter.getFormat()) ? inputParameter.getParaCode() : inputParameter.getFormat();
		List<Map<String, String>> dictItems = CacheUtils.getCache(CacheUtils.DICT).get(dictCode);
		// An absent or empty dictionary counts as not found, so the check below fails.
		boolean found = !CollectionUtils.isEmpty(dictItems)
				&& !ObjectUtils.isNull(CollectionUtils.find(dictItems, (index, item) -> str.equals(item.get("DICT_ITEM"))));
		ParamUtils.checkArgument(found, "参数[{}]的值[{}]不在数据字典[{}]中", inputParameter.getParaCode(), str, dictCode);
		return str;
	}
}
