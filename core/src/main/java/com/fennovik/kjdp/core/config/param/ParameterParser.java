/*
 * Static helpers that turn parameter definitions into InputParameter and OutputParameter lists,
 * either from XML elements or from arrays of InputParam and OutputParam values. For XML, each
 * element's attributes become a map, and para_type picks the side: "1" means output, any other
 * value or none means input. Because both element parsers use this one test, they split the same
 * element list into two lists that never overlap. The array parsers build the maps by hand with
 * the same keys the constructors read.
 */
package com.fennovik.kjdp.core.config.param;

import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.core.config.atom.InputParam;
import com.fennovik.kjdp.core.config.atom.OutputParam;
import com.fennovik.kjdp.core.config.parser.XmlFileParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class ParameterParser {
	/**
	 * 静态方法 私有化构造函数
	 */
	private ParameterParser() {
	}

	/**
	 * A missing para_type counts as input, since "1".equals(null) is false.
	 */
	public static boolean isInputParam(Map<String, String> attrMap) {
		return !"1".equals(attrMap.get("para_type"));
	}
	
	/**
	 * An empty element list gives an empty list.
	 */
	public static List<InputParameter> parseInputParameters(List<Element> paramElements) {
		List<InputParameter> inputParameters = new ArrayList<InputParameter>();
		for (Element element : paramElements) {
			Map<String, String> attrMap = XmlFileParser.parseElement(element);
			if (isInputParam(attrMap)) {
				inputParameters.add(new InputParameter(attrMap));
			}
		}
		return inputParameters;
	}

	public static List<InputParameter> parseInputParameters(InputParam[] inputParams) {
		List<InputParameter> inputParameters = new ArrayList<InputParameter>();
		// A null or empty array gives an empty, modifiable list, never null.
		if (ArrayUtils.isEmpty(inputParams)) {
			return inputParameters;
		}
		for (InputParam inputParam : inputParams) {
			// Nullable and length are turned into text because the InputParameter constructor
			// reads only strings and parses them back with Boolean.valueOf and Integer.parseInt.
			inputParameters.add(new InputParameter(CollectionUtils.toMap("para_code", inputParam.para_code(), //
					"para_name", inputParam.para_name(), //
					"alias", inputParam.alias(), //
					"data_type", inputParam.data_type(), //
					"format", inputParam.format(), //
					"nullable", ObjectUtils.toString(inputParam.nullable()), //
					"length", ObjectUtils.toString(inputParam.length()), //
					"def_val", inputParam.def_val(), "group", inputParam.group())));
		}
		return inputParameters;
	}

	/**
	 * Keeps exactly the elements parseInputParameters drops, those with para_type "1".
	 */
	public static List<OutputParameter> parseOutputParameters(List<Element> paramElements) {
		List<OutputParameter> outputParameters = new ArrayList<OutputParameter>();
		for (Element element : paramElements) {
			Map<String, String> attrMap = XmlFileParser.parseElement(element);
			if (!isInputParam(attrMap)) {
				outputParameters.add(new OutputParameter(attrMap));
			}
		}
		return outputParameters;
	}

	public static List<OutputParameter> parseOutputParameters(OutputParam[] outputParams) {
		List<OutputParameter> outputParameters = new ArrayList<OutputParameter>();
		if (ArrayUtils.isEmpty(outputParams)) {
			return outputParameters;
		}
		for (OutputParam outputParam : outputParams) {
			// Only these four keys are read by the OutputParameter constructor, so nothing else is
			// passed.
			outputParameters.add(new OutputParameter(CollectionUtils.toMap("para_code", outputParam.para_code(), //
					"para_name", outputParam.para_name(), //
					"prec", outputParam.prec(), //
					"scale", outputParam.scale())));
		}
		return outputParameters;
	}
}
