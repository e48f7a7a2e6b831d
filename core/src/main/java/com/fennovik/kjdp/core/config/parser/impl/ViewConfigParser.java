/*
 * Reads a view XML file into a map keyed by each view's id, with one ViewConfig for each direct
 * child of the root. A view's values are merged into one map in this order: the view's own values,
 * then those of its conf child, then lists built from its qry_item, btn_item and col_item
 * children. ViewConfig is then built from that map. A missing id or render, or an id repeated in
 * the file, throws a RuntimeException naming the file.
 */
package com.fennovik.kjdp.core.config.parser.impl;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.parser.XmlFileParser;
import com.fennovik.kjdp.core.config.view.ViewConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * XML文件的业务逻辑解析类
 */
public class ViewConfigParser extends XmlFileParser<ViewConfig>{
	/**
	 * Name prefix that parseCols uses to move a column's values into its nested editor map.
	 */
	private static final String EDT_PREFIX = "edt_";
	
	public ViewConfigParser(boolean dynamicLoad, int interval) {
		super("/conf/viewConf", dynamicLoad, interval, 
				"view配置加载错误, 配置文件[{}]中的view配置和其他文件冲突[id={}].");
	}
	
	/** 
	 * XML文件的业务逻辑解析时, 子类来实现的具体解析方法
	 * 
	 * @param file XML文件
	 * @return 业务逻辑解析后的java对象的MAP
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, ViewConfig> parse(File file) throws Exception {
		SAXReader reader = new SAXReader(); 
		reader.setEncoding("UTF-8"); 
		Document document = reader.read(file);
		Element root = document.getRootElement();
		List<Element> views = root.elements();
		Map<String, ViewConfig> retMap = new HashMap<String, ViewConfig>();
		
		Element conf;
		String id, render;
		Map<String, String> viewAttrMap;
		Map<String, Object> viewMap;
		ViewConfig viewConfig;
		for (Element view : views) {
			// A new map for each view, so values from one view never carry over into the next.
			viewMap = new HashMap<String, Object>();
			//view节点的属性
			viewAttrMap = parseElement(view);
			id = viewAttrMap.get("id") ;
			if (StringUtils.isEmpty(id)) { //判断页面id是否设定
				throw new RuntimeException(StringUtils.format(
						"view配置加载错误, 配置文件[{}]中有未设置id属性的view配置.", file.getName())) ;
			}
			render = viewAttrMap.get("render");
			if (StringUtils.isEmpty(render)) { //判断页面模板是否设定
				throw new RuntimeException(StringUtils
						.format("view配置加载错误, 配置文件[{}]中有未设置render属性的view配置.", file.getName()));
			}
			if (retMap.containsKey(id)) {
				throw new RuntimeException(StringUtils.format(
						"view配置加载错误, 配置文件[{}]中的view配置已存在[id={}].", file.getName(), id));
			}
			viewMap.putAll(viewAttrMap);
			//conf节点的属性
			conf = view.element("conf");
			// Added after the view's own values, so a conf value with the same name replaces the
			// view's value. The three list entries put next likewise replace any value named
			// queryCols, toolbar or columns.
			viewMap.putAll(parseElement(conf));
			//queryCols
			viewMap.put("queryCols", parseCols(view.elements("qry_item")));
			//toolbar
			viewMap.put("toolbar", parseToolbars(view.elements("btn_item")));
			//columns
			viewMap.put("columns", parseCols(view.elements("col_item")));

			//生成最终的配置对象
			viewConfig = new ViewConfig(viewMap);
			retMap.put(id, viewConfig);
		}
		return retMap;
	}

	/**
	 * Turns each qry_item or col_item into a map of its values, moving those whose names start
	 * with edt_ into a nested editor map with the prefix removed. For example, name="amt" and
	 * edt_type="num" give {name=amt, editor={type=num}}. Returns an empty list, not null, when
	 * there are no elements.
	 */
	private List<Map<String, Object>> parseCols(List<Element> elements) {
		List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>();
		if (CollectionUtils.isEmpty(elements))
			return cols;
		
		Map<String, Object> col;
		Map<String, String> attrMap, editor;
		for (Element element : elements) {
			col = new HashMap<String, Object>();
			editor = new HashMap<String, String>();
			attrMap = parseElement(element);
			String key, value;
			for (Iterator<String> it = attrMap.keySet().iterator(); it.hasNext(); ) {
				key = it.next();
				value = attrMap.get(key) ;
				if (key.startsWith(EDT_PREFIX))
					editor.put(key.substring(EDT_PREFIX.length()), value);
				else
					col.put(key, value);
			}
			// The editor entry is present only when at least one edt_ value was found, so columns
			// without editor settings have no editor key at all.
			if (!CollectionUtils.isEmpty(editor))
				col.put("editor", editor);
			cols.add(col);
		}
		return cols;
	}
	/**
	 * Copies each btn_item's parsed values into a map of its own, keeping element order, and
	 * returns an empty list when there are none.
	 */
	private List<Map<String, Object>> parseToolbars(List<Element> elements) {
		List<Map<String, Object>> toolbars = new ArrayList<Map<String, Object>>();
		if (CollectionUtils.isEmpty(elements))
			return toolbars;
		
		Map<String, Object> toolbar;
		for (Element element : elements) {
			toolbar = new HashMap<String, Object>();
			toolbar.putAll(parseElement(element));
			toolbars.add(toolbar);
		}
		return toolbars;
	}
}
