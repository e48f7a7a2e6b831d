/*
 * Holds a business transaction definition. The constructor fills its scalar fields from a
 * name-to-value attribute map, and the input and output parameter lists are attached afterwards
 * through their setters. Keys other than the recognised ones are ignored, and a field whose key is
 * absent stays null, or 0 for the page mode.
 */
package com.fennovik.kjdp.core.config.bex;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.param.InputParameter;
import com.fennovik.kjdp.core.config.param.OutputParameter;

import java.util.List;
import java.util.Map;

/**
 * 业务事务(bex)配置, 属性来自解析得到的属性Map.
 * 
* @ClassName: BexConfig
 */
public class BexConfig {
	private String bexCode;
	private String bexName;
	private String bexType;
	private int pageMode = 0;//分页模式
	private String attr1;//附加属性
	private String attr2;//附加属性
	private String attr3;//附加属性
	private String attr4;//附加属性
	private String attr5;//附加属性
	private List<InputParameter> inputParams; //输入参数定义
	private List<OutputParameter> outputParams;//输出参数定义
	
	/**
	 * 根据属性Map构造配置
	 * @param attrMap 所有属性
	 */
	public BexConfig(Map<String, String> attrMap) {
		// Each key is matched against fixed names, and every name sets a different field, so the
		// map's iteration order does not change the result.
		for(String name : attrMap.keySet()){
			String value = attrMap.get(name);
			if("bex_code".equals(name)){
				this.bexCode = value;
			}else if("bex_name".equals(name)){
				this.bexName = value;
			}else if("bex_type".equals(name)){
				this.bexType = value;
			}else if("page_mode".equals(name)){
				// An empty page_mode keeps the default 0. A non-numeric value makes
				// Integer.parseInt throw NumberFormatException: "2" gives 2, but "a" fails the
				// whole constructor.
				if(!StringUtils.isEmpty(value)){
					this.pageMode = Integer.parseInt(value);
				}
			}else if("attr1".equals(name)){
				this.attr1 = value;
			}else if("attr2".equals(name)){
				this.attr2 = value;
			}else if("attr3".equals(name)){
				this.attr3 = value;
			}else if("attr4".equals(name)){
				this.attr4 = value;
			}else if("attr5".equals(name)){
				this.attr5 = value;
			}
		}
	}

	public String getBexCode() {
		return bexCode;
	}
	
	public String getBexName() {
		return bexName;
	}

	public String getBexType() {
		return bexType;
	}

	public int getPageMode() {
		return pageMode;
	}

	public String getAttr1() {
		return attr1;
	}

	public String getAttr2() {
		return attr2;
	}

	public String getAttr3() {
		return attr3;
	}

	public String getAttr4() {
		return attr4;
	}

	public String getAttr5() {
		return attr5;
	}

	/**
	 * Null until setInputParams is called, because the constructor never fills this list.
	 */
	public List<InputParameter> getInputParams() {
		return inputParams;
	}

	public void setInputParams(List<InputParameter> inputParams) {
		this.inputParams = inputParams;
	}

	public List<OutputParameter> getOutputParams() {
		return outputParams;
	}

	public void setOutputParams(List<OutputParameter> outputParams) {
		this.outputParams = outputParams;
	}
}
