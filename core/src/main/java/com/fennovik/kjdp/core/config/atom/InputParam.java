/*
 * Declares one input parameter of an atom method at runtime. @Repeatable lets a method carry
 * several of them, which are wrapped in InputParams and read back by AtomParser with
 * getAnnotationsByType.
 */
package com.fennovik.kjdp.core.config.atom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * atom方法输入参数注解
 * 
* @ClassName: InputParam
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Repeatable(InputParams.class)   
public @interface InputParam {
	public String para_code();//参数编号
	public String para_name();//参数名称
	public String alias() default "";//参数别名,只在以下情况下需要:１.动态SQL；２.参数名称冲突；如果这里配置了别名,则传入的参数必须先根据参数编号查找具体值
	public String data_type() default "string";//参数数据类型
	// Only meaningful for a date data_type, e.g. "yyyyMMdd" in the AtomMethod example.
	public String format() default "";//参数的日期格式(配合data_type)
	public boolean nullable() default true;//是否可为空
	public int length() default 0;//字符串最大长度
	public String def_val() default "";//默认值
	public String group() default "";//字段组标识(归纳)
}
