/*
 * Static helpers for lists and maps: null-or-empty checks, conversion into lists and maps, and
 * functional operations. Each functional list method wraps the list in a ListWrapper, calls the
 * operation of the same name and unwraps the result with value(); map methods do the same through
 * MapWrapper. Callbacks are RxJava Func1, Func2 and Action2 objects, and list callbacks receive
 * the element index as their first argument.
 */
package com.fennovik.kjdp.commons.utils;

import com.fennovik.kjdp.commons.wrapper.ListWrapper;
import com.fennovik.kjdp.commons.wrapper.MapWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.functions.Action2;
import rx.functions.Func1;
import rx.functions.Func2;

public class CollectionUtils {
	
	private CollectionUtils() {}

	/**
	 * Null counts as empty, so callers need no separate null check.
	 */
	public static  <T> boolean isEmpty(List<T> list){
		return null == list || list.isEmpty();
	}
	
	public static  <K,V> boolean isEmpty(Map<K,V> map){
		return null == map || map.isEmpty();
	}

	/**
	 * Copies into a new ArrayList, so later changes to the result do not touch the source
	 * collection.
	 */
	public static <T> List<T> toList(Collection<T> collection){
		return new ArrayList<T>(collection);
	}
	
	public static <T> List<T> toList(Set<T> set){
		return new ArrayList<T>(set);
	}
	
	/**
	 * Arrays.asList returns a fixed-size list backed by the array: add or remove throws
	 * UnsupportedOperationException, and set writes through to the array.
	 */
	public static <T> List<T> toList(T... t){
		return Arrays.asList(t);
	}
	
	/**
	 * Arguments are read as key, value, key, value; e.g. ("a","1","b","2") gives {a=1, b=2}. An
	 * odd count throws IllegalArgumentException, a repeated key keeps its last value, and no
	 * arguments give an empty HashMap.
	 */
	public static Map<String,String> toStringMap(String... pairs){
		Map<String,String> tmpMap = new HashMap<String,String>();
		if(pairs.length > 0){
			if(pairs.length % 2 != 0) throw new IllegalArgumentException("键值对必须是偶数");
			for(int i=0;i<pairs.length;i+=2){
				tmpMap.put(pairs[i], pairs[i+1]);
			}
		}
		return tmpMap;
	}
	
	/**
	 * Same pairing as toStringMap for any types, and null or empty input returns an empty map. The
	 * casts are unchecked, so a key or value of the wrong type fails only later, where the map is
	 * read.
	 */
	public static <K,V> Map<K,V> toMap(Object... pairs){
		Map<K,V> objectMap = new HashMap<K,V>();
		if(null == pairs || pairs.length == 0){
			return objectMap;
		}
		if(pairs.length % 2 != 0) throw new IllegalArgumentException("键值对必须是偶数");
		// len counts pairs: six arguments give len 3, with keys at 0, 2 and 4 and values at 1, 3
		// and 5.
		int len = pairs.length /2;
		for(int i=0;i<len;i++){
			objectMap.put((K)pairs[2 * i], (V)pairs[2 * i + 1]);
		}
		return objectMap;
	}
	
	/**
	 * The wrapper lets operations be chained before value() unwraps the result, as the helpers
	 * below do.
	 */
	public static <T> ListWrapper<T> wrap(List<T> list){
		return new ListWrapper<T>(list);
	}
	
	public static <T> void each(List<T> list, Action2<Integer, T> action){
		wrap(list).each(action);
	}
	
	public static <T> List<T> filter(List<T> list,Func2<Integer,? super T,Boolean> func){
		return wrap(list).filter(func).value();
	}
	
	public static <T,R> List<R> map(List<T> list,Func2<Integer,? super T,R> func){
		return wrap(list).map(func).value();
	}
	
	public static <T> List<T> uniq(List<T> list){
		return wrap(list).uniq().value();
	}
	
	public static <T> List<T> uniq(List<T> list,Func2<Integer,? super T,Object> keyFunc){
		return wrap(list).uniq(keyFunc).value();
	}
	
	public static <T> T find(List<T> list,Func2<Integer,T,Boolean> func){
		return wrap(list).find(func).value();
	}
	
	public static <T> int findIndex(List<T> list,Func2<Integer,? super T,Boolean> func){
		return wrap(list).findIndex(func).value();
	}
	
	public static <T> boolean contains(List<T> list, Func2<Integer,? super T,Boolean> func){
		return wrap(list).contains(func).value();
	}

	public static <T> boolean some(List<T> list, Func2<Integer,? super T,Boolean> func){
		return wrap(list).some(func).value();
	}

	public static <T> boolean every(List<T> list, Func2<Integer,? super T,Boolean> func){
		return wrap(list).every(func).value();
	}

	@SuppressWarnings("rawtypes")
	public static <T> List<T> sort(List<T> list){
		return wrap(list).sort().value();
	}

	@SuppressWarnings("rawtypes")
	public static <T> List<T> sort(List<T> list, Func1<T,Comparable> func){
		return wrap(list).sort(func).value();
	}
	
	public static <T> T max(List<T> list){
		return wrap(list).max().value();
	}
	
	@SuppressWarnings("rawtypes")
	public static <T> T max(List<T> list,Func1<T,Comparable> func){
		return wrap(list).max(func).value();
	}
	
	public static <T> T min(List<T> list){
		return wrap(list).min().value();
	}
	
	@SuppressWarnings("rawtypes")
	public static <T> T min(List<T> list,Func1<T,Comparable> func){
		return wrap(list).min(func).value();
	}
	
	public static <K,V> MapWrapper<K,V> wrap(Map<K,V> map){
		return new MapWrapper<K,V>(map);
	}
	
	public static <K,V> void each(Map<K,V> map,Action2<K,V> action){
		wrap(map).each(action);
	}
	
	public static <K,V,R> Map<K,R> map(Map<K,V> map,Func2<K,V,R> func){
		return wrap(map).map(func).value();
	}
	
	public static <K,V> K findKey(Map<K,V> map,V v){
		return wrap(map).findKey(v).value();
	}
	
	public static <K,V> K findKey(Map<K,V> map,Func2<K,V,Boolean> func){
		return wrap(map).findKey(func).value();
	}
	
	public static <K,V> boolean contiainsValue(Map<K,V> map,V v){
		return wrap(map).containsValue(v).value();
	}
	
	public static <K,V> boolean contiainsValue(Map<K,V> map,Func2<K,V,Boolean> func){
		return wrap(map).containsValue(func).value();
	}
	
	public static <K,V> List<K> keys(Map<K,V> map){
		return wrap(map).keys().value();
	}
	
	public static <K,V> List<V> values(Map<K,V> map){
		return wrap(map).values().value();
	}
	
	@SuppressWarnings("unchecked")
	public static <K,V> Map<K,V> pick(Map<K,V> map,K... keys){
		return wrap(map).pick(keys).value();
	}
	
	public static <K,V> Map<K,V> pick(Map<K,V> map,Func2<K,V,Boolean> func){
		return wrap(map).pick(func).value();
	}
	
	@SuppressWarnings("unchecked")
	public static <K,V> Map<K,V> omit(Map<K,V> map,K... keys){
		return wrap(map).omit(keys).value();
	}
	
	public static <K,V> Map<K,V> omit(Map<K,V> map,Func2<K,V,Boolean> func){
		return wrap(map).omit(func).value();
	}
	

	/**
	 * Map遍历回调, 覆盖onEach即可; 本身即为Action2, 可直接传给each(Map, Action2).
	 */
	public static abstract class MapEvent<K,V> implements Action2<K,V> {
		@Override
		public void call(K key, V value) {
			onEach(key, value);
		}

		public abstract void onEach(K key, V value);
	}
}
