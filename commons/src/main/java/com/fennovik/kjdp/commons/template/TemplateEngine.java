package com.fennovik.kjdp.commons.template;

import java.util.Map;

public interface TemplateEngine {
	
	/**
	 * 渲染模板
	 * @param tpl	模板
	 * @param data	渲染的数据
	 * @return 渲染结果
	 */
	public String render(String tpl, Map<String, Object> data);
	/**
	 * Renders a template file; the implementation's file loader decides how the path is resolved.
	 */
	public String renderFile(String filePath, Map<String, Object> data);
}
