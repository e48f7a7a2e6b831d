/*
 * Holds one value; subclasses build operations on top of it.
 */
package com.fennovik.kjdp.commons.wrapper;

public class Wrapper<T> {
	protected T value;
	
	protected Wrapper(T value){
		this.value = value;
	}
	
	public T value(){
		return value;
	}

}
