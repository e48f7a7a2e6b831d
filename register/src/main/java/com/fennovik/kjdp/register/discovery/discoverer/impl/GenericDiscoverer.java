/*
 * Base for discoverers whose entries are plain RegisterData keyed by classifier. update copies the
 * current map, applies the batch to the copy and swaps it in with one set, so readers see the old
 * set or the new one, never a half-applied batch. get, getAll and the getString/getInt helpers
 * read whichever map is current. Subclasses supply the category and decide through checkNotify
 * whether reads call checkNotified first.
 */
package com.fennovik.kjdp.register.discovery.discoverer.impl;

import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.ObjectUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.register.RegisterData;
import com.fennovik.kjdp.register.discovery.discoverer.AbstractDiscoverer;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 通用发现器
 */
public abstract class GenericDiscoverer extends AbstractDiscoverer<List<RegisterData>> {

	/** 所有数据：key为classifier **/
	private final AtomicReference<ConcurrentMap<String, RegisterData>> ALL_DATAS = new AtomicReference<>(new ConcurrentHashMap<String, RegisterData>());

	/**
	 * 是否检查消息通知，系统初始化由消息通知初始化各种属性数据。
	 * @return t:检查消息通知；f:不检查消息通知
	 */
	protected abstract boolean checkNotify();

	/** 用于订阅的操作数据 **/
	@Override
	protected List<RegisterData> getActionData() {
		// Builds a fresh list from the current map's values, so a later swap does not change a
		// list already handed out.
		return CollectionUtils.toList(ALL_DATAS.get().values());
	}

	/** 更新数据 **/
	@Override
	protected void update(List<RegisterData> urlList) {
		ConcurrentMap<String, RegisterData> tempMap = new ConcurrentHashMap<>();
		tempMap.putAll(ALL_DATAS.get());
		for (RegisterData urlData : urlList) {
			String keyCode = urlData.getClassifier();
			if (StringUtils.isEmpty(keyCode)) {
				continue;
			}
			String protocol = urlData.getKey("protocol");
			// A null protocol removes the key. An empty protocol stores a new RegisterData holding
			// only category and classifier, whose data map is filled later through updateData.
			// Records with any other protocol leave the map unchanged.
			if ("null".equalsIgnoreCase(protocol)) {
				tempMap.remove(keyCode);
				continue;
			}
			if ("empty".equalsIgnoreCase(protocol)) {
				tempMap.put(keyCode, new RegisterData(this.getCategory(), keyCode));
			}
		}
		ALL_DATAS.set(tempMap);
	}

	@Override
	protected void updateData(RegisterData registerData) {
		ConcurrentMap<String, RegisterData> tempMap = new ConcurrentHashMap<>();
		tempMap.putAll(ALL_DATAS.get());
		String classifier = registerData.getClassifier();
		if (tempMap.containsKey(classifier)) {
			// The copy holds the same RegisterData objects as the live map, so this setDataMap
			// call changes the entry that readers see. An unknown classifier is ignored.
			tempMap.get(classifier).setDataMap(registerData.getDataMap());
		}
	}

	/**
	 * 获取指定的注册数据
	 * 
	 * @param key classifier
	 * @return 通用数据
	 */
	public RegisterData get(String key) {
		if (this.checkNotify()) {
			this.checkNotified();
		}
		return ALL_DATAS.get().get(key);
	}

	/**
	 * 获取所有注册数据
	 * 
	 * @return 通用数据列表
	 */
	public List<RegisterData> getAll() {
		if (this.checkNotify()) {
			this.checkNotified();
		}
		return CollectionUtils.toList(ALL_DATAS.get().values());
	}

	/**
	 * 获取字符串数据
	 * 
	 * @param key classifier
	 * @param paramKey 字符串数据的key
	 * @return 字符串数据
	 */
	public String getString(String key, String paramKey) {
		return getString(key, paramKey, null);
	}

	/**
	 * 获取字符串数据
	 * 
	 * @param key classifier
	 * @param paramKey 字符串数据的key
	 * @param defVal 缺省值
	 * @return 字符串数据
	 */
	public String getString(String key, String paramKey, String defVal) {
		RegisterData data = get(key);
		if (ObjectUtils.isNull(data)) {
			return defVal;
		} else {
			Object obj = data.getDataMap().get(paramKey);
			return ObjectUtils.isNull(obj) ? defVal : obj.toString();
		}
	}

	/**
	 * 获取int型数据
	 * 
	 * @param key classifier
	 * @param paramKey 字符串数据的key
	 * @param defVal 缺省值
	 * @return int型数据
	 */
	public int getInt(String key, String paramKey, int defVal) {
		String val = getString(key, paramKey, String.valueOf(defVal));
		// Example: with defVal 30 and no stored value, "30" is parsed back to 30. A stored value
		// that is not an integer makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(val);
	}

}
