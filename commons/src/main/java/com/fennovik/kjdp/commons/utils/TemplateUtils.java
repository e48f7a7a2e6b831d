package com.fennovik.kjdp.commons.utils;

import com.fennovik.kjdp.commons.template.BeetlTemplateEngine;
import com.fennovik.kjdp.commons.template.TemplateEngine;

import java.io.File;
import java.util.Map;

/**
 * 
 * 描述: 模板工具类, 通过模板引擎把数据填充到模板中.
 */
public class TemplateUtils {

	/**
	 * 模板引擎.
	 */
	private static TemplateEngine template = BeetlTemplateEngine.getInstance();

	/**
	 * 根据指定模板和参数，通过模板表达式进行参数填充，生成目标文本内容
	 * 
	 * @param tpl
	 * @param data
	 * @return
	 */
	public static String render(String tpl, Map data) {
		// All rendering goes through the single engine instance obtained when this class is
		// loaded.
		return template.render(tpl, data);
	}
	
	/**
	 * 根据指定模板和参数，通过模板表达式进行参数填充，生成目标文本内容
	 * 
	 * @param file 模板文件
	 * @param data 目标填充数值
	 * @return
	 */
	public static String renderFile(File file, Map data) {
		// The engine resolves paths against the classpath directory, so the file is made relative to it.
		return renderFile(new File(FileUtils.getClassPath()).toURI().relativize(file.getAbsoluteFile().toURI()).getPath(), data);
	}
	
	
	public static String renderFile(String filePath,Map data){
		return template.renderFile(filePath, data);
	}

}
