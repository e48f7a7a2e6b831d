package com.fennovik.kjdp.container;

import java.util.List;

/**
 * 父容器接口
 */
public interface ParentContainer<T> {

	/**
	 * 添加子容器
	 * 
	 * @param child
	 */
	public void addChild(T child);

	/**
	 * 获取子容器列表
	 */
	public List<T> getChildren();

}
