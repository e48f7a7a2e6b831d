/*
 * Contract for parsers that load keyed configuration values of type T and hand a fresh map to
 * registered callbacks when the source files change.
 */
package com.fennovik.kjdp.core.config.parser;

import java.util.Map;

import rx.functions.Action1;

/**
 * ==============================================================================
 * <p>
 * FileParser.java <br>
 * <p>
 * 功能说明: 配置文件解析器接口, 支持文件变化时的回调通知<br>
 * ==============================================================================
 */
public interface FileParser<T> {

	public Map<String, T> parse() throws Exception;

	public void onFileChange(Action1<Map<String, T>> action);
}
