/*
 * Base for listeners whose source is an EventContext. It holds the source that notify sets and,
 * unless a subclass overrides getEventType, reports the eventType field, which is null until
 * assigned.
 */
package com.fennovik.kjdp.container.listener;

import com.fennovik.kjdp.container.model.EventContext;

public abstract class LifeCycleEventListener implements BaseEventListener<EventContext> {
	private EventContext source;
	protected String eventType;

	public LifeCycleEventListener(EventContext source) {
		this.source = source;
	}

	@Override
	public final void setSource(EventContext source) {
		this.source = source;
	}

	public LifeCycleEventListener() {
		this.source = null;
	}

	public String getEventType() {
		return eventType;
	}

	public final EventContext getSource() {
		return source;
	}
}
