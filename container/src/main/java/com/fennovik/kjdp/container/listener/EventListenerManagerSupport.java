/*
 * Keeps listeners in a map from event type to a list in registration order, and fires them by
 * type. register files each listener under the type it reports at that moment. notify gives each
 * listener of that type the context as its source and then calls its onEvent, one listener at a
 * time, in list order.
 */
package com.fennovik.kjdp.container.listener;

import com.fennovik.kjdp.commons.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventListenerManagerSupport implements EventListenerManager {
	private Map<String, List<BaseEventListener>> eventListener = new HashMap<String, List<BaseEventListener>>();

	@Override
	public void register(BaseEventListener baseEventListener) {
		String eventType = baseEventListener.getEventType();
		if (!eventListener.containsKey(eventType)) {
			eventListener.put(eventType, new ArrayList<BaseEventListener>());
		}
		eventListener.get(eventType).add(baseEventListener);
	}

	@Override
	public List<BaseEventListener> getAllEvents() {
		final List<BaseEventListener> resultList = new ArrayList<BaseEventListener>();
		CollectionUtils.each(eventListener, new CollectionUtils.MapEvent() {
			@SuppressWarnings({"unchecked"})
			@Override public void onEach(Object key, Object value) {
				resultList.addAll((List<BaseEventListener>) value);
			}
		});
		return resultList;
	}

	@Override
	public List<BaseEventListener> getEvents(String type) {
		if (!eventListener.containsKey(type)) {
			return new ArrayList<BaseEventListener>();
		}
		// Returns the stored list itself, so a caller's changes to it alter what notify fires
		// later; an unknown type gets a new empty list instead.
		return eventListener.get(type);
	}

	@Override
	public void notify(String type, Object contaxt) {
		if (eventListener.containsKey(type)) {
			List<BaseEventListener> eventListeners = eventListener.get(type);
			for (BaseEventListener baseEventListener : eventListeners) {
				// The source is set just before onEvent, so each listener sees the context of the
				// latest notify; an exception from one listener stops the rest.
				baseEventListener.setSource(contaxt);
				baseEventListener.onEvent();
			}
		}
	}

	@Override
	public void removeAllListeners() {
		eventListener.clear();
	}
}
