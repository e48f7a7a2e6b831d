/*
 * Turns an INIT event into onInit and passes it the context that notify set as the source just
 * before calling onEvent.
 */
package com.fennovik.kjdp.container.listener;

import com.fennovik.kjdp.container.model.EventContext;

public abstract class InitEventListener extends LifeCycleEventListener {

	@Override public final void onEvent() {
		this.onInit(this.getSource());
	}

	@Override public final String getEventType() {
		return INIT_EVENT_TYPE;
	}

	public abstract void onInit(EventContext context);
}
