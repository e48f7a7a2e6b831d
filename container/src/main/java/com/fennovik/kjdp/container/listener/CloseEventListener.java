/*
 * Turns the STOP event into an onClose callback; the final methods keep subclasses from changing
 * the dispatch or the event type.
 */
package com.fennovik.kjdp.container.listener;

public abstract class CloseEventListener extends LifeCycleEventListener{
    /**
     * 当事件发生时回调
     */
    @Override public final void onEvent() {
        onClose();
    }

    public abstract void onClose();

    @Override
    public final String getEventType() {
        return STOP_EVENT_TYPE;
    }
}
