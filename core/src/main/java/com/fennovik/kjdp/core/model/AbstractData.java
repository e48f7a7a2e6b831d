/*
 * Result wrapper carrying a main list of row maps and extension lists of row maps, handed out as
 * DataMap and DataList wrappers. Every add and set method ignores empty input, so the clear
 * methods are the only way to empty the lists.
 */
package com.fennovik.kjdp.core.model;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ParamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 业务数据接口服务返回的结果公共包装.
 */
public abstract class AbstractData
		extends AbstractResult {

	private List<Map> dataList = new ArrayList<Map>();	// 可以是1个也可以是多个Map组成的List
	private List<List<Map>> extDataList = new ArrayList<List<Map>>();	// 扩展数据
	
	public boolean isEmpty() {
		return dataList.isEmpty() && extDataList.isEmpty();
	}
	
	public DataMap getDataMap() {
		if (dataList.isEmpty()) {
			return new DataMap();
		}
		// Only the first row is exposed here; with rows [a, b] this wraps a.
		return new DataMap(dataList.get(0));
	}
	
	public DataList getDataList() {
		// The wrapper holds this same list, so rows added through it land in dataList.
		return new DataList(dataList);
	}
	
	public void clearDataList() {
		dataList.clear();
	}
	
	public DataList getExtDataList(int index) {
		ParamUtils.checkIndex(index, extDataList.size());
		return new DataList(extDataList.get(index));
	}
	
	public List<DataList> getExtDataList() {
		List<DataList> tmpList = new ArrayList<DataList>();
		for (List<Map> list : extDataList) {
			tmpList.add(new DataList(list));
		}
		return tmpList;
	}
	
	public void clearExtDataList() {
		extDataList.clear();
	}

	public void addData(Map map) {
		if (!CollectionUtils.isEmpty(map)) {
			this.dataList.add(map);
		}
	}
	
	public void addExtData(List<Map> list) {
		if (!CollectionUtils.isEmpty(list)) {
			this.extDataList.add(list);
		}
	}
	
	public void setDataList(List<Map> list) {
		if (!CollectionUtils.isEmpty(list)) {
			// Keeps the caller's list itself rather than a copy.
			dataList = list;
		}
	}
	
	public void setExtDataList(List<List<Map>> list) {
		if (!CollectionUtils.isEmpty(list)) {
			extDataList = list;
		}
	}

}
