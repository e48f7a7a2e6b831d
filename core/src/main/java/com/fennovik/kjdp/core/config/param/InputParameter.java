/*
 * Holds one input parameter's settings, copied from a string map in the constructor. The map keys
 * are para_code, para_name, alias, data_type, format, nullable, width or length, def_val and
 * group. There are no setters, so values are fixed once built.
 */
package com.fennovik.kjdp.core.config.param;

import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;

import java.util.Map;

/**
 * ==============================================================================
 * <p>
 * InputParameter.java <br>
 * <p>
 * 功能说明: 此类封装了输入参数信息<br>
 * <p>
 * 设计模式: 配置封装类<br>
 * ==============================================================================
 */
public class InputParameter {
	/**
	 * Code, name and alias are copied as they are, so a missing key leaves them null; every other
	 * optional entry keeps its field default when absent or empty.
	 */
	public InputParameter(Map<String, String> paramMap) {
		paraCode = paramMap.get("para_code");
		paraName = paramMap.get("para_name");
		alias = paramMap.get("alias");
		String dataType = paramMap.get("data_type");
		if (!StringUtils.isEmpty(dataType)) {
			this.dataType = dataType;
		}
		String format = paramMap.get("format");
		if (!StringUtils.isEmpty(format)) {
			this.format = format;
		}
		String nullable = paramMap.get("nullable");
		if (!StringUtils.isEmpty(nullable)) {
			// Boolean.valueOf gives true only for "true" in any letter case, so any other
			// non-empty text, such as "yes", sets false.
			this.nullable = Boolean.valueOf(nullable);
		}
		// "width" wins over "length": with width "8" and length "20" the length becomes 8.
		String length = paramMap.get("width");
		if (StringUtils.isEmpty(length)) {
			length = paramMap.get("length");
		}
		if (!StringUtils.isEmpty(length)) {
			// Non-numeric text makes parseInt throw NumberFormatException out of the constructor.
			this.length = Integer.parseInt(length);
		}
		String defVal = paramMap.get("def_val");
		// The default value is tested with ObjectUtils.isNull rather than the StringUtils.isEmpty
		// test used for the other optional entries.
		if (!ObjectUtils.isNull(defVal)) {
			this.defVal = defVal;
		}
		String group = paramMap.get("group");
		if (!StringUtils.isEmpty(group)) {
			this.group = group;
		}
	}

	private String paraCode;
	private String paraName;
	private String alias;
	/**
	 * Used when the map has no non-empty "data_type".
	 */
	private String dataType = "string";
	private String format;
	private boolean nullable = true;
	/**
	 * Stays 0 when neither width nor length is given.
	 */
	private int length;
	private String defVal;
	private String group;
	/**
	 * 获得字段的长度
	 * 
	 * @return 字段的长度
	 */
	public int getLength() {
		return length;
	}
	/**
	 * 获得参数代码
	 * 
	 * @return 参数代码
	 */
	public String getParaCode() {
		return paraCode;
	}
	/**
	 * 获得参数名称
	 * 
	 * @return 参数名称
	 */
	public String getParaName() {
		return paraName;
	}
	/**
	 * 获得参数别名
	 * 
	 * @return 参数别名
	 */
	public String getAlias() {
		return alias;
	}
	/**
	 * 获得字段的格式
	 * 
	 * @return 字段的格式
	 */
	public String getFormat() {
		return format;
	}
	/**
	 * 获得字段的数据类型
	 * 
	 * @return 字段的数据类型
	 */
	public String getDataType() {
		return dataType;
	}
	/**
	 * 是否可以为空
	 * 
	 * @return 是否可以为空
	 */
	public boolean isNullable() {
		return nullable;
	}
	/**
	 * 获得字段的默认值
	 * 
	 * @return 字段的默认值
	 */
	public String getDefVal() {
		return defVal;
	}
	/**
	 * 获得字段的用途分组
	 */
	public String getGroup() {
		return group;
	}
}
