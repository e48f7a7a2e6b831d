/*
 * Container placed on a method that repeats @InputParam; getAnnotationsByType in AtomParser
 * unwraps it into the single annotations.
 */
package com.fennovik.kjdp.core.config.atom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * atom方法输入参数聚合注解
 * 
* @ClassName: InputParams
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface InputParams {
	public InputParam[] value();
}
