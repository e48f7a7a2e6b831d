package com.fennovik.kjdp.core.config.atom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <pre>
 * 这个方法是一个atom方法.atom方法必须满足一定的要求,见下述示例.
 * 与类注解 {@link AtomClass } 配合使用.
 * <code>
@AtomClass
public class AtomTest {

	@AtomMethod("TEST_001")
	@InputParam(para_code="code1",para_name="参数1",data_type="string",nullable=false,length=5,def_val="0",group="汇总")
	@InputParam(para_code="code2",para_name="参数2",data_type="date",format="yyyyMMdd",nullable=true,length=8,def_val="20170101")
	@OutputParam(para_code="code3",para_name="参数3")
	@OutputParam(para_code="code4",para_name="参数4",prec="16",scale="2")
	public AtomResult<AtomResponseDTO> test(GenericRequest request) {
		AtomResult<AtomResponseDTO> result = new AtomResult<AtomResponseDTO>();
		//do something...
		return result;
	}
}
 * </code>
 * atom方法的返回类型必须是AtomResult,且包含一个参数, 类型必须是GenericRequest.
 * 如这里的AtomResult{@literal <AtomResponseDTO>} test(GenericRequest request).
 * </pre>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface AtomMethod {
	/**
	 * 方法最为原子时的唯一标识
	 * @return 唯一标识
	 */
	public String value();
}
