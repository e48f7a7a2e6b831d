/*
 * Gives out a new GenericServiceParser on each call; the private constructor blocks instantiation.
 */
package com.fennovik.kjdp.core.service.parser;

/**
 * <p>
 * ServiceParser工厂.
 */
public class ServiceParserFactory {

	private ServiceParserFactory() {
	}

	/**
	 * <p>
	 * 返回ServiceParser实现.
	 * 
	 * @return ServiceParser(ServiceParser)
	 */
	public static ServiceParser getServiceParser() {
		return new GenericServiceParser();
	}
}
