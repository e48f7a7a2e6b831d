package com.fennovik.kjdp.core.support.mybatis;

import java.util.HashMap;

import org.apache.ibatis.type.Alias;

/**
 * MyBatis type alias jdbcMap when jdbc.&lt;key&gt;.upperCaseField is true: column names are stored
 * upper-cased (PostgreSQL returns unquoted names in lower case), e.g. rs_rows becomes RS_ROWS.
 */
@Alias("jdbcMap")
public class JdbcMap<V> extends HashMap<String, V> {

	@Override
	public V put(String key, V value) {
		return super.put(null == key ? null : key.toUpperCase(), value);
	}
}
