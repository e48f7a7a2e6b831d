package com.fennovik.kjdp.core.config.atom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * 如果类包含这个标签,则这个类是一个atom.
 * 与方法注解 {@link AtomMethod } 配合使用.
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface AtomClass {

}
