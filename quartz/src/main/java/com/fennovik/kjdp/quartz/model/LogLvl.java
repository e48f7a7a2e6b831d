package com.fennovik.kjdp.quartz.model;

/**
 * 日志水平枚举.
 */
public enum LogLvl {
	/**
	 * OFF registers no listener, ERROR stores only failed runs, and ALL stores every run.
	 */
	OFF,//无日志记录
	ERROR,//只记录异常日志
	ALL;//记录所有任务日志
}
