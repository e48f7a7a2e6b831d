/*
 * Builds a static registry of atom methods at startup. init reads the package list from the
 * kjdp.atom.packages property and scans each package with Reflections for classes marked
 * @AtomClass. It then registers every public method carrying @AtomMethod under its annotation
 * value. Each method is checked for a unique id, an AtomResult return type and a single
 * GenericRequest parameter before its InputParam and OutputParam annotations are parsed into an
 * AtomConfig. The map is static, so both getAtomConfig lookups see whatever init has loaded, and
 * destroy clears it and drops the reference.
 */
package com.fennovik.kjdp.core.config.atom;

import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.atom.model.AtomResult;
import com.fennovik.kjdp.core.config.PropertyConfigurer;
import com.fennovik.kjdp.core.config.param.ParameterParser;
import com.fennovik.kjdp.core.model.GenericRequest;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.reflections.Reflections;

/**
 * 事务原子服务处理单元(Atom)配置解析器
 * 
* @ClassName: AtomParser
 */
public class AtomParser {
	private static Map<String, AtomConfig> atomMap = new ConcurrentHashMap<String, AtomConfig>();
	
	/**
	 * Returns the live map itself rather than a copy, so anything a caller puts or removes is seen
	 * by every later lookup.
	 */
	public static Map<String, AtomConfig> getAtomConfig(){
		return atomMap;
	}
	
	public static AtomConfig getAtomConfig(String atomKey){
		return atomMap.get(atomKey);
	}
	/**
	 * 初始化
	 */
	public void init() {
		String[] pkgs = PropertyConfigurer.getStringArray("kjdp.atom.packages");
		// With no packages configured, init returns before logging anything and leaves the map as
		// it was.
		if(ArrayUtils.isEmpty(pkgs)){
			//没有需要扫描的包
			return;
		}
		
		long startTime = DateUtils.now();
		LogUtils.info("开始加载atom配置.");
		
		for(String pkg : pkgs){
			//扫描这个包下的所有atom配置
			Reflections reflections = new Reflections(pkg);
			Set<Class<?>> klasses = reflections.getTypesAnnotatedWith(AtomClass.class);
			
			for(Class<?> klass : klasses){
				//获取这个类的所有方法
				Method methods[] = klass.getMethods();
				
				for(Method method : methods){
					AtomMethod methodAnnotation = method.getAnnotation(AtomMethod.class);
					if(ObjectUtils.isNull(methodAnnotation)){
						//不是atom方法,跳过
						continue;
					}
					
					// The duplicate check runs before any other check. If two methods are both
					// tagged TEST_001, the second one fails, and the message names the class and
					// method already stored.
					AtomConfig atomConfig = atomMap.get(methodAnnotation.value());
					if(!ObjectUtils.isNull(atomConfig)){
						throw new RuntimeException(
								StringUtils.format("atom已经存在, 请检查配置[id={},class={},method={}].", 
										methodAnnotation.value(),atomConfig.getClassName(),atomConfig.getMethodName())
								);
					}
					
					// Built before validation so that every error message below can show the class
					// and method name; it reaches the map only after all checks pass.
					atomConfig = new AtomConfig(methodAnnotation.value(), klass, method);
					
					if(AtomResult.class != method.getReturnType()){
						//返回类型不正确
						throw new RuntimeException(
								StringUtils.format("atom方法返回类型必须是AtomResult,请检查配置[id={},class={},method={}].", 
										methodAnnotation.value(),atomConfig.getClassName(),atomConfig.getMethodName())
								);
					}
					
					Class <?> pKlasses[] = method.getParameterTypes();
					if(1!=pKlasses.length){
						//参数个数不正确
						throw new RuntimeException(
								StringUtils.format("atom方法参数个数不正确,请检查配置[id={},class={},method={}].", 
										methodAnnotation.value(),atomConfig.getClassName(),atomConfig.getMethodName())
								);
					}
					
					if(GenericRequest.class != pKlasses[0]){
						//参数类型不正确
						throw new RuntimeException(
								StringUtils.format("atom方法参数类型必须是GenericRequest,请检查配置[id={},class={},method={}].", 
										methodAnnotation.value(),atomConfig.getClassName(),atomConfig.getMethodName())
								);
					}
					
					//处理所有输入参数
					atomConfig.setInputParams(ParameterParser.parseInputParameters(method.getAnnotationsByType(InputParam.class)));
					//处理所有输出参数
					atomConfig.setOutputParams(ParameterParser.parseOutputParameters(method.getAnnotationsByType(OutputParam.class)));
					
					atomMap.put(methodAnnotation.value(), atomConfig);
				}
				
				LogUtils.info("{} 已加载.",klass.getName());
			}
		}
		
		// The count is the map size, so it also includes any entries left from an earlier init
		// call.
		LogUtils.info("atom配置加载完成,共加载[{}]项配置,耗时:{}ms.",atomMap.size(),DateUtils.now()-startTime);
	}
	
	/**
	 * 卸载
	 */
	public void destroy() {
		atomMap.clear();
		atomMap = null;
	}
}
