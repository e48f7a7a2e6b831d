/*
 * Relays broadcast messages from the registry to the local event bus. discover subscribes this
 * object under the topic category. Each single-message event with a non-empty data map is sent on,
 * routed by its category and classifier.
 */
package com.fennovik.kjdp.register.discovery.discoverer.impl;

import com.fennovik.kjdp.register.RegisterData;
import com.fennovik.kjdp.register.RegisterFactory;
import com.fennovik.kjdp.register.discovery.Event;
import com.fennovik.kjdp.register.discovery.discoverer.Discoverer;
import com.fennovik.kjdp.register.discovery.event.EventBus;

import java.util.List;

/**
 * 广播消息发现器
 */
public class TopicDiscoverer implements Discoverer<RegisterData, RegisterData> {

	public static final String TOPIC_CATEGORY = "topic";

	@Override
	public String getDiscoverName() {
		return TOPIC_CATEGORY;
	}

	@Override
	public void discover() {
		RegisterFactory.getKjdpRegister().subscribe(TOPIC_CATEGORY, this);
	}

	/**
	 * List events are ignored; only extNotify forwards anything to the bus.
	 */
	@Override
	public void notify(Event<List<RegisterData>> event) {
	}

	@Override
	public void extNotify(Event<RegisterData> event) {
		RegisterData registerData = event.getMessage();
		// Messages whose data map is empty never reach the bus.
		if (!registerData.getDataMap().isEmpty()) {
			notifyObserver(registerData);
		}
	}

	/**
	 * @param registerData 广播主题的值：classifier为主题名称；dataMap 为需要发送的消息
	 */
	@Override
	public void notifyObserver(RegisterData registerData) {
		EventBus.getBus().sendData(registerData.getCategory(), registerData.getClassifier(), registerData.getDataMap());
	}

}
