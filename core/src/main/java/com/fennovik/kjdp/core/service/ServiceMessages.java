/*
 * Defines the error messages of the service layer. Each message has a text template whose {}
 * placeholders are filled in order by getMsgText(Object...), and a numeric code taken from its
 * position in the declaration. Because codes depend on order, adding or moving a constant anywhere
 * but the end renumbers every constant after it.
 */
package com.fennovik.kjdp.core.service;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.service.model.ServiceMessage;

public enum ServiceMessages implements ServiceMessage {
	NO_SESSION_REQUEST("非法的服务调用,会话不存在."),
	SERVICE_FAIL_MSG("service调用失败,错误信息:[{}]."),
	EMPTY_SERVICE_REQUEST("非法的service调用,请求内容为空."),
	SERVICE_CODE_EMPTY("必要参数[service]不能为空."),
	ILLEGAL_INVOKE_REQUEST("非法的service调用,请求的service[{}]没有在上下文中[{}]包含."),
	SERVICE_NOT_FOUND("service[{}]配置没有找到."),
	ILLEGAL_RESULT_POSITION("service[{}]的属性result_position配置不合法."),
	SERVICE_BEX_CONF_NOT_FOUND("service[{}]的bex配置没有找到[business_code={},business_type=1]."),
	ILLEGAL_SERVICE_BEX_TYPE("service[{}]的bex类型不合法[business_code={},business_type=1]."),
	SERVICE_ATOM_CONF_NOT_FOUND("service[{}]的atom配置不存在[business_code={},business_type=3]."),
	ILLEGAL_SERVICE_BUSINESS_TYPE("service[{}]的business类型不合法[business_code={},business_type={}]."),
	CHANNEL_EMPTY("必要参数[channel]不能为空."),
	ILLEGAL_SOAP_REQUEST("service[{}]不允许webservice调用.");

	private String msgText;

	private ServiceMessages(String msgText) {
		this.msgText = msgText;
	}

	// 消息编码为10000加上枚举序号
	public String getMsgCode() {
		// NO_SESSION_REQUEST, at ordinal 0, gives "10000", and ILLEGAL_SOAP_REQUEST, the
		// thirteenth constant at ordinal 12, gives "10012".
		return Integer.toString(10000 + this.ordinal());
	}

	public String getMsgText() {
		return this.msgText;
	}

	public String getMsgText(Object... args) {
		// The arguments match the placeholders by position, so SERVICE_BEX_CONF_NOT_FOUND needs
		// two values: the service code and then the business code.
		return StringUtils.format(this.msgText, args);
	}
}
