/*
 * Collects every .xml file below a directory, recursively, and merges the maps the subclass's
 * parse(File) returns into one map, failing when two files share a key. The constructor only lists
 * the files; callers must call parse() for the first load. With dynamic loading on, a FileMonitor
 * on the directory triggers a rescan, a reparse and a call to every registered callback with the
 * new map. A failed reload is logged and no callback runs, so callers keep what they had. The
 * rescan and parse() both hold the object's lock, so they don't interleave.
 */
package com.fennovik.kjdp.core.config.parser;

import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.DateUtils;
import com.fennovik.kjdp.commons.utils.FileUtils;
import com.fennovik.kjdp.commons.utils.LogUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.config.parser.support.ConfigFileListener;
import com.fennovik.kjdp.core.config.parser.support.FileMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

import rx.functions.Action1;

/**
 * ==============================================================================
 * <p>
 * XmlFileParser.java <br>
 * <p>
 * 功能说明: 递归加载目录下的xml配置文件并解析, 可选监控文件变化后重新加载<br>
 * ==============================================================================
 */
abstract public class XmlFileParser<T> implements FileParser<T> {
	public static final String EXT_NAME = ".xml";
	private File dir;
	private boolean dynamicLoad = false;
	private int interval = 500;
	/**
	 * Formatted with the file name first and the duplicated key second.
	 */
	private String duplicateMsgTpl;
	protected List<File> fileList = new ArrayList<File>();
	private List<Action1<Map<String, T>>> actions = new ArrayList<Action1<Map<String, T>>>();

	public XmlFileParser(String dir, boolean dynamicLoad, final int interval, String duplicateMsgTpl) {
		this.dir = FileUtils.getFile(dir);
		this.dynamicLoad = dynamicLoad;
		this.interval = interval;
		this.duplicateMsgTpl = duplicateMsgTpl;
		// Listing files here, before the monitor starts, lets the first explicit parse() see them.
		initFiles();
		if (this.dynamicLoad) {
			FileMonitor monitor = new FileMonitor(this.dir, EXT_NAME, this.interval);
			monitor.addListener(new ConfigFileListener() {
				public void onChange(File file) {
					try {
						long startTime = DateUtils.now();
						LogUtils.info("检测到[{}]文件有变化,重新加载配置文件.", file.getName());
						// Rescanning first picks up .xml files added or deleted since the last
						// load.
						initFiles();
						Map<String, T> confMap = parse();
						notifyChange(confMap);
						LogUtils.info("配置文件加载完成,共加载[{}]项配置,耗时:{}ms.", confMap.size(), DateUtils.now() - startTime);
					} catch (Exception ex) {
						LogUtils.error(ex);
					}
				}
			});
			// Started only after the listener is attached, so no change is missed between the two.
			monitor.start();
		}
	}

	abstract public Map<String, T> parse(File file) throws Exception;

	/**
	 * A null element gives an empty map.
	 */
	public static Map<String, String> parseElement(Element element) {
		Map<String, String> tmpMap = new HashMap<String, String>();
		if (ObjectUtils.isNull(element)) {
			return tmpMap;
		}
		List<Attribute> attrs = element.attributes();
		for (Attribute attr : attrs) {
			String name = attr.getName();
			String value = attr.getValue();
			tmpMap.put(name, value);
		}
		return tmpMap;
	}

	public synchronized Map<String, T> parse() throws Exception {
		Map<String, T> retMap = new HashMap<String, T>();
		for (File file : fileList) {
			Map<String, T> tmpMap = parse(file);
			// An empty file is only warned about and still counts as loaded.
			if (tmpMap.isEmpty()) {
				LogUtils.warn("配置文件[{}]中没有任何配置, 建议删除.", file.getName());
			}
			// Every key is checked before putAll, so one duplicate aborts the whole load and names
			// the later file; file order follows listFiles, so which file is named can vary.
			for (String key : tmpMap.keySet()) {
				if (retMap.containsKey(key)) {
					throw new RuntimeException(StringUtils.format(duplicateMsgTpl, file.getName(), key));
				}
			}
			retMap.putAll(tmpMap);
			LogUtils.info("{} 已加载.", file.getName());
		}
		return retMap;
	}

	/**
	 * Callbacks run in registration order, only on monitor-driven reloads, never on explicit
	 * parse() calls.
	 */
	public void onFileChange(Action1<Map<String, T>> action) {
		actions.add(action);
	}

	private synchronized void initFiles() {
		fileList.clear();
		initFiles(dir);
	}

	private void initFiles(File dir) {
		// A missing directory leaves the list empty, so parse() returns an empty map.
		if (!dir.exists()) {
			LogUtils.warn("目录[{}]不存在.", dir.getName());
			return;
		}
		File[] files = dir.listFiles();
		if (ArrayUtils.isEmpty(files)) {
			LogUtils.warn("目录[{}]为空.", dir.getName());
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				initFiles(file);
			} else if (file.getName().endsWith(EXT_NAME)) {
				fileList.add(file);
			}
		}
	}

	private void notifyChange(Map<String, T> confMap) {
		for (Action1<Map<String, T>> action : actions) {
			action.call(confMap);
		}
	}
}
