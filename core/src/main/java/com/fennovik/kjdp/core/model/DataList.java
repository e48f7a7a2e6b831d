/*
 * Wraps a list of row maps by reference and hands out each row as a new DataMap on access or
 * iteration.
 */
package com.fennovik.kjdp.core.model;

import com.fennovik.kjdp.commons.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 当有多行记录时用DataList来操作.
 */
public class DataList implements Iterable<DataMap>{

	private List<Map> list;
	
	// 初始化空结构
	public DataList() {
		this.list = new ArrayList<Map>();
	}
	
	public DataList(List<Map> list) {
		// Stores the given list without copying, so add and addAll also change the caller's list.
		this.list = list;
	}

	public List<Map> getList() {
		return list;
	}
	
	public List<DataMap> getDataMapList() {
		return CollectionUtils.map(list, (i, map) -> new DataMap(map));
	}

	@Override
	public Iterator<DataMap> iterator() {
		return new DataMapIterator(list);
	}
	
	public int size() {
		return list.size();
	}
	
	public DataMap get(int index) {
		// Each call builds a fresh DataMap around the row; an out-of-range index throws from the
		// list.
		return new DataMap(list.get(index));
	}
	
	public boolean isEmpty() {
		return list.isEmpty();
	}
	
	public boolean add(Map map) {
		return list.add(map);
	}

	public boolean addAll(Collection<? extends Map> c) {
		return list.addAll(c);
	}

	public int hashCode() {
		return list.hashCode();
	}

	public String toString() {
		return list.toString();
	}

}
