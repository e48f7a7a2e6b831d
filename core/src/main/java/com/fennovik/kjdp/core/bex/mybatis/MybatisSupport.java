package com.fennovik.kjdp.core.bex.mybatis;

import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.reflection.MetaObject;

/**
 * mybatis支持类
 */
public class MybatisSupport {

	private MybatisSupport() {
	}

	/**
	 * 获取可执行sql语句,用于调试
	 *
	 * @param statement
	 *            mybatis map对象
	 * @param paramObj
	 *            参数对象
	 * @return 可执行的语句
	 */
	@SuppressWarnings("unchecked")
	public static String getSql(MappedStatement statement, Object paramObj) {
		// Builds SQL text with the values filled in: logged by the MyBatis bex, run as is by the Cassandra bex.
		BoundSql boundSql = statement.getBoundSql(paramObj);

		//原sql语句
		String sql = boundSql.getSql().replaceAll("\n", "").replaceAll("\t", " ");
		
		// Newlines are dropped and tabs become spaces first; SQL without any '?' is returned
		// unchanged.
		if(-1 == sql.indexOf('?')) {
			return sql;
		}
		
		List<ParameterMapping> paramMapping = boundSql.getParameterMappings();
		MetaObject metaObject = statement.getConfiguration().newMetaObject(boundSql.getParameterObject());


		//遍历所有参数
		int from = 0;
		for(ParameterMapping parameterMapping : paramMapping) {
			String paraName = parameterMapping.getProperty();
			Object paraObject = null;
			// Values come from the parameter object first, then from additional parameters, then a
			// simple parameter object itself; unresolved names print as null.
			if ( metaObject.hasGetter(paraName) ) {
				paraObject = metaObject.getValue(paraName);
			} else if (boundSql.hasAdditionalParameter(paraName)) {
				paraObject = boundSql.getAdditionalParameter(paraName);
			} else if (paramObj != null && statement.getConfiguration().getTypeHandlerRegistry().hasTypeHandler(paramObj.getClass())) {
				paraObject = paramObj;
			}

			//根据不同的类型转换参数
			String paramStrVal = "";
			if (paraObject instanceof Date) {
				paramStrVal = "'" + DateUtils.formatDate((Date) paraObject) + "'";
			} else if (paraObject instanceof String) {
				paramStrVal = "'" + ObjectUtils.toString(paraObject).replace("'", "''") + "'";
			} else {
				paramStrVal = paraObject + "";
			}
			// Placeholders are filled left to right in mapping order, each after the previous value
			// (a '?' inside a value stays); e.g. "a" then 5 gives "= 'a' AND x = 5".
			int at = sql.indexOf('?', from);
			sql = sql.substring(0, at) + paramStrVal + sql.substring(at + 1);
			from = at + paramStrVal.length();
		}

		return sql;
	}

}
