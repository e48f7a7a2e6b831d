/*
 * Reads a bex XML file into a map keyed by bex_code, with each direct child of the root becoming
 * one BexConfig. Each bex is checked for bex_code, for bex_name, and for a code not already used
 * in the same file, and each of its param children is checked for para_code and para_name. The
 * first failure throws a RuntimeException naming the file, so nothing from that file is returned.
 * The input and output parameter lists are then both built from the same param elements.
 */
package com.fennovik.kjdp.core.config.parser.impl;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.config.param.ParameterParser;
import com.fennovik.kjdp.core.config.parser.XmlFileParser;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * XML文件的业务逻辑解析类
 */
public class BexConfigParser extends XmlFileParser<BexConfig>{
	/**
	 * The message template passed up takes the file name and a bex_code, for a bex that is already
	 * defined in another file; repeats inside one file are caught in parse instead.
	 */
	public BexConfigParser(boolean dynamicLoad, int interval) {
		super("/conf/bexConf", dynamicLoad, interval, 
				"bex配置加载错误, 配置文件[{}]中的bex已经在其他文件中定义[bex_code={}].");
	}
	
	/** 
	 * XML文件的业务逻辑解析时, 子类来实现的具体解析方法
	 * 
	 * @param file XML文件
	 * @return 业务逻辑解析后的java对象的MAP
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, BexConfig> parse(File file) throws Exception {
		SAXReader reader = new SAXReader(); 
		reader.setEncoding("UTF-8"); 
		Document document = reader.read(file);
		Element root = document.getRootElement();
		Map<String, BexConfig> retMap = new HashMap<String, BexConfig>();
		Element bex;
		BexConfig bexConf;
		String paraCode, paraName;
		Map<String, String> attrMap;
		List<Element> bexes = root.elements(), paramElements;
		// Every direct child of the root is treated as a bex, whatever its tag name.
		for (int i = 0, size = bexes.size(); i < size; i++) {
			bex = bexes.get(i);
			bexConf = new BexConfig(parseElement(bex));
			if (StringUtils.isEmpty(bexConf.getBexCode()))
				throw new RuntimeException(StringUtils.format(
						"bex配置加载错误, 配置文件[{}]中有未设置bex_code属性的bex配置.", file.getName())) ;
			if (StringUtils.isEmpty(bexConf.getBexName()))
				throw new RuntimeException(StringUtils.format(
						"bex配置加载错误, 配置文件[{}]中有未设置bex_name属性的bex配置[bex_code={}].", 
						file.getName(), bexConf.getBexCode())) ;
			// Checked before the bex is stored, so a second bex with the same code in one file
			// fails instead of replacing the first.
			if (retMap.containsKey(bexConf.getBexCode()))
				throw new RuntimeException(StringUtils.format(
						"bex配置加载错误, 配置文件[{}]中的bex配置已存在[bex_code={}].", file.getName(), bexConf.getBexCode()));
			
			// Only children named param are read and other child elements are ignored; all params
			// are validated before any are parsed, so one bad param aborts the whole file before
			// this bex's lists are set.
			paramElements = bex.elements("param");
			//校验参数列表
			for (Element param : paramElements) {
				attrMap = parseElement(param);
				paraCode = attrMap.get("para_code") ;
				if (StringUtils.isEmpty(paraCode)) { //判断参数编号是否设定
					throw new RuntimeException(StringUtils.format(
							"bex配置加载错误, 配置文件[{}]中有未设置para_code属性的bex配置[bex_code={}].", 
							file.getName(), bexConf.getBexCode())) ;
				}
				paraName = attrMap.get("para_name");
				if (StringUtils.isEmpty(paraName)) { //判断参数名称是否设定
					throw new RuntimeException(StringUtils.format(
							"bex配置加载错误, 配置文件[{}]中有未设置para_name属性的bex配置"
							+ "[bex_code={},para_code={}].",
							file.getName(), bexConf.getBexCode(), paraCode)) ;
				}
			}
			
			//解析bex的输入参数列表
			bexConf.setInputParams(ParameterParser.parseInputParameters(paramElements));
			//解析bex的输出参数列表
			bexConf.setOutputParams(ParameterParser.parseOutputParameters(paramElements));
			
			// Stored only after every check above has passed, keyed by the code already checked to
			// be non-empty and unique in this file.
			retMap.put(bexConf.getBexCode(), bexConf);			
		}
		return retMap;
	}
}
