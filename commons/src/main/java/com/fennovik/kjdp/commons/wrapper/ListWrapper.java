/*
 * Wraps a List and offers index-aware iteration, filtering, mapping, de-duplication, searching and
 * ordering in a functional style. Callbacks receive the index and the element. Methods that build
 * lists copy into a new ArrayList and return a fresh ListWrapper, leaving the wrapped list as it
 * was, while single results come back in a plain Wrapper.
 */
package com.fennovik.kjdp.commons.wrapper;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.functions.Action2;
import rx.functions.Func1;
import rx.functions.Func2;

public class ListWrapper<T> extends Wrapper<List<T>>{
	
	/**
	 * Same list the base class holds; value() returns it directly, not a copy.
	 */
	private List<T> list;
	
	public ListWrapper(List<T> list){
		super(list);
		this.list = list;
	}
	
	public ListWrapper<T> each(Action2<Integer, T> action){
		
		// Size is read once, so the list must not change length while the action runs.
		int l = list.size();
		for (int i=0; i < l; i++) {
			action.call(i, list.get(i));
		}
		
		return this;
	}
	
	public ListWrapper<T> filter(Func2<Integer, ? super T, Boolean> func){
		List<T> tmpList = new ArrayList<T>();
		
		int l = this.list.size();
		for (int i=0; i < l; i++) {
			if(func.call(i, list.get(i))){
				tmpList.add(list.get(i));
			}
		}
		
		return new ListWrapper<T>(tmpList);
	}
	
	public <R> ListWrapper<R> map(Func2<Integer, ? super T, R> func){
		List<R> tmpList = new ArrayList<R>();
		
		int l = this.list.size();
		for (int i=0; i < l; i++) {
			tmpList.add(func.call(i, list.get(i)));
		}
		
		return new ListWrapper<R>(tmpList);
		
	}
	
	/**
	 * HashSet drops duplicates by equals and hashCode, and the result order follows the set, not
	 * the list.
	 */
	public ListWrapper<T> uniq(){
		Set<T> set = new HashSet<T>();
		
		int l = this.list.size();
		for (int i = 0; i < l; i++) {
			set.add(list.get(i));
		}
		
		return new ListWrapper<T>(new ArrayList<T>(set));
	}
	
	public ListWrapper<T> uniq(Func2<Integer, ? super T, Object> keyFunc){
		Map<Object, T> map = new HashMap<Object, T>();
		
		int l = this.list.size();
		for (int i = 0; i < l; i++) {
			// Elements with the same key overwrite each other, so the last one in the list is
			// kept; output order follows the HashMap.
			map.put(keyFunc.call(i, this.list.get(i)), this.list.get(i));
		}
		
		return new ListWrapper<T>(new ArrayList<T>(map.values()));
	}
	
	public Wrapper<T> find(Func2<Integer, ? super T, Boolean> func){
		int l = this.list.size();
		for (int i = 0; i < l; i++) {
			if(func.call(i, this.list.get(i))){
				return new Wrapper<T>(this.list.get(i));
			}
		}
		
		// A null result means no match, but it also arises when a matching element is itself null.
		return new Wrapper<T>(null);
	}
	
	public Wrapper<Integer> findIndex(Func2<Integer, ? super T, Boolean> func){
		int l = this.list.size();
		for (int i = 0; i < l; i++) {
			if(func.call(i, this.list.get(i))){
				return new Wrapper<Integer>(i);
			}
		}
		return new Wrapper<Integer>(-1);
	}
	
	public Wrapper<Boolean> contains(Func2<Integer, ? super T, Boolean> func){
		// The Integer from findIndex is unboxed for the comparison, so any index other than -1
		// means a match.
		return new Wrapper<Boolean>((-1 == findIndex(func).value()) ? false : true);
	}
	
	public Wrapper<Boolean> some(Func2<Integer, ? super T, Boolean> func){
		int l = this.list.size();
		for (int i=0; i < l; i++) {
			if(func.call(i, this.list.get(i))){
				return new Wrapper<Boolean>(true);
			}
		}
		return new Wrapper<Boolean>(false);
	}
	
	public Wrapper<Boolean> every(Func2<Integer, ? super T, Boolean> func){
		int l = this.list.size();
		for (int i=0; i < l; i++) {
			if(!func.call(i, this.list.get(i))){
				return new Wrapper<Boolean>(false);
			}
		}
		// An empty list yields true, since no element can fail.
		return new Wrapper<Boolean>(true);
	}
	
	public ListWrapper<T> sort(){
		// Elements are compared by their toString text, so for integers 10 sorts before 9 because
		// "1" precedes "9".
		return new ListWrapper<T>(Ordering.usingToString().sortedCopy(this.list));
	}
	
	@SuppressWarnings("rawtypes")
	public ListWrapper<T> sort(final Func1<T, Comparable> func){
		return new ListWrapper<T> (Ordering.from(new Comparator<T>(){
			@SuppressWarnings("unchecked")
			@Override
			public int compare(T o1, T o2) {
				// Keys from func must be mutually comparable, since compareTo is called unchecked
				// on the raw Comparable.
				return func.call(o1).compareTo(func.call(o2));
			}
			
		}).sortedCopy(this.list));
	}
	
	public Wrapper<T> max(){
		// Guava's max throws NoSuchElementException on an empty list; among equal elements the
		// first is returned.
		return new Wrapper<T>(Ordering.usingToString().max(this.list));
	}
	
	@SuppressWarnings("rawtypes")
	public Wrapper<T> max(final Func1<T, Comparable> func){
		return new Wrapper<T> (Ordering.from(new Comparator<T>(){
			@SuppressWarnings("unchecked")
			@Override
			public int compare(T o1, T o2) {
				return func.call(o1).compareTo(func.call(o2));
			}
			
		}).max(this.list));
	}
	
	public Wrapper<T> min(){
		return new Wrapper<T>(Ordering.usingToString().min(this.list));
	}
	
	@SuppressWarnings("rawtypes")
	public Wrapper<T> min(final Func1<T, Comparable> func){
		return new Wrapper<T> (Ordering.from(new Comparator<T>(){
			@SuppressWarnings("unchecked")
			@Override
			public int compare(T o1, T o2) {
				return func.call(o1).compareTo(func.call(o2));
			}
			
		}).min(this.list));
	}
	
	public List<T> value(){
		return list;
	}

}
