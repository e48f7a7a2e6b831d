package com.fennovik.kjdp.core.config.param;

import java.util.Map;

/**
 * ==============================================================================
 * <p>
 * OutputParameter.java <br>
 * <p>
 * 功能说明: 此类封装了输出参数信息<br>
 * <p>
 * 设计模式: 配置封装类<br>
 * ==============================================================================
 */
public class OutputParameter {
	/**
	 * prec and scale stay unparsed strings; absent keys give null fields.
	 */
	public OutputParameter(Map<String, String> paramMap) {
		paraCode = paramMap.get("para_code");
		paraName = paramMap.get("para_name");
		prec = paramMap.get("prec");
		scale = paramMap.get("scale");
	}

	private String paraCode;
	private String paraName;
	private String prec;
	private String scale;
	/**
	 * 获得参数代码
	 * @return 参数代码
	 */
	public String getParaCode() {
		return paraCode;
	}
	/**
	 * 获得参数名称
	 * @return 参数名称
	 */
	public String getParaName() {
		return paraName;
	}
	/**
	 * 获得字段的精度
	 * @return 字段的精度
	 */
	public String getPrec() {
		return prec;
	}
	/**
	 * 获得字段的刻度
	 * @return 字段的刻度
	 */
	public String getScale() {
		return scale;
	}
}
