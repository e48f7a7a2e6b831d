/*
 * Declares one output parameter of an atom method, repeatable through OutputParams and read by
 * AtomParser with getAnnotationsByType; prec and scale are strings that stay empty unless set.
 */
package com.fennovik.kjdp.core.config.atom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * atom方法输出参数注解
 * 
* @ClassName: OutputParam
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Repeatable(OutputParams.class)   
public @interface OutputParam {
	public String para_code();//参数编号
	public String para_name();//参数名称
	public String prec() default "";//参数精度(仅数值型参数,和scale配合使用)
	public String scale() default "";//参数小数位(仅数值型参数,和prec配合使用)
}
