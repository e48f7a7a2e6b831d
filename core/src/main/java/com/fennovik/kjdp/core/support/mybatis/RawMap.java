/*
 * A plain String-keyed HashMap registered under a MyBatis type alias.
 */
package com.fennovik.kjdp.core.support.mybatis;

import java.util.HashMap;

import org.apache.ibatis.type.Alias;

@Alias("jdbcMap")
public class RawMap<V> extends HashMap<String, V> {
}
