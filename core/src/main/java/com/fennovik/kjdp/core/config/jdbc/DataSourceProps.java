/*
 * Lists the pool settings read for each jdbc data source, each with its property name and whether
 * it may be empty; the post-processor uses from() and rejects an empty value wherever nullable is
 * false.
 */
package com.fennovik.kjdp.core.config.jdbc;

/**
 * jdbc数据源的配置项, 以及该配置项是否允许为空
 */
public enum DataSourceProps {
	url("url", false),
	driverClassName("driverClassName", false),
	username("username", false),
	password("password", false),
	initialSize("initialSize", false),
	maxActive("maxActive", false),
	validationQuery("validationQuery", false),
	minIdle("minIdle", true),
	maxWait("maxWait", true),
	timeBetweenEvictionRunsMillis("timeBetweenEvictionRunsMillis", true),
	minEvictableIdleTimeMillis("minEvictableIdleTimeMillis", true),
	testWhileIdle("testWhileIdle", true),
	testOnBorrow("testOnBorrow", true),
	testOnReturn("testOnReturn", true),
	maxOpenPreparedStatements("maxOpenPreparedStatements", true),
	removeAbandoned("removeAbandoned", true),
	removeAbandonedTimeout("removeAbandonedTimeout", true),
	logAbandoned("logAbandoned", true);

	private String prop;

	private boolean nullable;

	DataSourceProps(String prop, boolean nullable) {
		this.prop = prop;
		this.nullable = nullable;
	}

	public String getProp() {
		return prop;
	}

	public boolean isNullable() {
		return nullable;
	}

	/**
	 * Linear, case-sensitive match on the property name; a key with no constant, such as "name",
	 * or a null key returns null, and the caller skips validation for it.
	 */
	public static DataSourceProps from(String key) {
		for (DataSourceProps tmpEnum : DataSourceProps.values()) {
			if (tmpEnum.getProp().equals(key)) {
				return tmpEnum;
			}
		}
		return null;
	}
}
