package com.fennovik.kjdp.register.discovery.event;

/**
 * 分类事件
 */
public class CategoryEvent<T> extends AbstractEvent<T> {

	/** 事件的分类，只有在此分类下的事件才会被订阅者获取 **/
	private final String category;

	/**
	 * 初始化
	 * 
	 * @param category 事件类型
	 */
	public CategoryEvent(String category, String topic, T message) {
		super(topic, message);
		// EventBus subscribers call equals on this category, so an event with a null category
		// throws inside their filter.
		this.category = category;
	}

	/**
	 * 获取 category
	 * 
	 * @return category
	 */
	public String getCategory() {
		return category;
	}

}
