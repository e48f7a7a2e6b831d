/*
 * Builds cache data by running one BEX transaction and grouping its result rows by the value of a
 * chosen column. fetch checks that bexCode and keyCode are set and invokes the transaction. It
 * then collects the distinct key values and, for each key, stores the rows carrying it as string
 * maps. Rows whose check fields are present but empty are dropped.
 */
package com.fennovik.kjdp.biz.cache;

import com.fennovik.kjdp.commons.cache.AbstractCache;
import com.fennovik.kjdp.commons.utils.ArrayUtils;
import com.fennovik.kjdp.commons.utils.CollectionUtils;
import com.fennovik.kjdp.commons.utils.StringUtils;
import com.fennovik.kjdp.core.business.model.BusinessResult;
import com.fennovik.kjdp.core.model.DataMap;
import com.fennovik.kjdp.core.utils.DaoUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @description 基于BEX交易结果的通用缓存.
 * 通过bexCode、keyCode、checkFields属性配置.
 *
 */
public class GenericBexCache extends AbstractCache<String, List<Map<String, String>>>{
	
	/**
	 * 交易码
	 */
	private String bexCode;
	
	/**
	 * 作为缓存key的域
	 */
	private String keyCode;
	
	/**
	 * 配置需要检查每一个Map不能为空的域
	 */
	private String[] checkFields = new String[]{};

	/**
	 * @param bexCode the bexCode to set
	 */
	public void setBexCode(String bexCode) {
		this.bexCode = bexCode;
	}

	/**
	 * @param keyCode the keyCode to set
	 */
	public void setKeyCode(String keyCode) {
		this.keyCode = keyCode;
	}

	/**
	 * @param checkFields the checkFields to set
	 */
	public void setCheckFields(String checkFields) {
		// An empty setting keeps the default empty array, which lets every row through.
		if(!StringUtils.isEmpty(checkFields)){
			this.checkFields = ArrayUtils.split(checkFields);
		}
	}

	@Override
	protected Map<String, List<Map<String, String>>> fetch() {
		if(StringUtils.isEmpty(bexCode)){
			throw new RuntimeException("bexCode属性没有设置.");
		}
		if(StringUtils.isEmpty(keyCode)){
			throw new RuntimeException("keyCode属性没有设置.");
		}
		
		Map<String, List<Map<String, String>>> cacheData = new HashMap<>();
		
		BusinessResult result = DaoUtils.doBexInvoke(bexCode);
		// An empty transaction result yields an empty map rather than an error.
		if(result.isEmpty()){
			return cacheData;
		}
		
		List<DataMap> list = result.getDataList().getDataMapList();
		
		// uniq keeps each key value once, so each group is built a single time.
		List<String> cacheKeys = CollectionUtils.wrap(list).map((index, item)-> {
			return item.getString(keyCode);
			}).uniq().value();
		
		for(String key : cacheKeys){
			// Rows with an empty key value are left out of the cache.
			if(StringUtils.isEmpty(key)){
				continue;
			}
			
			// For example, with keyCode K, checkFields N and the rows {K=A,N=1} and {K=A,N=}, only
			// the first row is stored under "A".
			cacheData.put(key, CollectionUtils.wrap(list)
			.filter((index, item) -> {
				return key.equals( item.getString(keyCode) );
			}).map((index, item) -> {
				return item.getStringMap();
			}).filter((index, map) -> {
				for(String field : checkFields){
					// A field absent from a row passes; only a present but empty value rejects the
					// row, so a group can end up as an empty list.
					if(map.containsKey(field) && StringUtils.isEmpty(map.get(field))){
						return false;
					}
				}
				return true;
			}).value());
		}
		
		return cacheData;
	}
}
