/*
 * Describes one atom: its code, its declaring class and its reflective Method, plus input and
 * output parameter lists set after construction. The class and method names are derived from klass
 * and method.
 */
package com.fennovik.kjdp.core.config.atom;

import com.fennovik.kjdp.core.config.param.InputParameter;
import com.fennovik.kjdp.core.config.param.OutputParameter;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 事务原子服务处理单元(Atom)配置, 由AtomParser根据@AtomClass/@AtomMethod生成.
 * 
* @ClassName: AtomConfig
 */
public class AtomConfig {
	private String atomCode;//atom标识(@AtomMethod的值)
	private Class<?> klass;//atom所在类
	private Method method;//atom方法
	private List<InputParameter> inputParams; //输入参数定义
	private List<OutputParameter> outputParams;//输出参数定义
	
	/**
	 * The parameter lists stay null until their setters are called, so getInputParams and
	 * getOutputParams can return null.
	 */
	public AtomConfig(String atomCode, Class<?> klass, Method method) {
		this.atomCode = atomCode;
		this.klass = klass;
		this.method = method;
	}

	public String getAtomCode() {
		return atomCode;
	}

	/**
	 * Class.getName returns the binary name, so a nested class appears with $ in it.
	 */
	public String getClassName() {
		return klass.getName();
	}

	public String getMethodName() {
		return method.getName();
	}

	public Class<?> getKlass() {
		return klass;
	}

	public Method getMethod() {
		return method;
	}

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
