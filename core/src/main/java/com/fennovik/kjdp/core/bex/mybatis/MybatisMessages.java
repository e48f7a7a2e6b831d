/*
 * Message texts for MyBatis bex failures; each {} placeholder is filled by StringUtils.format.
 */
package com.fennovik.kjdp.core.bex.mybatis;

import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.business.model.BusinessMessage;

public enum MybatisMessages implements BusinessMessage {

	EMPTY_ATTR1("bex配置[{}]错误,attr1属性不能为空."),

	EMPTY_DATASOURCE("没有获取到jdbc数据源,请检查配置."),

	UNKNOW_MAPPER_TYPE("未知的mapper类型[id={}]."),

	EMPTY_PAGE_PARAM("分页参数[{}]没有设值,请检查参数."),

	EMPTY_RS_ROWS("没有获取到RS_ROWS参数[mapperId={}],请检查COUNT语句."),

	/* 业务逻辑处理相关错误 */
	/**
	 * 数据记录已存在
	 */
	DUPLICATE_KEY_ERROR("数据记录已存在."),

	/**
	 * 数据库异常 参数1:异常描述
	 */
	MYBATIS_COMMAND_ERROR("数据库异常,异常信息:[{}].");

	private String msgText;

	MybatisMessages(String msgText) {
		this.msgText = msgText;
	}

	@Override
	public String getMsgCode() {
		// Codes follow declaration order: EMPTY_ATTR1 is 20400 and MYBATIS_COMMAND_ERROR, the
		// seventh, is 20406, so reordering or inserting constants changes existing codes.
		return Integer.toString(20400 + ordinal());
	}

	@Override
	public String getMsgText() {
		return msgText;
	}

	@Override
	public String getMsgText(Object... args) {
		return StringUtils.format(msgText, args);
	}

}
