/*
 * Reads a service XML file into a map keyed by service_code, with one ServiceConfig for each
 * direct child of the root. Each service needs service_code, service_name, a code not repeated in
 * the file, a businesses element and at least one service_business inside it, each with
 * business_code and business_type; anything missing throws a RuntimeException naming the file. A
 * service's input parameters are gathered from the bex (type "1") or atom (type "3") configs its
 * businesses refer to, looked up through ResourcesConfigurer. Those configs therefore need to be
 * loaded before this parser runs for their parameters to appear.
 */
package com.fennovik.kjdp.core.config.parser.impl;

import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.ResourcesConfigurer;
import com.fennovik.kjdp.core.config.atom.AtomConfig;
import com.fennovik.kjdp.core.config.bex.BexConfig;
import com.fennovik.kjdp.core.config.param.InputParameter;
import com.fennovik.kjdp.core.config.parser.XmlFileParser;
import com.fennovik.kjdp.core.config.service.ServiceBusiness;
import com.fennovik.kjdp.core.config.service.ServiceConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * XML文件的业务逻辑解析类
 */
public class ServiceConfigParser extends XmlFileParser<ServiceConfig>{
	/**
	 * The message template passed up takes the file name and a service_code, for a service already
	 * defined in another file.
	 */
	public ServiceConfigParser(boolean dynamicLoad, int interval) {
		super("/conf/serviceConf", dynamicLoad, interval, 
				"service配置加载错误, 配置文件[{}]中的service已经在其他文件定义[service_code={}].");
	}

	/** 
	 * XML文件的业务逻辑解析时, 子类来实现的具体解析方法
	 * 
	 * @param file XML文件
	 * @return 业务逻辑解析后的java对象的MAP
	 */
	@Override
	public Map<String, ServiceConfig> parse(File file) throws Exception {
		SAXReader reader = new SAXReader(); 
		reader.setEncoding("UTF-8"); 
		Document document = reader.read(file);
		Element root = document.getRootElement();
		Map<String, ServiceConfig> retMap = new HashMap<String, ServiceConfig>();
		Element businesses;
		ServiceConfig serviceConfig;
		ServiceBusiness serviceBusiness;
		List<ServiceBusiness> businessList;
		List<Element> businessElementList;
		List<InputParameter> inputParameters, businessInputParameters;
		List<Element> services = root.elements();
		for (Element service : services) {
			serviceConfig = new ServiceConfig(parseElement(service));
			if (StringUtils.isEmpty(serviceConfig.getServiceCode()))
				throw new RuntimeException(StringUtils.format(
						"service配置加载错误, 配置文件[{}]中有未设置service_code属性的service配置.", file.getName())) ;
			if (StringUtils.isEmpty(serviceConfig.getServiceName()))
				throw new RuntimeException(StringUtils.format(
						"service配置加载错误, 配置文件[{}]中有未设置service_name属性的service配置[service_code={}].", 
						file.getName(), serviceConfig.getServiceCode())) ;
			
			// Checked before the service is stored, so a repeated code within one file fails
			// instead of replacing the earlier service.
			if (retMap.containsKey(serviceConfig.getServiceCode()))
				throw new RuntimeException(StringUtils.format(
						"service配置加载错误, 配置文件[{}]中的service配置已存在[service_code={}].", 
						file.getName(), serviceConfig.getServiceCode()));
			
			//解析service的业务列表
			businesses = service.element("businesses");
			// A service without a businesses element fails here instead of ending up with an empty
			// business list.
			if (ObjectUtils.isNull(businesses))
				throw new RuntimeException(StringUtils.format(
						"service配置加载错误, 配置文件[{}]中有未设置businesses的service配置[service_code={}].", 
						file.getName(), serviceConfig.getServiceCode()));
			
			businessElementList = businesses.elements("service_business") ;
			if (CollectionUtils.isEmpty(businessElementList))
				throw new RuntimeException(StringUtils.format(
						"service配置加载错误, 配置文件[{}]中有未设置service_business的service配置[service_code={}].", 
						file.getName(), serviceConfig.getServiceCode()));
			
			// Both lists are created fresh for each service, so the businesses and parameters of
			// one service never carry over into the next.
			businessList = new ArrayList<ServiceBusiness>() ;
			inputParameters = new ArrayList<InputParameter>() ;
			for (Element business : businessElementList) {
				serviceBusiness = new ServiceBusiness(parseElement(business)) ;
				if (StringUtils.isEmpty(serviceBusiness.getBusinessCode())) { //判断业务编号是否设定
					throw new RuntimeException(StringUtils.format(
							"service配置加载错误, 配置文件[{}]中有未设置business_code属性的service配置[service_code={}].", 
							file.getName(), serviceConfig.getServiceCode())) ;
				}
				if (StringUtils.isEmpty(serviceBusiness.getBusinessType())) { //判断资源类型是否设定
					throw new RuntimeException(StringUtils.format(
							"service配置加载错误, 配置文件[{}]中有未设置business_type属性的service配置"
							+ "[service_code={},business_code={}].", 
							file.getName(), serviceConfig.getServiceCode()
							, serviceBusiness.getBusinessCode())) ;
				}
				
				// The business is kept even when its type is neither "1" nor "3", or when its
				// referenced config is not found; only its parameter contribution is skipped.
				businessList.add(serviceBusiness) ;
				
				//获取bex(类型1)/atom(类型3)的输入参数列表
				businessInputParameters = null;
				if ("1".equals(serviceBusiness.getBusinessType())) {
					BexConfig bexConfig = ResourcesConfigurer.getBexConfig(serviceBusiness.getBusinessCode()) ;
					if (!ObjectUtils.isNull(bexConfig)) //未找到bex配置时跳过
						businessInputParameters = bexConfig.getInputParams() ;
				}
				else if ("3".equals(serviceBusiness.getBusinessType())) {
					AtomConfig atomConfig = ResourcesConfigurer.getAtomConfig(serviceBusiness.getBusinessCode()) ;
					if (!ObjectUtils.isNull(atomConfig)) //未找到atom配置时跳过
						businessInputParameters = atomConfig.getInputParams() ;
				}
				if (!CollectionUtils.isEmpty(businessInputParameters)) {
					// The ignore list is split into codes. When it is empty, every input parameter
					// of the referenced config is added; otherwise only those whose para_code is
					// not in it are added. For example, with params x, y and z and an ignore list
					// holding y, only x and z are added.
					String[] ignoreParams = ArrayUtils.split(serviceBusiness.getIgnoreParams());
					if (ArrayUtils.isEmpty(ignoreParams)) {
						inputParameters.addAll(businessInputParameters) ;
					}
					else {
						for (InputParameter inputParameter : businessInputParameters) {
							if (!ArrayUtils.contains(ignoreParams, inputParameter.getParaCode())) {
								inputParameters.add(inputParameter) ;
							}
						}
					}
				}
			}
			// Businesses can share parameters, so the merged list can repeat a code. For example,
			// x and y from one business plus y and z from another give x, y, y, z, which uniq by
			// para_code reduces to one entry per code.
			serviceConfig.setInputParams(CollectionUtils.uniq(inputParameters, (i, p)-> p.getParaCode())); //输入参数去重
			serviceConfig.setBusinesses(businessList);
			retMap.put(serviceConfig.getServiceCode(), serviceConfig);			
		}
		return retMap;
	}
}
