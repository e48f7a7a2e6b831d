/*
 * Routes CategoryEvents through one shared RxJava subject: sendData wraps a category, optional
 * topic and payload into an event and pushes it, and toObservable gives subscribers only payloads
 * whose category, topic and type match. Subscribers see only events sent after they subscribe.
 */
package com.fennovik.kjdp.register.discovery.event;

import com.fennovik.kjdp.commons.utils.ObjectUtils;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * 事件调度
 */
public class EventBus {

	private static volatile EventBus bus = new EventBus();

	private final Subject subject;

	/**
	 * 初始化
	 * 
	 */
	private EventBus() {
		super();
		// Serializing lets several threads call sendData at once without breaking the subject's
		// ordering rules.
		subject = new SerializedSubject(PublishSubject.create());
	}

	public static EventBus getBus() {
		return bus;
	}

	public void sendData(String category, Object data) {
		sendData(category, null, data);
	}

	public void sendData(String category, String topic, Object data) {
		subject.onNext(new CategoryEvent<Object>(category, topic, data));
	}

	public <T> Observable<T> toObservable(String category, Class<T> dateType) {
		return toObservable(category, null, dateType);
	}

	@SuppressWarnings("unchecked")
	public <T> Observable<T> toObservable(String category, String topic, Class<T> dateType) {
		// A null topic here matches any topic, but data sent with a null topic reaches only
		// subscribers that also passed no topic.
		return subject.ofType(CategoryEvent.class)
				.filter(event -> ((CategoryEvent) event).getCategory().equals(category) && (ObjectUtils.isNull(topic) || topic.equals(((CategoryEvent) event).getTopic())) && dateType.isInstance(((CategoryEvent) event).getMessage()))
				.map(event -> ((CategoryEvent) event).getMessage()).cast(dateType);
	}
}
