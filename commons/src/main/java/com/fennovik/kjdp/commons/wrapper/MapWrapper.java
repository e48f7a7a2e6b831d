/*
 * Wraps a Map and offers iteration, value mapping, key lookup, and selection or removal by key or
 * predicate. Lookups walk the wrapped map's key set in its own order. Methods returning maps build
 * a new HashMap rather than changing the wrapped one, so the original entry order is not kept.
 */
package com.fennovik.kjdp.commons.wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action2;
import rx.functions.Func2;

public class MapWrapper<K, V> extends Wrapper<Map<K, V>>{
	
	private Map<K, V> map;
	
	public MapWrapper(Map<K, V> map){
		super(map);
		this.map = map;
	}
	
	public MapWrapper<K, V> each(Action2<K, V> action){
		for(K k : map.keySet()){
			action.call(k, map.get(k));
		}
		
		return this;
	}
	
	public <R> MapWrapper<K, R> map(Func2<K, V, R> func){
		Map<K, R> tmpMap = new HashMap<K, R>();
		
		for(K k : this.map.keySet()){
			tmpMap.put(k, func.call(k, this.map.get(k)));
		}
		
		return new MapWrapper<K, R>(tmpMap);
	}
	
	public Wrapper<K> findKey(V v){
		for(K k : this.map.keySet()){
			// Calls equals on v, so v must not be null; the first matching key in key-set order is
			// returned.
			if(v.equals(this.map.get(k))){
				return new Wrapper<K>(k);
			}
		}
		
		return new Wrapper<K>(null);
	}
	
	public Wrapper<K> findKey(Func2<K, V, Boolean> func){
		for(K k : this.map.keySet()){
			if(func.call(k, this.map.get(k))){
				return new Wrapper<K>(k);
			}
		}
		
		return new Wrapper<K>(null);
	}
	
	public Wrapper<Boolean> containsValue(V v){
		return new Wrapper<Boolean>(this.map.containsValue(v));
	}
	
	public Wrapper<Boolean> containsValue(Func2<K, V, Boolean> func){
		// Builds the filtered map with pick(func) and reports whether any entry passed.
		return new Wrapper<Boolean>(!pick(func).value().isEmpty());
	}
	
	public ListWrapper<K> keys(){
		return new ListWrapper<K>(new ArrayList<K>(this.map.keySet()));
	}
	
	public ListWrapper<V> values(){
		List<V> tmpList = new ArrayList<V>();
		
		for(K k : this.map.keySet()){
			tmpList.add(this.map.get(k));
		}
		
		return new ListWrapper<V>(tmpList);
		
	}
	
	public MapWrapper<K, V> pick(K... keys){
		Map<K, V> tmpMap = new HashMap<K, V>();
		
		int l = keys.length;
		for (int i=0; i < l; i++) {
			// Keys absent from the map are skipped rather than mapped to null.
			if(this.map.containsKey(keys[i])){
				tmpMap.put(keys[i], this.map.get(keys[i]));
			}	
		}
		
		return new MapWrapper<K, V>(tmpMap);
	}
	
	public MapWrapper<K, V> pick(Func2<K, V, Boolean> func){
		Map<K, V> tmpMap = new HashMap<K, V>();
		
		for(K k : this.map.keySet()){
			if(func.call(k, this.map.get(k))){
				tmpMap.put(k, this.map.get(k));
			}
		}
		
		return new MapWrapper<K, V>(tmpMap);
	}
	
	public MapWrapper<K, V> omit(K... keys){
		// Starts from a full copy and removes the listed keys; absent keys are ignored.
		Map<K, V> tmpMap = new HashMap<K, V>(this.map);
		
		int l = keys.length;
		for (int i=0; i < l; i++) {
			if(tmpMap.containsKey(keys[i])){
				tmpMap.remove(keys[i]);
			}
		}
		
		return new MapWrapper<K, V>(tmpMap);
	}
	
	public MapWrapper<K, V> omit(Func2<K, V, Boolean> func){
		Map<K, V> tmpMap = new HashMap<K, V>();
		
		for(K k : this.map.keySet()){
			// Keeps the entries the predicate rejects, the complement of pick(func).
			if(!func.call(k, this.map.get(k))){
				tmpMap.put(k, this.map.get(k));
			}
		}
		
		return new MapWrapper<K, V>(tmpMap);
	}

}
