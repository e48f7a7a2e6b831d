/*
 * Renders Beetl templates, either from template text or from a file, through one shared instance.
 * The constructor builds a string loader, a file loader rooted at the class path and a
 * GroupTemplate with the default configuration. Each render call fetches the template through the
 * matching loader, binds the whole data map and returns the rendered text.
 */
package com.fennovik.kjdp.commons.template;

import com.fennovik.kjdp.commons.utils.FileUtils;

import java.util.Map;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.FileResourceLoader;
import org.beetl.core.resource.StringTemplateResourceLoader;

public class BeetlTemplateEngine implements TemplateEngine{
	
	private GroupTemplate groupTemplate;
	private StringTemplateResourceLoader stringTemplateResourceLoader;
	private FileResourceLoader fileResourceLoader;
	/**
	 * Created when the class loads, so a setup failure surfaces as a class initialisation error on
	 * first use.
	 */
	private static BeetlTemplateEngine instance = new BeetlTemplateEngine();
	
	private BeetlTemplateEngine() {
		try {
			stringTemplateResourceLoader = new StringTemplateResourceLoader();
			fileResourceLoader = new FileResourceLoader(FileUtils.getClassPath());
			Configuration cfg = Configuration.defaultConfiguration();
			groupTemplate = new GroupTemplate(cfg);
		} catch (Exception e) {
			throw new RuntimeException("beetl模板引擎初始化失败");
		}
	}

	public static BeetlTemplateEngine getInstance() {
		return instance;
	}

	@Override
	public String render(String tpl, Map<String, Object> data) {
		// tpl is the template text itself, not a name, because the string loader is used.
		Template template = groupTemplate.getTemplate(tpl,stringTemplateResourceLoader);
		template.binding(data);
		return template.render();
	}
	
	@Override
	public String renderFile(String filePath, Map<String, Object> data) {
		// filePath is resolved relative to the class-path root given to the file loader.
		Template template = groupTemplate.getTemplate(filePath,fileResourceLoader);
		template.binding(data);
		return template.render();
	}
}
