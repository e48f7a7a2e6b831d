/*
 * Base result holding a message code and text, a row count and a run time, with subclasses
 * supplying the message level.
 */
package com.fennovik.kjdp.core.model;

/**
 * 业务结果返回的结果公共包装.
 */
public abstract class AbstractResult {

	public static final String SUCCESS_CODE = "0";
	public static final String EMPTY_RESULT_CODE = "100";

	// 返回码, 0: 成功, 100: 无数据
	protected String msgCode = SUCCESS_CODE;
	
	// 返回信息
	protected String msgText = "业务执行成功.";

	private int dataRows = 0;
	// 执行时间
	private long runTimes = 0;

	/**
	 * 判断请求结果是否可用, 成功或无数据均视为可用.
	 * @return 是否可继续处理
	 */
	public boolean isSuccess() {
		// Codes "0" and "100" both count as success, so an empty result still passes; any other
		// code, including null, fails.
		return SUCCESS_CODE.equals(msgCode) || EMPTY_RESULT_CODE.equals(msgCode);
	}
	
	public String getMsgCode() {
		return msgCode;
	}

	public String getMsgText() {
		return msgText;
	}
	
	public abstract String getMsgLvl();

	public int getDataRows() {
		return dataRows;
	}

	public void setDataRows(int dataRows) {
		this.dataRows = dataRows;
	}

	public long getRunTimes() {
		return runTimes;
	}

	public void setRunTimes(long runTimes) {
		this.runTimes = runTimes;
	}
	
}
